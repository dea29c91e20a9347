/*
 * Shows the detail screen of one issued coupon. onCreate finds the coupon by its COUPON_ID
 * argument and fixes its validity window; onCreateView starts a thread whose run() posts the build
 * to the main looper, giving either a scratch seal for an unscratched promotion coupon or the
 * coupon card with use and reserve buttons. The inner CouponCardView lays out the card, derives
 * remaining time from the coupon's clock and getTimeApp, and owns the countdown Timer and expiry
 * stamp. The use button leads through confirmation dialogs to a CouponBarcodeDialog or a
 * COUPON_USE event, while the reserve button sends a web event or opens a call dialog gated on
 * CALL_PHONE.
 */
package jp.gartador.yuzen.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import app.api.PalletImageCallbacks;
import app.model.CouponDataParser.CouponType;
import app.model.CouponDataParser.UsedCoupon;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.LinkMovementHelper;

/**
 * クーポン詳細を表示する
 */
public class CouponDetailFragment extends AbstractCommonFragment implements Runnable, LinkMovementHelper.LinkClickListener, CouponBarcodeDialog.CouponBarcodeListener
{
	/**
	 * Host activity cast to RootActivityImpl. It is only assigned when onCreate runs without saved
	 * state; while it is null, the body of onResume is skipped.
	 */
	RootActivityImpl activity;
	Resources resources;
	/**
	 * Pixel width read once in onCreate. buildCouponView enlarges the label and countdown fonts
	 * when it lies between 1440 and 1600 inclusive.
	 */
	int screenWidth; //画面幅
	RelativeLayout rootLayout;
	/**
	 * Count of failed use reports that handleCountdownState has retried. It is reset to 0 when the
	 * error dialog is shown.
	 */
	int retryCount = 0;
	/**
	 * Set by startCountdown and cleared by stopCountdown and onDestroy. handleCountdownState tests
	 * it to choose between ending a running countdown and showing the stamp at once.
	 */
	Timer countdownTimer = null;
	/**
	 * Created in onCreateView before the build thread starts, because buildCouponView styles and
	 * adds this same view and routes its link taps through linkHelper.
	 */
	TextView descriptionText;
	LinkMovementHelper linkHelper;
	Handler handler = new Handler();
	ImageButton useButton;
	public double scaleFactor;
	/**
	 * Monotonic System.nanoTime() value recorded when startCountdown schedules the timer.
	 */
	long startTimeNanos = 0;
	/**
	 * Value of the COUPON_ID argument. A value of -1 skips the lookup, so coupon stays null and
	 * run() only closes the loading dialog.
	 */
	int couponId=0;
	/**
	 * Id of the coupon definition, taken from getCouponId(). It is sent as COUPON_BASE_ID next to
	 * COUPON_ID when a coupon without a barcode is used.
	 */
	int couponBaseId=0;
	UsedCoupon coupon;

	/**
	 * showCouponDetail sets this for a birth coupon before buildCouponView reads it.
	 * buildCouponView then takes the remaining time directly as endDate minus the current time.
	 * onResume clears it.
	 */
	boolean isBirthCoupon = false;
	/**
	 * Becomes true whenever checkCallPermissionAndShow runs, and stays true until a call dialog
	 * button is pressed. onResume uses it to show the call dialog once the permission result has
	 * come back.
	 */
	private boolean pendingCall = false;
	/**
	 * The current use-confirmation AlertDialog. stopCountdown dismisses it if it is still showing
	 * when time runs out.
	 */
	AlertDialog dialog;
	/**
	 * Built by the reserve button but shown only from checkCallPermissionAndShow, once CALL_PHONE
	 * is granted or not required.
	 */
	private AlertDialog callDialog = null;
	CouponCardView detailView;
	/**
	 * Device now minus the gap between the getTimeApp value and the coupon's current time.
	 * Remaining time is endLong minus this value. buildCouponView, startCountdown and
	 * stopCountdown each recompute it.
	 */
	long clockOffset;

	// パーミッション関連
	private boolean permissionRequested = false;

	/**
	 * Does its work only on a fresh start: it restores lastClickTimes, finds the coupon and picks
	 * the validity window that the card and the use button read. With saved state it returns right
	 * after setting screenName, leaving activity, coupon and the dates unset.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenName = "CouponDetailFragment";
		//状態を復帰した場合は何もしない
		if(savedInstanceState!=null){return;}
		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
		activity.showLoadingDialog(true);
		screenWidth = this.getResources().getDisplayMetrics().widthPixels;

		// Stores null as the coupon id for activity.appId before the new id is recorded on
		// memberInfo.
		AppPreferences.getInstance(getContext()).setCouponId( activity.appId,null);

		String json = AppPreferences.getInstance(getContext()).getEndTime( activity.appId);
		// The stored JSON is a map from coupon id to epoch milliseconds. The use button compares
		// the entry for couponId with System.currentTimeMillis(). An empty stored string leaves
		// lastClickTimes as it was.
		if (!json.isEmpty()) activity.lastClickTimes = new Gson().fromJson(json,  new TypeToken<HashMap<Integer, Long>>() {}.getType());

		couponId = getArguments().getInt("COUPON_ID");
		RootActivityImpl.memberInfo.setCouponId(couponId);

		if(couponId != -1){
			// Linear search by getId(). The first match wins, and no match leaves coupon null.
			for( UsedCoupon temp : RootActivityImpl.couponStore.getUsedCoupons() ){
				if( temp.getId()==couponId ){
					coupon = temp;
					break;
				}
			}
		}
		if(coupon != null){
			couponBaseId = coupon.getCouponId();
			activity.sendJsonArrayEvent("coupon", String.valueOf(coupon.getId()));

			// Issued coupons of these four types take their window from the issued record; every
			// other type uses the definition's expiration range. An expiry equal to the creation
			// time is treated as no end date, so the card shows the no-limit text and builds no
			// countdown.
			if(coupon.getCoupon().getType() == CouponType.COUPON_BIRTH || coupon.getCoupon().getType() == CouponType.COUPON_STAMP || coupon.getCoupon().getType() == CouponType.COUPON_INSTALL || coupon.getCoupon().getType() == CouponType.COUPON_INTRODUCE)
			{
				this.startDate = coupon.getCreated();
				this.endDate = coupon.getExpiry();
				if (this.endDate != null && this.startDate.compareTo(this.endDate) == 0) this.endDate = null;
			}
			else
			{
				this.startDate = coupon.getCoupon().getExpirationStart();
				this.endDate = coupon.getCoupon().getExpirationEnd();
			}
		}
	}

	private Date startDate;
	private Date endDate;

	boolean busy = false;
	/**
	 * Callback from CouponBarcodeDialog. It sets the flag the use button checks, so further taps
	 * do nothing while busy is true.
	 */
	@Override public void onDismissRequested(boolean busy){
		this.busy = busy;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Builds only on a fresh start. The thread started below sleeps and then posts the coupon
		// build to the main looper, so the returned layout is filled in later.
		if(savedInstanceState==null){

			rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_coupon_detail, null);
			//木目背景を表示
			Bitmap woodBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png").getAbsolutePath());
			BitmapDrawable da = new BitmapDrawable(getResources(), woodBitmap);
			// setBackground only exists from API 16, so older releases use setBackgroundDrawable.
			// The same split recurs for every background in this file.
			if(Integer.valueOf( android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN){
				rootLayout.setBackgroundDrawable(da);
			}else{
				rootLayout.setBackground(da);
			}

			descriptionText = new TextView(getActivity());
			descriptionText.setAutoLinkMask(Linkify.WEB_URLS);
			descriptionText.setLinksClickable(true);
			// linkHelper comes from getInstance(). Setting this fragment as its listener sends URL
			// taps in the description to onLinkClicked.
			linkHelper = (LinkMovementHelper) LinkMovementHelper.getInstance();
			linkHelper.setListener(this);

			new Thread(this).start();
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {

		// Cancelling the timer stops further CountdownTask ticks. Nulling rootLayout makes a build
		// still queued by run() close the loading dialog and return, instead of adding views to a
		// removed layout.
		if (countdownTimer != null)
		{
			countdownTimer.cancel();
			countdownTimer = null;
		}

		if(rootLayout != null)
		{
			rootLayout.removeAllViews();
			rootLayout = null;
		}

		super.onDestroy();
	}

	@Override
	public void onResume(){
		super.onResume();

		// Runs on every return to the screen. It re-applies the header icons and click handlers,
		// the footer selection and screen tracking, and resumes a pending call request.
		if(activity!=null){
			activity.clearPendingFlag();
			isBirthCoupon=false;
			if(activity.fragmentV2 !=null){
				activity.fragmentV2.setLeftNavIcon(1);
				activity.fragmentV2.setLeftClickListener(12);
				activity.fragmentV2.setRightNavIcon(2);
				activity.fragmentV2.setRightClickListener(2);
			}

			if(activity.mainFragment != null){
				activity.selectFooterItem("COUPON,",null);
				activity.setFragmentVisible(true);
			}

			// Resumes a call request that was waiting on the permission dialog.
			// 拒否された場合は保留中の発信を取り消す
			if (pendingCall && Integer.valueOf(Build.VERSION.SDK_INT) >= 23 && ContextCompat.checkSelfPermission(getActivity(), "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) pendingCall = false;
			// If the permission is now granted, or the release does not need it,
			// checkCallPermissionAndShow shows the dialog held in callDialog. If the line above
			// has cleared the flag, nothing is shown.
			if (pendingCall) checkCallPermissionAndShow();

			//	Google Analytics
			AnalyticsTracker.trackScreen(activity.getAnalytics(), this.getString(R.string.ga_coupon_detail), this.getClass().getName());
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Resetting the flag here lets checkCallPermissionAndShow request CALL_PHONE once per
		// start, even when the system would not ask for a rationale.
		permissionRequested = false;
	}
	@Override
	public void onLinkClicked(TextView clickedView, Uri uri) {

		String url = uri.toString();

		if ( url.contains("www.youtube")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}else{
			//Web画面に遷移
			Bundle bundle = new Bundle();
			bundle.putString("MOVE_URL", uri.toString());
			bundle.putString("ACCESS", "1");
			this.tracker.sendEvent(screenName, "move_web", bundle);
		}
	}

	/**
	 * Reacts to the outcome of a use report. On success it either ends a running countdown as
	 * expired, which also shows the stamp, or shows the stamp directly when no timer is running.
	 */
	public void handleCountdownState(final boolean succeed) {
		if (succeed) {
			if (this.countdownTimer != null) {
				// カウント成功かつTimer実行中
				detailView.stopCountdown(true);
			}else{
				detailView.showStampAnimation();
			}
		} else {
			// A failure re-logs COUPON_USE up to five times. With retryCount at 5, the sixth
			// failure shows the error dialog instead and resets the count, so a later failure
			// starts a new round of five.
			if (this.retryCount < 5) {
				this.retryCount++;
				activity.isDataLoaded = true;
				Bundle bundle = new Bundle();
				bundle.putInt("COUPON_ID", couponId);

				this.tracker.logEvent(screenName, "COUPON_USE", bundle);
			} else {
				// エラーダイアログを表示
				final String title = resources.getString(R.string.dialog_error_title);
				final String message = resources.getString(R.string.dialog_coupon_use_error);
				this.retryCount = 0;
				showErrorDialog(title, message);
			}
		}
	}

	/**
	 * Waits 400 ms off the UI thread, then builds the screen on the main looper. An unscratched
	 * promotion coupon shows the scratch card first. Nothing is built when coupon is null or the
	 * screen is already destroyed.
	 */
	@Override
	public void run() {

		try {
			Thread.sleep(400);

			// UIスレッドにて表示を行う
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					// 画面が破棄済み、またはクーポンがない場合はローディングを閉じるだけ
					if( rootLayout == null || coupon == null )
					{
						activity.showLoadingDialog(false);
						return;
					}
					if( coupon.getCoupon().getType() == CouponType.COUPON_PROMOTION && !coupon.isScratched() )
					{
						showScratchCard();
					}
					else
					{
						showCouponDetail();
					}

					activity.showLoadingDialog(false);
				}
			};
			mainHandler.post(myRunnable);
		}catch (Exception e){

		}
	}

	/**
	 * Vertical card body. buildCouponView fills it with the title, description, optional image,
	 * condition rows and a footer holding the limit label and countdown. The fields kept here are
	 * the ones that startCountdown, stopCountdown, showStampAnimation and onImageLoaded update
	 * later.
	 */
	class CouponCardView extends LinearLayout implements PalletImageCallbacks.ImageLoadListener{

		/** The screen of the card (its countdown ticks read and write the screen's time fields). */
		final CouponDetailFragment fragment = CouponDetailFragment.this;
		LinearLayout contentLayout;
		/**
		 * Set when the footer shows a live countdown or the no-limit label; stopCountdown clears
		 * it.
		 */
		boolean timerRunning = false;
		/**
		 * Created, hidden, only when the coupon has an image id; onImageLoaded fills it and makes
		 * it visible.
		 */
		ImageView stampImage = null;
		TextView limitLabel = null;
		TextView extraLabel = null;
		TextView extraLabel2 = null;
		TextView countdownText = null;
		PalletImageCallbacks imageLoader;
		public CouponCardView( Context context ){
			super(context);
			// Results from the loader come back to onImageLoaded on this view.
			imageLoader = new PalletImageCallbacks(getActivity());
			imageLoader.setListener(this);
			setOrientation(LinearLayout.VERTICAL);

		}

		/**
		 * Overlays the expired stamp on the detail frame, so it must run after buildCouponView has
		 * added contentLayout. The left margin is 73% of contentLayout's width, so 600 px gives
		 * 438 px. The top margin is contentLayout's top plus 50 times getLastTouchX() times
		 * getScrollY().
		 */
		private void showStampAnimation(){
			FrameLayout coupon_detail_frame = (FrameLayout)((ScrollView)rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.coupon_detail_frame);
			Bitmap _bmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_expired_stamp.png").getAbsolutePath());
			// Bitmaps are scaled by getScrollY() only when that value differs from 1, which is the
			// same rule used for every asset in this file.
			if(activity.getScrollY() != 1.0f)
			{
				_bmp = CommonMethod.scaleBitmap(_bmp, _bmp.getWidth() * activity.getScrollY(), _bmp.getHeight() * activity.getScrollY());
			}
			final float low_padding = activity.getLastTouchX() * activity.getScrollY();

			// スタンプアニメーションの表示用にイメージビューを作成
			ImageView stampView = new ImageView(getActivity());
			stampView.setImageBitmap(_bmp);
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = (int)(contentLayout.getWidth() * 0.73);
			int margintop = contentLayout.getTop();
			params.topMargin = (int)(margintop + 50.0f*low_padding);
			stampView.setLayoutParams(params);

			coupon_detail_frame.addView(stampView);

			// アニメーションのロード
			Animation stmpAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.stamp_add_anim);
			stmpAnim.setAnimationListener(new Animation.AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation animation)
				{

				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// The event is logged from onAnimationEnd, so it follows the stamp's
					// animation.
					recordEvent(screenName, "coupon_stamp_end");
				}
			});
			stampView.startAnimation(stmpAnim);
		}
		/**
		 * Adds every row of the card to this view and returns the view for the caller to attach.
		 * width, which is getLastTouchX() times getScrollY(), multiplies the margins; at 1.5 a
		 * margin of 20 becomes 30 px. The method reads coupon, the dates and isBirthCoupon, so
		 * onCreate and the isBirthCoupon assignment in showCouponDetail must come first.
		 */
		public LinearLayout buildCouponView() {
			final float width = activity.getLastTouchX() * activity.getScrollY();
			int col = 0;
			Bitmap bmp;
			File file = null;

			LinearLayout titleLayout = new LinearLayout(getActivity());
			titleLayout.setOrientation(LinearLayout.HORIZONTAL);

			//クーポンのタイプ
			if (coupon.getCoupon().getType() != CouponType.COUPON_NORMAL) {
				if (coupon.getCoupon().getType() == CouponType.COUPON_BIRTH) {
					file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_present.png");
					col = Color.parseColor("#ee396e");
					this.setBackgroundColor(Color.parseColor("#ee396e"));
				} else if (coupon.getCoupon().getType() == CouponType.COUPON_PROMOTION) {
					file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_scratch_get.png");
					col = Color.parseColor("#daa727");
					this.setBackgroundColor(Color.parseColor("#daa727"));
				} else if (coupon.getCoupon().getType() == CouponType.COUPON_STAMP) {
					file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_complete.png");
					col = Color.parseColor("#0077ce");
					this.setBackgroundColor(Color.parseColor("#0077ce"));
				} else if (coupon.getCoupon().getType() == CouponType.COUPON_INSTALL) {
					file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_install.png");
					col = Color.parseColor("#12a94e");
					this.setBackgroundColor(Color.parseColor("#12a94e"));
				} else if (coupon.getCoupon().getType() == CouponType.COUPON_INTRODUCE) {
					file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_friends.png");
					col = Color.parseColor("#f18742");
					this.setBackgroundColor(Color.parseColor("#f18742"));
				} else if (coupon.getCoupon().getType() == CouponType.COUPON_CAMPAIGN) {
					file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_campaign.png");
					col = Color.parseColor("#c61511");
					this.setBackgroundColor(Color.parseColor("#c61511"));
				} else {
					file = null;
				}
			} else {
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_icon_nomal.png");
				col = Color.parseColor("#c61511");
				this.setBackgroundColor(Color.parseColor("#c61511"));
			}
			bmp = DensityImageLoader.loadBitmap(file.getAbsolutePath());
			if (activity.getScrollY() != 1.0f) {
				bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
			}
			final ImageView iconView = new ImageView(getActivity());
			iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iconView.setImageBitmap(bmp);
			titleLayout.addView(iconView);

			final int titleFontSize =  (int)(16.0f * activity.getScrollY());
			final TextView classText = new TextView(getActivity());
			classText.setTypeface(null, Typeface.BOLD);
			classText.setTextColor(Color.WHITE);
			classText.setTextSize(titleFontSize);
			classText.setText(coupon.getCoupon().getTitle());
			classText.setPadding((int)(20.0f * width), 0, (int)(0.0f * width), 0);
			titleLayout.addView(classText);

			titleLayout.setPadding( (int)(20.0f * width), (int)(35.f * width), (int)(20.0f * width), 0);
			this.addView(titleLayout);

			//---------- description text ----------
			descriptionText.setTextColor(col);
			descriptionText.setBackgroundResource(R.drawable.frame_border_no_shadow);
			// Links come from the WEB_URLS auto-link mask set in onCreateView. The movement method
			// below passes taps to linkHelper, and from there to onLinkClicked.
			descriptionText.setTextSize(activity.getScrollY() * 14f);
			descriptionText.setText(coupon.getCoupon().getContent());
			final LinearLayout.LayoutParams descTextLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			descTextLayout.topMargin = (int)(30.0f * width);
			descTextLayout.leftMargin = (int)(16.0f * width);
			descTextLayout.rightMargin = (int)(16.0f * width);

			descriptionText.setPadding(20, 20, 20, 20);
			descriptionText.setLayoutParams(descTextLayout);
			this.addView(descriptionText);
			descriptionText.setMovementMethod(linkHelper);

			int imageId = coupon.getCoupon().getImageId();
			// An image id above 0 means the coupon has a remote image. The view starts as GONE
			// with no bitmap. The id string is passed to requestImage twice, and onImageLoaded
			// receives it back as objectId.
			if(imageId>0){
				stampImage= new ImageView(getActivity());
				stampImage.setScaleType(ImageView.ScaleType.FIT_XY);
				stampImage.setImageBitmap(null);
				stampImage.setBackgroundColor(Color.WHITE);
				stampImage.setBackgroundResource(R.drawable.frame_border_no_shadow);
				stampImage.setVisibility(GONE);
				final LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				imageLayout.topMargin = (int)(30.0f * width);
				imageLayout.leftMargin = (int)(16.0f * width);
				imageLayout.rightMargin = (int)(16.0f * width);
				stampImage.setLayoutParams(imageLayout);
				String key = String.valueOf(imageId);
				imageLoader.requestImage( getActivity(), key, key );

				this.addView(stampImage);
			}

			contentLayout = new LinearLayout(getActivity());
			contentLayout.setOrientation(LinearLayout.VERTICAL);

			contentLayout.setBackgroundResource(R.drawable.frame_border_no_shadow);

			//ご利用条件
			LinearLayout requireSpatialLayout = new LinearLayout(getActivity());
			requireSpatialLayout.setOrientation(LinearLayout.HORIZONTAL);
			String requireSpatialTitle = resources.getString(R.string.coupon_require_spatial);
			final TextView requireSpatialTitleText = new TextView(getActivity());
			requireSpatialTitleText.setTextColor(Color.parseColor("#5d5d5d"));
			requireSpatialTitleText.setTextSize(activity.getScrollY() * 10f);
			requireSpatialTitleText.setText(requireSpatialTitle);
			requireSpatialTitleText.setPadding(0, 0, (int)(35.0f * width), 0);

			// The title column is 19% of getZoomLevel() wide, so 1080 gives 205 px. The condition,
			// usage and term rows all use this width, so their texts line up.
			LinearLayout.LayoutParams rstt_params = new LinearLayout.LayoutParams((int)(activity.getZoomLevel() * 0.19), LayoutParams.WRAP_CONTENT);
			requireSpatialTitleText.setLayoutParams(rstt_params);
			requireSpatialTitleText.setPadding(0, 0, (int)(15.0f * width), 0);

			final TextView requireSpatialTextTextView = new TextView(getActivity());
			requireSpatialTextTextView.setTextColor(Color.parseColor("#939393"));
			requireSpatialTextTextView.setTextSize(activity.getScrollY() * 11f);
			requireSpatialTextTextView.setText(coupon.getCoupon().getAttention());
			final LinearLayout.LayoutParams requireSpatialTextLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1.0f);
			requireSpatialTextLayout.bottomMargin = (int)(10 * width);
			requireSpatialLayout.setLayoutParams(requireSpatialTextLayout);
			requireSpatialLayout.addView(requireSpatialTitleText);
			requireSpatialLayout.addView(requireSpatialTextTextView);
			LinearLayout.LayoutParams requireSpatialLayout_params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			requireSpatialLayout_params.leftMargin = (int)(15 * width);
			requireSpatialLayout_params.bottomMargin = (int)(10 * width);
			requireSpatialLayout.setLayoutParams(requireSpatialLayout_params);
			contentLayout.addView(requireSpatialLayout);

			//区切り線
			Bitmap lineBmp1 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/dot_line.png").getAbsolutePath());
			if(activity.getScrollY() != 1.0f)
			{
				// The dotted divider is stretched horizontally by getScrollY() but keeps its own
				// height.
				lineBmp1 = CommonMethod.scaleBitmap(lineBmp1, lineBmp1.getWidth() * activity.getScrollY(), lineBmp1.getHeight());
			}
			final ImageView lineView1 = new ImageView(getActivity());
			lineView1.setImageBitmap(lineBmp1);
			contentLayout.addView(lineView1);


			//利用条件
			LinearLayout useLayout = new LinearLayout(getActivity());
			useLayout.setOrientation(LinearLayout.HORIZONTAL);
			String requireUseTitle = resources.getString(R.string.coupon_require_use);
			final TextView requireUseTitleText = new TextView(getActivity());
			requireUseTitleText.setText(requireUseTitle);
			requireUseTitleText.setTextSize(activity.getScrollY() * 10f);
			requireUseTitleText.setTextColor(Color.parseColor("#5d5d5d"));
			requireUseTitleText.setPadding(0, 0, (int)(35.0f * width), 0);
			requireUseTitleText.setPadding(0, 0, (int)(15.0f * width), 0);

			LinearLayout.LayoutParams rutt_params = new LinearLayout.LayoutParams((int)(activity.getZoomLevel() * 0.19), LayoutParams.WRAP_CONTENT);
			requireUseTitleText.setLayoutParams(rutt_params);
			useLayout.addView(requireUseTitleText);

			final TextView requireUseTextView = new TextView(getActivity());
			requireUseTextView.setTextColor(Color.parseColor("#939393"));
			requireUseTextView.setTextSize(activity.getScrollY() * 11f);
			requireUseTextView.setText(coupon.getCoupon().getRequirement());
			useLayout.addView(requireUseTextView);
			final LinearLayout.LayoutParams requireUseTextLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			requireUseTextLayout.topMargin = (int)(10 * width);
			requireUseTextLayout.leftMargin = (int)(15 * width);
			requireUseTextLayout.bottomMargin = (int)(10 * width);
			useLayout.setLayoutParams(requireUseTextLayout);
			contentLayout.addView(useLayout);

			//区切り線
			Bitmap lineBmp2 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/dot_line.png").getAbsolutePath());
			if(activity.getScrollY() != 1.0f)
			{
				lineBmp2 = CommonMethod.scaleBitmap(lineBmp2, lineBmp2.getWidth() * activity.getScrollY(), lineBmp2.getHeight());
			}
			final ImageView lineView2 = new ImageView(getActivity());
			lineView2.setImageBitmap(lineBmp2);
			contentLayout.addView(lineView2);

			//有効期限
			LinearLayout termLayout = new LinearLayout(getActivity());
			termLayout.setOrientation(LinearLayout.HORIZONTAL);
			String requireTermTitle = resources.getString(R.string.coupon_require_term);
			final TextView requireTermTitleText = new TextView(getActivity());
			requireTermTitleText.setText(requireTermTitle);
			requireTermTitleText.setTextSize(activity.getScrollY() * 10f);
			requireTermTitleText.setTextColor(Color.parseColor("#5d5d5d"));
			requireTermTitleText.setPadding(0, 0, (int)(35.0f * width), 0);
			requireTermTitleText.setPadding( (int)(10.0f * width), 0, (int)(15.0f * width), 0);

			LinearLayout.LayoutParams rttt_params = new LinearLayout.LayoutParams((int)(activity.getZoomLevel() * 0.19d), LayoutParams.WRAP_CONTENT);
			requireTermTitleText.setLayoutParams(rttt_params);
			termLayout.addView(requireTermTitleText);

			final TextView requireTermTextView = new TextView(getActivity());
			requireTermTextView.setTextSize(activity.getScrollY() * 11f);
			requireTermTextView.setTextColor(Color.parseColor("#939393"));

			// With no end date the term row shows the no-limit text. Otherwise the format follows
			// Locale.getDefault().toString(): any string containing ja, or exactly zh_TW or yo,
			// gets year, month and day with their localized suffixes. Any string containing th or
			// vi gets day/month/year, and all others get month/day/year, each with the same
			// leading mark.
			if(endDate == null)
			{
				String requireTermText = resources.getString(R.string.coupon_limit_without);
				requireTermTextView.setText(requireTermText);
			}
			else
			{
				String yearTitle = resources.getString(R.string.date_year);
				String monthTitle = resources.getString(R.string.date_month);
				String dayTitle = resources.getString(R.string.date_day);
				String yearText = "";
				String monthText = "";
				String dayText = "";
				String requireTermText = "";
				String localeLagText = "";
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
				{
					yearText = DateFormat.format("yyyy", endDate).toString();
					monthText = DateFormat.format("MM", endDate).toString();
					dayText = DateFormat.format("dd", endDate).toString();
					requireTermText = String.format("\uff5e %s"+ yearTitle+"%s"+monthTitle+"%s"+dayTitle, yearText,monthText,dayText);
				}
				else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
				{
					localeLagText = DateFormat.format("\uff5e dd/MM/yyyy", endDate).toString();
					requireTermText = localeLagText;
				}
				else
				{
					localeLagText = DateFormat.format("\uff5e MM/dd/yyyy", endDate).toString();
					requireTermText = localeLagText;
				}
				requireTermTextView.setText(requireTermText);
			}
			termLayout.addView(requireTermTextView);
			final LinearLayout.LayoutParams requireTermTextLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			requireTermTextLayout.leftMargin = requireTermTextLayout.topMargin = (int)(5.4 * width);
			termLayout.setLayoutParams(requireTermTextLayout);
			contentLayout.addView(termLayout);

			LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			elp.topMargin = (int)(15.0f * width);
			elp.leftMargin = (int)(16.0f * width);
			elp.rightMargin = (int)(16.0f * width);
			elp.bottomMargin = (int)(20.0f * width);

			contentLayout.setPadding(20, 20, 20, 20);
			contentLayout.setLayoutParams(elp);
			this.addView(contentLayout);

			//スタンプ時間
			LinearLayout footerLayout = new LinearLayout(getActivity());
			footerLayout.setOrientation(LinearLayout.HORIZONTAL);
			footerLayout.setBackgroundColor(Color.parseColor("#212121"));

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());

			// クーポンの有効期間によって表示させる残り時間を決める
			Date currentTime = coupon.getCurrentTime();
			// Device time is only the fallback, used when the coupon carries no current time of
			// its own.
			if(currentTime == null) currentTime = cal.getTime();

			// remainTime is the number of milliseconds since startDate, or 0 without a startDate;
			// a negative value means the window has not opened yet. For a birth coupon with an end
			// date it is instead the number of milliseconds left until endDate.
			float remainTime = 0.0f;
			if(startDate != null) remainTime = currentTime.getTime() - startDate.getTime();
			if(isBirthCoupon && endDate != null)
			{
				remainTime = endDate.getTime() - currentTime.getTime();
			}
			limitLabel = new TextView(getActivity());
			limitLabel.setGravity(Gravity.CENTER);
			limitLabel.setTextColor(Color.WHITE);

			String topmsg = "";
			int fs = 0;
			// The footer has three states. Before the start it shows the coupon_limit_before text
			// at size 20. With an end date it shows the coupon_limit_between text plus a
			// countdown. With no end date it shows the no-limit text, sets timerRunning and adds
			// no countdown view.
			if (remainTime < 0)
			{
				topmsg = resources.getString(R.string.coupon_limit_before);
				fs = (int) (20.0f * activity.getScrollY());
			}
			else if (endDate != null)
			{
				topmsg = resources.getString(R.string.coupon_limit_between);
				fs = (int) (12.0f * activity.getScrollY());
				if (screenWidth >= 1440 && screenWidth <= 1600)
				{
					fs = (int) (14.0f * activity.getScrollY());
				}
			}
			else
			{
				timerRunning = true;
				topmsg = resources.getString(R.string.coupon_limit_without);
				fs = (int) (17.0f * activity.getScrollY());
			}
			limitLabel.setText(topmsg);
			limitLabel.setTextSize(fs);
			LinearLayout.LayoutParams LLP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 4.0f);
			LLP.gravity = Gravity.CENTER;
			limitLabel.setLayoutParams(LLP);
			footerLayout.addView(limitLabel);

			// No countdown view is added before the start. That leaves countdownText null, which
			// makes startCountdown return early.
			if(remainTime < 0) {

			}
			else if(endDate != null){

				long endLong = endDate.getTime();

				Date date;
				if (coupon.getCurrentTime() == null){
					date = new Date();
				} else{
					date = coupon.getCurrentTime();
				}

				// Moves the device clock onto the coupon's clock. With getTimeApp 1,000,000,
				// coupon time 400,000 and device now 1,000,500, diff is 600,000 and clockOffset is
				// 400,500. That is the coupon time plus the 500 ms elapsed since the getTimeApp
				// value.
				long diff = AppPreferences.getInstance(activity.getApplicationContext()).getTimeApp( activity.appId) - date.getTime();
				clockOffset = new Date().getTime() - diff;
				double distLong = endLong - clockOffset;

				//カウントタイマを取得
				if( isBirthCoupon ) distLong = (long)(remainTime);

				// Splits distLong into whole units. 90,061,000 ms gives day 1, hour 25 % 24 = 1,
				// minute 1501 % 60 = 1 and second 90061 % 60 = 1. The display is 1, the day
				// suffix, then 01:01:01.
				final int day = (int) (distLong / (1000.0 * 60 * 60 * 24));
				final int hour = (int) (distLong / (1000.0 * 60 * 60)) % 24;
				final int minute = (int) (distLong / (1000.0 * 60)) % 60;
				final int second = (int)(distLong / 1000.0) % 60;
				String hh;
				String mm;
				String ss;
				hh = String.format("%1$02d", hour);
				mm = String.format("%1$02d", minute);
				ss = String.format("%1$02d", second);

				int timeFs = 0;
				// Font sizes step down as the day count grows. Each branch resizes limitLabel,
				// replacing the size set earlier, and leaves timeFs set for the countdown. Widths
				// from 1440 to 1600 give the label two extra points in every branch, but give the
				// countdown two extra points only when day is 10 to 100.
				if(day > 100)
				{
					timeFs = (int)(12.0f * activity.getScrollY());
					if(screenWidth >= 1440 && screenWidth <=1600) timeFs = (int)(14.0f * activity.getScrollY());
					limitLabel.setTextSize(timeFs);
					timeFs = (int)(21.0f * activity.getScrollY());
				}
				else if(day >= 10)
				{
					timeFs = (int)(13.0f * activity.getScrollY());
					if(screenWidth >= 1440 && screenWidth <=1600) timeFs = (int)(15.0f * activity.getScrollY());
					limitLabel.setTextSize(timeFs);
					timeFs = (int)(27.0f * activity.getScrollY());
					if(screenWidth >= 1440 && screenWidth <= 1600) timeFs = (int)(29.0f * activity.getScrollY());
				}
				else if(day >= 1)
				{
					timeFs = (int)(13.0f * activity.getScrollY());
					if(screenWidth >= 1440 && screenWidth <=1600) timeFs = (int)(15.0f * activity.getScrollY());
					limitLabel.setTextSize(timeFs);
					timeFs = (int)(29.0f * activity.getScrollY());
				}
				else
				{
					timeFs = (int)(14.0f * activity.getScrollY());
					if(screenWidth >= 1440 && screenWidth <=1600) timeFs = (int)(16.0f * activity.getScrollY());
					limitLabel.setTextSize(timeFs);
					timeFs = (int)(29.0f * activity.getScrollY());
				}
				String fmt;
				LinearLayout timerLaout = new LinearLayout(getActivity());
				if(day > 0) {
					String clst = resources.getString(R.string.date_day);
					fmt = String.valueOf(day) + clst + hh + ":" + mm + ":" + ss;
				}else{
					fmt = hh + ":" + mm + ":" + ss;
				}

				countdownText = new TextView(getActivity());
				countdownText.setGravity(Gravity.CENTER);
				countdownText.setTextSize(timeFs);
				countdownText.setTypeface(null, Typeface.BOLD);
				countdownText.setTextColor(Color.WHITE);

				// A window whose end has already passed shows zeros and leaves timerRunning
				// unchanged.
				if(distLong < 0)
					countdownText.setText("00:00:00");
				else{
					timerRunning = true;
					countdownText.setText(fmt);
				}
				LinearLayout.LayoutParams TLLP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2.0f);
				TLLP.gravity = Gravity.CENTER;
				countdownText.setLayoutParams(TLLP);

				footerLayout.addView(countdownText);
			}

			LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			flp.gravity = Gravity.CENTER_HORIZONTAL;
			footerLayout.setPadding(8, 8, 8, 8);
			footerLayout.setLayoutParams(flp);
			this.addView(footerLayout);
			return this;
		}

		/**
		 * Starts the per-second tick only once. It returns if countdownTimer is already set or if
		 * the card has no countdownText. countdownText exists only when endDate is set, so endDate
		 * is non-null below.
		 */
		public void startCountdown(){
			if (countdownTimer != null){
				return;
			}

			if(countdownText==null){
				return;
			}

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());

			countdownTimer = new Timer(false);
			startTimeNanos = System.nanoTime();

			long endLong = endDate.getTime();

			long nowLong = 0;

			Date date = null;
			if( coupon.getCurrentTime() == null)
				date = cal.getTime();
			else
				date = coupon.getCurrentTime();

			nowLong = date.getTime();

			long diff = AppPreferences.getInstance(activity.getApplicationContext()).getTimeApp( activity.appId) - nowLong;
			Date date2 = cal.getTime();
			clockOffset = date2.getTime() - diff;

			CountdownTask _task = new CountdownTask(this, endLong);
			// The non-daemon Timer runs a CountdownTask built with this card and endDate's
			// milliseconds, first after 100 ms and then every 1000 ms.
			countdownTimer.schedule( _task, 100, 1000);
		}

		/**
		 * Called with isExpired true for a confirmed use, which always ends the countdown and
		 * shows the stamp. Called with false, it re-measures the remaining time and returns early
		 * if any remains. Once the countdown has ended, the use button is made unclickable.
		 */
		public void stopCountdown(boolean isExpired){
			if (countdownTimer == null){
				return;
			}
			countdownTimer.cancel();
			countdownTimer = null;

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());

			long endLong   = endDate.getTime();

			long nowLong = 0;

			Date date = null;
			if( coupon.getCurrentTime() == null)
				date = cal.getTime();
			else
				date = coupon.getCurrentTime();

			nowLong = date.getTime();

			long diff = AppPreferences.getInstance(activity.getApplicationContext()).getTimeApp( activity.appId) - nowLong;
			Date date2 = cal.getTime();
			clockOffset = date2.getTime() - diff;

			double distLong = Math.ceil(endLong - clockOffset);
			// Any positive remainder with isExpired false returns here, so the button, the dialogs
			// and the stamp are left as they are.
			if((int)distLong > 0 && !isExpired){
				return;
			}
			timerRunning = false;

			useButton.setClickable(false);
			if (isExpired){
				showStampAnimation();
			}else{
				// クーポン使用ダイアログが表示中の場合、強制的に閉じる
				if( dialog != null && dialog.isShowing() ) {
					// Time running out closes an open use-confirmation dialog and clears the
					// global in-progress flag that its buttons would otherwise clear.
					RootActivityImpl.couponActionInProgress = false;
					dialog.dismiss();
					dialog = null;
				}
				// The use event is sent here only when the barcode dialog is not currently open.
				// When it is open, onCountdownEnded sends the event instead.
				if( couponUseDialog == null || couponUseDialog.getDialog() == null || !couponUseDialog.getDialog().isShowing() || couponUseDialog.isRemoving()){
					// カウントダウン終了時にクーポン利用を通知する
					Bundle bundle = new Bundle();
					bundle.putInt("COUPON_ID", couponId);
					tracker.logEvent(screenName, "COUPON_USE", bundle);
				}
			}

		}

		/**
		 * Handles the image requested in buildCouponView. The maintenance object id only logs an
		 * event, and a null image is ignored, so stampImage stays hidden.
		 */
		@Override
		public void onImageLoaded(Bitmap image, String objectId) {
			if(objectId.equals("maintenance")){
				tracker.logEvent(screenName, "maintenance",null);
				return;
			}

			if( image == null )
				return;

			Bitmap _bmp = null;
			Bitmap base = image;

			float width = activity.getLastTouchX() * activity.getScrollY();
			// The image is scaled to the card's inner width. With getZoomLevel 1080, getScrollY
			// 1.5 and width 1.5, that gives 1080 - 48 - 48 = 984; a 492 px wide image then has
			// ratio 2.0 and becomes 984 px wide.
			float ratio = ((activity.getZoomLevel() - activity.getScrollY() * 32.0f) - 32.0f*width) / base.getWidth();

			_bmp = base;
			if(ratio != 0.0f)
			{
				_bmp = CommonMethod.scaleBitmap(base, base.getWidth() * ratio, base.getHeight() * ratio);
			}
			try{
				if(stampImage!=null&&_bmp!=null&&!_bmp.isRecycled()){
					stampImage.setImageBitmap(null);
					// Corners are rounded with radius 6 on both axes. The view is then sized
					// exactly to the rounded bitmap, so FIT_XY does not stretch it.
					Bitmap _resizedBmp = CommonMethod.roundCorners(_bmp, 6, 6);
					stampImage.setImageBitmap(_resizedBmp);
					LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(_resizedBmp.getWidth(), _resizedBmp.getHeight());
					imageLayout.topMargin = (int)(30.0f * width);
					imageLayout.leftMargin = (int)(16.0f * width);
					imageLayout.rightMargin = (int)(16.0f * width);

					stampImage.setLayoutParams(imageLayout);
					stampImage.setPadding(0,0,0,0);
					stampImage.setBackgroundResource(R.drawable.frame_border_no_shadow);
					//画像を表示
					stampImage.setVisibility(VISIBLE);
				}


			}catch (java.lang.RuntimeException e){
				// A RuntimeException while the bitmap is applied clears the image instead of
				// propagating.
				stampImage.setImageBitmap(null);
			}
		}

	}

	// クーポン利用ボタン押下時の処理
	private View.OnClickListener useClickListener = new View.OnClickListener() {
		// Use-button flow. The button is disabled and couponActionInProgress is set first, and the
		// buttons of each dialog path undo both. Every dialog is made non-cancelable, so pressing
		// a button is the only way out.
		@Override
		public void onClick(View v) {
			RootActivityImpl.couponActionInProgress = true;
			useButton.setClickable(false);

			String separate_hour = resources.getString(R.string.date_hour);
			String separate_minute = resources.getString(R.string.date_minute);
			// getCouponValidTime() is split as hours:minutes. "0:30" gives 30 plus the minute
			// suffix, "2:0" gives 2 plus the hour suffix, and "1:30" gives both. Because hour is
			// tested first, "0:0" gives 0 minutes.
			String[] time_split = RootActivityImpl.appSettings2.getCouponValidTime().split(":");
			Integer hour = Integer.valueOf(time_split[0]);
			Integer minute = Integer.valueOf(time_split[1]);
			if(hour == 0)
			{
				limitTimeText = String.valueOf(minute) + separate_minute;
			}
			else if(minute == 0)
			{
				limitTimeText = String.valueOf(hour) + separate_hour;
			}
			else
			{
				limitTimeText = String.valueOf(hour) + separate_hour + String.valueOf(minute) + separate_minute;
			}

			boolean isDisp = false;
			//クーポン使用時間の補正
			Date date;

			// The window opens once the coupon's current time passes startDate. That time is first
			// advanced by the device time elapsed since the getTimeApp value. With no startDate,
			// startLong is 0 and any positive time passes. Birth coupons skip this test.
			long timeApp = AppPreferences.getInstance(activity.getApplicationContext()).getTimeApp( activity.appId);
			Calendar cal = Calendar.getInstance();

			long now = cal.getTimeInMillis();
			long nowLong = 0;

			long startLong = 0;

			if(startDate != null)                  startLong = startDate.getTime();

			date = null;
			if(coupon.getCurrentTime() == null) date = new Date();
			else                               date = coupon.getCurrentTime();

			nowLong = date.getTime();

			nowLong = nowLong + (now - timeApp);

			if(nowLong > startLong)
			{
				isDisp = true;
			}

			String messageText = "";
			String titleText = resources.getString(R.string.dialog_confirm_title);
			String buttonYesText = resources.getString(R.string.dialog_button_yes);
			String buttonNoText = resources.getString(R.string.dialog_button_no);
			String buttonCloseText = resources.getString(R.string.dialog_button_close);
			if(isDisp == true || isBirthCoupon)
			{

				// ダイアログ表示中は何もしない
				if (busy) {
					return;
				}

				// busy blocks repeat taps while a dialog flow is open. The return above leaves the
				// button unclickable until an open dialog's button calls enableUseButton.
				busy = true;
				if(coupon.getBarcode1() != null || coupon.getBarcode2() != null) { //バーコードが設定されているか

					// If the stored time for this coupon still lies ahead of
					// System.currentTimeMillis(), the barcode confirmation is shown. For example,
					// a stored value of now + 60,000 ms gives a positive difference. A stored time
					// at or before now, or one of 0 or less, shows the interval-time message
					// instead.
					if (activity.lastClickTimes != null && activity.lastClickTimes.containsKey(couponId)) { //前回利用時刻の記録あり
						if (activity.lastClickTimes.get(couponId) > 0 && activity.lastClickTimes.get(couponId) - System.currentTimeMillis() > 0) {
							messageText = limitTimeText + resources.getString(R.string.dialog_coupon_barcode_user);
							dialog = new AlertDialog.Builder(getActivity())
									.setTitle(titleText)
									.setMessage(messageText)
									.setPositiveButton(buttonYesText, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											// クーポン使用イベント(ボタン押下)押下時のGoogleAnalytics
											Bundle gaBundle = new Bundle();
											gaBundle.putString("CATEGORY", getString(R.string.ga_coupon_detail));
											gaBundle.putString("ACTION", getString(R.string.ga_coupon_use_act));
											gaBundle.putString("LABEL", getString(R.string.ga_coupon_use));
											AnalyticsTracker.trackEvent(activity.getAnalytics(), getString(R.string.ga_coupon_detail), gaBundle);

											enableUseButton();
											Bundle bundle = new Bundle();
											bundle.putInt("COUPON_ID", couponId);

											FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();

											// The barcode dialog receives COUPON_ID and this
											// fragment as its CouponBarcodeListener, through which
											// onCountdownEnded and onDismissRequested are
											// delivered.
											couponUseDialog = CouponBarcodeDialog.newInstance();
											couponUseDialog.setListener(CouponDetailFragment.this);
											couponUseDialog.setArguments(bundle);
											couponUseDialog.show(fragmentTransaction, "Tag");
										}
									})
									.setNegativeButton(buttonNoText, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											busy = false;
											enableUseButton();
											RootActivityImpl.couponActionInProgress = false;
										}
									})
									.show();
						}

						else{// 利用間隔時間の確認
							messageText = resources.getString(R.string.dialog_coupon_barcode_confirm_interval_time);
							dialog = new AlertDialog.Builder(getActivity())
									.setTitle(resources.getString(R.string.dialog_confirm_title))
									.setMessage(messageText)
									.setPositiveButton(buttonCloseText, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Closing the interval message resets busy and the
											// global flag, re-enables the button and logs
											// COUPON_USE for this coupon.
											busy = false;
											RootActivityImpl.couponActionInProgress = false;
											enableUseButton();
											Bundle bundle = new Bundle();
											bundle.putInt("COUPON_ID", couponId);
											tracker.logEvent(screenName, "COUPON_USE", bundle);
										}
									})
									.show();
						}
					}

					else{ // 前回利用時刻の記録なし
						// With no stored time for this coupon, the same confirmation as the
						// future-time case is shown.
						messageText = limitTimeText + resources.getString(R.string.dialog_coupon_barcode_user);
						dialog = new AlertDialog.Builder(getActivity())
								.setTitle(titleText)
								.setMessage(messageText)
								.setPositiveButton(buttonYesText, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// クーポン使用イベント(ボタン押下)押下時のGoogleAnalytics
										Bundle bundle = new Bundle();
										bundle.putString("CATEGORY", getString(R.string.ga_coupon_detail));
										bundle.putString("ACTION", getString(R.string.ga_coupon_use_act));
										bundle.putString("LABEL", getString(R.string.ga_coupon_use));
										AnalyticsTracker.trackEvent(activity.getAnalytics(), getString(R.string.ga_coupon_detail), bundle);

										enableUseButton();
										Bundle uBundle = new Bundle();
										uBundle.putInt("COUPON_ID", couponId);

										FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
										couponUseDialog = CouponBarcodeDialog.newInstance();
										couponUseDialog.setListener(CouponDetailFragment.this);
										couponUseDialog.setArguments(uBundle);//引数を渡す
										couponUseDialog.show(fragmentTransaction, "Tag");
									}
								})
								.setNegativeButton(buttonNoText, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										busy = false;
										enableUseButton();
										RootActivityImpl.couponActionInProgress = false;
									}
								})
								.show();
					}



				}

				else{ //バーコードの設定なし
					// クーポンを利用しますか？ 表示
					messageText = resources.getString(R.string.dialog_coupon_use);
					String buttonNegativeText = resources.getString(R.string.dialog_button_no);

					dialog = new AlertDialog.Builder(getActivity())
							.setTitle(titleText)
							.setMessage(messageText)
							.setPositiveButton(buttonYesText, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// クーポン使用イベント(ボタン押下)押下時のGoogleAnalytics
									Bundle gaBundle = new Bundle();
									gaBundle.putString("CATEGORY", getString(R.string.ga_coupon_detail));
									gaBundle.putString("ACTION", getString(R.string.ga_coupon_use_act));
									gaBundle.putString("LABEL", getString(R.string.ga_coupon_use));
									AnalyticsTracker.trackEvent(activity.getAnalytics(), getString(R.string.ga_coupon_detail), gaBundle);

									// With no barcode, confirming tracks the analytics event, logs
									// COUPON_USE with both the issued id and the base id, and then
									// shows the message dialog with the argument list "9".
									Bundle bundle = new Bundle();
									bundle.putInt("COUPON_ID", couponId);
									bundle.putInt("COUPON_BASE_ID", couponBaseId);
									// クーポン利用のイベントを要求
									tracker.logEvent(screenName, "COUPON_USE", bundle);

									final List<String> arguments = Arrays.asList("9");
									showMessageDialog(getActivity(), arguments);
								}
							})
							.setNegativeButton(buttonNegativeText, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									busy = false;
									enableUseButton();
									RootActivityImpl.couponActionInProgress = false;
								}
							})
							.show();

				}
			}
			else{
				// Outside the window, the invalid-coupon notice is shown. Its close button
				// re-enables the use button and clears the global flag; busy is never set on this
				// path.
				messageText = resources.getString(R.string.dialog_coupon_invalid);

				dialog = new AlertDialog.Builder(getActivity())
						.setTitle(titleText)
						.setMessage(messageText)
						.setPositiveButton(buttonCloseText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RootActivityImpl.couponActionInProgress = false;
								enableUseButton();
							}
						})
						.show();

			}
			// Every path that reaches this line has just assigned and shown a dialog, so dialog
			// refers to that one here.
			dialog.setCancelable(false);

		}
	};

	CouponBarcodeDialog couponUseDialog;
	/**
	 * Re-enables whatever useButton refers to. showCouponDetail points it back at the use button
	 * after creating the reserve button.
	 */
	public void enableUseButton(){
		useButton.setClickable(true);
	}
	/**
	 * Sends a move_scratch event carrying the issued coupon id.
	 */
	public void openScratchPage(){
		Bundle bundle = new Bundle();
		bundle.putInt("COUPON_ID", coupon.getId());
		this.tracker.sendEvent(screenName, "move_scratch", bundle);
	}

	/**
	 * Valid-time text rebuilt on each use tap and placed in front of the barcode confirmation
	 * message.
	 */
	String limitTimeText = "";

	/**
	 * Non-cancelable error dialog whose only button just dismisses it.
	 */
	public void showErrorDialog(final String title, final String message){
		String buttonCloseText = resources.getString(R.string.dialog_button_close);

		AlertDialog errorDialog = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(buttonCloseText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.show();

		errorDialog.setCancelable(false);

	}

	/**
	 * Runs when the barcode dialog's countdown ends. It closes that dialog, logs COUPON_USE for
	 * this coupon and turns barcode mode off. stopCountdown skips its own COUPON_USE while this
	 * dialog is showing and not being removed.
	 */
	@Override
	public void onCountdownEnded() {
		if (couponUseDialog != null) {
			couponUseDialog.dismiss();
			couponUseDialog = null;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("COUPON_ID", couponId);
		this.tracker.logEvent(screenName, "COUPON_USE", bundle);
		CommonMethod.setBarcodeMode(activity, false);
	}

	/**
	 * Builds the coupon screen inside coupon_detail_frame: an upper frame image chosen by type,
	 * the CouponCardView, a lower frame image and one of three button layouts, then starts the
	 * countdown. It needs rootLayout and coupon, which run() checks before calling it.
	 */
	private void showCouponDetail() {
		final float width = activity.getLastTouchX() * activity.getScrollY();

		final ScrollView scroll = (ScrollView) rootLayout.findViewById(R.id.scrollView1);

		final FrameLayout coupon_detail_frame = (FrameLayout) scroll.findViewById(R.id.coupon_detail_frame);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);

		File file = null;

		// Birth coupons set isBirthCoupon here, before buildCouponView reads it. NORMAL and
		// CAMPAIGN share the red frame.
		if (coupon.getCoupon().getType() != CouponType.COUPON_NORMAL && coupon.getCoupon().getType() != CouponType.COUPON_CAMPAIGN) {
			if (coupon.getCoupon().getType() == CouponType.COUPON_BIRTH){
				isBirthCoupon = true;
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_pink.png");
			}
			else if (coupon.getCoupon().getType() == CouponType.COUPON_PROMOTION)
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_gold.png");
			else if (coupon.getCoupon().getType() == CouponType.COUPON_STAMP)
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_blue.png");
			else if (coupon.getCoupon().getType() == CouponType.COUPON_INSTALL)
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_green.png");
			else if (coupon.getCoupon().getType() == CouponType.COUPON_INTRODUCE)
				file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_orange.png");
			else file  = null;
		}
		else
		{
			file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_upper_red.png");
		}


		Bitmap sealUpper = DensityImageLoader.loadBitmap(file.getAbsolutePath());
		if(activity.getScrollY() != 1.0f)
		{
			sealUpper = CommonMethod.scaleBitmap(sealUpper, sealUpper.getWidth() * activity.getScrollY(), sealUpper.getHeight() * activity.getScrollY());
		}
		// Frame width is getZoomLevel() minus 32 times getScrollY(). With 1080 and 1.5 that is
		// 1032 px, which leaves the 16-times-getScrollY() left margin of 24 px on each side.
		float _maxwidth = activity.getZoomLevel() - activity.getScrollY()*32.0f;

		BitmapDrawable da = new BitmapDrawable(resources, sealUpper);
		// クーポン上部の枠画像を表示
		ImageView cuponDetail = new ImageView(getActivity());
		if(Integer.valueOf( android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN){
			cuponDetail.setBackgroundDrawable(da);
		}else{
			cuponDetail.setBackground(da);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)_maxwidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int)(30.0f*width);
		params.leftMargin = (int)(0*sealUpper.getWidth() + activity.getScrollY() * 16.0f);
		cuponDetail.setLayoutParams(params);
		layout.addView(cuponDetail);
		detailView = new CouponCardView(getActivity());
		layout.addView(detailView.buildCouponView());
		//枠表示
		LinearLayout sealDownLayout = new LinearLayout(getActivity());
		sealDownLayout.setOrientation(LinearLayout.HORIZONTAL);

		Bitmap sealUnder = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_box_pat_under.png").getAbsolutePath());
		if(activity.getScrollY() != 1.0f)
		{
			sealUnder = CommonMethod.scaleBitmap(sealUnder, sealUnder.getWidth() * activity.getScrollY(), sealUnder.getHeight() * activity.getScrollY());
		}
		BitmapDrawable dx = new BitmapDrawable(resources, sealUnder);
		// クーポン下部の枠画像を表示
		ImageView cuponUnder = new ImageView(getActivity());
		if(Integer.valueOf( android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN){
			cuponUnder.setBackgroundDrawable(dx);
		}else{
			cuponUnder.setBackground(dx);
		}
		FrameLayout.LayoutParams pramSeal = new FrameLayout.LayoutParams((int)_maxwidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		cuponUnder.setLayoutParams(pramSeal);
		sealDownLayout.addView(cuponUnder);
		layout.addView(sealDownLayout);
		FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams((int)_maxwidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The card layout starts below the top margin plus 80% of the lower frame image's height.
		slp.topMargin = (int)(30.0f*width +  sealUnder.getHeight() * 0.8);
		slp.leftMargin = (int)(16.0f*activity.getScrollY());

		layout.setLayoutParams(slp);
		//---------- use button ----------
		if (coupon.getBarcode1() != null || coupon.getBarcode2() != null) {
			if(RootActivityImpl.appSession.isReserveOn()){
				// Both reserve-layout buttons are 40% of getZoomLevel() wide and 0.359 of that
				// high. For example, 1000 gives 400 by 143 px.
				double bmpwidth_double = (int)(activity.getZoomLevel() * 0.4d);
				// クーポンボタン用画像
				LinearLayout footerLayout = new LinearLayout(getActivity());

				sealDownLayout.setOrientation(LinearLayout.HORIZONTAL);
				sealDownLayout.setPadding(0,0,0,0);

				Bitmap useButtonImage = CommonMethod.scaleBitmap(
						DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_use_small.png").getAbsolutePath()),
						bmpwidth_double,
						(int) (bmpwidth_double * 0.359));

				useButton = new ImageButton(getActivity());
				useButton.setOnClickListener(useClickListener); // リスナ設定
				if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN)
				{
					useButton.setBackgroundDrawable(null);
				}
				else
				{
					useButton.setBackground(null);
				}
				useButton.setImageBitmap(useButtonImage);
				useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				// クーポンボタン設定
				LinearLayout.LayoutParams LLPBB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The negative right margin, 10 times getScrollY() (15 px at 1.5), pulls the
				// reserve button toward the use button.
				LLPBB.rightMargin = -(int) (70.0f / 7 * activity.getScrollY());
				LLPBB.leftMargin = (int) (20.0f * width);

				useButton.setRight(-10);
				useButton.setLayoutParams(LLPBB);
				footerLayout.addView(useButton);

				Bitmap btnImage = CommonMethod.scaleBitmap(
						DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_reserve_small.png").getAbsolutePath()),
						(int)(activity.getZoomLevel() * 0.4d),
						(int)(((int)(activity.getZoomLevel() * 0.4d) * 0.359d)));

				// 予約/電話ボタン
				// 利用ボタンを保持し、予約ボタン追加後に戻す
				ImageButton savedUseButton = useButton;

					// useButton is borrowed for the reserve button and restored below, so later
					// enableUseButton and stopCountdown calls act on the use button.
					useButton = new ImageButton(getActivity());
					useButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							//**************
							//予約サイトに飛ばす
							//**************
							if (RootActivityImpl.appSession.getReserveUrl() != null && !RootActivityImpl.appSession.getReserveUrl().equals("")){
								// The reserve button tries its targets in order: a non-empty
								// reserve URL becomes a move_web event; otherwise a non-empty
								// phone number opens the call dialog; otherwise a not-registered
								// notice is shown.
								Bundle bundle = new Bundle();
								bundle.putString("MOVE_URL", RootActivityImpl.appSession.getReserveUrl());
								bundle.putString("ACCESS", "1");
								tracker.sendEvent(screenName, "move_web", bundle);
							}
							//**************
							//電話確認ダイアログを表示　電話
							//**************
							else if( RootActivityImpl.appSession.getReserveTel() != null && !RootActivityImpl.appSession.getReserveTel().equals("") )
							{
								String title = resources.getString(R.string.dialog_confirm_title);
								String message = resources.getString(R.string.dialog_call_confirm);
								String buttonYesText = resources.getString(R.string.dialog_button_yes);
								String buttonNoText = resources.getString(R.string.dialog_button_no);
								// Built but not shown here. checkCallPermissionAndShow shows it
								// directly, or onResume shows it after the permission result. Both
								// buttons clear pendingCall so onResume does not show it again,
								// and only the positive button logs CALLING.
								callDialog = new AlertDialog.Builder(getActivity())
										.setTitle(title)
										.setMessage(message + RootActivityImpl.appSession.getReserveTel())
										.setPositiveButton(buttonYesText, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												tracker.logEvent(screenName, "CALLING", null);
												pendingCall = false;
											}
										})
										.setNegativeButton(buttonNoText, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface di, int arg1) {
												pendingCall = false;
											}
										})
										.create();

								callDialog.setCancelable(false);
								checkCallPermissionAndShow();
							}
							else
							{
								String title = resources.getString(R.string.dialog_confirm_title);
								String message = resources.getString(R.string.dialog_reserve_unregister);
								String buttonPositiveText = resources.getString(R.string.dialog_button_close);
								// The not-registered notice goes through the same permission gate,
								// and logs CALLING when it is closed.
								callDialog = new AlertDialog.Builder(getActivity())
										.setTitle(title)
										.setMessage(message)
										.setPositiveButton(buttonPositiveText, new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												tracker.logEvent(screenName, "CALLING", null);
												pendingCall = false;
											}
										})
										.create();
								callDialog.setCancelable(false);
								checkCallPermissionAndShow();
							}
						}
					});

					if (Integer.valueOf( android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN){
						useButton.setBackgroundDrawable(null);
					}else{
						useButton.setBackground(null);
					}
					useButton.setImageBitmap(btnImage);
					useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					LinearLayout.LayoutParams BLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					BLP.gravity = Gravity.LEFT;
					useButton.setLayoutParams(BLP);
					footerLayout.addView(useButton);
					useButton = savedUseButton;

				LinearLayout.LayoutParams FLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				FLP.topMargin = (int)(20.0f * width);
				FLP.bottomMargin = (int)(100.0f * width);
				footerLayout.setLayoutParams(FLP);
				layout.addView(footerLayout);
				coupon_detail_frame.addView(layout);
				// The countdown starts only after the finished layout has been attached to
				// coupon_detail_frame.
				detailView.startCountdown();
			}else {
				// Without reservations, a single use button is centered below the card.
				Bitmap btnImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_use.png").getAbsolutePath());
				if (activity.getScrollY() != 1.0f) {
					btnImage = CommonMethod.scaleBitmap(btnImage, btnImage.getWidth() * activity.getScrollY(), btnImage.getHeight() * activity.getScrollY());
				}
				useButton = new ImageButton(getActivity());
				useButton.setOnClickListener(useClickListener);
				if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN)
				{
					useButton.setBackgroundDrawable(null);
				}
				else
				{
					useButton.setBackground(null);
				}
				useButton.setImageBitmap(btnImage);
				useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				LinearLayout.LayoutParams BLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				BLP.gravity = Gravity.CENTER_HORIZONTAL;
				BLP.topMargin = (int) (20.0f * width);
				BLP.bottomMargin = (int) (100.0f * width);
				useButton.setLayoutParams(BLP);
				layout.addView(useButton);
				coupon_detail_frame.addView(layout);
				detailView.startCountdown();
			}
		} else {
			// クーポンボタンを表示しない場合
			if (activity.hideCouponButton) {
				// With hideCouponButton, no button is built, and the bottom margin the button
				// would carry goes onto the card layout.
				slp.bottomMargin = (int) (100.0f * width);
				layout.setLayoutParams(slp);
				coupon_detail_frame.addView(layout);
				detailView.startCountdown();
				return;
			}
			// Same reserve layout as in the barcode branch above.
			if (RootActivityImpl.appSession.isReserveOn()) {
				double bmpwidth_double = (int) (activity.getZoomLevel() * 0.4d);
				// クーポンボタン用画像
				LinearLayout footerLayout = new LinearLayout(getActivity());


				sealDownLayout.setOrientation(LinearLayout.HORIZONTAL);
				sealDownLayout.setPadding(0, 0, 0, 0);

				Bitmap useButtonImage = CommonMethod.scaleBitmap(
						DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_use_small.png").getAbsolutePath()),
						bmpwidth_double,
						(int) (bmpwidth_double * 0.359));

				useButton = new ImageButton(getActivity());
				useButton.setOnClickListener(useClickListener); // リスナ設定
				if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN)
				{
					useButton.setBackgroundDrawable(null);
				}
				else
				{
					useButton.setBackground(null);
				}
				useButton.setImageBitmap(useButtonImage);
				useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				// クーポンボタン設定
				LinearLayout.LayoutParams LLPBB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				LLPBB.rightMargin = -(int) (70.0f / 7 * activity.getScrollY());
				LLPBB.leftMargin = (int) (20.0f * width);

				useButton.setRight(-10);
				useButton.setLayoutParams(LLPBB);
				footerLayout.addView(useButton);

				Bitmap btnImage = CommonMethod.scaleBitmap(
						DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_reserve_small.png").getAbsolutePath()),
						(int)(activity.getZoomLevel() * 0.4d),
						(int)(((int)(activity.getZoomLevel() * 0.4d) * 0.359d)));

				// 予約/電話ボタン
				// 利用ボタンを保持し、予約ボタン追加後に戻す
				ImageButton savedUseButton = useButton;
				useButton = new ImageButton(getActivity());
				useButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//**************
						//予約サイトに飛ばす
						//**************
						if (RootActivityImpl.appSession.getReserveUrl() != null && !RootActivityImpl.appSession.getReserveUrl().equals("")){
							Bundle bundle = new Bundle();
							bundle.putString("MOVE_URL", RootActivityImpl.appSession.getReserveUrl());
							bundle.putString("ACCESS", "1");
							tracker.sendEvent(screenName, "move_web", bundle);
						}
						//**************
						//電話確認ダイアログを表示　電話
						//**************
						else if( RootActivityImpl.appSession.getReserveTel() != null && !RootActivityImpl.appSession.getReserveTel().equals("") )
						{
							String title = resources.getString(R.string.dialog_confirm_title);
							String message = resources.getString(R.string.dialog_call_confirm);
							String buttonYesText = resources.getString(R.string.dialog_button_yes);
							String buttonNoText = resources.getString(R.string.dialog_button_no);
							callDialog = new AlertDialog.Builder(getActivity())
									.setTitle(title)
									.setMessage(message + RootActivityImpl.appSession.getReserveTel())
									.setPositiveButton(buttonYesText, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											tracker.logEvent(screenName, "CALLING", null);
											pendingCall = false;
										}
									})
									.setNegativeButton(buttonNoText, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface di, int arg1) {
											pendingCall = false;
										}
									})
									.create();

							callDialog.setCancelable(false);
							checkCallPermissionAndShow();
						}
						else
						{
							String title = resources.getString(R.string.dialog_confirm_title);
							String message = resources.getString(R.string.dialog_reserve_unregister);
							String buttonPositiveText = resources.getString(R.string.dialog_button_close);
							callDialog = new AlertDialog.Builder(getActivity())
									.setTitle(title)
									.setMessage(message)
									.setPositiveButton(buttonPositiveText, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											tracker.logEvent(screenName, "CALLING", null);
											pendingCall = false;
										}
									})
									.create();
							callDialog.setCancelable(false);
							checkCallPermissionAndShow();
						}
					}
				});

				if (Integer.valueOf( android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN){
					useButton.setBackgroundDrawable(null);
				}else{
					useButton.setBackground(null);
				}
				useButton.setImageBitmap(btnImage);
				useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				LinearLayout.LayoutParams BLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				BLP.gravity = Gravity.LEFT;
				useButton.setLayoutParams(BLP);
				footerLayout.addView(useButton);
				useButton = savedUseButton;

				LinearLayout.LayoutParams FLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				FLP.topMargin = (int)(20.0f * width);
				FLP.bottomMargin = (int)(100.0f * width);
				footerLayout.setLayoutParams(FLP);
				layout.addView(footerLayout);
				coupon_detail_frame.addView(layout);
				detailView.startCountdown();
			}else {
				// Single centered use button, as in the barcode branch without reservations.
				Bitmap btnImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_btn_use.png").getAbsolutePath());
				if (activity.getScrollY() != 1.0f) {
					btnImage = CommonMethod.scaleBitmap(btnImage, btnImage.getWidth() * activity.getScrollY(), btnImage.getHeight() * activity.getScrollY());
				}
				useButton = new ImageButton(getActivity());
				useButton.setOnClickListener(useClickListener);

				if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN)
				{
					useButton.setBackgroundDrawable(null);
				}
				else
				{
					useButton.setBackground(null);
				}

				useButton.setImageBitmap(btnImage);
				useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				LinearLayout.LayoutParams BLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				BLP.gravity = Gravity.CENTER_HORIZONTAL;
				BLP.topMargin = (int) (20.0f * width);
				BLP.bottomMargin = (int) (100.0f * width);
				useButton.setLayoutParams(BLP);
				layout.addView(useButton);
				coupon_detail_frame.addView(layout);
				detailView.startCountdown();
			}
		}
	}

	/**
	 * Replaces the wood background with a solid color and stacks two views in coupon_detail_frame:
	 * the hit image below, and a ScratchView the size of the seal bitmap on top. Any exception
	 * during the build is swallowed.
	 */
	private void showScratchCard()
	{
		if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN)
		{
			rootLayout.setBackgroundDrawable(null);
		}
		else
		{
			rootLayout.setBackground(null);
		}
		this.rootLayout.setBackgroundColor(Color.parseColor("#C61511"));

		final float width = activity.getLastTouchX() * activity.getScrollY();

		final ScrollView scroll = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		final FrameLayout coupon_detail_fraqme = (FrameLayout) scroll.findViewById(R.id.coupon_detail_frame);

		try
		{
			Bitmap bmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coupon/coupon_scratch_hit.png").getAbsolutePath());
			if (activity.getScrollY() != 1.0f)
			{
				bmp = CommonMethod.scaleBitmap(
						bmp,
						bmp.getWidth() * activity.getScrollY(),
						bmp.getHeight() * activity.getScrollY());
			}

			ImageView imgFrame = new ImageView(getActivity());
			imgFrame.setImageBitmap(bmp);
			FrameLayout.LayoutParams BLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			BLP.gravity = Gravity.CENTER_HORIZONTAL;
			// The hit image sits 120 times width from the top and the seal 105 times width, so the
			// seal starts higher.
			BLP.topMargin = (int) (120.0f * width);
			imgFrame.setLayoutParams(BLP);
			coupon_detail_fraqme.addView(imgFrame);

			// シール貼りUI
			Bitmap sealBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_scratch_seal.png").getAbsolutePath());
			if (activity.getScrollY() != 1.0f)
			{
				sealBmp = CommonMethod.scaleBitmap(sealBmp, sealBmp.getWidth() * activity.getScrollY(), sealBmp.getHeight() * activity.getScrollY());
			}

			View sealingView = new ScratchView(getActivity());
			// The seal bitmap is loaded here only to size the ScratchView; the view loads its own
			// copy.
			final FrameLayout.LayoutParams BLP2 = new FrameLayout.LayoutParams(sealBmp.getWidth(), sealBmp.getHeight());
			BLP2.gravity = Gravity.CENTER_HORIZONTAL;
			BLP2.topMargin = (int) (105.0f * width);
			sealingView.setLayoutParams(BLP2);

			coupon_detail_fraqme.addView(sealingView);
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Scratch seal. Touches draw transparent strokes into a mutable copy of the seal bitmap,
	 * revealing the hit image beneath it. A tap on a pixel that is already cleared logs
	 * scratch_clear with the coupon id.
	 */
	public class ScratchView extends View implements View.OnTouchListener
	{
		private Canvas canvas;
		private Path path = new Path();
		ArrayList<Path> paths = new ArrayList<Path>();
		private Bitmap sealBitmap = null;

		public ScratchView(Context context)
		{
			super(context);
			// This first copy is what onDraw uses until onSizeChanged replaces it with a mutable
			// one.
			this.sealBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_scratch_seal.png").getAbsolutePath());
			if (activity.getScrollY() != 1.0f)
			{
				sealBitmap = CommonMethod.scaleBitmap(sealBitmap, sealBitmap.getWidth() * activity.getScrollY(), sealBitmap.getHeight() * activity.getScrollY());
			}
			setOnTouchListener(this);
		}

		/**
		 * SRC transfer mode with an alpha-0 color replaces pixels instead of blending with them.
		 * The 60 px round-capped stroke along the path therefore makes those pixels transparent.
		 */
		private void drawStroke(Canvas canvas, Path path) {
			Paint paint = new Paint();
			paint.setDither(true);
			paint.setAntiAlias(true);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

			paint.setColor(Color.argb(0,0,0,0));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(60);

			canvas.drawPath(path, paint);
		}


		/**
		 * Draws the current seal bitmap at the origin; any exception while drawing is swallowed.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			try
			{
				canvas.drawBitmap(sealBitmap, 0, 0, null);
				super.onDraw(canvas);
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * Reloads the seal as mutable and wraps it in canvas. The canvas wraps whichever bitmap
		 * ends up in sealBitmap after scaling, so strokes land in the bitmap that onDraw draws.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			try
			{
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inMutable=true;
				sealBitmap = null;
				sealBitmap = DensityImageLoader.loadBitmapWithOptions(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coupon/coupon_scratch_seal.png").getAbsolutePath(),opt);
				if (activity.getScrollY() != 1.0f)
				{
					sealBitmap = CommonMethod.scaleBitmap(sealBitmap, sealBitmap.getWidth() * activity.getScrollY(), sealBitmap.getHeight() * activity.getScrollY());
				}

				canvas = null;
				canvas = new Canvas(sealBitmap);
			}
			catch (Exception e)
			{

			}

			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float eventX = event.getX();
			float eventY = event.getY();

			switch (event.getAction()) {
				// On DOWN, a pixel that is already transparent logs scratch_clear and returns
				// false for the event. Otherwise the path restarts and true is returned, so MOVE
				// and UP events follow.
				case MotionEvent.ACTION_DOWN:
					// 透明か判定
					if(sealBitmap.getPixel((int)eventX, (int)eventY)==Color.TRANSPARENT){
						Bundle bundle = new Bundle();
						bundle.putInt("COUPON_ID", coupon.getId());
						tracker.logEvent(screenName, "scratch_clear", bundle);

						return false;

					}
					path.reset();
					path.moveTo(eventX, eventY);
					drawStroke(canvas, path);
					invalidate();
					return true;

				// Each move redraws the whole path so far; pixels that are already transparent
				// stay transparent.
				case MotionEvent.ACTION_MOVE:
					path.lineTo(eventX, eventY);
					drawStroke(canvas, path);

					break;

				case MotionEvent.ACTION_UP:
					path.lineTo(eventX, eventY);
					drawStroke(canvas, path);
					RectF rect = new RectF();
					path.computeBounds(rect, true);
					rect.left = rect.left -30;
					rect.right = rect.right +30;
					rect.top = rect.top -30;
					rect.bottom = rect.bottom +30;
					break;

				default:
					return false;
			}

			// MOVE and UP end here: the view is redrawn and false is returned.
			invalidate();

			return false;
		}

	}

	/**
	 * Marks a call as pending. On API 23 and later, when CALL_PHONE is not granted, it requests
	 * the permission with request code 1001 and returns without showing the dialog. The request is
	 * made only if a rationale is due or none has been made since onStart. Below API 23, or once
	 * the permission is granted, callDialog is shown at once.
	 */
	private void checkCallPermissionAndShow() {
		pendingCall = true;
		if (Integer.valueOf(Build.VERSION.SDK_INT) >= 23) // Android 6.0以上
		{
			String[] perms = {"android.permission.CALL_PHONE"};

			int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), "android.permission.CALL_PHONE");
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) // 許可されていない
			{
				// 許可されていなければパーミッションをリクエスト
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.CALL_PHONE")
						|| !permissionRequested) // 一度もリクエストしてない or 一度リクエストして拒否された場合、許可を促すUIを表示
				{
					permissionRequested = true;
					ActivityCompat.requestPermissions(getActivity(), perms, 1001);
				}
				return;
			}
		}

		callDialog.show();
	}

}
