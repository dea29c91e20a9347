/*
 * Shows the detail screen for one one-time ticket as a ListView whose only filled row (position 0)
 * is built in code: a main image, the title, the validity period, an optional used-date tag and,
 * when the ticket is usable, a barcode that opens a dialog when tapped. onCreateView inflates the
 * layout once and starts a thread that, after 400 ms, posts setupList and markTicketRead to the
 * main thread. loadTickets resolves the ticket and builds one TicketItem per stamp, dating used
 * slots from the stamp records. A two-finger long press on the validity area leads through
 * confirmUse to a "ticket_use_ticket" event. Refreshes go out as fragmentListener events, and
 * refreshList rebuilds the items.
 */
package app.ticket;

import app.model.TicketData;

import app.api.PalletImageCallbacks;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * ワンタイムチケット詳細フラグメント
 *
 */
public class OnetimeTicketDetailFragment extends AbstractCommonFragment implements Runnable, SwipeRefreshLayout.OnRefreshListener {
	private Resources resources;
    private SwipeRefreshLayout swipeRefresh;
	private FrameLayout rootLayout;			//全体レイアウト
	private RootActivityImpl activity;
	private DisplayMetrics metrics;
	/**
	 * A new dialog instance is stored here on each tap of the barcode section.
	 */
	private TicketBarcodeDialog barcodeFragment;		//バーコード表示ダイアログ
	/**
	 * Read from the "TICKET_ID" argument and matched together with ticketRecordId when searching
	 * the shared ticket data.
	 */
	private int ticketId;
	/**
	 * The ticket being shown; loadTickets may replace it with the activity's result ticket or with
	 * a child ticket.
	 */
	private TicketData.Ticket ticket;

	/**
	 * Set in onPause and cleared in onStart; images that finish loading while it is true are
	 * dropped.
	 */
	private boolean paused = false;
	/**
	 * Read from the "ID" argument and sent back as "ID" when the ticket is used.
	 */
	private int ticketRecordId;
	/**
	 * Filled only by addBarcodeSection, so it stays empty for tickets whose barcode section is
	 * never built; confirmUse refuses use while it is empty.
	 */
	private String barcode = "";

	/*
	 チケット一覧：アダプテーター
	 */
	public class TicketAdapter extends ArrayAdapter<TicketItem> implements PalletImageCallbacks.ImageLoadListener, Runnable {
		private LayoutInflater inflater;
		/**
		 * Besides supplying rows, the adapter is the image-load listener and the Runnable that
		 * scales the downloaded image; ticketImage and pendingBitmap carry the view and the bitmap
		 * between those steps.
		 */
		private PalletImageCallbacks imageLoader;
		private ImageView ticketImage;
		private Bitmap pendingBitmap;

		/*
		 コンストラクタ
		 */
		public TicketAdapter(Context c, int id, List<TicketItem> objects) {
			super(c, id, objects);
			inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			imageLoader = new PalletImageCallbacks(getActivity());
			imageLoader.keepSize = true;
			// Registering the adapter routes finished loads to onImageLoaded.
			imageLoader.setListener(this);

		}

		private void addBarcodeSection(LinearLayout vertLayout) {

			//バーコード表示部
			FrameLayout barcodeSec = new FrameLayout(getActivity());
			// The section is as wide as activity.getZoomLevel() and a quarter of it tall; for
			// example, 1080 gives 1080 by 270 pixels.
			FrameLayout.LayoutParams barcodeSecLayout = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) ((activity.getZoomLevel() * 0.25)));
			barcodeSec.setLayoutParams(barcodeSecLayout);
			barcodeSec.setBackgroundColor(Color.WHITE);

			//バーコード値の取得
			barcode = TicketBarcodeUtils.barcodeValue(ticket);

			//バーコード画像セット
			ImageView barcodeImage = new ImageView(getActivity());
			Bitmap bitmap = null;
			try{
				// A record id of -2 is treated as the sample ticket throughout this class; it gets
				// the bundled sample barcode image instead of a generated one.
				if(ticket.getRecordId() == -2) {
					//サンプルのバーコード読み込み
					bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"ticket/sample_barcode.png").getAbsolutePath());
					// activity.getScrollY() acts as the display scale factor here; at 0.5 a 400 by
					// 100 image becomes 200 by 50, and at 1.0 scaling is skipped.
					if(activity.getScrollY() != 1.0f){
						bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());
					}
					barcodeImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					// The sample image is 80% of the zoom level wide and 20% tall, and is centred
					// inside the section by the gravity set below.
					barcodeSecLayout = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.8), (int) (activity.getZoomLevel() * 0.2));
				} else {
					//通常のバーコード生成、読み込み
					if (!TicketBarcodeUtils.isEmpty(barcode)) {
						// The barcode is rendered at 1450 by 250; if generation returns null, the
						// sample image is shown instead.
						bitmap = TicketBarcodeUtils.makeBarcodeBitmap(activity, barcode, 1450, 250);
						if (bitmap == null) {
							bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ticket/sample_barcode.png").getAbsolutePath());
							if (activity.getScrollY() != 1.0f) {
								bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());
							}
							barcodeImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						}
					}

					// Only the image is full width and 15% tall, for example 1080 by 162; the
					// section keeps its 25% height, so the image sits centred with white space
					// around it.
					barcodeSecLayout = new FrameLayout.LayoutParams((int) (activity.getZoomLevel()), (int) (activity.getZoomLevel() * 0.15));
				}

				if(bitmap != null){
					barcodeImage.setImageBitmap(bitmap);
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			barcodeSecLayout.gravity = Gravity.CENTER;
			barcodeImage.setLayoutParams(barcodeSecLayout);

			barcodeSec.addView(barcodeImage);
			barcodeSec.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//フラグメントの表示
					Bundle data = new Bundle();
					// The sample ticket sends a placeholder id; BARCODE_STR is added only when a
					// barcode value exists.
					data.putString("TICKET_ID", (ticket.getRecordId() == -2)?"xxxxxx":String.valueOf(ticket.getRecordId()));
					if (!TicketBarcodeUtils.isEmpty(barcode)) {
						data.putString("BARCODE_STR", barcode);
					}

					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					barcodeFragment = TicketBarcodeDialog.newInstance();
					barcodeFragment.setArguments(data);
					barcodeFragment.show(ft, "Tag");
				}
			});

			vertLayout.addView(barcodeSec);

		}

		/**
		 * Builds the whole card for the first row; unUsedDate is item 0's expiryDate, and when it
		 * is non-null a dated tag is laid over the validity area. ticketImage is reassigned on
		 * each call, so an asynchronously loaded image lands on the most recently built view.
		 */
		@SuppressLint("ClickableViewAccessibility")
		private LinearLayout buildTicketView(Date unUsedDate) {

			LinearLayout vertLayout = new LinearLayout(getActivity());
			vertLayout.setOrientation(LinearLayout.VERTICAL);

			//-----------------------------------
			//v MVエリアの追加
			//-----------------------------------
			ticketImage = new ImageView(getActivity());
			// A positive image id starts an asynchronous load that ends in onImageLoaded;
			// otherwise the default image, or the sample image for the sample ticket, is loaded
			// synchronously from the common URL path.
			if (ticket.getImageId() > 0) {
				String imagePath = String.valueOf(ticket.getImageId());
				imageLoader.requestImageWithContext(getActivity(), imagePath, imagePath, activity);
			} else {
				String imagePath = (ticket.getRecordId() == -2)?"ticket/sample_mv.png":"ticket/ticket_mv_default.png";
				Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+imagePath).getAbsolutePath());
				if(activity.getScrollY() != 1.0f){
					bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());
				}
				ticketImage.setImageBitmap(bitmap);
			}
			LinearLayout.LayoutParams mvLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ticketImage.setLayoutParams(mvLayout);
			vertLayout.addView(ticketImage);

			// A FrameLayout is used so the sample label can be drawn over the title.
			FrameLayout topFrame = new FrameLayout(getActivity());

				//1：タイトル部
				LinearLayout titleLayout = new LinearLayout(getActivity());
				titleLayout.setOrientation(LinearLayout.VERTICAL);
				titleLayout.setBackgroundColor(Color.WHITE);

					//1-1：
					//タイトル部ラベルの追加
					String titleStr = getResources().getString(R.string.ticket_per_title_format).replace("TICKETTITLE",ticket.getTitle());
					TextView titleText = new TextView(getActivity());
					titleText.setTextColor(Color.rgb(233, 33, 20));
					// Text sizes are multiplied by the scale factor, so 16 becomes 24 at 1.5.
					titleText.setTextSize(activity.getScrollY() * 16);
					titleText.setTypeface(Typeface.DEFAULT_BOLD);
					titleText.setText(titleStr);
					{
						int sideMargin = TicketBarcodeUtils.scaledPixels(activity, metrics, 15);
						int topMargin = TicketBarcodeUtils.scaledPixels(activity, metrics, 20);
						int bottomMargin = TicketBarcodeUtils.scaledPixels(activity, metrics, 20);
						LinearLayout.LayoutParams titleTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						titleTextLayout.gravity = Gravity.CENTER_HORIZONTAL;
						titleTextLayout.leftMargin = sideMargin;
						titleTextLayout.rightMargin = sideMargin;
						titleTextLayout.topMargin = topMargin;
						titleTextLayout.bottomMargin = bottomMargin;

						titleText.setLayoutParams(titleTextLayout);
						titleLayout.addView(titleText);
					}

				titleLayout.setClickable(false);
				topFrame.addView(titleLayout);

			FrameLayout middleFrame = new FrameLayout(getActivity());

				//2：有効期限表示部
				LinearLayout expireLayout = new LinearLayout(getActivity());
				expireLayout.setOrientation(LinearLayout.VERTICAL);
				expireLayout.setBackgroundColor(Color.rgb(237, 237, 237));

					//2-1：期限部のラベルの追加
					TextView expireTitleText = new TextView(getActivity());
					expireTitleText.setTextColor(Color.rgb(34, 34, 34));
					expireTitleText.setTextSize(activity.getScrollY() * 13);
					expireTitleText.setText(getResources().getString(R.string.ticket_expired_title));
					{
						int sideMargin = TicketBarcodeUtils.scaledPixels(activity, metrics, 15);
						int topMargin = TicketBarcodeUtils.scaledPixels(activity, metrics, 15);
						LinearLayout.LayoutParams expireTitleTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						expireTitleTextLayout.gravity = Gravity.CENTER_VERTICAL;
						expireTitleTextLayout.leftMargin = sideMargin;
						expireTitleTextLayout.rightMargin = sideMargin;
						expireTitleTextLayout.topMargin = topMargin;

						expireTitleText.setLayoutParams(expireTitleTextLayout);
						expireLayout.addView(expireTitleText);
					}

					//2-2：表示
					TextView expireText = new TextView(getActivity());
					expireText.setTextColor(Color.rgb(34, 34, 34));
					expireText.setTextSize(activity.getScrollY() * 16);
					expireText.setTypeface(Typeface.DEFAULT_BOLD);

					expireText.setText(TicketBarcodeUtils.formatDate(ticket.getStartDate(), ticket.getEndDate(), getResources().getString(R.string.expired_format_pattern6), getResources().getString(R.string.expired_format_pattern2), getResources().getString(R.string.expired_format_no_dealine_list)));

					{
						int sideMargin = TicketBarcodeUtils.scaledPixels(activity, metrics, 15);
						int topMargin = TicketBarcodeUtils.scaledPixels(activity, metrics, 4);
						int bottomMargin = TicketBarcodeUtils.scaledPixels(activity, metrics, 15);
						LinearLayout.LayoutParams expireTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						expireTextLayout.gravity = Gravity.CENTER_VERTICAL;
						expireTextLayout.leftMargin = sideMargin;
						expireTextLayout.rightMargin = sideMargin;
						expireTextLayout.topMargin = topMargin;
						expireTextLayout.bottomMargin = bottomMargin;

						expireText.setLayoutParams(expireTextLayout);
						expireLayout.addView(expireText);
					}

				middleFrame.addView(expireLayout);

				//サンプルの場合サンプル表示
				if(ticket.getRecordId() == -2) {
					TextView strText = new TextView(getActivity());
					strText.setTextSize(activity.getScrollY() * 28);
					strText.setTextColor(Color.BLACK);
					strText.setText(getResources().getString(R.string.ticket_sample_tag));

					FrameLayout.LayoutParams strLayout = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					strLayout.gravity = Gravity.CENTER;
					strText.setLayoutParams(strLayout);

					topFrame.addView(strText);
				}

			vertLayout.addView(topFrame);		//タイトル部
			vertLayout.addView(middleFrame);	//日付有効期限部

			//---------------------
			//使用
			//---------------------
			middleFrame.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					//タッチの種類で処理を分ける
					switch (event.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
							pressCount++;
							updatePressState(true);
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							pressCount++;
							updatePressState(true);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							pressCount = 0;
							updatePressState(false);
							break;
					}
					//画面の表示を明示的に更新
					view.invalidate();
					// Returning true consumes the down event, which keeps the later pointer and up
					// events of the gesture coming to this listener.
					return true;
				}
			});

			//---------------------------------
			//「使」画像の貼り付け
			//---------------------------------
			if (unUsedDate != null) {
				LinearLayout usedTag = TicketBarcodeUtils.buildDateView(activity, unUsedDate);
				int rightMarginDp20 = TicketBarcodeUtils.scaledPixels(activity, metrics, 20);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				lp.rightMargin = rightMarginDp20;
				usedTag.setLayoutParams(lp);
				middleFrame.addView(usedTag);
			}

			//-----------------------------------
			//v バーコードエリアの追加
			//-----------------------------------
			if(TicketBarcodeUtils.isUsable(activity, ticket)) {
				addBarcodeSection(vertLayout);
			}

			vertLayout.setBackgroundColor(Color.TRANSPARENT);

			return vertLayout;
		}

		/**
		 * 表示の更新・生成（これがないと表示されない）
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TicketItem ticketItem = this.getItem(position);

			// Recycled rows keep their old children, which is why the ticket layout is emptied
			// before anything is added.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ticket_data_layout, null);
			}

			LinearLayout ticketLayout = (LinearLayout)convertView.findViewById(R.id.ticketLayout);
			ticketLayout.removeAllViews();

			// Only the first row gets content; with 5 stamp slots the list has 5 rows, 4 of them
			// empty.
			if (position == 0) {
				ticketLayout.addView(buildTicketView(ticketItem.expiryDate));
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			return convertView;
		}

		/**
		 * データの数を返すメソッド
		 */
		@Override
		public int getCount() {
			// Reads the fragment's items field rather than the adapter's own list; refreshList
			// keeps the two the same size by clearing the adapter and adding all items after
			// loadTickets replaces the field.
			return items.size();
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are not selectable as list items; interaction comes only from the listeners on
			// their child views.
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;	//リストの各アイテムが有効であれば true, そうでなければ false を返す
		}

		//--------------------------------------------------
		//f 画像読み込み直後
		//--------------------------------------------------
		@Override
		public void onImageLoaded(Bitmap bitmap, String num) {

			// A "maintenance" key is passed on to the host as an event; null results and results
			// arriving while paused are discarded.
			if(num.equals("maintenance")){
				//メンテ用アラート
				fragmentListener.onFragmentEvent(fragmentTag, "maintenance", null);
				return;
			}else if(bitmap == null){
				return;
			}else if(paused){
				return;
			}else{
				pendingBitmap = bitmap;
				// Scaling runs on a new background thread for each loaded image.
				new Thread(this).start();
			}
		}

		// 読み込んだ画像を画面幅に合わせて縮小して表示する
		@Override
		public void run() {
			try{
				//-----------------------------------------
				//スケール
				//-----------------------------------------
				float oldZoom = (float)pendingBitmap.getWidth()/(float)activity.getZoomLevel();
				pendingBitmap = CommonMethod.scaleBitmap(pendingBitmap, activity.getZoomLevel(), (int)(pendingBitmap.getHeight()/oldZoom));

				// The view is updated on the main thread because Android views may only be changed
				// there.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (ticketImage == null) return;
						ticketImage.setImageBitmap(null);
						ticketImage.setImageBitmap(pendingBitmap);
					}
				});
			}catch(Exception e){
			}
		}

		/**
		 * When the adapter is collected, it detaches from the loader, clears the image view and
		 * recycles the pending bitmap.
		 */
		@Override
		protected void finalize() throws Throwable {
			try{
				super.finalize();
			}finally{
				imageLoader.setListener(null);
				if(ticketImage != null){
					ticketImage.setBackground(null);
					ticketImage.setImageBitmap(null);
					ticketImage = null;
				}

				if(pendingBitmap != null){
					pendingBitmap.recycle();
					pendingBitmap = null;
				}
			}
		}

	}

	private ListView ticketList;
	/**
	 * One entry per stamp slot; loadTickets replaces this with a new list on each call.
	 */
	private ArrayList<TicketItem> items = new ArrayList<TicketItem>();
	public class TicketItem {
		/**
		 * Holds the date of the stamp record that consumed this slot, and is set only when the
		 * ticket has no remaining count; null means the slot is unused.
		 */
		private Date expiryDate;
	}

	private TicketAdapter adapter;

	//--------------------------------------------------
	//f リスト部の表示
	//--------------------------------------------------
	private void setupList(){

		//リストの設定
		ticketList = (ListView)rootLayout.findViewById(R.id.ticket_detail_list);
		//リストにデータ設定：チケット一覧
		loadTickets(true);

		//アダプタ表示
		adapter = new TicketAdapter(getActivity(),0,items);
		// loadTickets runs before the adapter is created, so the adapter starts with the resolved
		// ticket's items.
		ticketList.setAdapter(adapter);

		//リストの位置調整
		FrameLayout.LayoutParams lv = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lv.setMargins(0, 0, 0, 0);
		ticketList.setLayoutParams(lv);
	}

	/**
	 * Set when the user confirms use; while it is true, refreshList only asks the host for an
	 * update. requestTicketUpdate clears it.
	 */
	private boolean barcodeUsed = false;
	/**
	 * Counted in confirmUse and sent as "NUMBER" with the use event.
	 */
	private int unusedCount;

	/**
	 * The number of fingers counted down on the validity area since the last lift or cancel.
	 */
	private int pressCount = 0;
	private Handler handler;
	private Runnable pressRunnable;

	/**
	 * Cancels any pending check, then, on a press, schedules a new one 700 ms ahead; the check
	 * calls confirmUse only if exactly two fingers are still counted.
	 */
	private void updatePressState(boolean isPress) {

		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		//タイマーが存在している場合クリア
		if (pressRunnable != null || !isPress) {
			// Removing on release as well keeps a check scheduled during the press from firing
			// after the fingers lift.
			handler.removeCallbacks(pressRunnable);
		}

		//700ミリ秒後に実行するタイマーを生成
		pressRunnable = new Runnable() {
			@Override
			public void run() {
				//2本指で長押しされている場合、使用確認を表示
				if (pressCount == 2 && isPress) {
					confirmUse();
				}
			}
		};

		if (isPress) {
			handler.postDelayed(pressRunnable, 700);
		}

	}

	private void confirmUse() {

		// Use is offered only when item 0 is unused, the start time has passed, the ticket is not
		// expired, a barcode value exists and at least one slot is unused. A missing barcode or an
		// expired ticket shows an error dialog; the other failed checks do nothing.
		if (ticket != null) {

			//未使用が含まれ、現在時刻が有効期限より前か
			if (items.get(0).expiryDate == null ) {
				if (ticket.getStartDate().getTime() <= new Date().getTime()) {
					//配信日時が現在時刻のとき（使用しても良い）
					if (!ticket.isExpired()) {
						//バーコードデータを含む場合（使用しても良い）
						if (!TicketBarcodeUtils.isEmpty(barcode)) {
							//未使用のレコードを数えて、1つ以上の未使用があった場合（使用して良い）
							unusedCount = 0;
							for (int index = 0; index < items.size(); index++) {
								if (items.get(index).expiryDate == null) {
									unusedCount++;
								}
							}
							if (unusedCount > 0) {
								String message = getResources().getString(R.string.ticket_onetime_use_confirm);
								String yesCaption = getResources().getString(R.string.dialog_button_yes);
								String noCaption = getResources().getString(R.string.dialog_button_no);
								AlertDialog.Builder builder = TicketBarcodeUtils.createAlertBuilder(activity, null, message, false);
								builder.setPositiveButton(yesCaption, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg, int ok) {
										// Marking the barcode as used makes the next refreshList
										// only request an update from the host.
										barcodeUsed = true;
										//フラグメントの表示
										Bundle data = new Bundle();
										data.putInt("ID", ticketRecordId);
										data.putInt("NUMBER", unusedCount);
										fragmentListener.onFragmentEvent(fragmentTag, "ticket_use_ticket", data);
									}
								});
								builder.setNegativeButton(noCaption, null);
								AlertDialog alert = builder.create();
								alert.show();

								//テキストの中央寄せ
								TextView messageView = (TextView)alert.findViewById(android.R.id.message);
								messageView.setGravity(Gravity.CENTER);
							}
						} else {
							String caption = getResources().getString(R.string.dialog_error);
							String message = getResources().getString(R.string.ticket_error_barcode_number);
							String yesCaption = resources.getString(R.string.dialog_button_ok);
							AlertDialog.Builder builder = TicketBarcodeUtils.createAlertBuilder(activity, caption, message, false);
							builder.setPositiveButton(yesCaption, null);

							AlertDialog alert = builder.create();
							alert.show();
						}
					} else {
						//使用期限切れ
						String caption = getResources().getString(R.string.dialog_error);
						String message = getResources().getString(R.string.ticket_use_ticket_expiried);
						String yesCaption = resources.getString(R.string.dialog_button_ok);
						AlertDialog.Builder builder = TicketBarcodeUtils.createAlertBuilder(activity, caption, message, false);
						builder.setPositiveButton(yesCaption, null);

						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		}

	}

	private void markTicketRead() {

		// Already-read tickets are skipped; otherwise the read flag is saved to the shared ticket
		// data before the host is told through "update_read_ticket".
		if (ticket.isUnread()) {
			//チケット所持情報を保存
			RootActivityImpl.ticketData.markAsRead(ticket.getRecordId());
			RootActivityImpl.ticketData.save();

			Bundle data = new Bundle();
			data.putString("TICKET_ID", String.valueOf(ticket.getRecordId()));
			fragmentListener.onFragmentEvent(fragmentTag, "update_read_ticket", data);
		}

	}

	private void requestTicketUpdate() {
		// Clearing the flag first means a later refreshList reloads the items instead of only
		// requesting again.
		barcodeUsed = false;
		fragmentListener.onFragmentEvent(fragmentTag, "update_ticket", null);
	}

	private void loadTickets(boolean isRefresh) {

		// On a refresh, the ticket supplied by the activity is used when there is one; otherwise
		// the shared list is searched for a matching ticket id and record id. If nothing matches,
		// ticket keeps its earlier value.
		if (isRefresh && activity.getResultListener() != null) {
			ticket = activity.getResultListener();
		} else {

			for (TicketData.Ticket aticket : RootActivityImpl.ticketData.getTickets()) {
				if (aticket.getTicketId() == this.ticketId && aticket.getRecordId() == this.ticketRecordId) {
					ticket = aticket;
					break;
				}
			}

		}

		// A fresh list replaces the old one, so after the first load the adapter's backing list is
		// a separate object that refreshList has to refill.
		if (items	!= null) {
			items.clear();
			items = null;
			items = new ArrayList<>();
		}

		if (ticket != null) {

			// On a non-refresh load of a top-level ticket with remaining uses, the first child
			// ticket with zero remaining is shown instead.
			if (!isRefresh && ticket.getParentTicket() == null) {

				if (ticket.getRemainingCount() != 0 && ticket.getChildTickets() != null && ticket.getChildTickets().size() > 0) {
					for (TicketData.Ticket atiket : ticket.getChildTickets()) {
						if (atiket.getRemainingCount() == 0) {
							ticket = atiket;
							break;
						}
					}
				}
			}
			// One item per stamp: 2 remaining and 3 used give 5 items.
			int stampCount = ticket.getRemainingCount() + ticket.getUsedCount();
			// アイテム追加
			for (int index = 0; index < stampCount; index++) {
				TicketItem newItem = new TicketItem();
				items.add(newItem);
			}

			// Records with a positive quantity are skipped; each negative record uses up its
			// absolute quantity of slots from the end. With 5 items and records of -1 then -2,
			// slot 4 is taken first, then slots 3 and 2, and each is dated only when no uses
			// remain.
			int stampIndex = items.size() - 1;
			for (TicketData.StampRecord record : ticket.getStampRecords()) {
				if(stampIndex < 0) {
					break;
				}
				if(record.getQuantity() > 0) {
					continue;
				}

				for (int index = 0; index < Math.abs(record.getQuantity()); index++) {

					TicketItem ticketItem = items.get(stampIndex);

					if(ticket.getRemainingCount() <= 0) {
						ticketItem.expiryDate = new Date(record.getDate().getTime());
					}

					stampIndex--;
				}
			}

		}
	}

	public void refreshList(){
		// After a use, only an update is requested. Otherwise a swipe refresh on a ticket with
		// remaining uses loads from the activity's ticket, and every other case searches by the
		// stored ids.
		if (barcodeUsed) {
			//バーコードを使った場合更新のみ、使用以外は更新通信不要
			requestTicketUpdate();
		} else {
			if (swipeRefresh.isRefreshing() && ticket.getRemainingCount() != 0) {//listenerを使う
				loadTickets(true);
			} else {
				loadTickets(false);
			}
			// The adapter's own list is refilled from the newly built items before it redraws.
			TicketAdapter adapter = (TicketAdapter)ticketList.getAdapter();
			adapter.clear();
			adapter.addAll(items);
			adapter.notifyDataSetChanged();
		}
		// Stops the swipe spinner started by onRefresh, whichever path ran.
		if (swipeRefresh.isRefreshing()) {
			swipeRefresh.setRefreshing(false);
		}
	}

	/*
	  (非 Javadoc)
	 * @see androidx.fragment.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragmentTag = "OnetimeTicketDetailFragment";
		activity = (RootActivityImpl)getActivity();

		metrics = Objects.requireNonNull(getActivity()).getResources().getDisplayMetrics();
		resources = getActivity().getResources();

		//起動ダイアログ表示
		activity.showLoadingDialog(true);
        AppPreferences.getInstance(getContext()).setTicketId(activity.appId, null);

		Bundle data = getArguments();
		// Both ids are read only when "TICKET_ID" is present; otherwise they stay 0.
		if (data != null && data.containsKey("TICKET_ID")) {
			ticketId =  data.getInt("TICKET_ID");
			ticketRecordId = data.getInt("ID");
		}
	}

	/**
	 * (非 Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// rootLayout outlives view recreation: later calls detach it from its old parent and
		// return it again, so only the first call starts the setup thread.
		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup)rootLayout.getParent();
			if (parent !=null)
				parent.removeView(rootLayout);
		} else {
			rootLayout = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_ticket_detail,null);
			rootLayout.setBackgroundColor(Color.rgb(242,240,235));

			swipeRefresh = rootLayout.findViewById(R.id.ticket_detail_swipe);
			swipeRefresh.setOnRefreshListener(this);

			//詳細を設定
			Thread thread = new Thread(this);
			thread.start();
		}

		return rootLayout;
	}

	/* (非 Javadoc)
	 * @see androidx.fragment.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Dropping rootLayout makes a setup task that arrives later only hide the loading dialog.
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}

		super.onDestroy();
	}

	/* (非 Javadoc)
	 * @see androidx.fragment.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	/* (非 Javadoc)
	 * @see androidx.fragment.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Sets up the footer navigation, with left listener 11 when a ticket has been opened and 1
		// otherwise, and hides the main screen while this detail is showing.
		if (activity != null) {
			activity.clearPendingFlag();
			//フッターを設定
			NavigationFragment navigation = activity.fragmentV2;
			if (navigation != null) {
				navigation.setLeftNavIcon(1);
				activity.fragmentV2.setLeftClickListener(activity.hasTicketOpened?11:1);
				activity.fragmentV2.setRightNavIcon(2);
				activity.fragmentV2.setRightClickListener(2);
			}

			//-----------------------------------------
			//トップ画面を隠す
			//-----------------------------------------
			if (activity.mainFragment != null) {
				activity.setFragmentVisible(false);
			}

		}
	}

	/* (非 Javadoc)
	 * @see androidx.fragment.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();

		paused = false;
	}

	/* (非 Javadoc)
	 * @see androidx.fragment.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void run() {

		try {
			// Waits 400 ms off the main thread, then posts the setup to the main thread, where
			// views may be changed.
			Thread.sleep(400);

			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (rootLayout == null) {
						activity.showLoadingDialog(false);
						return;
					}
					// setupList runs loadTickets, so the ticket is resolved before markTicketRead
					// uses it.
					setupList();

					//使用済み処理
					// マークと、ロード処理
					markTicketRead();

					//起動ダイアログ削除
					activity.showLoadingDialog(false);
				}
			});

		} catch (Exception ex) {
		}

	}

	/**
	 * 引っ張って更新処理
	 */
	@Override
	public void onRefresh() {
		// A swipe only asks the host for an update; the spinner keeps turning until refreshList
		// clears it.
		requestTicketUpdate();
	}

}
