/*
 * Shows a two-step registration screen. The first page lists the user's favorite shops, with
 * buttons to add more or continue; the second loads a terms page into a WebView, with a button
 * that raises the member_regist event. onCreateView inflates the layout once and keeps it, then
 * starts a thread that posts buildFavoriteView to the main thread. onResume reloads favorite ids
 * from preferences, resets several fields on the hosting activity and rebuilds the favorite table.
 * The table and each FavoriteRow read RootActivityImpl.appShops by position, filtered by
 * favoriteIds.
 */
package app.registration;

import app.model.AppConfig;
import app.model.ShopCategoryData;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.FavoriteListView.OnFavoriteChangeListener;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

public class RegistrationFragment extends AbstractCommonFragment implements Runnable {

	/**
	 * Hosting activity, cast in onCreate; its getScrollY() factor also scales text and bitmaps
	 * throughout.
	 */
	RootActivityImpl rootActivity;
	DisplayMetrics displayMetrics;
	/**
	 * Inflated once in onCreateView and kept, so later onCreateView calls return the same view
	 * tree.
	 */
	RelativeLayout rootView		= null;

	/**
	 * favoriteView and agreeView are the two pages; favoriteLayout and agreeLayout are their
	 * content containers, filled in code.
	 */
	private RelativeLayout favoriteView = null;
	private RelativeLayout agreeView 	= null;
	private LinearLayout favoriteLayout = null;
	private LinearLayout agreeLayout	= null;
	/**
	 * Created by buildFavoriteView; refreshFavoriteList returns early while it is still null.
	 */
	private TableLayout favoriteTable	= null;

	private final int unsetIndex = -1;
	private final int unsetCount = -1;

	boolean pendingFlag			= false;
	/**
	 * These four are copied from RootActivityImpl.appSession in onCreate.
	 */
	boolean hasFlagN			= false;
	boolean hasFlagO			= false;
	boolean hasFlagP			= false;
	boolean hasFlagQ			= false;
	/**
	 * Read from preferences in onResume, defaulting to true when the key is absent; it picks which
	 * nav icon set is shown.
	 */
	boolean solvaRenRegistered	= false;

	/**
	 * Favorite shop ids; loadFavoriteIds rebuilds it from the stored comma-separated value and
	 * favoriteListener edits it.
	 */
	private ArrayList<Integer> favoriteIds = new ArrayList<>();

	Animation slideAnimation = null;

	public RegistrationFragment() {
		super();
	}

	/**
	 * buildFavoriteView appends to favoriteLayout without clearing it, so each call adds another
	 * copy of every section; this is called once, from the runnable posted by run().
	 */
	private void rebuildFavoriteView() {
		buildFavoriteView();
	}

	/**
	 * Fills agreeLayout in place and runs on every tap of the next button; the caller clears the
	 * layout first so repeated taps do not append more titles, boxes and web views.
	 */
	private void buildAgreeView() {

		agreeLayout.setBackgroundColor(Color.rgb(248, 241, 230));

		String agreeTitle = getActivity().getResources().getString(R.string.ctc_agree_title);
		TextView agreeTitleTextView = new TextView(getActivity());
		agreeTitleTextView.setTextColor(Color.rgb(146, 115, 74));
		// Text size scales with getScrollY(): with a factor of 1.5, 13 * 1.5 = 19.5 is truncated
		// to 19.
		agreeTitleTextView.setTextSize((int)((13) * rootActivity.getScrollY()));
		agreeTitleTextView.setTypeface(null, Typeface.BOLD);
		agreeTitleTextView.setText(agreeTitle);
		int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_HORIZONTAL;
		param.topMargin = topMargin;
		agreeTitleTextView.setLayoutParams(param);
		agreeLayout.addView(agreeTitleTextView);

		FrameLayout agreeBoxLayout = new FrameLayout(getActivity());
		Bitmap agreeBoxBitmap = DensityImageLoader.loadBitmap((new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/install_box_white.png")).getAbsolutePath());
		// Bitmaps are rescaled only when the factor differs from 1.0; at 1.0 the loaded bitmap is
		// used as is.
		if(rootActivity.getScrollY() != 1.0f){
			agreeBoxBitmap = CommonMethod.scaleBitmap(agreeBoxBitmap, agreeBoxBitmap.getWidth() * rootActivity.getScrollY(), agreeBoxBitmap.getHeight() * rootActivity.getScrollY());
		}

		ImageView agreeBoxImag = new ImageView(getActivity());
		agreeBoxImag.setImageBitmap(agreeBoxBitmap);
		// The ImageView takes the bitmap's exact size, so the WebView laid over it can be sized
		// from the same numbers.
		agreeBoxImag.setLayoutParams(new FrameLayout.LayoutParams(agreeBoxBitmap.getWidth(), agreeBoxBitmap.getHeight()));
		agreeBoxLayout.addView(agreeBoxImag);

		WebView agreeWebView = new WebView(getActivity());
		agreeWebView.setWebViewClient(webViewClient);
		agreeWebView.setWebChromeClient(new WebChromeClient());
		agreeWebView.loadUrl("http://introduction.vendor.example/shop/policy/");
		agreeWebView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops ancestors such as a scroll container from intercepting the gesture, so the
				// terms page scrolls inside the WebView; returning false leaves the event to the
				// WebView.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		// COMPLEX_UNIT_PX returns the value unchanged, so these are 5 and 15 raw pixels, not
		// density scaled.
		int default_padding_tiny = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 5, displayMetrics);
		int default_padding_medium = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 15, displayMetrics);
		// The WebView sits inside the box image: a 600x900 px box gives a WebView 585 wide and 900
		// - 45 = 855 tall, 10 px down and 5 px in from each side.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(agreeBoxBitmap.getWidth() - default_padding_medium, agreeBoxBitmap.getHeight() - (default_padding_medium * 3));

		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		layoutParams.topMargin = default_padding_tiny * 2;
		layoutParams.leftMargin = default_padding_tiny;
		layoutParams.rightMargin = default_padding_tiny;
		agreeWebView.setLayoutParams(layoutParams);

		int default_padding_small = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		int default_padding_large = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
		LinearLayout.LayoutParams layoutParams01 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams01.gravity = Gravity.CENTER_HORIZONTAL;
		layoutParams01.topMargin = default_padding_small;
		agreeBoxLayout.setLayoutParams(layoutParams01);
		agreeBoxLayout.addView(agreeWebView);

		agreeLayout.addView(agreeBoxLayout);

		Bitmap tmpBt = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/install_btn_policy.png").getAbsolutePath());
		if(rootActivity.getScrollY() != 1.0f){
			tmpBt = CommonMethod.scaleBitmap(tmpBt, tmpBt.getWidth() * rootActivity.getScrollY(), tmpBt.getHeight() * rootActivity.getScrollY());
		}

		BitmapDrawable goMapDrawable = new BitmapDrawable(getResources(), tmpBt);
		Button goMapButton = new Button(getActivity());
		goMapButton.setBackground(goMapDrawable);
		goMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button disables itself on the first tap so repeated taps do not send
				// member_regist more than once; nothing here re-enables it.
				v.setClickable(false);
				Bundle bundle = new Bundle();
				bundle.putBoolean("ATTR_REGIST",false);
				notifyAppEvent(pageName, "member_regist", bundle);
			}
		});
		int default_padding_medium1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
		int default_padding_medium2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, displayMetrics);
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(tmpBt.getWidth(), tmpBt.getHeight());
		para.gravity = Gravity.CENTER_HORIZONTAL;
		para.topMargin = default_padding_medium1;
		para.bottomMargin = default_padding_medium2;
		goMapButton.setLayoutParams(para);
		agreeLayout.addView(goMapButton);
	}

	private void buildFavoriteView(){
		LinearLayout titleLayout = new LinearLayout(getActivity());
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		String favoriteTitle = getActivity().getResources().getString(R.string.ctc_favorite_regist_title);
		TextView favoriteTitleTextView = new TextView(getActivity());
		favoriteTitleTextView.setTextColor(Color.rgb(146, 115, 74));
		favoriteTitleTextView.setTextSize((int)((13) * rootActivity.getScrollY()));
		favoriteTitleTextView.setTypeface(null, Typeface.BOLD);
		favoriteTitleTextView.setText(favoriteTitle);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_VERTICAL;
		favoriteTitleTextView.setLayoutParams(param);
		titleLayout.addView(favoriteTitleTextView);

		// Unlike the button bitmaps, the badge is not rescaled by getScrollY().
		Bitmap badgeBitmap = DensityImageLoader.loadBitmap((new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/install_badge_option.png")).getAbsolutePath());
		ImageView badgeImag = new ImageView(getActivity());
		badgeImag.setImageBitmap(badgeBitmap);
		int default_padding_tiny = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_VERTICAL;
		param.leftMargin = default_padding_tiny;

		badgeImag.setLayoutParams(param);
		titleLayout.addView(badgeImag);

		int default_padding_small = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER_HORIZONTAL;
		param.topMargin = default_padding_small;
		titleLayout.setLayoutParams(param);

		favoriteLayout.addView(titleLayout);

		// PX leaves 0.02 and 1.1 unchanged, giving 0.02 em letter spacing and a 1.1 line spacing
		// multiplier.
		float agreeMsgSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics );
		float agreeMsgLineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics );
		String favoriteExplain = getResources().getString(R.string.ctc_favorite_regist_explain);
		TextView tv = new TextView(getContext());
		tv.setTypeface(null, Typeface.BOLD);
		tv.setLetterSpacing(agreeMsgSpacing);
		tv.setLineSpacing(0, agreeMsgLineSpacing);
		tv.setTextColor(Color.rgb(95, 95, 95));
		tv.setTextSize((int)((11) * rootActivity.getScrollY()));
		tv.setText(favoriteExplain);
		LinearLayout.LayoutParams params = null;
		int default_padding_medium = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, displayMetrics);
		int default_padding_large = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = default_padding_medium;
		params.leftMargin = default_padding_large;
		params.rightMargin = default_padding_large;
		tv.setLayoutParams(params);
		favoriteLayout.addView(tv);

		Bitmap tmpBt = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/install_list_add.png").getAbsolutePath());
		if(rootActivity.getScrollY() != 1.0f){
			tmpBt = CommonMethod.scaleBitmap(tmpBt, tmpBt.getWidth() * rootActivity.getScrollY(), tmpBt.getHeight() * rootActivity.getScrollY());
		}

		BitmapDrawable goMapDrawable = new BitmapDrawable(getResources(), tmpBt);
		Button goMapButton = new Button(getActivity());
		goMapButton.setBackground(goMapDrawable);
		goMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("memberToShop",true);
				// Leaves navigation to the activity, which receives move_category with
				// memberToShop set to true.
				rootActivity.navigateTo(pageName, "move_category", bundle);
			}
		});
		int default_padding_medium1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		params = new LinearLayout.LayoutParams(tmpBt.getWidth(), tmpBt.getHeight());
		params.topMargin = default_padding_medium1;
		goMapButton.setLayoutParams(params);
		favoriteLayout.addView(goMapButton);

		// Row index i is the shop's position in appShops; buildRow reads that same list by
		// index, so the list must not change between these two reads.
		ArrayList<ShopCategoryData> favorites = RootActivityImpl.appShops.getShops();
		this.favoriteTable = new TableLayout(getActivity());

		int default_padding_larged = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, displayMetrics);
		TableLayout.LayoutParams rowParam = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, default_padding_larged);

		// Rows follow appShops order, not favoriteIds order: shops with ids [5, 9, 12] and
		// favorites [12, 5] give rows for 5 and then 12. A favorite id with no matching shop
		// produces no row.
		for(int i=0; i < favorites.size(); i++){
			if(this.favoriteIds != null && this.favoriteIds.contains(favorites.get(i).getId())){
				FavoriteRow row = new FavoriteRow(getActivity());
				// buildRow receives the shop's position in appShops, not its id.
				TableRow tmpRow = row.buildRow(i);
				favoriteTable.addView(tmpRow, rowParam);
			}
		}

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP;
		favoriteTable.setLayoutParams(params);

		favoriteLayout.addView(favoriteTable);

		tmpBt = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + "coopdeli/install_btn_next.png").getAbsolutePath());
		if(rootActivity.getScrollY() != 1.0f){
			tmpBt = CommonMethod.scaleBitmap(tmpBt, tmpBt.getWidth() * rootActivity.getScrollY(), tmpBt.getHeight() * rootActivity.getScrollY());
		}
		goMapDrawable = new BitmapDrawable(getResources(), tmpBt);
		Button nextButton = new Button(getActivity());
		nextButton.setBackground(goMapDrawable);
		nextButton.setTag("Use");
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				agreeView.setVisibility(View.INVISIBLE);
				agreeLayout.removeAllViews();
				buildAgreeView();
				// Each tap creates a new animation and listener and stores them in slideAnimation.
				slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
				slideAnimation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					// Visibility swaps only after the slide completes, so the favorite page stays
					// in place behind the animation.
					public void onAnimationEnd(Animation animation) {
						favoriteView.setVisibility(View.INVISIBLE);
						agreeView.setVisibility(View.VISIBLE);
					}
				});
				agreeView.startAnimation(slideAnimation);
			}
		});
		int default_padding_medium2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
		LinearLayout.LayoutParams layoutParam1= new LinearLayout.LayoutParams(tmpBt.getWidth(), tmpBt.getHeight());
		layoutParam1.gravity = Gravity.CENTER_HORIZONTAL;
		layoutParam1.topMargin = default_padding_medium2;
		nextButton.setLayoutParams(layoutParam1);
		favoriteLayout.addView(nextButton);
	}

	/**
	 * Receives FAVORITE_REGIST and FAVORITE_ID and keeps favoriteIds free of duplicates: adding an
	 * id already present does nothing, and so does removing an absent one. Changes stay in memory
	 * only; the next onResume reloads favoriteIds from preferences.
	 */
	OnFavoriteChangeListener favoriteListener = new OnFavoriteChangeListener() {

		@Override
		public void onFavoriteChanged(Bundle b) {
			boolean isRegist = b.getBoolean("FAVORITE_REGIST");
			int favoriteId	 = b.getInt("FAVORITE_ID");

			if(isRegist){
				//お気に入り登録の時
				if(favoriteIds.size() > 0){
					if(favoriteIds.contains(favoriteId)){
						return;
					}
				}
				favoriteIds.add(favoriteId);
			}else{
				//お気に入り削除の時
				if(favoriteIds.contains(favoriteId)){
					// Removal goes through indexOf because remove(favoriteId) with an int would
					// remove by position, not by value.
					int indx = favoriteIds.indexOf(favoriteId);
					favoriteIds.remove(indx);
				}
			}
		}
	};

	/**
	 * Parses the shop ids stored for rootActivity.appId into favoriteIds: "3,17" gives [3, 17],
	 * and a null or empty value leaves the list empty. Every piece must be a plain integer, or
	 * Integer.parseInt throws NumberFormatException, so both "3,,17" and "3, 17" fail.
	 */
	private void loadFavoriteIds() {

		if(this.favoriteIds != null){
			if(this.favoriteIds.size() > 0){
				this.favoriteIds.clear();
				// The old list is emptied before it is replaced, so a reference obtained earlier
				// from getFavoriteIds stays empty and sees no later additions.
				this.favoriteIds = new ArrayList<>();
			}
		}

		String shopIds = AppPreferences.getInstance(rootActivity.getApplicationContext()).getShopId(rootActivity.appId);
		if(shopIds == null || shopIds.equals("")){
			return;
		}

		List<String> shopList = new ArrayList<String>(
				Arrays.asList(shopIds.split(",")));
		if(!shopIds.equals("")){
			for (int j = 0; j < shopList.size(); j++) {
				favoriteIds.add(Integer.parseInt(shopList.get(j)));
			}
		}
	}

	/**
	 * Rebuilds the table rows with the same filter as buildFavoriteView, so the two loops must
	 * stay in step. Does nothing before buildFavoriteView has created the table.
	 */
	private void refreshFavoriteList() {

		if(this.favoriteTable == null){
			return;
		}

		for (int i = 0; i < this.favoriteTable.getChildCount(); i++){
			View child = favoriteTable.getChildAt(i);
			if (child instanceof TableRow){
				((ViewGroup) child).removeAllViews();
			}
		}
		this.favoriteTable.removeAllViews();

		ArrayList<ShopCategoryData> favorites = RootActivityImpl.appShops.getShops();
		int default_padding_larged = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, displayMetrics);
		TableLayout.LayoutParams rowParam = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, default_padding_larged);

		for(int i=0; i < favorites.size(); i++){
			if(this.favoriteIds != null && this.favoriteIds.contains(favorites.get(i).getId())){
				FavoriteRow row = new FavoriteRow(getActivity());
				TableRow tmpRow = row.buildRow(i);
				this.favoriteTable.addView(tmpRow, rowParam);
			}
		}
	}

	/**
	 * Returns the live list, not a copy, when it has entries, and null when it is empty, so
	 * callers must handle null rather than an empty list.
	 */
	public ArrayList<Integer> getFavoriteIds(){
		if(this.favoriteIds.size() != 0){
			return this.favoriteIds;
		}else{
			return null;
		}
	}

	/**
	 * A TableRow that adds one cell per buildRow call; both callers create a fresh instance for
	 * each row and call buildRow once.
	 */
	public class FavoriteRow extends TableRow{

		public FavoriteRow(Context context) {
			super(context);
		}

		public TableRow buildRow(int index) {

			FrameLayout layout = new FrameLayout(getActivity());
			layout.setBackgroundColor(Color.WHITE);

			TextView textViewFavoriteListItem = null;
			textViewFavoriteListItem = new TextView(getActivity());
			textViewFavoriteListItem.setTextColor(Color.rgb(32, 32, 32));
			textViewFavoriteListItem.setEllipsize(TextUtils.TruncateAt.END);
			textViewFavoriteListItem.setSingleLine();
			textViewFavoriteListItem.setTextSize((int)((14) * rootActivity.getScrollY()));

			ArrayList<ShopCategoryData> shoplist = RootActivityImpl.appShops.getShops();
			// index must be valid for appShops, or get throws IndexOutOfBoundsException.
			textViewFavoriteListItem.setText(shoplist.get(index).getShopName());
			textViewFavoriteListItem.setGravity(Gravity.CENTER_VERTICAL);
			int default_padding_small1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19, displayMetrics);
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params1.gravity = Gravity.CENTER_VERTICAL;
			params1.leftMargin = default_padding_small1;
			textViewFavoriteListItem.setLayoutParams(params1);

			layout.addView(textViewFavoriteListItem);
			int default_padding_small = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
			ImageView bottomLine = new ImageView(getActivity());
			bottomLine.setBackgroundColor(Color.rgb(200, 199, 204));
			// A 1 dp view pinned to the bottom of the cell draws the divider between rows.
			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, default_padding_small);
			params2.gravity = Gravity.BOTTOM | Gravity.LEFT;
			bottomLine.setLayoutParams(params2);

			layout.addView(bottomLine);
			int default_padding_larged = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, displayMetrics);
			// Cell width is the activity's getZoomLevel() truncated to int; the 45 dp height
			// matches the row height the callers set.
			TableRow.LayoutParams param = new TableRow.LayoutParams((int)rootActivity.getZoomLevel(), default_padding_larged);
			layout.setLayoutParams(param);

			this.addView(layout);
			return this;
		}
	}

	/**
	 * Used by the terms WebView: load failures show a toast and certificate errors stop the page.
	 */
	WebViewClient webViewClient = new WebViewClient(){

		@Override
		public void onPageStarted(final WebView view, final String url,final Bitmap favicon) {

		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			Integer intVersion = Build.VERSION.SDK_INT;
			// Below API level 19, the WebView is raised above its siblings once the page finishes
			// loading.
			if( intVersion < 19 ){
				view.bringToFront();
			}
		}

		@Override
		public void onReceivedError(final WebView view,final int errorCode,	final String description, final String failingUrl) {
			Toast.makeText(
					getActivity(), "通信エラー",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
			// cancel() abandons the load instead of proceeding past the certificate error; the
			// dialog's only button sends page_back to leave this screen.
			handler.cancel();
			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			ad.setTitle( R.string.ofuro_search_security_title );
			ad.setMessage(R.string.ofuro_search_security_warning);
			ad.setNegativeButton(R.string.ofuro_search_security_cancel,	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					rootActivity.onAppEvent(pageName, "page_back", null);
				}
			});
			AlertDialog alertDialog = ad.create();
			alertDialog.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Returning true stops the WebView from loading any scheme other than http and https,
			// so a mailto: link does nothing; http and https pages load in place.
			if (!url.startsWith("http:") && !url.startsWith("https:")) {
				return true;
			}
			return false;
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// pageName identifies this screen in the events and navigation calls sent to the activity.
		this.pageName = "RegistrationFragment";
		rootActivity  = (RootActivityImpl)getActivity();
		displayMetrics = getActivity().getResources().getDisplayMetrics();
		RegistrationFragment.this.hasFlagN = RootActivityImpl.appSession.isFlagN();
		RegistrationFragment.this.hasFlagO = RootActivityImpl.appSession.isFlagO();
		RegistrationFragment.this.hasFlagP = RootActivityImpl.appSession.isFlagP();
		RegistrationFragment.this.hasFlagQ = RootActivityImpl.appSession.isFlagQ();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is no parent to attach to, so no view is created.
		if(container == null){
			return null;
		}

		// A view can have only one parent, so the kept view is detached from its old parent before
		// reuse; adding it while still attached would throw IllegalStateException.
		if(rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if(parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}

		// The view is built whenever none exists yet, including after a restore from saved state.
		if(rootView == null) {
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ctc_registration, null);
			rootView.setBackgroundColor(Color.rgb(248, 241, 230));
			this.favoriteView = (RelativeLayout) rootView.findViewById(R.id.ctcFavoriteView);
			this.agreeView	  = (RelativeLayout) rootView.findViewById(R.id.ctcAgreeView);
			this.favoriteLayout = (LinearLayout) rootView.findViewById(R.id.ctcFavoriteLayout);
			this.agreeLayout    = (LinearLayout) rootView.findViewById(R.id.ctcAgreeLayout);

			// run() only posts work to the main looper, so the favorite page is built after this
			// method has returned the empty layout.
			new Thread(this).start();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Leaving this screen turns off the activity's batch install mode.
		RootActivityImpl.batchInstallMode = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The preferences file name is the configured prefix, an underscore, and the container app
		// id.
		String prefKey = AppConfig.getInstance().getPrefsPrefix() + "_" + AppConfig.getInstance().getContainerAppId();
		SharedPreferences prefs = getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		solvaRenRegistered = prefs.getBoolean("SolvaRenRegist", true);
		if(this.rootActivity != null){
			// Each time this screen comes to the front, the activity's install cancel flag,
			// pending flag and call attempt counter are reset.
			this.rootActivity.isInstallCancelled = false;
			this.rootActivity.clearPendingFlag();
			this.rootActivity.callAttempts = 0;
			if(this.rootActivity.fragmentV2 != null){
				// The registered and unregistered states each select their own pair of left and
				// right nav icons and click handlers.
				if (solvaRenRegistered) {
					this.rootActivity.fragmentV2.setLeftNavIcon(0);
					this.rootActivity.fragmentV2.setLeftClickListener(0);
					this.rootActivity.fragmentV2.setRightNavIcon(2);
					this.rootActivity.fragmentV2.setRightClickListener(2);
				} else {
					this.rootActivity.fragmentV2.setLeftNavIcon(3);
					this.rootActivity.fragmentV2.setLeftClickListener(3);
					this.rootActivity.fragmentV2.setRightNavIcon(4);
					this.rootActivity.fragmentV2.setRightClickListener(4);
				}
			}
			if (this.rootActivity.mainFragment != null) {
				this.rootActivity.setFragmentVisible(false);
			}
		}
		// Ids are loaded before the table is rebuilt, so the rows match the stored value.
		this.loadFavoriteIds();
		this.refreshFavoriteList();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void run() {
		// Runs on the thread started in onCreateView but only hands the work to the main looper,
		// since views may be touched only on the UI thread; any exception thrown while posting is
		// swallowed.
		try {
			Handler m_handler;
			Looper m_looper = Looper.getMainLooper();
			m_handler = new Handler(m_looper);
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					// On the main thread, builds the favorite page, hides the loading dialog and,
					// when fragmentV2 exists, starts the activity's background task.
					rebuildFavoriteView();
					rootActivity.showLoadingDialog(false);
					if (rootActivity != null && rootActivity.fragmentV2 != null) {
						rootActivity.startBackgroundTask(true);
					}
				}
			});
		}catch(Exception e){
		}
	}
}
