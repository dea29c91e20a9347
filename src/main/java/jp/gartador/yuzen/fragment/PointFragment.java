/*
 * Builds the point screen. onCreate shows the loading dialog and reads the barcode type.
 * onCreateView inflates the layout once and starts a thread whose run sleeps 400 ms, then posts
 * buildLayout to the main looper and hides the dialog. buildLayout appends to point_frame, in
 * order: a login card with mail and name fields and a login button, a divider, a tappable barcode
 * of the session id plus member id, another divider, and a row of buttons that request move_web
 * transitions. onResume sets the navigation icons and footer, and onDestroy drops the cached view
 * so a later onCreateView inflates anew.
 */
package jp.gartador.yuzen.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import app.api.PalletImageCallbacks;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * ポイント画面Fragment
 *
 */
public class PointFragment extends AbstractCommonFragment implements Runnable, PalletImageCallbacks.ImageLoadListener {

	/**
	 * Values "1", "2" and "3" select EAN_13, CODABAR and CODE_39; any other value gives CODE_128.
	 * The value is ignored for shop type C, which uses EAN_13.
	 */
	String codeType; // バーコードの種類 ""・"0" CODE128

	RootActivityImpl activity;
    Resources resources;
	/**
	 * Cached across onCreateView calls and nulled in onDestroy; the delayed runnable checks it to
	 * decide whether to build the layout.
	 */
	RelativeLayout contentView;
	
    FrameLayout loginFrame;
    ImageView loginCard;
	ImageView loginButton;
	EditText mailField;
	EditText nameField;
	ImageView newUserButton;
	ImageView aboutButton;
	
	String txtFocus = "";
	PointPopupFragment dialog;
	
	/**
	 * Set to true when a barcode tap opens the popup; while it stays true, further taps open
	 * nothing.
	 */
	public boolean dialogShown = false;
	
	/**
	 * Vertical container inside the scroll view; buildLayout adds its sections in display order.
	 */
	LinearLayout pointFrame;

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 fragmentTag = "PointFragment";
		 activity = (RootActivityImpl)getActivity();
         resources = getActivity().getResources();
         // The dialog stays up until the posted runnable in run hides it after buildLayout, or
         // immediately if the view was already destroyed.
         activity.showLoadingDialog(true);
         // バーコードの種類を取得
         codeType =RootActivityImpl.contactConfig.getBarcodeType();

	 }

	 @Override
	 public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {

		 // すでにあるViewはそのまま使用する
		 if(contentView != null) {
			 // A view can have only one parent, so the cached view is detached before it is
			 // returned, or the container's addView would throw.
			 ViewGroup parent = (ViewGroup) contentView.getParent();
			 if(parent != null) {
				 parent.removeView(contentView);
			 }
			 return contentView;
		 }
		 // With a saved state and no cached view, nothing is inflated, no thread starts and null
		 // is returned.
		 if (savedInstanceState == null) {
			 contentView = (RelativeLayout) (getActivity().getLayoutInflater().inflate(R.layout.fragment_point, null)); 
			 contentView.setBackgroundColor(Color.parseColor("#f2f0eb"));
			 
			 // ────────────────────────────────
			 // ThreadとHandlerを使って処理を遅延させる
			 // ────────────────────────────────
			 final Thread t = new Thread(this);
			 // The thread executes this class's run method below.
			 t.start();
		 }
		 return contentView;	 
	 }
	 
	 /**
	  * ここで遅延時間を設定
	  */
	 @Override
	 public void run() {
		 try{
			 // The sleep happens off the main thread, and the view work is posted to the main
			 // looper because views must be touched there; an interrupt lands in the empty catch
			 // and nothing is posted.
			 Thread.sleep(400);
			 new Handler(Looper.getMainLooper()).post(new Runnable() {
				 @Override
				 public void run() {
					 // A null view means onDestroy ran during the delay, so only the loading
					 // dialog is cleared.
					 if (contentView == null) {
						 activity.showLoadingDialog(false);
						 return;
					 }
					 buildLayout();
					 activity.showLoadingDialog(false);
					 // The background task starts only when the activity has a navigation
					 // fragment.
					 if (activity != null && activity.fragmentV2 != null) {
						 activity.startBackgroundTask(true);
					 }

				 }
			 });
		 }catch(Exception e){}

	 }

	/**
	 * Must run on the main thread after contentView is inflated, since it looks up scrollView1 and
	 * point_frame in it and adds views.
	 */
	private void buildLayout() {

		// スケール値を取得︎
		float scale = activity.layoutRatio * activity.getImageScale();
		
		ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollView1);

		pointFrame = (LinearLayout) scrollView.findViewById(R.id.point_frame);
		
		// 1 transparent
		FrameLayout layout = new FrameLayout(getActivity());
		loginFrame = layout;
		
		Bitmap bm0 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_login_card.png").getAbsolutePath());
		
		// 0 image
		if(activity.getImageScale() != 1) {
			// Example: a 600×400 bitmap at image scale 1.5 becomes 900×600, and the layout params
			// below take that scaled size.
			float dw = bm0.getWidth() * activity.getImageScale();
			float dh = bm0.getHeight() * activity.getImageScale();
			bm0 = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bm0, dw, dh);
		}
		loginCard = new ImageView(getActivity());
		loginCard.setImageBitmap(bm0);
		FrameLayout.LayoutParams flayoutParams0 = new FrameLayout.LayoutParams(bm0.getWidth(), bm0.getHeight());
        loginCard.setLayoutParams(flayoutParams0);
        layout.addView(loginCard);
    			
        // 1-2  メールアドレス
        mailField = new EditText(getActivity());
        mailField.bringToFront();
        mailField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        mailField.setTextSize((int) (22 * activity.getImageScale()));
        mailField.setMaxLines(1); // 1行まで
        mailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); // メールアドレス入力
        mailField.setTextColor(Color.parseColor("#000000"));
        mailField.setBackground(null); // フォーカス時のアンダーラインを消す
        
        // Sizes are fractions of screen width; at 1080 px the field is 594×162 with a 202 px top
        // margin and an 86 px right margin.
        FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams((int) ((int) activity.getScreenWidth()*0.55), (int) (activity.getScreenWidth()*0.15));
        fparams.gravity = Gravity.TOP | Gravity.RIGHT;
        fparams.topMargin = (int) (activity.getScreenWidth()*0.1875);
        fparams.rightMargin = (int) (activity.getScreenWidth()*0.08);
        mailField.setLayoutParams(fparams);
        
        layout.addView(mailField);
        
        // 1-3  名前
        nameField = new EditText(getActivity());
		nameField.bringToFront();
        nameField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        nameField.setMaxLines(1); // 1行まで
        nameField.setTextSize((int) (22 * activity.getImageScale()));
        nameField.setTextColor(Color.parseColor("#000000"));
        nameField.setBackground(null); // フォーカス時のアンダーラインを消す
        
        fparams = new FrameLayout.LayoutParams((int) ((int) activity.getScreenWidth()*0.55), (int) (activity.getScreenWidth()*0.15));
        fparams.gravity = Gravity.TOP | Gravity.RIGHT;
        // Same size as the mail field, but 0.34791666 × 1080 ≈ 375 px down, placing it below the
        // mail field on the card image.
        fparams.topMargin = (int) (activity.getScreenWidth()*0.34791666);
        fparams.rightMargin = (int) (activity.getScreenWidth()*0.08);
        nameField.setLayoutParams(fparams);
        
        layout.addView(nameField);
		
		// 4 ログインボタン
		Bitmap bm1 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_login_btn.png").getAbsolutePath());
		
		// 5 image
		if(activity.getImageScale() != 1) {
			float dw = bm1.getWidth() * activity.getImageScale();
	        float dh = bm1.getHeight() * activity.getImageScale();
	        bm1 = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bm1, dw, dh);
		}

		loginButton = new ImageView(getActivity());
		loginButton.setImageBitmap(bm1);
		FrameLayout.LayoutParams flayoutParams1 = new FrameLayout.LayoutParams(bm1.getWidth(), bm1.getHeight());
		flayoutParams1.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// At 1080 px the button sits 572 px down, centered horizontally over the card.
		flayoutParams1.topMargin = (int) (activity.getScreenWidth()*0.53);
        loginButton.setLayoutParams(flayoutParams1);

		layout.addView(loginButton);
		// The login card frame is the first child of pointFrame, so it appears at the top.
		pointFrame.addView(layout);

		// ログインボタンアクション
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();

				//入力フィールドからデータ取得
				String mailText = String.valueOf(mailField.getText());
				String nameText = String.valueOf(nameField.getText());
				
				// Checks run in order: both empty, mail empty, name empty, then mail format. Each
				// failure shows an alert and returns, so nothing is sent. Text is compared without
				// trimming, so spaces count as input.
				if(mailText.equals("") && nameText.equals("")){
					String title = getString(R.string.dialog_error_title);
					String msg =  getString(R.string.point_mail_name_null);
                    String button = getString(R.string.dialog_button_close);
                    activity.showAlertWithOk(title, msg, button);
					return;
				}
				if(mailText.equals("")){
					String title = getString(R.string.dialog_error_title);
					String msg =  getString(R.string.point_mail_null);
                    String button = getString(R.string.dialog_button_close);
                    activity.showAlertWithOk(title, msg, button);
					return;
				}
				if(nameText.equals("")){
					String title = getString(R.string.dialog_error_title);
					String msg =  getString(R.string.point_name_null);
                    String button = getString(R.string.dialog_button_close);
                    activity.showAlertWithOk(title, msg, button);
					return;
				}

				if(!activity.isValidMailAddress(mailText)){
					String title = getString(R.string.dialog_error_title);
					String msg =  getString(R.string.point_chek_format_mail);
                    String button = getString(R.string.dialog_button_close);
                    activity.showAlertWithOk(title, msg, button);
					return;
				}

				// The activity receives the keys mail_address and name_kana with the
				// GET_POINT_REQUEST_START action; this class shows the loading dialog but never
				// hides it after a login.
				bundle.putString("mail_address",mailText);
				bundle.putString("name_kana", nameText);

				activity.showLoadingDialog(true);
                activity.handleAction(fragmentTag, "GET_POINT_REQUEST_START", bundle);
			}
		});
		
		
		// ラインを加工用のFrame
		FrameLayout line = new FrameLayout(getActivity());
		// Full-width, 1 px high frame used as a grey divider between sections.
		FrameLayout.LayoutParams lineViewParam = new FrameLayout.LayoutParams((int)activity.getScreenWidth(), 1);
		line.setBackgroundColor(Color.parseColor("#c8c7cc"));
		line.setLayoutParams(lineViewParam);
		pointFrame.addView(line);
		
		// 6 frame
		FrameLayout layout2 = new FrameLayout(getActivity());
		// The barcode band is full width and a quarter of the width high, on a white background.
		layout2.setLayoutParams(new FrameLayout.LayoutParams((int)activity.getScreenWidth(), (int)(activity.getScreenWidth()*0.25) ));
		layout2.setBackgroundColor(Color.WHITE);
		
		//バーコード作成元画像
		String uniqueId = RootActivityImpl.appSession.getUniqueId();

        // Spaces are stripped from the session id before the member id is appended; for example,
        // "12 34" and "99" encode as "123499".
        uniqueId = uniqueId.replaceAll(" ", "");

		String member_uniqueid = RootActivityImpl.userInfo.getMemberId();
		uniqueId = uniqueId+member_uniqueid;

        ImageView codeImage = new ImageView(getActivity());

        Bitmap qrCodeImage = null;
        // Requested matrix size in pixels; the ImageView later fits it into full width by 15% of
        // width.
        int width = 1450;
        int height = 250;
        try  {
            BarcodeFormat format;
            // codeType must be non-null here, because a switch on a null String throws
            // NullPointerException.
            if(!activity.isShopTypeC){
                switch (codeType) {
                    case "0":
                        format = BarcodeFormat.CODE_128;
                        break;
                    case "1":
                        format = BarcodeFormat.EAN_13;
                        break;
                    case "2":
                        format = BarcodeFormat.CODABAR;
                        // CODABAR content must begin and end with one of A–D, so the helper adds
                        // them when missing.
                        uniqueId = ensureCodabarStartStop(uniqueId);
                        break;
                    case "3":
                        format = BarcodeFormat.CODE_39;
                        break;
                    default:
                        format = BarcodeFormat.CODE_128;
                        break;
                }
             }else{
                format = BarcodeFormat.EAN_13;
             }
             // encodeBarcode returns null when the writer rejects the content for the format, for
             // example non-digits with EAN_13. A WriterException jumps to the empty catch and
             // leaves the image unset.
             qrCodeImage = encodeBarcode(uniqueId, format, width, height);

            // The retry uses the same content, so it succeeds only if CODE_128 accepts it.
            if(qrCodeImage == null) { //デフォルトで128に設定
                qrCodeImage = encodeBarcode(uniqueId, BarcodeFormat.CODE_128, width, height);
            }
            codeImage.setImageBitmap(qrCodeImage);
        } catch (WriterException e) {
        }

        FrameLayout.LayoutParams flayoutParams5 = new FrameLayout.LayoutParams((int)activity.getScreenWidth(),(int)(activity.getScreenWidth()*0.15));
        // 15% of width high and centered, so it sits inside the 25% band with space above and
        // below.
        flayoutParams5.gravity = (Gravity.CENTER);
        codeImage.setLayoutParams(flayoutParams5);

        layout2.addView(codeImage);
        
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// The popup is told to render in its POINT_SYSTEM form through the TYPE argument.
            	if(!dialogShown) {
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					dialog = PointPopupFragment.newInstance();

					Bundle bundle = new Bundle();
					bundle.putString("TYPE","POINT_SYSTEM"); // ダイアログ形式の指定
					dialog.setArguments(bundle);

					dialog.show(ft, "Tag"); // ダイアログを表示

					// ダイアログ表示中
					dialogShown = true;
				}
            }
        });
		pointFrame.addView(layout2);		
		
		// ラインを加工用のFrame
		FrameLayout line2 = new FrameLayout(getActivity());
		FrameLayout.LayoutParams lineViewParam2 = new FrameLayout.LayoutParams((int)activity.getScreenWidth(), 1);
		line2.setBackgroundColor(Color.parseColor("#c8c7cc"));
		line2.setLayoutParams(lineViewParam2);
		pointFrame.addView(line2);
		
		// 7 transparent
		FrameLayout layout3 = new FrameLayout(getActivity());
		
		BitmapFactory.Options options = new BitmapFactory.Options();		    		    		
		// inScaled false stops BitmapFactory from density-scaling this image, so only the
		// getImageScale resize below applies. Only this button uses an options-based load.
		options.inScaled = false;

		// 8 image
		Bitmap bm3 = DensityImageLoader.loadBitmapWithOptions(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_new-user.png", options);

		if(activity.getImageScale() != 1) {
			float dw = bm3.getWidth() * activity.getImageScale();
	        float dh = bm3.getHeight() * activity.getImageScale();
	        bm3 = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bm3, dw, dh);			
		}

		newUserButton = new ImageView(getActivity());
		newUserButton.setImageBitmap(bm3);
		FrameLayout.LayoutParams flayoutParams3 = new FrameLayout.LayoutParams(bm3.getWidth(), bm3.getHeight());
		flayoutParams3.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		flayoutParams3.topMargin = (int) (activity.getScreenWidth()*0.05);
        newUserButton.setLayoutParams(flayoutParams3);

		layout3.addView(newUserButton);
		pointFrame.addView(layout3);

		newUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {				
				Bundle bundle = new Bundle();
				// All three link buttons send move_web with MOVE_URL and ACCESS "1", differing
				// only in the URL taken from the activity.
				bundle.putString("MOVE_URL", activity.pointNewUserUrl);
				bundle.putString("ACCESS", "1");
				fragmentListener.requestTransition(fragmentTag, "move_web", bundle);						        
			}
		});

		// 9 transparent
		FrameLayout layout4 = new FrameLayout(getActivity());
		
		// 11 image
		Bitmap bm4 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_about.png").getAbsolutePath());


		if(activity.getImageScale() != 1) {
			float dw = bm4.getWidth() * activity.getImageScale();
	        float dh = bm4.getHeight() * activity.getImageScale();
	        bm4 = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bm4, dw, dh);			
		}

		aboutButton = new ImageView(getActivity());
		aboutButton.setImageBitmap(bm4);		
		
		FrameLayout.LayoutParams flayoutParams4 = new FrameLayout.LayoutParams(bm4.getWidth(), bm4.getHeight());
		flayoutParams4.gravity = Gravity.RIGHT | Gravity.TOP;
		flayoutParams4.topMargin = (int) (activity.getScreenWidth()*0.03);
		flayoutParams4.rightMargin =  (int) (activity.getScreenWidth()*0.045);
		// scale is layoutRatio × getImageScale; at 1.0 and 0.75 the bottom margin is 112 px,
		// leaving space below the last row.
		flayoutParams4.bottomMargin = (int) (150*scale);
        aboutButton.setLayoutParams(flayoutParams4);
		
		layout4.addView(aboutButton);
		pointFrame.addView(layout4);

		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {				
				Bundle bundle = new Bundle();
				bundle.putString("MOVE_URL", activity.pointAboutUrl);
				bundle.putString("ACCESS", "1");
				fragmentListener.requestTransition(fragmentTag, "move_web", bundle);						        
			}
		});

		// 履歴
		// 12 image
		Bitmap bm5 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "point/point_btn_history.png").getAbsolutePath());


		if(activity.getImageScale() != 1) {
			float dw = bm5.getWidth() * activity.getImageScale();
	        float dh = bm5.getHeight() * activity.getImageScale();
	        bm5 = jp.gartador.yuzen.common.method.CommonMethod.scaleBitmap(bm5, dw, dh);
		}

		// The aboutButton field is reused here, so after buildLayout it refers to the history
		// view. The about view stays in layout4 with its own listener.
		aboutButton = new ImageView(getActivity());
		aboutButton.setImageBitmap(bm5);
		
		FrameLayout.LayoutParams flayoutParams6 = new FrameLayout.LayoutParams(bm5.getWidth(), bm5.getHeight());
		flayoutParams6.gravity = Gravity.LEFT | Gravity.TOP;
		flayoutParams6.topMargin = (int) (activity.getScreenWidth()*0.03);
		flayoutParams6.leftMargin =  (int) (activity.getScreenWidth()*0.045);
		flayoutParams6.bottomMargin = (int) (150*scale);
        aboutButton.setLayoutParams(flayoutParams6);
		
		// History sits in the same frame as About, with left versus right gravity, so both share
		// one row.
		layout4.addView(aboutButton);
		
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {				
				Bundle bundle = new Bundle();
				bundle.putString("MOVE_URL", activity.pointHistoryUrl);
				bundle.putString("ACCESS", "1");
				fragmentListener.requestTransition(fragmentTag, "move_web", bundle);						        
			}
		});
		
	}
	 // ────────────────────────────────
	 // アプリ共通処理
	 // ────────────────────────────────
	 @Override
	    public void onDestroy()
	    {	
	    	// Nulling the view makes a pending delayed runnable skip buildLayout and forces the
	    	// next onCreateView to inflate a fresh layout.
	    	if(contentView != null) {			
	    		contentView.removeAllViews();
	    		contentView = null;
	    	}
	        
	        super.onDestroy();
	    }

	 @Override
	 public void onPause() {
		 super.onPause();
	 }

	 /**
	  * 画面に戻ってきた場合などの処理を行う
	  */
	 @Override
	 public void onResume() {
		 super.onResume();
	     if(activity != null){
	        	activity.clearPendingFlag();
	        	activity.callAttempts = 2;
	    		NavigationFragment fragArroundNav = activity.fragmentV2;

	    		if(fragArroundNav != null){
					// navLeftType and navRightType come from the base fragment. A non-negative
					// value picks a specific icon and listener for side 0 (left) or 1 (right);
					// otherwise fixed defaults are applied.
					int NavLeft = navLeftType;
					int NavRight = navRightType;
					if(NavLeft >= 0) {
						fragArroundNav.setNavIcon(NavLeft, 0);
						fragArroundNav.setNavClickListener(NavLeft, 0);
					} else {
						fragArroundNav.setLeftNavIcon(0);
						fragArroundNav.setLeftClickListener(0);
					}
					if(NavRight >= 0){
						fragArroundNav.setNavIcon(NavRight, 1);
						fragArroundNav.setNavClickListener(NavRight, 1);
					}else{
						fragArroundNav.setRightNavIcon(2);
						fragArroundNav.setRightClickListener(2);
					}
	    		}
	            if (activity.mainFragment != null) {
	            	activity.selectFooterItem("POINT,", null);
	            	activity.setFragmentVisible(true);

	            }
	            // The screen is reported under the ga_point string together with this class's
	            // name.
	            jp.gartador.yuzen.common.method.AnalyticsTracker.trackScreen(activity.getAnalytics(), getString(R.string.ga_point), getClass().getName());
	     }
	 }

	 /**
	  * アプリ表示時に行う処理
	  */
	 @Override
	 public void onStart() {
		 super.onStart();
	 }
    /**
     * バーコード用画像を生成する
     * 
     * @param contents バーコードに変換する文字列
     * @param format バーコードのフォーマット
     * @param width バーコード画像の横幅
     * @param height バーコード画像の縦幅
     * @return バーコードの画像
     * @throws WriterException バーコードの生成失敗
     */
	private Bitmap encodeBarcode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
		// Null content yields null, which the caller treats like an unsupported format.
		if (contents == null) {
			return null;
		}
		
		Map<EncodeHintType, Object> hints = null;
		// A character-set hint is added only for content with a character above 0xFF; otherwise
		// hints stay null and the writer uses its default.
		String encoading = chooseCharset(contents);
		
		if (encoading != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoading);
		}
		
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result;
		
		try {
			// Only IllegalArgumentException becomes null here; WriterException propagates to the
			// caller.
			result = writer.encode(contents, format, width, height, hints);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}
								
		int w = result.getWidth();
		int h = result.getHeight();

		// The matrix is copied row-major into ARGB pixels; at width 1450, module (3, 2) lands at
		// index 2 × 1450 + 3 = 2903.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				// Set modules become opaque black and unset ones opaque white.
				pixels[offset + x] = (result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
			}
		}
		
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

		return bitmap;
	}

	private static String chooseCharset(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			// Any character at or below 0xFF fits in ISO-8859-1, so only a higher one asks for
			// UTF-8.
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8"; // fallback
			}
		}
		return null;
	}

	// CODABARの開始・終了文字(A-D)がなければ付加する
	private String ensureCodabarStartStop(String code) {
		// Code must be non-empty, or substring throws. The end is checked first, then the start,
		// so "12345" becomes "12345A" and then "A12345A", while "A123" only gains a trailing "A".
		// Only uppercase A–D match.
		String lastChar = code.substring(code.length() - 1);
		if (!lastChar.matches("^[A-D]$")) {
			code = code + "A";
		}
		String firstChar = code.substring(0, 1);
		if (!firstChar.matches("^[A-D]$")) {
			code = "A" + code;
		}
		return code;
	}
	/**
	 * Required by the image listener interface; this screen does nothing with loaded images.
	 */
	@Override
	public void onImageLoaded(Bitmap resource, String id) {

	}
}
