/*
 * Shows one ticket as a ListView: row 0 is a header with image, title, validity dates, a count
 * badge and an optional barcode, and each later row stands for one ticket unit, stamped with a
 * date once used. onCreateView starts a thread that waits 400 ms, then on the main thread binds
 * the views, loads the ticket from RootActivityImpl.ticketData, marks it read and hides the
 * loading dialog. Holding two fingers on a row for 700 ms leads to confirmUse, which asks to use
 * that row plus the unused rows toward the start of the usage order; confirming sets useRequested
 * and sends a tracking event. refreshList and swipe-to-refresh either request an update or rebuild
 * the rows from stored data.
 */
package app.ticket;

import app.model.TicketData;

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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.api.PalletImageCallbacks;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Runs itself on a background thread for the delayed first load, and listens to the swipe layout
 * so a pull calls onRefresh.
 */
public class TicketDetailFragment extends AbstractCommonFragment implements Runnable, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * ticketId and detailId are read from the TICKET_ID and ID arguments in onCreate; loadTickets
	 * picks the ticket whose ticket id and id match both.
	 */
	int ticketId;
	int detailId;
	FrameLayout rootLayout;
	ListView ticketList;
	TicketAdapter adapter;
	TicketData.Ticket ticket;
	/**
	 * Set in onPause and cleared only in onStart; onImageLoaded drops any bitmap that arrives
	 * while it is true.
	 */
	boolean paused = false;
	TicketBarcodeDialog barcodeDialog;
	DisplayMetrics displayMetrics;
	/**
	 * Index 0 is a placeholder for the header row; each later index is one ticket unit, unused
	 * while its usedDate is null.
	 */
	ArrayList<TicketItem> items = new ArrayList<TicketItem>();
	ScrollView scrollView;
	SwipeRefreshLayout refreshLayout;
	RootActivityImpl activity;
	Resources resources;
	/**
	 * Number of pointers down on pressedItem; the hold check fires confirmUse only when it is
	 * exactly 2.
	 */
	private int pressCount = 0;
	/**
	 * List position of the row being held, or -1 when no row is held.
	 */
	private int pressedItem = -1;
	private android.os.Handler handler;
	private Runnable holdRunnable;
	/**
	 * Set when the user confirms a use; the next refreshList call then requests an update instead
	 * of reloading local data.
	 */
	private boolean useRequested = false;
	/**
	 * Assigned only in addBarcodeView, so confirmUse reports an error until the header has built a
	 * barcode for a usable ticket.
	 */
	private String barcode = "";
	/**
	 * Written by confirmUse and read again by the confirm button's listener when it is clicked, so
	 * both use the same count.
	 */
	int ticketCount;

	public class TicketItem {
		/**
		 * Copy of the stamp date that used this unit; loadTickets sets it and createItemView shows
		 * it on the right of the row.
		 */
		private Date usedDate;
		public TicketItem() {
			super();
		}
	}

	/**
	 * loadTickets must run before the adapter is built, because the adapter is created around the
	 * items list that loadTickets fills.
	 */
	private void bindViews() {
		scrollView = rootLayout.findViewById(R.id.scrollView1);
		ticketList = rootLayout.findViewById(R.id.ticket_detail_list);

		loadTickets();

		adapter = new TicketAdapter(getActivity(), 0, items);
		ticketList.setAdapter(adapter);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, 0);
		ticketList.setLayoutParams(lp);
	}

	/**
	 * With remove true, cancels any pending check and posts a new one 700 ms later; with remove
	 * false it only cancels. Example: first finger on row 3 makes pressCount 1, a second finger on
	 * row 3 makes it 2 and reposts, and if both stay down for 700 ms confirmUse(3) runs.
	 */
	private void scheduleHold(int position, boolean remove) {
		// Created lazily on the main looper, so the check runs on the UI thread, where confirmUse
		// can show dialogs.
		if (handler == null) {
			handler = new android.os.Handler(Looper.getMainLooper());
		}
		if (holdRunnable != null || !remove) {
			handler.removeCallbacks(holdRunnable);
		}
		holdRunnable = new Runnable() {
			@Override
			public void run() {
				// Re-reads the shared press state when it fires, so an ACTION_UP or ACTION_CANCEL
				// in the meantime (which zeroes pressCount) stops the use.
				if (pressCount == 2) {
					if (position == pressedItem && remove) {
						confirmUse(position);
					}
				}
			}
		};
		if (remove) {
			handler.postDelayed(holdRunnable, 700);
		}
	}

	/**
	 * Acts only on an unread ticket: marks it read, saves the store, then sends one tracking event
	 * with the ticket id.
	 */
	private void markTicketRead() {
		if (ticket.isUnread()) {
			RootActivityImpl.ticketData.markRead(ticket.getId());
			RootActivityImpl.ticketData.save();

			Bundle param = new Bundle();
			param.putString( "TICKET_ID",          String.valueOf( ticket.getId() ));
			tracker.sendEvent( tag, "update_read_ticket", param );
		}
	}

	/**
	 * Clears useRequested first, so a confirmed use triggers only one update request through
	 * refreshList.
	 */
	private void requestTicketUpdate() {
		useRequested = false;
		tracker.sendEvent( tag, "update_ticket", null);
	}

	/**
	 * Needs a ticket matching both ticketId and detailId; with no match, ticket keeps whatever it
	 * held before.
	 */
	private void loadTickets() {
		for (TicketData.Ticket t : RootActivityImpl.ticketData.getTickets()) {
			if (t.getTicketId() == ticketId && t.getId() == detailId) {
				ticket = t;
				break;
			}
		}
		// The old list is the adapter's backing list, so clearing it empties the adapter too;
		// refreshList refills the adapter afterwards.
		if (items != null) {
			items.clear();
			items = null;
			items = new ArrayList<>();
		}
		items.add(new TicketItem());
		// Example: count 3 and remaining 2 give 5 unit rows, so items holds 6 entries including
		// the header placeholder.
		int remaining = ticket.getCount() + ticket.getRemaining();
		// avail count
		for (int i = 0; i < remaining; ++i) {
			TicketItem tk = new TicketItem();
			items.add(tk);
		}

		// used stamps
		int used_col = 1;
		// Stamps fill rows from row 1 forward, or from the last row backward when reverseOrder is
		// set.
		if (RootActivityImpl.appSettings2.reverseOrder == true)
			used_col = items.size() - 1 ;
		for (TicketData.StampRecord st : ticket.getStamps()) {
			// Only records with an amount of zero or less mark rows; an amount of -2 stamps two
			// consecutive rows with that record's date.
			if (st.getAmount() > 0) continue;
			int used = Math.abs(st.getAmount());
			for (int i = 0; i < used; ++i) {
				items.get(used_col).usedDate = new Date( st.getStampDate().getTime());
				if( RootActivityImpl.appSettings2.reverseOrder == true)
					used_col--;
				else
					used_col++;
			}
		}
	}

	/**
	 * Quietly ignores a null ticket, an already used row and a ticket whose start date is still in
	 * the future; an expired ticket or an empty barcode gets an error dialog instead.
	 */
	private void confirmUse(int position) {
		String okStr;
		if (ticket == null || items.get(position).usedDate != null) return;
		if (ticket.getStartDate().getTime() > new Date().getTime()) return;
		if (ticket.isExpired()) {
			okStr = resources.getString(R.string.dialog_button_ok);
			TicketBarcodeUtils.createAlertBuilder(
					activity,
					getResources().getString(R.string.dialog_error),
					getResources().getString(R.string.ticket_use_ticket_expiried),
					false
				).setPositiveButton(okStr, null).show();
		}
		else {
			if (TicketBarcodeUtils.isEmpty( barcode )) {
				okStr = resources.getString(R.string.dialog_button_ok);
				TicketBarcodeUtils.createAlertBuilder(
						activity,
						getResources().getString(R.string.dialog_error),
						getResources().getString(R.string.ticket_error_barcode_number),
						false
				).setPositiveButton(okStr, null).show();
				return;
			}
			ticketCount = 0;

			// Counts the unused rows between the pressed row and the end where usage begins.
			// Example without reverse order: rows 1 and 2 used, pressing row 4 counts rows 4 and
			// 3, so ticketCount is 2.
			if( RootActivityImpl.appSettings2.reverseOrder == true) {
				for (int p = position; p < items.size(); p++) {
					if (items.get(p).usedDate != null) continue;
					ticketCount++;
				}
			}
			else {
				// Stops at 1 so the header placeholder at index 0 is never counted.
				for (int p = position; 1 <= p; p--) {
					if (items.get(p).usedDate != null) continue;
					ticketCount++;
				}
			}
			// With no unused rows in range no dialog is shown.
			if (ticketCount > 0) {
				String confirmStr = getResources().getString(R.string.ticket_use_comfirm);
				String yesStr = getResources().getString(R.string.dialog_button_yes);
				String noStr = getResources().getString(R.string.dialog_button_no);
				// The confirm text carries the placeholder xxxx, which is replaced by the number
				// of units to use.
				String message = confirmStr.replace("xxxx", String.valueOf(ticketCount));
				AlertDialog dialog = TicketBarcodeUtils.createAlertBuilder(
						activity, null, message, false
					).setPositiveButton(yesStr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							useRequested = true;

							Bundle param = new Bundle();
							param.putInt( "ID", detailId);
							param.putInt( "NUMBER", ticketCount);
							tracker.sendEvent( tag, "ticket_use_ticket", param);
						}
					}
					).setNegativeButton(noStr, null).create();

				dialog.show();
				// The message view exists only once the dialog is shown, so centering has to come
				// after show().
				TextView messageText = dialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			}
		}
	}

	/**
	 * Builds every row in code: position 0 becomes the header, other positions become unit rows.
	 * It also receives the header image from PalletImageCallbacks and scales it on a worker
	 * thread.
	 */
	public class TicketAdapter extends ArrayAdapter<TicketItem> implements PalletImageCallbacks.ImageLoadListener, Runnable {
		private LayoutInflater inflater;
		PalletImageCallbacks imageLoader;
		ImageView imageView;
		Bitmap bitmap;

		public TicketAdapter(Context context, int textViewResourceId,
							 List<TicketItem> objects) {
			super(context, textViewResourceId, objects);
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// keepSize is set and the adapter registers itself as listener, so loaded images come
			// back through onImageLoaded.
			imageLoader = new PalletImageCallbacks(getActivity());
			imageLoader.keepSize = true;
			imageLoader.setListener(this);
		}

		/**
		 * On finalization, detaches the image listener, clears the header image view and recycles
		 * the last held bitmap.
		 */
		@Override
		protected void finalize() throws Throwable {
			try {
				super.finalize();
			} finally {
				imageLoader.setListener(null);
				if (imageView != null) {
					imageView.setBackground(null);
					imageView.setImageBitmap(null);
					imageView = null;
				}
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
			}
		}

		/**
		 * Adds a white box sized from the activity zoom level holding the barcode image, and after
		 * it an empty spacer ImageView. Tapping the box opens TicketBarcodeDialog with the ticket
		 * id and barcode.
		 */
		private void addBarcodeView(LinearLayout layout) {
			final FrameLayout barcodeBgLayout = new FrameLayout(getActivity());
			FrameLayout.LayoutParams barcodeBgLayoutLP = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomLevel() * 0.25));
			barcodeBgLayout.setLayoutParams(barcodeBgLayoutLP);
			barcodeBgLayout.setBackgroundColor(Color.WHITE);

			// Stores the value in the fragment field that confirmUse checks before it lets a unit
			// be used.
			barcode = TicketBarcodeUtils.barcodeValue(ticket);

			Bitmap barcodeBitmap = null;
			ImageView barcodeImage = new ImageView(getActivity());
			try {
				// Id -2 is the sample ticket: it shows the bundled sample barcode image scaled by
				// getScrollY instead of a generated one.
				if (ticket.getId() == -2) {
					barcodeBitmap = DensityImageLoader
							.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ticket/sample_barcode.png")
									.getAbsolutePath());
					if (activity.getScrollY() != 1f) {
						barcodeBitmap = CommonMethod.scaleBitmap(barcodeBitmap, barcodeBitmap.getWidth() * activity.getScrollY(), barcodeBitmap.getHeight() * activity.getScrollY());
					}
					barcodeImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					barcodeBgLayoutLP = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.8), (int) (activity.getZoomLevel() * 0.2));
				} else {
					if (!TicketBarcodeUtils.isEmpty( barcode )) {
						// Draws the barcode at 1450 by 250; if that returns null, the sample image
						// is shown instead.
						barcodeBitmap = TicketBarcodeUtils.makeBarcodeBitmap(activity, barcode, 1450, 250);
						if (barcodeBitmap == null) {
							barcodeBitmap = DensityImageLoader
									.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ticket/sample_barcode.png")
											.getAbsolutePath());

							if (activity.getScrollY() != 1f) {
								barcodeBitmap = CommonMethod.scaleBitmap(barcodeBitmap, barcodeBitmap.getWidth() * activity.getScrollY(), barcodeBitmap.getHeight() * activity.getScrollY());
							}
							barcodeImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						}
					}
					barcodeBgLayoutLP = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomLevel() * 0.15));
				}

				// Any exception in this block is swallowed, so the box is still added, possibly
				// with no image.
				if( barcodeBitmap != null ) barcodeImage.setImageBitmap( barcodeBitmap );

			} catch (Exception e) {
			}

			barcodeBgLayoutLP.gravity = Gravity.CENTER;
			barcodeImage.setLayoutParams(barcodeBgLayoutLP);

			barcodeBgLayout.addView(barcodeImage);
			barcodeBgLayout.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					// The sample ticket sends a fixed id in place of its own, and BARCODE_STR is
					// included only when the barcode is not empty.
					args.putString( "TICKET_ID", ticket.getId() == -2 ? "xxxxxx" : String.valueOf( ticket.getId() ));
					if (!TicketBarcodeUtils.isEmpty( barcode)) args.putString( "BARCODE_STR", barcode );

					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					barcodeDialog = TicketBarcodeDialog.newInstance();
					barcodeDialog.setArguments( args );
					barcodeDialog.show( ft, "Tag" );
				}
			});

			layout.addView(barcodeBgLayout);

			// empty spacer view
			ImageView imageViewMargin = new ImageView( getActivity() );
			layout.addView( imageViewMargin );
		}
		
		/**
		 * Builds one unit row: the number col in a custom font, the ticket title and validity
		 * text, and a right-aligned used-date stamp when usedDate is set.
		 */
		@SuppressLint("ClickableViewAccessibility")
		private LinearLayout createItemView(int col, Date usedDate) {
			LinearLayout itemLayout = new LinearLayout(getActivity());
			itemLayout.setOrientation(LinearLayout.HORIZONTAL);
			TextView ticketNumber = new TextView(getActivity());
			ticketNumber.setTextColor(Color.WHITE);
			ticketNumber.setTextSize(58 * activity.getScrollY());
			ticketNumber.setGravity(Gravity.CENTER);
			// col is the list position, so with the header at 0 the units are numbered from 1.
			ticketNumber.setText(String.valueOf(col));
			Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
			ticketNumber.setTypeface(myTypeface);
			
			// Margins go through TicketBarcodeUtils.scaledPixels so spacing follows the display
			// metrics, while widths are fractions of the activity zoom level.
			int border_top        = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 13 );
			int border_bottom     = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 10 );
			
			LinearLayout.LayoutParams numberLayoutParams = new LinearLayout.LayoutParams((int) (activity.getZoomLevel() * 0.16), ViewGroup.LayoutParams.WRAP_CONTENT);
			numberLayoutParams.topMargin    = border_top;
			numberLayoutParams.bottomMargin = border_bottom;
			ticketNumber.setLayoutParams(numberLayoutParams);
			itemLayout.addView(ticketNumber);

			FrameLayout textLayout = new FrameLayout( getActivity() );

			LinearLayout textLinearLayout = new LinearLayout(getActivity());
			textLinearLayout.setOrientation( LinearLayout.VERTICAL );

			int title_padding_top    = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 8 );
			int title_padding_right  = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 10 );
			int title_padding_bottom = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 8 );

			int avail = ticket.getCount();
			int used = ticket.getRemaining();

			String ticketString = getResources().getString(R.string.ticket_per_title_format).replace("TICKETTITLE", ticket.getTitle());

			TextView ticketTextView = new TextView(getActivity());
			ticketTextView.setGravity( Gravity.CENTER_VERTICAL );
			ticketTextView.setTextSize( 16 * activity.getScrollY());
			ticketTextView.setBackgroundResource(R.drawable.ticket_detail_title_bg);
			ticketTextView.setTextColor(Color.rgb(44, 44, 44));
			ticketTextView.setPadding( title_padding_right, title_padding_top, 0, title_padding_bottom );
			ticketTextView.setText(ticketString);

			LinearLayout.LayoutParams ticketTextViewParams = new LinearLayout.LayoutParams((int) (activity.getZoomLevel() * 0.82), LinearLayout.LayoutParams.WRAP_CONTENT);
			ticketTextViewParams.topMargin = title_padding_top;
			ticketTextView.setLayoutParams(ticketTextViewParams);
			
			textLinearLayout.addView(ticketTextView);

			int expired_padding_top    = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 3 );
			int expired_padding_right  = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 10 );
			int expired_padding_bottom = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 3 );

			TextView expiredTextView = new TextView(getActivity());
			expiredTextView.setGravity(Gravity.CENTER_VERTICAL);
			expiredTextView.setTextSize(11 * activity.getScrollY() );
			expiredTextView.setBackgroundResource(R.drawable.ticket_detail_expired_bg);
			expiredTextView.setTextColor(Color.WHITE);
			expiredTextView.setPadding( expired_padding_right, expired_padding_top, 0, expired_padding_bottom );

			String dateString = TicketBarcodeUtils.formatDate(
				ticket.getStartDate(),
				ticket.getEndDate(),
				getResources().getString( R.string.expired_format_pattern5 ),
				getResources().getString( R.string.expired_format_pattern2 ),
				getResources().getString( R.string.expired_format_no_dealine_details_no_time ));

			expiredTextView.setText( dateString );
			LinearLayout.LayoutParams expiredTextLayoutParams = new LinearLayout.LayoutParams((int) (activity.getZoomLevel() * 0.82), LinearLayout.LayoutParams.WRAP_CONTENT);
			expiredTextLayoutParams.bottomMargin = expired_padding_bottom;
			expiredTextView.setLayoutParams( expiredTextLayoutParams );

			textLinearLayout.addView( expiredTextView );

			int padding_top    = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 5 );
			int padding_bottom = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 5 );
			
			FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams( (int) (activity.getZoomLevel() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT );
			textLayoutParams.gravity      = Gravity.CENTER_VERTICAL;
			textLayoutParams.topMargin    = padding_top;
			textLayoutParams.bottomMargin = padding_bottom;
			textLinearLayout.setLayoutParams( textLayoutParams );
			textLayout.addView( textLinearLayout );			

			if ( usedDate != null) {
				LinearLayout dateView = TicketBarcodeUtils.buildDateView(activity, usedDate);
				// border_top is reused here as the right margin that keeps the date stamp off the
				// row edge.
				border_top = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 20 );
				
				FrameLayout.LayoutParams usedLayoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
				usedLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
				usedLayoutParams.rightMargin = border_top;
				
				dateView.setLayoutParams(usedLayoutParams);
				textLayout.addView(dateView);
			}

			itemLayout.addView(textLayout);
			if ( col != 1 ) { // first item doesn't have border line
				itemLayout.setBackgroundResource(R.drawable.ticket_dotted_line);
			}

			// Returns true for every event, so this listener consumes the row's touches. Only
			// DOWN, POINTER_DOWN, UP and CANCEL change the shared press state.
			itemLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					switch (motionEvent.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
							// Only the first touched row claims pressedItem; a press on another
							// row while one is held is ignored.
							if (pressedItem == -1) {
								pressedItem = col;
								pressCount++;
								scheduleHold(col, true);
							}
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							// A second finger counts only when it lands on the same row as the
							// first.
							if (col == pressedItem) {
								pressCount++;
								scheduleHold(col, true);
							}
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							pressCount = 0;
							pressedItem = -1;
							scheduleHold(col, false);
							break;
					}
					view.invalidate();
					return true;
				}
			});

			return itemLayout;
		}

		/**
		 * Rebuilds the header each time row 0 is drawn: image, title, validity, count badge, a
		 * sample tag for id -2, and the barcode when TicketBarcodeUtils.isUsable allows it.
		 */
		private LinearLayout createHeaderView() {
			LinearLayout headerLayout = new LinearLayout(getActivity());
			headerLayout.setOrientation(LinearLayout.VERTICAL);

			// The field is replaced on every build, so an image that arrives later is placed in
			// the most recently built header.
			imageView = new ImageView(getActivity());
			// A positive image id is loaded asynchronously through imageLoader; otherwise a
			// bundled default (or sample) image is loaded now and scaled by getScrollY.
			if( ticket.getImageId() > 0 ) {
				String imageId = String.valueOf(ticket.getImageId());
				imageLoader.requestImageWithContext( getActivity(), imageId, imageId, activity );
			}
			else {
				// デフォルト画像表示のための処理
				String filePath;
				if (ticket.getId() == -2) {
					filePath = "ticket/sample_mv.png";
				} else {
					filePath = "ticket/ticket_mv_default.png";
				}

				Bitmap scaledBitmap, bitmap = DensityImageLoader
						.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()
						+ filePath).getAbsolutePath());

				if (activity.getScrollY() != 1f) {
					scaledBitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());
				} else {
					scaledBitmap = bitmap; // No scaling required
				}
				imageView.setImageBitmap(scaledBitmap);
			}

			LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(imageLayoutParams);
			headerLayout.addView(imageView);

			FrameLayout txtLayout = new FrameLayout(getActivity());
			LinearLayout lp = new LinearLayout(getActivity());
			lp.setOrientation(LinearLayout.VERTICAL);
			lp.setBackgroundColor(Color.WHITE);

			int avail = ticket.getCount();
			int used = ticket.getRemaining();
			
			// NUM becomes count plus remaining, the same total as the number of unit rows built in
			// loadTickets.
			String ticketString = getResources().getString(R.string.ticket_title_format).replace("TICKETTITLE", ticket.getTitle()).replace("NUM", String.valueOf(avail+used));

			TextView title = new TextView(getActivity());
			title.setTextColor(Color.rgb(233, 33, 20));
			title.setTextSize(18 * activity.getScrollY());
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setText(ticketString);

			int left_margin   = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 15 );
			int right_margin  = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 15 );
			int top_margin = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 15 );

			LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			titleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			titleLayoutParams.leftMargin = left_margin;
			titleLayoutParams.rightMargin = right_margin;
			titleLayoutParams.topMargin = top_margin;
			title.setLayoutParams(titleLayoutParams);
			lp.addView(title);

			TextView subtitle = new TextView(getActivity());
			subtitle.setTextColor(Color.rgb(156, 156, 156));
			subtitle.setTextSize(13 * activity.getScrollY());

			String dateString = TicketBarcodeUtils.formatDate(
				ticket.getStartDate(),
				ticket.getEndDate(),
				getResources().getString( R.string.expired_format_pattern1 ),
				getResources().getString( R.string.expired_format_pattern2 ),
				getResources().getString( R.string.expired_format_no_dealine_details ));

			subtitle.setText( dateString );
			top_margin = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 2 );

			LinearLayout.LayoutParams subtitileLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			subtitileLayoutParams.gravity   = Gravity.CENTER_HORIZONTAL;
			subtitileLayoutParams.topMargin = top_margin;
			subtitle.setLayoutParams(subtitileLayoutParams);
			lp.addView(subtitle);
			
			// The badge shows getCount alone, and reuses top_margin (2 scaled pixels at this
			// point) as its vertical padding.
			dateString= getResources().getString(R.string.ticketnum_format_pattern2).replace("NUM", String.valueOf(ticket.getCount()));
			TextView ticketnum = new TextView(getActivity());
			
			ticketnum.setBackgroundResource(R.drawable.ticket_num_bg);
			ticketnum.setTextSize( 11 * activity.getScrollY() );
			ticketnum.setGravity(Gravity.CENTER);
			ticketnum.setText(dateString);
			ticketnum.setTextColor(Color.rgb(255, 255, 255));
			ticketnum.setPadding( 0, top_margin, 0, top_margin );
			top_margin    = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 5 );
			int bottom_margin = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 15 );

			LinearLayout.LayoutParams ticketnumParams = new LinearLayout.LayoutParams((int) (activity.getZoomLevel() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
			ticketnumParams.gravity = Gravity.CENTER_HORIZONTAL;
			ticketnumParams.topMargin = top_margin;
			ticketnumParams.bottomMargin = bottom_margin;
			ticketnum.setLayoutParams(ticketnumParams);
			lp.addView(ticketnum);

			top_margin    = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 10 );
			bottom_margin = TicketBarcodeUtils.scaledPixels( activity, displayMetrics, 10 );

			FrameLayout.LayoutParams towerLayoutParams = new FrameLayout.LayoutParams( (int) (activity.getZoomLevel() * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT);

			towerLayoutParams.gravity      = Gravity.CENTER_HORIZONTAL;
			towerLayoutParams.topMargin    = top_margin;
			towerLayoutParams.bottomMargin = bottom_margin;

			lp.setLayoutParams(towerLayoutParams);
			lp.setClickable( false );
			txtLayout.addView(lp);
			
			// The sample ticket gets a centered tag overlaid on the title block.
			if (ticket.getId() == -2) {
				TextView sampleTextView = new TextView(getActivity());
				sampleTextView.setTextSize( 28 * activity.getScrollY() );
				sampleTextView.setTextColor(Color.BLACK);

				dateString = getResources().getString( R.string.ticket_sample_tag );
				sampleTextView.setText( dateString );

				FrameLayout.LayoutParams sampleTagLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				sampleTagLayoutParam.gravity = Gravity.CENTER;
				sampleTextView.setLayoutParams(sampleTagLayoutParam);
				txtLayout.addView(sampleTextView);
			}

			headerLayout.addView(txtLayout);
			
			if( TicketBarcodeUtils.isUsable( activity, ticket ))
					addBarcodeView( headerLayout );

			headerLayout.setBackgroundColor(Color.TRANSPARENT);
			return headerLayout;
		}
		
		/**
		 * Together with isEnabled, this keeps ListView from selecting or clicking rows; use is
		 * started only by the row touch listener.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		/**
		 * Reads the fragment's items while getItem reads the adapter's own list, so the two must
		 * hold the same entries; refreshList keeps them equal by clear and addAll.
		 */
		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * Recycled views are emptied with removeAllViews and fully rebuilt, so no row content
		 * survives reuse.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TicketItem item = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ticket_data_layout, null);
			}
			LinearLayout ticketLayout = (LinearLayout) convertView.findViewById(R.id.ticketLayout);
			ticketLayout.removeAllViews();
			int bg_color = 0;
			
			// check if it is the header
			if( position == 0 ) {
				LinearLayout headerLayout = createHeaderView();
				ticketLayout.addView(headerLayout);
			}
			else {
				LinearLayout itemLayout = createItemView(position, item.usedDate);
				ticketLayout.addView(itemLayout);
				String bg_color_hex = ticket.getColorHex();				
				// The ticket colour hex is prefixed with # for Color.parseColor and tints every
				// unit row.
				bg_color = Color.parseColor("#"+ bg_color_hex );
			}

			// bg_color stays 0, a fully transparent colour, for the header row.
			convertView.setBackgroundColor( bg_color );			

			return convertView;
		}

		/**
		 * A tag of maintenance only sends a tracking event; a null bitmap or a paused fragment is
		 * ignored. Otherwise the bitmap is kept and scaled on a new thread.
		 */
		@Override
		public void onImageLoaded(Bitmap bitmap, String tag) {
			if (tag.equals("maintenance")) {
				// メンテナンス中
				tracker.sendEvent( TicketDetailFragment.this.tag, "maintenance", null);
				return;
			}
			if (bitmap == null){
				return;
			}

			if( paused == true ){
				return;
			}

			this.bitmap = bitmap;
			Thread thread = new Thread( this );
			thread.start();
		}

		/**
		 * Scales to the zoom-level width with the aspect ratio kept. Example: 1000 by 500 at zoom
		 * 500 gives ratio 2 and 500 by 250. The result is set on the main thread, and failures are
		 * swallowed.
		 */
		@Override
		public void run() {
			try {
				float ratio = bitmap.getWidth() / (float) activity.getZoomLevel();
				bitmap = CommonMethod.scaleBitmap(bitmap, activity.getZoomLevel(), (int) (bitmap.getHeight() / ratio));
				new Handler( Looper.getMainLooper() ).post(new Runnable() {
					@Override
					public void run() {
						if (imageView != null) {
							imageView.setImageBitmap(null);
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			} catch (final Exception e) {
			}			
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Gets the activity and resources, shows the loading dialog that the delayed load later hides,
	 * and reads the ticket ids from arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tag = "TicketDetailFragment";
		activity = (RootActivityImpl) getActivity();
		displayMetrics = getActivity().getResources().getDisplayMetrics();
		resources = getActivity().getResources();

			activity.showLoadingDialog(true);

		AppPreferences.getInstance( getContext() ).setTicketId( activity.appId, null );

		Bundle args = getArguments();
		// getArguments() must return a bundle here; without TICKET_ID the ids stay 0.
		if( args.containsKey( "TICKET_ID" ))
		{
			ticketId = args.getInt( "TICKET_ID" );
			detailId  = args.getInt( "ID" );
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Keeps one view for the whole fragment: an existing rootLayout is detached from its old
		// parent and returned without reloading.
		if( rootLayout != null ) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if( parent != null ) {
				parent.removeView( rootLayout );
			}
			return rootLayout;
		}

		// The view is built and loaded whenever there is no view to reuse.
		if ( savedInstanceState == null || rootLayout == null ){ // First time to inflate the view.
			rootLayout = (FrameLayout)getActivity().getLayoutInflater().inflate( R.layout.fragment_ticket_detail, null);

			// background decorate
			rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));

			refreshLayout = rootLayout.findViewById(R.id.ticket_detail_swipe);
			refreshLayout.setOnRefreshListener(this);
			// Starts this fragment's run(), which performs the first bind after a 400 ms pause.
			Thread thread = new Thread( this );
			thread.start();
		}

		return rootLayout;
	}

	/**
	 * Dropping rootLayout tells a delayed load that is still pending to only hide the loading
	 * dialog.
	 */
	@Override
	public void onDestroy() {
		
		if( rootLayout != null ) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * Restores the host's navigation icons and click handlers with the codes given here, and hides
	 * the main fragment when one is set.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (activity != null) {
			activity.clearPendingFlag();
			if (activity.fragmentV2 != null) {
				activity.fragmentV2.setLeftNavIcon( 1 );
				activity.fragmentV2.setLeftClickListener(activity.hasTicketOpened ? 11 : 1);

				activity.fragmentV2.setRightNavIcon( 2 );
				activity.fragmentV2.setRightClickListener( 2 );
			}
			if (activity.mainFragment != null) activity.setFragmentVisible(false);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		paused = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Runs on the worker thread started in onCreateView. After the pause, all view work is posted
	 * to the main looper, and exceptions, including interruption, are swallowed.
	 */
	@Override
	public void run() {
		try {
			Thread.sleep( 400 );
			new Handler( Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (rootLayout == null) { activity.showLoadingDialog(false); return; }
					// Binding must come before markTicketRead, because loadTickets inside it sets
					// the ticket that is marked.
					bindViews();

					// mark as read
					markTicketRead();

					activity.showLoadingDialog(false);

					java.util.List<String> codeList = java.util.Arrays.asList( new String[]{ "13" } );//チケット詳細
					sendLoadCodes( getActivity(), codeList );
				}
			});
		} catch (InterruptedException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * ユーザがスワイプした時のメソッド
	 */
	@Override
	public void onRefresh() {
		// ティッケットリフレッシュ 同期送信リクエスト
		requestTicketUpdate();
	}

	/**
	 * After a confirmed use this only requests an update and clears the flag; otherwise it reloads
	 * items and refills the adapter. Either way it stops the swipe spinner.
	 */
	public void refreshList() {
		if (useRequested) {
			requestTicketUpdate();
		}
		else{
			loadTickets();
			// clear and addAll copy the new items into the adapter's own list, which loadTickets
			// emptied, so getItem and getCount agree again.
			TicketAdapter adapter = (TicketAdapter) ticketList.getAdapter();
			adapter.clear();
			adapter.addAll(items);
			adapter.notifyDataSetChanged();
		}
		if (refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
	}

}
