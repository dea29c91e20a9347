/*
 * Shows the shared menu data as a paged list of ten rows per page, each row holding a thumbnail, a
 * name and an arrow, with previous and next buttons and a range label at the bottom. onCreateView
 * inflates the layout once and starts run() on a worker thread, which sorts
 * RootActivityImpl.menuData, waits 400 ms and posts buildViews() to the main thread. buildViews
 * creates the table and the bottom controls. prevPage, nextPage and resetPage change pageIndex and
 * then call fillTable and updateControls in that order. Each NewsRow requests its own thumbnail,
 * scales it on a separate thread and sets it back on the main thread; tapping a row sends an
 * analytics event and asks fragmentCallback to open the menu screen with the row's index.
 */
package jp.gartador.yuzen.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

import app.api.PalletImageCallbacks;
import app.model.ShopMenuParser;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.UsableFunc;

/**
 * メニューカテゴリ選択画面
 */
public class NewsFragment2 extends AbstractCommonFragment implements Runnable {

	//利用するActivityのインスタンス
	RootActivityImpl activity;
	private final int emptyIndex = -1;
	private final int emptyCode = -1;

	// 画面構築に必要なViewなど
	//   ベース画面
	RelativeLayout rootLayout;
	//   テーブル
	TableLayout table;
	//   リソースアクセス用
	Resources resources;
	//   表示件数ラベル
	TextView pageLabel;
	//   ページ移動ボタン 前ページ,次ページ
	ImageButton prevButton, nextButton;
	//   ページフレーム
	FrameLayout newsFrame;
	//   一時停止中フラグ
	boolean paused = false;

	//   現在選択中のページ
	int pageIndex = 0;

	//   選択されたカテゴリ
	int categoryId = 0;

	/**
	 * 前のページを表示する
	 */
	private void prevPage(){
		//   ページインデックス更新
		if( pageIndex > 0){
			// Page 0 is the lower bound; on page 0 the table is still redrawn with the same page.
			pageIndex--;
		}
		//  <-- 表示メソッド
		fillTable();
		//   ボタン表示制御
		updateControls();
	}
	/**
	 * ページを最初のページに戻す
	 */
	private void resetPage(){
		//   ページインデックス更新
		pageIndex = 0;
		//  <-- 表示メソッド
		fillTable();
		//   ボタン表示制御
		updateControls();
	}

	/**
	 * テーブル行の表示パラメータを生成する
	 */
	private TableLayout.LayoutParams createRowParams(int maxdispperpage, int itempercategory){

		// A new params object is made for each row that fillTable adds, so rows fill the table's
		// width.
		TableLayout.LayoutParams params =
				new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT,
						TableLayout.LayoutParams.MATCH_PARENT);
		return params;
	}

	/**
	 * 画面データ項目をすべて生成する
	 */
	private void buildViews(){

		// スクロール領域
		ScrollView rl;

		// buildViews is reached only after onCreateView has inflated rootLayout, so the scroll
		// view and news_frame from fragment_news are looked up inside it.
		rl = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
		//   newsFrame
		newsFrame =(FrameLayout)rl.findViewById(R.id.news_frame);
		// 表示倍率を取得する
		float scale = activity.getLastTouchX() *activity.getScrollY();

		//pageLabelデータ格納用View
		pageLabel = new TextView(getActivity());
		//ボタンデータ格納用View
		prevButton = new ImageButton(getActivity());
		// These first label and button instances exist so that updateControls, reached through
		// resetPage before the real controls are built, has views to write to; all three are
		// replaced further down.
		nextButton = new ImageButton(getActivity());

		//     画像の表示
		//背景フッター
		Bitmap bmp = null;
		String path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_footer_bg.png";
		bmp = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
		// Images keep their file size when getScrollY() is exactly 1.0; any other value multiplies
		// both sides, e.g. 0.5 turns a 640x100 image into 320x50.
		if(activity.getScrollY() != 1.0F){
			bmp = UsableFunc.scaleBitmap(bmp, (float)bmp.getWidth()*activity.getScrollY(), (float)bmp.getHeight()*activity.getScrollY());
		}
		//
		// テーブルの必要データをすべて生成する
		FrameLayout.LayoutParams trParams =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
		trParams.gravity = Gravity.TOP;
		// Space below the table equals the footer image's height after the scaling above, so the
		// margin follows that scaling.
		trParams.bottomMargin = bmp.getHeight();
		table = new TableLayout(this.getActivity());
		table.setLayoutParams(trParams);
		// 項目をtableに格納する
		resetPage();
		newsFrame.addView(table);
		{
			//背景フッター
			ImageView img = new ImageView(getActivity());
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			RelativeLayout.LayoutParams iParams =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			iParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			img.setLayoutParams(iParams);
			img.setImageBitmap(bmp);
			// The footer is added to rootLayout before the buttons and the label, so those later
			// children are drawn over it.
			rootLayout.addView(img);
		}
		//
		//   ボタンの画像表示
		//この画面では 「前へ」と「次へ」を表示する
		//ボタン
		Bitmap pbmp = null;
		String Button = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back.png";
		pbmp = DensityImageLoader.loadBitmap(new File(Button).getAbsolutePath());
		if(activity.getScrollY() != 1.0F){
			pbmp = UsableFunc.scaleBitmap(pbmp, (float)pbmp.getWidth()*activity.getScrollY(), (float)pbmp.getHeight()*activity.getScrollY());
		}
		//
		//ボタン
		prevButton = new ImageButton(getActivity());//インスタンス
		// With no background, only the bitmap shows as the button.
		prevButton.setBackground(null);
		prevButton.setImageBitmap(pbmp);//ボタン画像
		prevButton.setOnClickListener(
				new ImageButton.OnClickListener(){
					// クリックした時の処理
					public void onClick(View v) {
						//前ページへ
						prevPage();

					}
				}
		);//イベント処理
		RelativeLayout.LayoutParams cParams =
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Previous sits at the bottom left, the label spans the bottom above a margin, and next
		// sits at the bottom right.
		cParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		prevButton.setLayoutParams(cParams);
		rootLayout.addView(prevButton);//追加
		//表示件数ラベルの生成
		pageLabel = new TextView(getActivity());
		//背景透過
		pageLabel.setBackground(null);
		pageLabel.setTextColor(Color.BLACK);//文字色
		pageLabel.setTextSize((int)(activity.getScrollY() * 15));//テキストサイズ
		pageLabel.setGravity(Gravity.CENTER);//中央寄せにする
		// Placeholder text; the updateControls call at the end of buildViews replaces it with the
		// range.
		pageLabel.setText("text");
		RelativeLayout.LayoutParams tlParams =
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		tlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The label is lifted by scale * 30 pixels from the bottom, e.g. a scale of 2.0 gives 60.
		tlParams.setMargins(0,0,0, (int)(scale * 30));
		pageLabel.setLayoutParams(tlParams);
		rootLayout.addView(pageLabel);
		//ボタン
		Bitmap nbtn = null;
		// Next starts with its disabled image; the closing updateControls call sets the real image
		// and enabled state.
		String Nbtn = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png";
		nbtn = DensityImageLoader.loadBitmap(new File(Nbtn).getAbsolutePath());
		if(activity.getScrollY() != 1.0F){
			nbtn = UsableFunc.scaleBitmap(nbtn, (float)nbtn.getWidth()*activity.getScrollY(), (float)nbtn.getHeight()*activity.getScrollY());
		}
		//
		nextButton = new ImageButton(getActivity());
		nextButton.setBackground(null);
		nextButton.setImageBitmap(nbtn);
		nextButton.setOnClickListener(
				new ImageButton.OnClickListener(){
					// クリックした時の処理
					public void onClick(View v) {
						//次のページ
						nextPage();

					}
				}
		);
		RelativeLayout.LayoutParams nParams =
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		nParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextButton.setLayoutParams(nParams);
		rootLayout.addView(nextButton);
		// ページ表示・ボタン表示を更新
		updateControls();
	}


	/**
	 * 次のページを表示する
	 */
	private void nextPage(){

		//   ページとして存在しない場合は反応しない
		//   表示最初のアイテムインデックスチェック
		int itempercategory = 10;
		// Pages are 1-origin item ranges of ten: page 0 starts at item 1, page 2 at item 21.
		int currentfirstitemside = pageIndex * itempercategory + 1;
		int totalsize = RootActivityImpl.menuData.getIds().size();

		// With 25 items, page 1 gives 11 + 10 = 21, which is not above 25, so the page moves on;
		// page 2 gives 31 > 25 and returns. With 20 items, page 1 gives 21 > 20, so no empty page
		// appears.
		if( (currentfirstitemside + itempercategory) > totalsize){

			return;
		}

		//   ページインデックス更新
		if( currentfirstitemside < totalsize){
			pageIndex++;
		}

		//  <-- 表示メソッド
		fillTable();

		//   ボタン表示制御
		updateControls();
	}



	/**
	 * ページ内容をテーブルにセットする
	 */
	private void fillTable(){

		//   テーブルの全行をいったん削除する（removeAllView・ガーベジコレクション）
		table.removeAllViews();
		System.gc();

		//
		// 今アクセスするページの最初のアイテムインデックスと最終アイテムインデックスをそれぞれ計算する。
		//  配置可アイテム数とデータの最大アイテム数とで制限を受ける。
		//   ページ内の最初の行インデックス
		int currentitemside = pageIndex * 10 +1 ;
		// The range is 1-origin and inclusive: page 0 covers items 1 to 10, page 1 covers 11 to
		// 20.
		int nextitemside = pageIndex * 10 +10 ;
		int totalsize = RootActivityImpl.menuData.getIds().size();
		// Both clamps keep the range inside the data; with no items both ends become 0.
		if(nextitemside > totalsize){
			nextitemside = totalsize;
		}
		if(currentitemside > nextitemside){
			currentitemside = nextitemside;
		}
		// Turns the inclusive range into a count. With 25 items on page 2 the range 21 to 25 gives
		// 4, then 5 after the increment; a single item on page 0 gives 1, and an empty list stays
		// at 0 because currentitemside is 0.
		int itempercategory = nextitemside - currentitemside;
		if(nextitemside == currentitemside && currentitemside != 0){
			itempercategory = 1;
		}else{
			if(currentitemside != 0){
				itempercategory++;
			}
		}

		//   配置する行の終端インデックス
		int lastitemside = pageIndex * 10 + itempercategory;

		//   インデックスは１オリジンで保持しているので、0始まりに直して行を生成する
		for(int i = (currentitemside-1); i < lastitemside; i++){
			// With an empty list the loop runs only for i = -1, which this check skips, so no row
			// is built.
			if(i >= 0){

				// A new NewsRow is built for each item on every page change, so each page shown
				// requests its thumbnails again.
				NewsRow nNewsRow = new NewsRow(getContext());
				TableRow row = nNewsRow.bindRow(i);//行の生成

				// 行をtableに配置する
				table.addView(row ,createRowParams(-1, -1));
			}

		}

		table.invalidate();
	}

		/**
		 *  前後ページ移動のボタンの表示制御を行う
		 */
	private void updateControls(){

		//
		//   表示アイテム範囲の最初と最後のインデックスを取得する
		int currentitemside = pageIndex * 10 +1 ;
		// Same clamped 1-origin range as fillTable, so the label matches the rows shown: 25 items
		// on page 2 read 21～25 with 25 as the total.
		int nextitemside = pageIndex * 10 +10 ;
		int allitemside = RootActivityImpl.menuData.getIds().size();
		if(nextitemside > allitemside){
			nextitemside = allitemside;
		}
		if(currentitemside > nextitemside){
			currentitemside = nextitemside;
		}
		// 表示件数ラベルの書き換えと、ボタンの制御
		String nCurrentItem = String.valueOf(currentitemside);
		String nNextItem = String.valueOf(nextitemside);
		String nAllItem = String.valueOf(allitemside);
		// resources is assigned in onCreate, so this needs onCreate to have run.
		String before = resources.getString(R.string.table_unit_before);
		String after = resources.getString(R.string.table_unit_after);
		final String pageLabelString =
				nCurrentItem + "～" + nNextItem + "（" + before + " " + nAllItem + " " + after + "）";

		//
		//   ボタンの切り替え判定
		pageLabel.setText(pageLabelString);
		String Button;
		//   前へボタン
		Bitmap pbtn = null;
		// Previous is disabled only on page 0.
		if(pageIndex == 0){
			Button = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back_disabled.png";
			prevButton.setEnabled(false);
		}else{
			Button = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back.png";
			prevButton.setEnabled(true);
		}
		// Each call loads the button images from their files again and scales them when
		// getScrollY() is not 1.0.
		pbtn = DensityImageLoader.loadBitmap(new File(Button).getAbsolutePath());
		if(activity.getScrollY() != 1.0F){
			pbtn = UsableFunc.scaleBitmap(pbtn, (float)pbtn.getWidth()*activity.getScrollY(), (float)pbtn.getHeight()*activity.getScrollY());
		}

		prevButton.setImageBitmap(pbtn);
		//   次へボタン
		Bitmap nbtn = null;
		// Next is disabled when the range reaches the last item, which also covers an empty list
		// where both values are 0; this agrees with the check in nextPage.
		if(nextitemside == allitemside){
			Button = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png";
			nextButton.setEnabled(false);
		}else{
			Button = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next.png";
			nextButton.setEnabled(true);
		}
		nbtn = DensityImageLoader.loadBitmap(new File(Button).getAbsolutePath());
		if(activity.getScrollY() != 1.0F){
			nbtn = UsableFunc.scaleBitmap(nbtn, (float)nbtn.getWidth()*activity.getScrollY(), (float)nbtn.getHeight()*activity.getScrollY());
		}
		nextButton.setImageBitmap(nbtn);
	}

	/**
	 * コンストラクタ
	 */
	public NewsFragment2(){

		// 一時停止フラグ
		paused = false;

		// ページインデックス
		pageIndex = 0;
		// 選択カテゴリ
		categoryId = 0;
	}


	/**
	 * カテゴリ1件分を表示するTableRow
	 *    画像読み込み完了時にサムネイル画像をセットする
	 */
	public class NewsRow extends TableRow implements PalletImageCallbacks.ImageLoadListener,Runnable{
		//   サムネイル画像左端
		ImageView thumbnail;

		//   読み込んだ画像
		Bitmap image = null;
		//   画像ローダー
		PalletImageCallbacks loader;

		/**
		 * Tablerowのコンストラクタ
		 */
		public NewsRow(Context context) {
			super(context);
			// The loader reports back to this row through onImageLoaded, so each row has its own
			// loader and its own pending image.
			loader = new PalletImageCallbacks(getActivity());
			loader.setListener(this);
		}

		/**
		 * 指定インデックスのカテゴリの画像・タイトルを行にセットする
		 */
		private TableRow bindRow(int index) {

			//余白の基準（10dp）
			final int PXPERDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
			//
			//画像の設定  - - - - - - - - - - - - - - - - - - - - - - -
			//インスタンス
			thumbnail = new ImageView(getActivity());
			thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);

			//画像の読み込み

			int imageizepercategory = (int)(activity.getZoomLevel() * 0.17);

			// Thumbnails are square with a side of (int)(getZoomLevel() * 0.17), e.g. 1080 gives
			// 183 pixels; run() later fits loaded images into the same side.
			String imagefile ="";

			// An image id above zero is requested through the loader, its string form serving as
			// both arguments, and the bitmap arrives later in onImageLoaded; otherwise the
			// no-image bitmap is set at once.
			if((Integer) RootActivityImpl.menuData.getImageIds().get(index) >0){
				//カテゴリー画像を要求する
				imagefile = String.valueOf(RootActivityImpl.menuData.getImageIds().get(index));
				loader.requestImage(getActivity(), imagefile, imagefile);
			}else{
				//画像なしの場合の代替画像
				String nonimage = (AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png");

				Bitmap nonbmp = DensityImageLoader.loadBitmap(new File(nonimage).getAbsolutePath());
				// The fallback is stretched to the square thumbnail side only when getScrollY() is
				// not 1.0; at 1.0 it keeps its file size.
				if(activity.getScrollY() != 1.0F){
					nonbmp = UsableFunc.scaleBitmap(nonbmp, (float)imageizepercategory, (float)imageizepercategory);
				}
				thumbnail.setImageBitmap(nonbmp); // サムネイル画像セット
			}

			//タイトルテキストの表示  - - - - - - - - - - - - - - - - - - - - - - -
			//   外枠のレイアウトインスタンスの生成
			LinearLayout titleLayout = createTitleLayout(index);

			// The title column is (int)(getZoomLevel() * 0.67) pixels wide, e.g. 1080 gives 723.
			int titlewidth = (int)(activity.getZoomLevel() * 0.67);

			//
			// TableRow にthumbnail画像/titleLayoutの順に必要データを組み込む
			TableRow.LayoutParams imgparams = new LayoutParams(imageizepercategory,imageizepercategory);

			// Margins come in steps of 10dp converted to pixels; at a display density of 2.0 that
			// is 20 px, giving 20, 20, 10 and 20 around the thumbnail.
			imgparams.setMargins(PXPERDP, PXPERDP, PXPERDP / 2, PXPERDP);
			// The order of the addView calls sets the column order: thumbnail, title, then arrow.
			this.addView(thumbnail, imgparams);
			LayoutParams titleparams = new LayoutParams(titlewidth, LayoutParams.WRAP_CONTENT);
			titleparams.setMargins(PXPERDP / 2, PXPERDP / 2, 0, PXPERDP / 2);// 余白

			this.addView(titleLayout, titleparams);
			//   次画面への矢印画像の表示

			String path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next.png";
			Bitmap bmp = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
			if(activity.getScrollY() != 1.0F){
				bmp = UsableFunc.scaleBitmap(bmp, (float)bmp.getWidth()*activity.getScrollY(), (float)bmp.getHeight()*activity.getScrollY());
			}
			ImageView img = new ImageView(NewsFragment2.this.getActivity());
			img.setImageBitmap(bmp);

			//
			TableRow.LayoutParams nextparams = new LayoutParams(bmp.getWidth(), bmp.getHeight());
			// The arrow keeps its scaled bitmap size and gets a right margin of one hundredth of
			// getZoomLevel().
			nextparams.rightMargin = (int)(activity.getZoomLevel() * 0.01);//右余白
			nextparams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

			this.addView(img, nextparams);

			setBackground(getResources().getDrawable(R.drawable.bg_category_row));// タップエフェクト
			//   TableRowへのタッチ入力処理
			this.setOnClickListener(
					new View.OnClickListener() {
						// クリックした時の処理
						public void onClick(View v) {
							//   GA送信
							Bundle params = new Bundle();
							params.putString("CATEGORY", getString(R.string.ga_menu));
							params.putString("ACTION", getString(R.string.ga_menu_category_act));
							params.putString("LABEL", getString(R.string.ga_menu_category));
							AnalyticsTracker.sendEvent(activity.getAnalytics(), getString(R.string.ga_menu), params);

							//   CategoryIndexを次ページへ渡す
							categoryId = index;

							//   カテゴリ項目に対応したCategoryIdを指定する
							Bundle pageparams = new Bundle();
							// categoryId is the row's 0-origin index into the sorted menuData, the
							// same index used here to look up the name.
							pageparams.putInt("CATEGORY_ID", categoryId);
							pageparams.putString("CATEGORY_NAME", RootActivityImpl.menuData.getShopName(categoryId));

							// fragmentTag is set in onCreate; "move_menu" is the key handed to the
							// callback together with the bundle.
							fragmentCallback.changeFragment(fragmentTag, "move_menu", pageparams);
						}
					}
			);
			// Returning the row itself lets fillTable add it straight into the table.
			return this;
		}//bindrow

		private LinearLayout createTitleLayout(int index) {
			//テキストの表示  - - - - - - - - - - - - - - - - - - - - - - -
			String name = RootActivityImpl.menuData.getShopName(index);
			// This scale sets only the label's top margin, scale * 60 pixels.
			float scale = activity.getLastTouchX() *activity.getScrollY();
			//   外枠のレイアウトインスタンスの生成
			LinearLayout titleLayout = new LinearLayout(getActivity());
			titleLayout.setOrientation(LinearLayout.VERTICAL);
			//   TitleLabel
			final TextView titleLabel = new TextView(getActivity());
			// The text size is cut to an int, e.g. a getScrollY() of 1.5 gives 18.
			titleLabel.setTextSize((int)(activity.getScrollY() * 12));//テキストサイズ
			titleLabel.setTypeface(null, Typeface.BOLD);//太字
			titleLabel.setTextColor(Color.rgb(64, 64, 64));//濃いグレー
			ViewTreeObserver vto = titleLabel.getViewTreeObserver();
			// Ellipsizing to two lines waits for the first global layout, when the label has a
			// measured width.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// レイアウト完了時のリスナは何度も通るので、削除しておく
					titleLabel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					UsableFunc.ellipsizeLines(titleLabel, 2, TextUtils.TruncateAt.END);
				}
			});


			titleLabel.setText(name);


			LinearLayout.LayoutParams labelParams =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			labelParams.topMargin = (int)(scale * 60);
			titleLabel.setLayoutParams(labelParams);

			titleLayout.addView(titleLabel);
			titleLabel.invalidate();

			return titleLayout;//タイトルテキスト
		}

		//
		// ImageLoadListenerインタフェースの実装
		@Override
		public void onImageLoaded(Bitmap bitmap, String fileName) {
			// The loader can report the name "maintenance" instead of an image; the fragment then
			// shows the maintenance screen and this row sets nothing.
			if(fileName.equals("maintenance")){
				//
				//   メンテナンス中画面表示
				fragmentCallback.showFragment(fragmentTag, "maintenance", null);
				return;
			}
			//
			//   nullの場合は新しい画像が取得できなかったということ（キャッシュないしDL失敗）
			if(bitmap == null){
				// A null bitmap leaves the thumbnail empty, and this row does not request it
				// again.
				return;
			}
			// While paused, a loaded bitmap is dropped and not kept, so that thumbnail stays empty
			// for this row.
			if(paused){

			}else{
				//   画像を入手したら別スレッドで縮小する
				image = bitmap;
				// A new thread is started for each loaded image; image is shared with run(), which
				// replaces it with the scaled bitmap.
				new Thread(this).start();//スレッドの開始
			}
		}

		/**
		 * 破棄時の処理
		 */
		@Override
		protected void finalize() throws Throwable {
			try{
				// Cleanup sits in finally, so the listener is cleared and the bitmap recycled even
				// if the parent finalizer throws.
				super.finalize();
			}finally {
				//参照を解放（メモリ開放に役立つ）
				loader.setListener(null);
				if(thumbnail != null){
					thumbnail.setBackground(null);
					thumbnail.setImageBitmap(null);
					thumbnail = null;
				}
				if(image != null){
					image.recycle();
					image = null;
				}
			}
		}

		@Override
		public void run() {
			try{
				// The target side matches the square thumbnail side computed in bindRow.
				float density =  (int)(activity.getZoomLevel() * 0.17);
				// The smaller ratio fits the image inside the square and keeps its shape: 400x200
				// into a side of 170 gives min(0.425, 0.85), so 170x85.
				float scale = Math.min(
						(float)density / image.getWidth(),
						(float)density / image.getHeight());
				// A side of 0 gives a ratio of 0, and scaling is skipped then.
				if(scale != 0.0F){
					image = UsableFunc.scaleBitmap(image, (float)image.getWidth()* scale, (float)image.getHeight()*scale);
				}


				// Views are touched only on the main thread, so the bitmap is handed back through
				// a main-looper Handler; thumbnail is checked because finalize sets it to null.
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					@Override
					public void run() {
						if(thumbnail != null){
							thumbnail.setImageBitmap(image);
						}
					}
				});
			}catch (Exception ex) {}
		}
	}

	/**
	 * Fragment初期化時Fragmentマネージャに呼び出される
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTag = "MenuCategoryFragment"; // エラー、デバッグ用インスタンスTAG
		// activity and resources are set here and read by buildViews, updateControls and the rows,
		// so onCreate has to come before any of them.
		activity = (RootActivityImpl) getActivity();
		activity.clearPendingFlag();
		resources = this.getActivity().getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the view is requested again, the kept layout is detached from its old parent and
		// returned as it is, without rebuilding or starting another thread.
		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}else {
			// The build thread starts whenever no layout exists yet, including after a
			// restored state.
			if (rootLayout == null) {
				// XMLからレイアウトをインフレートします。
				rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
				rootLayout.setBackgroundColor(Color.WHITE);
				// rootLayout is assigned before the thread starts, and the block that run() posts
				// relies on it being set to call buildViews.
				Thread thread = new Thread(this);//スレッド生成
				thread.start();//スレッドの開始
			}
		}
		return rootLayout;
	}


	/**
	 * Destroy時のメソッドで、【解放処理】 を行う
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(rootLayout != null){
			// Clearing rootLayout makes a later onCreateView inflate and build afresh, and makes a
			// post from run() that is still pending skip buildViews.
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		System.gc();
		// フラグメント破棄後の後処理
		super.onDestroy();
	}


	/**
	 * Pause時のメソッド
	 *  --> 一時停止中フラグを立てる
	 */
	@Override
	public void onPause(){
		// paused only matters in onImageLoaded, where images that arrive while it is set are
		// dropped; onStart clears it.
		super.onPause();
		//
		paused = true;
	}


	/**
	 * onResume時のメソッド
	 *  --> ナビゲーションボタン・フッターの表示を設定する
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(activity != null){
			activity.clearPendingFlag();

			//   ナビゲーションボタンの設定
			if(activity.fragmentV2 != null){
				//   左側ボタン
				if(leftNavIndex >= 0){
					// A non-negative leftNavIndex or rightNavIndex selects a nav entry for side 0
					// or side 1; otherwise fixed icon 0 on the left and 2 on the right are set
					// with matching click listeners.
					activity.fragmentV2.setNavIcon(leftNavIndex, 0);
					activity.fragmentV2.setNavClickListener(leftNavIndex, 0);
				}else{
					activity.fragmentV2.setLeftNavIcon(0);
					activity.fragmentV2.setLeftClickListener(0);
				}
				//   右側ボタン
				if(rightNavIndex >= 0){
					activity.fragmentV2.setNavIcon(rightNavIndex, 1);
					activity.fragmentV2.setNavClickListener(rightNavIndex, 1);
				}else{
					activity.fragmentV2.setRightNavIcon(2);
					activity.fragmentV2.setRightClickListener(2);
				}
			}
			if(activity.mainFragment != null){
				activity.selectFooterItem("MENU,", null);
				activity.setFragmentVisible(false);
			}
			AnalyticsTracker.sendScreenView(activity.getAnalytics(), getString(R.string.ga_menu), getClass().getName());
		}
	}

	/**
	 * onStart
	 */
	@Override
	public void onStart() {
		super.onStart();
		paused = false;
	}

	/**
	 * メニューデータをセットする: the categories are ordered by their sort_order.
	 */
	private void prepareMenuData(ShopMenuParser menuData){
		// The shared static list is sorted in place, so every later index, in fillTable, in the
		// row bindings and in the click bundle, refers to the sorted order.
		menuData.sortByOrder();
	}

	/**
	 * バックグランド処理
	 */
	@Override
	public void run() {
		try {
			// メニューデータをセットする
			prepareMenuData(RootActivityImpl.menuData);
			// The 400 ms wait happens on the worker thread; only the posted block below touches
			// views.
			Thread.sleep(400);

			//
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				@Override
				public void run() {
					//  Views を構築する
					if(rootLayout != null){
						// buildViews runs only if rootLayout still exists, since onDestroy may
						// have cleared it during the wait.
						buildViews();
					}
					// The loading dialog is hidden whether or not the views were built.
					activity.showLoadingDialog(false);//プログレスダイアログの削除
			if(activity != null && activity.fragmentV2 != null){
						// startBackgroundTask(true) is called only when the activity has a
						// fragmentV2.
						activity.startBackgroundTask(true);
					}
				}
			});
		}catch(Exception e){}
	}
}
