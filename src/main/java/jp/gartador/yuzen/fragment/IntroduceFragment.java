/*
 * Builds an introduction screen that shows a share message assembled from session and member data,
 * lets the user copy it with a long press, and offers three buttons that hand it to other apps.
 * onCreate shows the activity's loading dialog. onCreateView inflates the layout, sets a
 * background image and starts a thread on this fragment; run waits 400 ms, then posts
 * setupIntroLayout and the dialog dismissal to the main looper. setupIntroLayout fills shareText,
 * which shareToLine later reads, and wires the buttons, which share the clickLocked flag so only
 * one tap is handled at a time. onDestroy clears rootView, so a layout callback that arrives late
 * returns early.
 */
package jp.gartador.yuzen.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Serves as its own Runnable: run is the body of the background thread started from onCreateView,
 * so run itself changes no views and posts that work to the main thread instead.
 */
public class IntroduceFragment extends AbstractCommonFragment implements ContentMarker, Runnable {
	RootActivityImpl activity;
	RelativeLayout rootView;
	Resources resources;
	/**
	 * Stays null until setupIntroLayout runs; shareToLine encodes it into the share URI, and the
	 * buttons that call shareToLine are only created after it has been filled.
	 */
	private String shareText = null;
	/**
	 * Set to true at the start of each share button's click and cleared by the install dialog's
	 * close button or by the first line of shareToLine, openTwitter and openFacebook; a tap that
	 * arrives while it is set is dropped.
	 */
	public boolean clickLocked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentTag = "IntroduceFragment";
		// The cast requires the hosting activity to be a RootActivityImpl; every later step reads
		// scale factors, session data and the nav bar through this reference.
		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
		// The loading dialog shown here is hidden only by the callback that run posts after the
		// layout has been built.
		activity.showLoadingDialog(true);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view is built on a fresh start, and also on recreation from saved state when
		// rootView is still null.
		if( savedInstanceState == null || rootView == null ){
			rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_introduce, null);
			// The background path is the preference base plus a fixed relative name; it goes
			// through File only to be handed to the loader as an absolute path.
			String uriStr = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "common/bg_wood.png";
			File dataImageWood = new File(uriStr);
			Bitmap bmpWood = DensityImageLoader.loadBitmap(dataImageWood.getAbsolutePath());
			BitmapDrawable bdWood = new BitmapDrawable(getResources(), bmpWood);
			// setBackground exists from API 16 (JELLY_BEAN), so older releases fall back to the
			// deprecated setBackgroundDrawable; the button blocks below use the same test.
			if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				rootView.setBackgroundDrawable(bdWood);
			}else{
				rootView.setBackground(bdWood);
			}
			
			// The title, text and buttons are added later on the main thread, so onCreateView
			// returns the inflated view with only its background set.
			new Thread(this).start();
		}
		return rootView;
	}

	@Override
	public void run() {
		try {
			// An interruption of this sleep lands in the empty catch, so in that case nothing is
			// posted and the layout is not built.
			Thread.sleep(400);
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The layout is built before the loading dialog is hidden, so the dialog stays
					// up while the views are added.
					setupIntroLayout();
					activity.showLoadingDialog( false );
					if( activity != null ) {
						if (activity.fragmentV2 != null) activity.startBackgroundTask(true);
					}
				}
			});
		}catch (Exception e){}
		}
		/**
		 * Runs on the main thread from the posted callback and returns at once when rootView is
		 * null, as it is after onDestroy. It adds a title, sizes the copy-text box and the inner
		 * scroll view, fills the text with shareText, then adds three image buttons and an
		 * explanation text to the frame at offsets scaled by factor.
		 */
		private void setupIntroLayout(){
			if(rootView == null)return;
			ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
			FrameLayout frLay = (FrameLayout)scrollView.findViewById(R.id.introduce_frame);
			FrameLayout scrollFrame = (FrameLayout)frLay.findViewById(R.id.scroll_frame);
			
			ScrollView scrollIntro = (ScrollView)rootView.findViewById(R.id.scrollIntro);
			TextView txtIntro = (TextView)scrollIntro.findViewById(R.id.txt_introduce);

			TextView txtTitle = new TextView(getActivity());
			txtTitle.setText(resources.getString(R.string.introduce_title_top));
			txtTitle.setTypeface(null, Typeface.BOLD);
			// The locale test is a substring match on Locale.toString(): "th_TH" or "en_US" gives
			// 16 times the getScrollY() value, "vi_VN" gives 12, anything else such as "ja_JP"
			// gives 18; with getScrollY() at 1.5, "ja_JP" yields a size of 27.
			if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("en")) {
				txtTitle.setTextSize(activity.getScrollY() * 16);
			} else if(Locale.getDefault().toString().contains("vi")){
				txtTitle.setTextSize(activity.getScrollY() * 12);
			} else {
				txtTitle.setTextSize(activity.getScrollY() * 18);
			}
			txtTitle.setTextColor(Color.rgb(42, 42, 42));

			FrameLayout.LayoutParams lParamTxtTitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT);
			lParamTxtTitle.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			// Margins in this method are fractions of getZoomLevel() truncated to int: with 1000
			// the title gets 35, the copy box 150, and the inner scroll view 75 on top and 20 at
			// the bottom.
			lParamTxtTitle.topMargin = (int)(activity.getZoomLevel()*0.035);
			txtTitle.setLayoutParams(lParamTxtTitle);
			frLay.addView(txtTitle);

			String uriStr = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"introduce/box_copy_text.png";
			Bitmap bmpCopyText = DensityImageLoader.loadBitmap(uriStr);
			BitmapFactory.Options opt = new BitmapFactory.Options();
	        opt.inScaled = false;
			// Scaling is skipped when the multiplier is exactly 1.0, leaving the loaded bitmap as
			// is; otherwise both sides are multiplied, e.g. a 400x200 image at 1.5 becomes
			// 600x300.
			if(activity.getScrollY() != 1.0F){
				bmpCopyText = CommonMethod.scaleBitmap(bmpCopyText, bmpCopyText.getWidth()*activity.getScrollY(), bmpCopyText.getHeight()*activity.getScrollY());
			}

			// With getScrollX() and getScrollY() both 0.5, factor is 0.25, which puts the three
			// buttons at top margins 107, 151 and 196 and the explanation text at 245, each button
			// 3 px from the left.
			float factor = activity.getScrollX() * activity.getScrollY();

			// The frame takes exactly the scaled bitmap's pixel size, so the box image fills it
			// without being stretched.
			FrameLayout.LayoutParams lParamBoxText = new FrameLayout.LayoutParams(bmpCopyText.getWidth(), bmpCopyText.getHeight());
			lParamBoxText.gravity = Gravity.CENTER_HORIZONTAL;
			lParamBoxText.topMargin = (int)(activity.getZoomLevel()*0.15);
			scrollFrame.setLayoutParams(lParamBoxText);
			BitmapDrawable bdCopyText = new BitmapDrawable(getResources(), bmpCopyText);
			scrollFrame.setBackground(bdCopyText);

			lParamBoxText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lParamBoxText.topMargin = (int)(activity.getZoomLevel()*0.075) ;
			lParamBoxText.bottomMargin = (int)(activity.getZoomLevel()*0.02) ;
			scrollIntro.setLayoutParams(lParamBoxText);

			String introduceTop = resources.getString(R.string.dialog_introduce_top);
			String introduceCenter = resources.getString(R.string.dialog_introduce_center);
			String introduceLast = resources.getString(R.string.dialog_introduce_last);

			// The first branch (a locale containing "ja", or exactly "yo") joins the app name and
			// the top string directly; other locales pass the app name as a format argument to the
			// _en string. Both versions continue with the URL, the center string, the member id in
			// parentheses and the last string, e.g. "(123)" for member 123.
			if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("yo")) {
				shareText = "\n\n" + RootActivityImpl.appSession.getAppName() + introduceTop + "\n" + RootActivityImpl.appSession.getIntroductionUrl()  + introduceCenter
						+ "(" + RootActivityImpl.memberInfo.getMemberId() + ")" + introduceLast;
			} else {
				introduceTop = "\n\n" + resources.getString(R.string.dialog_introduce_top_en, RootActivityImpl.appSession.getAppName());
				shareText = introduceTop + RootActivityImpl.appSession.getIntroductionUrl()  + introduceCenter + "(" + RootActivityImpl.memberInfo.getMemberId() + ")" + introduceLast;
			}

			// With referral disabled, the text is cut down to the URL, introduceTop and the code, without
			// the member id. introduceTop is whatever the locale branch left in it. In the non-ja branch
			// it already starts with "\n\n" and contains the URL, so the URL then appears twice.
			if(RootActivityImpl.appSettings2.isReferralEnabled() == false) {
				shareText = RootActivityImpl.appSession.getAppName() + introduceTop + "\n" + RootActivityImpl.appSession.getIntroductionUrl();
			}

			// The text view holds exactly the string that is shared, so a long-press copy and the
			// share URI carry the same text.
			txtIntro.setText(shareText);

			txtIntro.setLineSpacing((float) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 6, getResources().getDisplayMetrics())), 1);
			txtIntro.setTextSize(activity.getScrollY() * 13);
			txtIntro.setTextColor(Color.rgb(42, 42, 42));

			FrameLayout.LayoutParams attIntro = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// Without referral the shorter text sits at the top center with a 5 dp margin; with
			// referral it is centered on both axes of its frame.
			if (!RootActivityImpl.appSettings2.isReferralEnabled()) {
				attIntro.gravity = Gravity.CENTER_HORIZONTAL;
				attIntro.topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 5, resources.getDisplayMetrics()));
			} else  {
				attIntro.gravity = Gravity.CENTER;
			}
			attIntro.leftMargin = (int)(activity.getZoomLevel()*0.04);
			attIntro.rightMargin = (int)(activity.getZoomLevel()*0.04);

			txtIntro.setLayoutParams(attIntro);

			txtIntro.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Copies the current text under an empty clip label, then confirms with a
					// dialog; returning false leaves the long press unconsumed.
					ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("", txtIntro.getText().toString());
					clipboard.setPrimaryClip(clip);
					String message = resources.getString(R.string.dialog_copy_box);
					showMessageDialog(message);
					return false;
				}
			});

			txtIntro.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// requestDisallowInterceptTouchEvent travels up the parent chain, so after
					// both calls the direct parent may still intercept while the grandparent and
					// everything above it may not. A drag that starts on the text thus stays with
					// the inner scroll view; returning false leaves the event to normal handling.
					txtIntro.getParent().requestDisallowInterceptTouchEvent(false);
					txtIntro.getParent().getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});

			Bitmap buttonBmpLine = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "introduce/introduce_sns_line.png").getAbsolutePath());
			if(activity.getScrollY() != 1.0F){
				buttonBmpLine = CommonMethod.scaleBitmap(buttonBmpLine, buttonBmpLine.getWidth()*activity.getScrollY(), buttonBmpLine.getHeight()*activity.getScrollY());
			}

			ImageButton button_line = new ImageButton(getActivity());
			button_line.setImageBitmap(buttonBmpLine);
			if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				button_line.setBackgroundDrawable(null);
			} else {
				button_line.setBackground(null);
			}

			button_line.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickLocked) {
						return;
					}
					clickLocked = true;
					// When the app is missing, a non-cancelable dialog appears and clickLocked is
					// released only by its close button; otherwise the share starts first, then
					// the analytics event and the share log are sent.
					if (!isLineInstalled()) {
						String title = resources.getString(R.string.dialog_confirm_title);
						String message = resources.getString(R.string.dialog_install_line);
						String btnStr = resources.getString(R.string.dialog_button_close);
						Dialog dialog = new AlertDialog.Builder(getActivity())
								.setTitle(title).setMessage(message)
								.setPositiveButton(btnStr, new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										clickLocked = false;
									}
								}).show();
						dialog.setCancelable(false);
					} else {
						shareToLine();

						AnalyticsTracker.trackEvent(activity.getAnalytics(), getString(R.string.ga_line), getClass().getName());
						List<String> sns = Arrays.asList("11");
						sendShareLog(getActivity(),sns);
					}
				}
			});

			// The button takes the scaled bitmap's size, and its offsets are fixed numbers
			// multiplied by factor, so the three buttons keep their spacing at any scale.
			FrameLayout.LayoutParams paramBLine = new FrameLayout.LayoutParams(buttonBmpLine.getWidth(), buttonBmpLine.getHeight());
			paramBLine.gravity = Gravity.TOP;
			paramBLine.topMargin = (int) (430.0 * factor);
			paramBLine.leftMargin = (int) (12.0 * factor);
			button_line.setLayoutParams(paramBLine);
			frLay.addView(button_line);

			Bitmap buttonBmpTwitter = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "introduce/introduce_sns_twitter.png").getAbsolutePath());
			if(activity.getScrollY() != 1.0F){
				buttonBmpTwitter = CommonMethod.scaleBitmap(buttonBmpTwitter, buttonBmpTwitter.getWidth()*activity.getScrollY(), buttonBmpTwitter.getHeight()*activity.getScrollY());
			}

			ImageButton button_twiter = new ImageButton(getActivity());
			button_twiter.setImageBitmap(buttonBmpTwitter);
			if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				button_twiter.setBackgroundDrawable(null);
			} else {
				button_twiter.setBackground(null);
			}

			button_twiter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickLocked) {
						return;
					}
					clickLocked = true;
					if (!isTwitterInstalled()) {
						String title = resources.getString(R.string.dialog_confirm_title);
						String message = resources.getString(R.string.dialog_install_twitter);
						String btnStr = resources.getString(R.string.dialog_button_close);
						Dialog dialog = new AlertDialog.Builder(getActivity())
								.setTitle(title).setMessage(message)
								.setPositiveButton(btnStr, new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										clickLocked = false;
									}
								}).show();
						dialog.setCancelable(false);
					} else {
						openTwitter();

						AnalyticsTracker.trackEvent(activity.getAnalytics(), getString(R.string.ga_twitter), getClass().getName());
						List<String> sns = Arrays.asList("11");
						sendShareLog(getActivity(),sns);
					}
				}
			});

			FrameLayout.LayoutParams paramBTwitter = new FrameLayout.LayoutParams(buttonBmpTwitter.getWidth(), buttonBmpTwitter.getHeight());
			paramBTwitter.gravity = Gravity.TOP;
			paramBTwitter.topMargin = (int) (607.0 * factor);
			paramBTwitter.leftMargin = (int) (12.0 * factor);
			button_twiter.setLayoutParams(paramBTwitter);
			frLay.addView(button_twiter);

			Bitmap buttonBmpFacebook = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "introduce/introduce_sns_facebook.png").getAbsolutePath());
			if(activity.getScrollY() != 1.0F){
				buttonBmpFacebook = CommonMethod.scaleBitmap(buttonBmpFacebook, buttonBmpFacebook.getWidth()*activity.getScrollY(), buttonBmpFacebook.getHeight()*activity.getScrollY());
			}

			ImageButton button_facebook = new ImageButton(getActivity());
			button_facebook.setImageBitmap(buttonBmpFacebook);
			if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				button_facebook.setBackgroundDrawable(null);
			} else {
				button_facebook.setBackground(null);
			}

			button_facebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickLocked) {
						return;
					}
					clickLocked = true;
					if (!isFacebookInstalled()) {
						String title = resources.getString(R.string.dialog_confirm_title);
						String message = resources.getString(R.string.dialog_install_facebook);
						String btnStr = resources.getString(R.string.dialog_button_close);
						Dialog dialog = new AlertDialog.Builder(getActivity())
								.setTitle(title).setMessage(message)
								.setPositiveButton(btnStr, new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										clickLocked = false;
									}
								}).show();
						dialog.setCancelable(false);
					} else {
						openFacebook();

						AnalyticsTracker.trackEvent(activity.getAnalytics(), getString(R.string.ga_facebook), getClass().getName());
						List<String> sns = Arrays.asList("11");
						sendShareLog(getActivity(),sns);
					}
				}
			});

			FrameLayout.LayoutParams paramBFacebook = new FrameLayout.LayoutParams(buttonBmpFacebook.getWidth(), buttonBmpFacebook.getHeight());
			paramBFacebook.gravity = Gravity.TOP;
			paramBFacebook.topMargin = (int) (784.0 * factor);
			paramBFacebook.leftMargin = (int) (12.0 * factor);
			button_facebook.setLayoutParams(paramBFacebook);
			frLay.addView(button_facebook);

			//добавим в самом низу текст с детальным объяснением
			final TextView txtExpline = new TextView(getActivity());
			txtExpline.setTextSize(activity.getScrollY() * 12);
			txtExpline.setTextColor(Color.rgb(42, 42, 42));
			txtExpline.setGravity(Gravity.LEFT);
			txtExpline.setLineSpacing((float) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 6, getResources().getDisplayMetrics())), 1);
			txtExpline.setPadding((int)(30.0*factor), 0, (int)(30.0*factor), 0);
			txtExpline.setText(resources.getString(R.string.introduce_expline_bot));
			// The explanation text is given the height of the third button's bitmap, so text
			// taller than that is cut off; its side padding is 30 times factor.
			FrameLayout.LayoutParams attExpline = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, buttonBmpFacebook.getHeight());
			attExpline.gravity = Gravity.TOP;
			attExpline.topMargin = (int)(980.0*factor);
			txtExpline.setLayoutParams(attExpline);

			scrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A touch on the outer scroll view re-allows interception from scrollIntro's
					// parent upward, undoing the flag set by the inner listeners so the outer view
					// can scroll again.
					scrollIntro.getParent().requestDisallowInterceptTouchEvent(false);
					Log.v("PARENT", "PARENT TOUCH");
					return false;
				}
			});
			scrollIntro.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A touch on the inner scroll view stops all its ancestors from intercepting,
					// so the inner view keeps the drag instead of the outer one.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					Log.v("PARENT", "PARENT TOUCH");
					return false;
				}
			});
			// Added last, so in the FrameLayout it is drawn above the children added earlier.
			frLay.addView(txtExpline);
		}

	/**
	 * Releases clickLocked before anything else, so the button works again even when
	 * getLaunchIntentForPackage returns null because the package has no launch activity; nothing
	 * is started in that case.
	 */
	private void openFacebook() {
		clickLocked = false;
		Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.facebook.katana");
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Scans every launcher activity and compares its displayed label, not its package name, with
	 * the two strings; the first match returns true, and a null or empty list gives false. Only
	 * the second comparison ignores case.
	 */
	private boolean isFacebookInstalled() {
		PackageManager pm = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
		
        if (resInfo != null) {
            for (ResolveInfo ri : resInfo) {
            	if ( ri.loadLabel(pm).toString().equals("com.facebook.katana") ||
            		 ri.loadLabel(pm).toString().compareToIgnoreCase("FACEBOOK")==0 ){
            		return true;
            	}
            }
        }

		return false;
	}

	private void shareToLine(){
		clickLocked = false;
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_VIEW);;
		String message = Uri.encode(shareText);
		sendIntent.setData(Uri.parse("line://msg/text/?" + message));
		startActivity(sendIntent);
	}

	/**
	 * Same label scan as isFacebookInstalled, but both comparisons here are exact and
	 * case-sensitive.
	 */
	private boolean isLineInstalled() {
		PackageManager pm = getActivity().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);

        if (resInfo != null) {
            for (ResolveInfo ri : resInfo) {
                if ( ri.loadLabel(pm).toString().equals("jp.naver.line.android") ||
                        ri.loadLabel(pm).toString().equals("LINE") ){
                    return true;
                }
            }
        }

        return false;
	}

	/**
	 * Same label scan with three strings; the last two ignore case, so a launcher label of "x"
	 * also counts as a match.
	 */
	private boolean isTwitterInstalled() {
		PackageManager pm = getActivity().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);

		if (resInfo != null) {
			for (ResolveInfo ri : resInfo) {
				if ( ri.loadLabel(pm).toString().equals("com.twitter.android") ||
						ri.loadLabel(pm).toString().compareToIgnoreCase("TWITTER")==0 ||
						ri.loadLabel(pm).toString().compareToIgnoreCase("X")==0 ){
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Like openFacebook: the lock is released first, and nothing is started when no launch intent
	 * exists for that package.
	 */
	private void openTwitter() {
		clickLocked = false;
		Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.twitter.android");
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * setCancelable(false) blocks the back key and outside taps, so OK is the only way to close
	 * it; the long-press copy uses it to confirm the clipboard write.
	 */
	public void showMessageDialog(String message){
		String title = getActivity().getResources().getString(R.string.dialog_confirm_title);
		Dialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(title).setMessage(message)
		.setPositiveButton("OK", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		}).show();
		dialog.setCancelable(false);
	}
	/******************************************************************************/
	/******************* LifeCycle Methods ****************** 
	/******************************************************************************/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every step below needs the activity; a null activity skips nav setup, the footer and
		// analytics alike.
		if(activity != null){
			activity.clearPendingFlag();
			activity.callAttempts=6;

			if(activity.fragmentV2!=null){

				// A non-negative leftNavIcon or rightNavIcon picks that slot's icon and listener,
				// with 0 as the second argument for the left value and 1 for the right; a negative
				// value falls back to setLeftNavIcon(0) or setRightNavIcon(2) with the matching
				// listener.
				if (leftNavIcon >= 0){
					activity.fragmentV2.setNavIcon(leftNavIcon,0);
					activity.fragmentV2.setNavClickListener(leftNavIcon,0);
				}else{
					activity.fragmentV2.setLeftNavIcon(0);
					activity.fragmentV2.setLeftClickListener(0);
				}
				if (rightNavIcon >= 0){
					activity.fragmentV2.setNavIcon(rightNavIcon, 1);
					activity.fragmentV2.setNavClickListener(rightNavIcon,1);
				}else{
					activity.fragmentV2.setRightNavIcon(2);
					activity.fragmentV2.setRightClickListener(2);
				}
			}
			// Footer selection and hiding only happen when mainFragment exists, while the
			// analytics event below is sent on every resume with an activity.
			if( activity.mainFragment != null ) {
			    activity.selectFooterItem( "FRIENDS," , null );
				activity.setFragmentVisible( false );		
			}
			AnalyticsTracker.trackEvent(activity.getAnalytics(), getString(R.string.ga_introduce), getClass().getName());
		}
	}

	@Override
	public void onDestroy() {
		// Removing the children and nulling rootView releases the view tree; a layout callback
		// still queued from run then finds rootView null and returns without building.
		if( rootView != null ) {
			rootView.removeAllViews();
			rootView=null;
		}
		super.onDestroy();
	}
	
}
