/*
 * Shows a start URL in an embedded WebView, with a footer of back, forward, open-in-browser and
 * reload buttons. onCreate reads the URL from the "MOVE_URL" argument and shows the loading
 * dialog. onCreateView inflates the layout once and starts a thread whose run() posts setupWebView
 * and setupNavButtons to the main looper and then hides the dialog. The WebViewClient routes
 * links: PDFs go to an embedded viewer, tel: links go to the dialer, a flagged link raises a login
 * app event, and http(s) links pass through resolveUrl. onResume and onPause switch the activity's
 * full-screen mode, and onDestroy tears the WebView down.
 */
package app.mycar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

import app.model.AppConfig;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * Implements Runnable so run() can be the body of the thread started in onCreateView; that thread
 * only posts the view setup back to the main thread.
 */
public class MyCarWebFragment extends AbstractCommonFragment implements Runnable {

	// コンテンツホルダー
	RelativeLayout layoutRoot;

	// WebViewの配置先
	LinearLayout webFrame;

	/**
	 * Set in onCreate and again on first inflate in onCreateView; setupWebView and its image
	 * loading dereference both without checks.
	 */
	RootActivityImpl activity;
	Resources resources;

	/**
	 * Assigned in setupWebView and nulled in onDestroy; the nav button listeners use it without a
	 * null check, so they depend on setupWebView having run first.
	 */
	WebView webView;

	// 初期表示するURL
	String url;

	// Webブラウザを表示する
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(){

		// Must be looked up before the client is built, because onPageFinished finds the back and
		// forward buttons through this field.
		webFrame = (LinearLayout) layoutRoot.findViewById(R.id.web_frame);

		// The returned path is discarded; getDir creates the private "localstorage" directory if
		// it does not exist yet.
		getActivity().getDir("localstorage", Context.MODE_PRIVATE).getPath();

		// WebViewの設定
		webView = (WebView) webFrame.findViewById(R.id.webView1);

		WebViewClient mwc = new WebViewClient() {
			// ページの読み込みが完了してから戻る、進むボタンを有効化する
			@Override
			public void onPageFinished(WebView view, String url) {
				// Toggling enabled is what makes the StateListDrawables built later in this method
				// switch between the normal and disabled images.
				if (view.canGoBack()) {
					((ImageButton) webFrame.findViewById(R.id.imageButton1)).setEnabled(true);
				} else {
					((ImageButton) webFrame.findViewById(R.id.imageButton1)).setEnabled(false);
				}
				if (view.canGoForward()) {
					((ImageButton) webFrame.findViewById(R.id.imageButton2)).setEnabled(true);
				} else {
					((ImageButton) webFrame.findViewById(R.id.imageButton2)).setEnabled(false);
				}

				// API 19未満ではWebViewを前面に出す
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
					view.bringToFront();
				}
				// The viewer URL built at the PDF branch of shouldOverrideUrlLoading still
				// contains the original ".pdf" link, so this runs on the viewer page. The script
				// removes the first element of one class and zooms the first element of another by
				// 3; if either element is absent, the script stops at that point.
				if(url.contains(".pdf")){
					view.loadUrl("javascript:(function() { document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0].remove();document.getElementsByClassName('ndfHFb-c4YZDc-q77wGc')[0].style.zoom='3';})()");
				}
			}

			/*
			 * 初期表示URLと同じホスト(大文字小文字は区別しない)からのBasic認証の要求にだけ設定済みの認証情報で応答する。
			 * それ以外のホストは既定の処理に任せる
			 */
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				// Reads the field through MyCarWebFragment.this because the callback's own url
				// parameter shadows it. The field holds the URL after prepareUrl has rewritten it.
				// If the URL has no host, startHost is null and every request goes to the default
				// handling.
				String startHost = MyCarWebFragment.this.url != null ? Uri.parse(MyCarWebFragment.this.url).getHost() : null;
				if (startHost != null && startHost.equalsIgnoreCase(host)) {
					handler.proceed(AppConfig.getInstance().getBasicAuthUser(), AppConfig.getInstance().getBasicAuthPassword());
				} else {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}

			// エラーのWebサイトをブロックするか確認するダイアログ
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// A new dialog is built for each SSL error, and the load waits until one of its
				// buttons calls proceed or cancel on the handler.
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.ofuro_search_security_title);
				builder.setMessage(R.string.ofuro_search_security_warning);
				builder.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.proceed();
					}
				});
				builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
						// After cancelling, the activity is told to go back via a "page_back"
						// event tagged with this fragment's name.
						activity.onAppEvent(fragmentName, "page_back", null);
					}
				});
				builder.create().show();
			}

			/*
			 * リンク先に応じて遷移を制御する
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading url itself. Because the flag
				// starts true, the PDF, tel: and login branches and any other scheme such as
				// mailto: are all consumed here. Only an http(s) link that resolveUrl leaves
				// unchanged returns false.
				boolean overrideFlag = true;
				if(url.contains(".pdf")){
					// The test is a substring match, so ".pdf" anywhere in the link, including the
					// query, counts; the link is appended to the viewer URL without encoding.
					view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
				} else if(url.startsWith("tel:")){
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					try {
						// With no dialer installed, the exception is swallowed and nothing is
						// shown.
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
				} else if(url.contains("my_car_gnote=true")){
					// car_no and phone_no are read from the link's query; a missing parameter is
					// stored as null in the bundle. The link itself is never loaded.
					Uri uri = Uri.parse(url);
					Bundle custom_data = new Bundle();
					String carNo = uri.getQueryParameter("car_no");
					String phoneNo = uri.getQueryParameter("phone_no");
	            	
					custom_data.putString("USER_CAR_NUMBER",carNo);
					custom_data.putString("USER_PHONE_NUMBER",phoneNo);
	            	
					appEventListener.onAppEvent("","MYCAR_LOGIN",custom_data);

	            } else if ((url.startsWith("http:") || url.startsWith("https:"))) {
					// 変換後のURLが異なる場合は読み込み直す
					String u = resolveUrl(url);
					// Example: if resolveUrl returns the same string, nothing is loaded here and
					// overrideFlag becomes false, so the WebView loads it normally. If the string
					// differs, the converted URL is loaded and true suppresses the original.
					if(!url.equals(u)) {
						view.loadUrl(u);
					}
					overrideFlag = !url.equals(u);
				}
				return overrideFlag;
			}
		};
		webView.setWebViewClient(mwc);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		//DOM Storageを有効化
		webView.getSettings().setDomStorageEnabled(true);
		//プラグインを有効化
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		//ハードウェアアクセラレーションを無効にする
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		//API 24未満では位置情報データベースのパスを設定する
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
			// getDir already creates the directory; mkdirs only runs if it is still missing.
			final File target = getActivity().getDir("localstorage",  Context.MODE_PRIVATE);
			if(!target.exists())
				target.mkdirs();
			final String app_cache_path =  target.getPath();
			// The same private "localstorage" directory holds the geolocation database on these
			// API levels.
			webView.getSettings().setGeolocationDatabasePath(app_cache_path);
		}
		webView.getSettings().setGeolocationEnabled(true);

		//初期URLを必要に応じて変換
		prepareUrl();

		// 初期URLを読み込み
		webView.loadUrl(this.url);

		webView.setScrollContainer(true);

		// 戻る/ 進むボタンの処理
		ImageButton imgBtn1 = (ImageButton) webFrame.findViewById(R.id.imageButton1);
	      // Each button image is read from a file under the path returned by getUrlCommonCommon
	      // and scaled by activity.getScrollY() unless that factor is exactly 1.0. Example: a
	      // 40x40 bitmap with factor 1.5 becomes 60x60.
	      Bitmap bmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back.png").getAbsolutePath());
	      if(activity.getScrollY() != 1.0f) {
	          bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
	      }
	      Drawable imgNormal = new BitmapDrawable(resources, bmp);
		  bmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_back_disabled.png").getAbsolutePath());
		  if(activity.getScrollY() != 1.0f) {
              bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
          }
		  Drawable imgDisabled = new BitmapDrawable(resources, bmp);
		  // Enabled and not-enabled are exclusive states, so the back button shows imgNormal or
		  // imgDisabled according to the canGoBack result from onPageFinished.
		  StateListDrawable sld = new StateListDrawable();
		  sld.addState(new int[] { android.R.attr.state_enabled }, imgNormal);
		  sld.addState(new int[] { -android.R.attr.state_enabled }, imgDisabled);
		  imgBtn1.setImageDrawable(sld);

		ImageButton imgBtn2 = (ImageButton) webFrame.findViewById(R.id.imageButton2);
	      bmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next.png").getAbsolutePath());
	      if(activity.getScrollY() != 1.0f) {
	          bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
	      }
	      imgNormal = new BitmapDrawable(resources, bmp);
		  bmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_next_disabled.png").getAbsolutePath());
		  if(activity.getScrollY() != 1.0f) {
              bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
          }
		  imgDisabled = new BitmapDrawable(resources, bmp);
		  sld = new StateListDrawable();
		  sld.addState(new int[] { android.R.attr.state_enabled }, imgNormal);
		  sld.addState(new int[] { -android.R.attr.state_enabled }, imgDisabled);
		  imgBtn2.setImageDrawable(sld);

		ImageButton imgBtn3 = (ImageButton) webFrame.findViewById(R.id.imageButton3);
	      bmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_out.png").getAbsolutePath());
	      if(activity.getScrollY() != 1.0f) {
	          bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
	      }
	      imgNormal = new BitmapDrawable(resources, bmp);
	      // The open-in-browser and reload buttons get only an enabled entry; this class never
	      // disables them.
	      sld = new StateListDrawable();
	      sld.addState(new int[] { android.R.attr.state_enabled }, imgNormal);
	      imgBtn3.setImageDrawable(sld);

		ImageButton imgBtn4 = (ImageButton) webFrame.findViewById(R.id.imageButton4);
	      bmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "web/homepage_controll_reload.png").getAbsolutePath());
	      if(activity.getScrollY() != 1.0f) {
	          bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
	      }
	      imgNormal = new BitmapDrawable(resources, bmp);
	      sld = new StateListDrawable();
	      sld.addState(new int[] { android.R.attr.state_enabled }, imgNormal);
	      imgBtn4.setImageDrawable(sld);

		LinearLayout webFooterLayout = (LinearLayout) layoutRoot.findViewById(R.id.web_footer);
        // 50dp is converted to pixels and then scaled by the same factor as the images, with the
        // fraction truncated. Example: density 2.0 and factor 1.5 give 100 * 1.5 = 150 px.
        int webFooterLayoutHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()) * activity.getScrollY());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, webFooterLayoutHeight);
        webFooterLayout.setLayoutParams(layoutParams);

	}

	/**
	 * 変換が必要なURLであれば変換して返す
	 * @param url
	 * @return
	 */
	private String resolveUrl(String url) {
		// Returns the input unchanged unless CommonMethod marks it convertible;
		// shouldOverrideUrlLoading compares the result with its input to decide whether to reload.
		if (CommonMethod.isConvertibleUrl(url)) {
			url = CommonMethod.convertUrl(activity, url);
		}
		return url;
	}

	private void prepareUrl() {
		// Converts this.url in place only when it matches the more-report, sales-letter or banner
		// link, or is itself convertible, and does not match the homepage. Example: a URL matching
		// the banner link is converted, but a convertible URL equal to the homepage is left as is.
		// setupWebView calls this before its first loadUrl.
		String homepage = RootActivityImpl.homeConfig.getHomepageUrl();
		String moreReport = RootActivityImpl.linkConfig.getMoreReportUrl();
		String salesLetterPath = RootActivityImpl.linkConfig.getSalesLetterUrl();
		String bannerLink = RootActivityImpl.linkConfig.getBannerLinkUrl();
		boolean sp = CommonMethod.isConvertibleUrl(url);
		boolean notHome = (CommonMethod.matchesUrl(url, moreReport) || CommonMethod.matchesUrl(url, salesLetterPath) ||
				CommonMethod.matchesUrl(url, bannerLink) ||
				sp);
		boolean notCreditCard = CommonMethod.matchesUrl(url, homepage);

		if (notHome && !notCreditCard) {
			// 条件に合うURLを変換する
			url = CommonMethod.convertUrl(activity, url);
		}
	}

	/**
	 * Runs after setupWebView in the same posted task, since it needs webFrame and webView already
	 * set.
	 */
	private void setupNavButtons(){
		ImageButton btn1 = (ImageButton) webFrame.findViewById(R.id.imageButton1);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		ImageButton btn2 = (ImageButton) webFrame.findViewById(R.id.imageButton2);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
		ImageButton btn3 = (ImageButton) webFrame.findViewById(R.id.imageButton3);
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getUrl is null before any page has loaded, so the button does nothing then.
				if (webView.getUrl() == null) return;
				Uri webPage = Uri.parse(webView.getUrl());
				Intent internetIntent = new Intent(Intent.ACTION_VIEW, webPage);
				try {
					// With no app able to view the page, the exception is swallowed.
					startActivity(internetIntent);
				} catch (android.content.ActivityNotFoundException e) {
				}
			}
		});
		ImageButton btn4 = (ImageButton) webFrame.findViewById(R.id.imageButton4);
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        fragmentName = "WebFragment";
		// The loading dialog shown here stays up until the task posted from run() finishes the
		// view setup.
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
        activity.showLoadingDialog(true);
		
		Bundle bundle = this.getArguments();
		// url stays null when "MOVE_URL" is absent; the null check in onReceivedHttpAuthRequest
		// covers that case.
		if (bundle.containsKey("MOVE_URL")) {
			this.url = bundle.getString("MOVE_URL");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // layoutRoot is kept across view recreations, so inflating and the WebView setup happen
        // only once; a later onCreateView returns the same tree with its page state.
        if (null == layoutRoot) {
        	layoutRoot = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_mycar, null);
    		activity = (RootActivityImpl) getActivity();
    		resources = getActivity().getResources();
            // The thread does no WebView work itself; WebView calls must be made on the main
            // thread, so run() only posts to it.
            new Thread(this).start();
        }
        return layoutRoot;
	}

	@Override
	public void onDestroy() {
		// The clients are detached before destroy so that callbacks from the stopped load no
		// longer reach this fragment.
		if(webView != null) {
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.destroy();
			webView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (activity != null) {
			// Restores full screen when leaving; onResume turns it off while this page is shown.
			activity.setFullScreen(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {

			// フルスクリーン解除
			activity.setFullScreen(false);
			activity.clearPendingFlag();

			// The nav icons and click listeners are set by index on fragmentV2; nothing is set
			// when it is null.
			if (activity.fragmentV2 != null) {
				// 左ナビアイコン再設定
				activity.fragmentV2.setLeftNavIcon(1);
				activity.fragmentV2.setLeftClickListener(1);
				activity.fragmentV2.setRightNavIcon(2);
				activity.fragmentV2.setRightClickListener(2);
			}
			// フラグメントを非表示にする
			if (activity.mainFragment != null) {
				// The activity's main fragment is hidden only when one exists.
				activity.setFragmentVisible(false);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void run() {
		
		try{
			// The Handler is bound to the main looper, so the posted Runnable runs on the UI
			// thread whichever thread calls run().
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){
				@Override
				public void run(){
					// WebViewとボタンをメインスレッドで設定する
					setupWebView();
					setupNavButtons();
					activity.showLoadingDialog(false);
					if (activity != null && activity.fragmentV2 != null) {

						// The background task starts only when fragmentV2 exists, after the
						// WebView and buttons are ready.
						activity.startBackgroundTask(true);
					}
				}
			});
        }catch(Exception e){
        }
	}
	
}
