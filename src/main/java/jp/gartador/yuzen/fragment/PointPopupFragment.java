/*
 * Shows a full-screen dialog with a member code drawn as a barcode and as text, over a background
 * picture chosen by the TYPE argument. onCreate builds the Dialog, sets window flags so it shows
 * over the lock screen, raises brightness, reads TYPE and the configured barcode type, and then
 * calls buildPopup. onCreateDialog only returns that prebuilt dialog. buildPopup picks the
 * picture, pads a centred frame for each type, encodes the code through encodeBarcode with a
 * CODE_128 fallback, and adds a close button that clears the activity's popup flag and lowers
 * brightness.
 */
package jp.gartador.yuzen.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import androidx.fragment.app.DialogFragment;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

public class PointPopupFragment extends DialogFragment {

	private Dialog dialog;
	private RootActivityImpl activity;
	Resources resources;
	int pageIndex = 0;
	int screenWidth;
	/**
	 * popupType comes from the TYPE argument, codeType from the contact config, and code is the
	 * seven-digit member number built in buildPopup.
	 */
	String popupType = "", codeType, code;

	//バーコード画像の生成
	private Bitmap encodeBarcode(String contents, BarcodeFormat format,
								 int img_width, int img_height) throws WriterException {
		// Null contents, or contents the writer rejects with IllegalArgumentException, give null;
		// buildPopup takes null as its cue to retry with CODE_128.
		if (contents == null) {
			return null;
		}
		Map<EncodeHintType, Object> hints = null;
		String encoding = charsetFor(contents);

		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result;
		try {
			// The matrix size is read back below instead of assuming the requested width and
			// height.
			result = writer.encode(contents, format, img_width, img_height);
		} catch (IllegalArgumentException iae) {
			return null;
		}
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		// The pixels are filled row by row: a set module becomes opaque black and a clear one
		// opaque white. For example, with width 300, module (5, 2) lands at index 2 × 300 + 5 =
		// 605.
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}


	/**
	 * Returns "UTF-8" as soon as one char is above 255, outside the Latin-1 range. An all-digit
	 * code such as "0001234" gives null.
	 */
	private static String charsetFor(CharSequence s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 255) {
				return "UTF-8";
			}
		}
		return null;
	}

	private void buildPopup(){
		ScrollView scrollView = (ScrollView)dialog.findViewById(R.id.scrollView1);
		FrameLayout mainFrame = (FrameLayout) scrollView.findViewById(R.id.layout_dialog_frame);
		
		//コンポーネント初期設定
		RelativeLayout rl = new RelativeLayout(getActivity());
		// The overlay is sized from getZoomLevel and getZoomScale and is white at alpha 204 of
		// 255, about 80% opaque.
		RelativeLayout.LayoutParams layout_param = new RelativeLayout.LayoutParams((int)activity.getZoomLevel(), (int)activity.getZoomScale());
		rl.setLayoutParams(layout_param);
		rl.setBackgroundColor(Color.argb(204, 255, 255, 255));
		mainFrame.addView(rl);
		
		FrameLayout frameLayout = new FrameLayout(getActivity());
		File pictureFile = null;
		// Any type other than the three named ones uses point_popup_none.png. POINT_SYSTEM reads
		// from getUrlCommonCommon, while MEMBER and FENLEDEX read from getUrlCommon.
		if(popupType.equals("POINT_SYSTEM")){
			pictureFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_popup.png");
		} else if(popupType.equals("MEMBER")){
			pictureFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_popup.png");
		} else if(popupType.equals("FENLEDEX")){
			pictureFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "fenledex/point_popup_barcode.png");
		} else {
			pictureFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "point/point_popup_none.png");
		}
        Bitmap bitmap = DensityImageLoader.loadBitmap(pictureFile.getAbsolutePath());

        if(activity.getScrollY() != 1) {
            bitmap = CommonMethod.scaleBitmap(bitmap, (bitmap.getWidth() * activity.getScrollY()), (bitmap.getHeight() * activity.getScrollY()));
        }

		ImageView imageView = new ImageView(getActivity());
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
		//中心寄せ
		frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		imageView.setLayoutParams(frameLayoutParams);
		imageView.setImageBitmap(bitmap);

		// The frame is the picture plus padding scaled by getScrollY. At 1.5, a 400×300 picture
		// gives 445×360 for POINT_SYSTEM and MEMBER, 475×375 for FENLEDEX, and 550×375 otherwise.
		if(popupType.equals("POINT_SYSTEM") || popupType.equals("MEMBER")){
			frameLayoutParams = new FrameLayout.LayoutParams((int)(bitmap.getWidth() + (30 * activity.getScrollY()))
					, (int)(bitmap.getHeight() + (40 * activity.getScrollY())));
			frameLayoutParams.gravity = Gravity.CENTER;
		} else if(popupType.equals("FENLEDEX")){
			frameLayoutParams = new FrameLayout.LayoutParams((int)(bitmap.getWidth() + (50 * activity.getScrollY()))
					, (int)(bitmap.getHeight() + (50 * activity.getScrollY())));
			frameLayoutParams.gravity = Gravity.CENTER;
		} else {
			frameLayoutParams = new FrameLayout.LayoutParams((int)(bitmap.getWidth() + (100 * activity.getScrollY()))
					, (int)(bitmap.getHeight() + (50 * activity.getScrollY())));
			frameLayoutParams.gravity = Gravity.CENTER;
		}
		frameLayout.setLayoutParams(frameLayoutParams);
		frameLayout.addView(imageView);

		// %1$07d zero-pads to seven digits, so member number 1234 becomes "0001234"; longer
		// numbers keep all their digits.
		code = String.format("%1$07d", RootActivityImpl.memberInfo.getMemberNumber());
		String qrCode = code;
		// FENLEDEX shows and encodes the stored per-app ID instead, while code keeps the member
		// number.
		if(popupType.equals("FENLEDEX")) qrCode = AppPreferences.getInstance(getContext()).getString("fenledex_id_" + activity.appId);
        // CODE_128 stays the format for any codeType other than "1", "2" or "3".
        BarcodeFormat format = BarcodeFormat.CODE_128;
		switch (codeType) {
			case "1":
                format = BarcodeFormat.EAN_13;
					break;
				case "2":
                format = BarcodeFormat.CODABAR;
                // The returned value is discarded, so this call has no effect.
                guardCodabarId(qrCode);
					break;
				case "3":
                format = BarcodeFormat.CODE_39;
					break;
			}

		// 表示用の番号はそのままに、CODABAR の場合のみ開始・終了文字を付けた値をエンコードする
		String barcodeText = qrCode;
			// For example, qrCode "0001234" with codeType "2" is encoded as "A0001234A".
			if(codeType.equals("2")) {
			format = BarcodeFormat.CODABAR;
            barcodeText = guardCodabarText(qrCode);
		} else if(codeType.equals("1")){
			format = BarcodeFormat.EAN_13;
		} else if(codeType.equals("3")){
			format = BarcodeFormat.CODE_39;
		}

		ImageView qrView = new ImageView(getActivity());
		Bitmap bp = null;
        int img_width = 0;
        int img_height = 0;
		// POINT_SYSTEM asks for a smaller barcode: at a zoom level of 1000 it requests 600×180,
		// against 850×220 for the other types.
		if(popupType.equals("POINT_SYSTEM")){
            img_width = (int) (activity.getZoomLevel() * 0.6);
            img_height = (int) (activity.getZoomLevel() * 0.18);
        }else {
			img_width = (int)(activity.getZoomLevel() * 0.85);
            img_height = (int)(activity.getZoomLevel() * 0.22);
		}
		try {
			bp = encodeBarcode(barcodeText, format, img_width, img_height);
            if(bp == null){
                // The fallback encodes the unwrapped qrCode, so a value that CODABAR, EAN_13 or
                // CODE_39 rejects can still show as CODE_128.
                bp = encodeBarcode(qrCode, BarcodeFormat.CODE_128, img_width, img_height);
            }
            qrView.setImageBitmap(bp);
        } catch (WriterException wE) {

        }

		// bp is null if both encodings failed or a WriterException was thrown; the frame then keeps the asked size.
		frameLayoutParams = new FrameLayout.LayoutParams(bp == null ? img_width : bp.getWidth(), bp == null ? img_height : bp.getHeight());
		if(popupType.equals("POINT_SYSTEM") || popupType.equals("MEMBER")){
			//中心寄せ
			frameLayoutParams.gravity = Gravity.CENTER;
			frameLayoutParams.topMargin = (int) (activity.getZoomLevel() * 0.10);
		} else if(popupType.equals("FENLEDEX")){
			frameLayoutParams.gravity = Gravity.CENTER;
			frameLayoutParams.topMargin = (int) (activity.getZoomLevel() * 0.05);
		} else {
			//中心寄せ
			frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			frameLayoutParams.topMargin = (int) (activity.getZoomLevel() * 0.14);
		}
		qrView.setLayoutParams(frameLayoutParams);
		frameLayout.addView(qrView);

		TextView codeText = new TextView(getActivity());
		codeText.setTextColor(Color.parseColor("#000000"));
		codeText.setText(qrCode);
		// POINT_SYSTEM keeps the TextView's default text size and no horizontal stretch.
		if(!popupType.equals("POINT_SYSTEM")){
			codeText.setTextSize(26 * activity.getScrollY());
			codeText.setTextScaleX(1.2f);
			if(popupType.equals("FENLEDEX")){
				// FENLEDEX overrides the size of 26 just set above with 18, while keeping the 1.2
				// horizontal stretch.
				codeText.setTextSize(18 * activity.getScrollY());
			}
		}
		frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Unknown types place the text lower, with a top margin of 0.41 × zoom level instead of
		// 0.26; at 1000 that is 410 against 260.
		if(popupType.equals("POINT_SYSTEM") || popupType.equals("MEMBER") || popupType.equals("FENLEDEX")) {
			frameLayoutParams.gravity = Gravity.CENTER;
			frameLayoutParams.topMargin = (int) (activity.getZoomLevel() * 0.26);
		} else {
			//中心寄せ
			frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			frameLayoutParams.topMargin = (int) (activity.getZoomLevel() * 0.41);
		}
		codeText.setLayoutParams(frameLayoutParams);
		frameLayout.addView(codeText);

		//close_image
		Bitmap close_bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "beacon/pop_close.png").getAbsolutePath());

		if(activity.getScrollY() != 1) {
			close_bitmap = CommonMethod.scaleBitmap(close_bitmap, (close_bitmap.getWidth() * activity.getScrollY()), (close_bitmap.getHeight() * activity.getScrollY()));
		}

		ImageView ivCloseButton = new ImageView(getActivity());

		ivCloseButton.setImageBitmap(close_bitmap);

		FrameLayout.LayoutParams fl_param2 = new FrameLayout.LayoutParams(
			close_bitmap.getWidth(), close_bitmap.getHeight());

		// The close button sits at the top right, inset by 10 × getScrollY.
		fl_param2.gravity = Gravity.RIGHT;
		fl_param2.rightMargin = (int) (activity.getScrollY() * 10);

		ivCloseButton.setLayoutParams(fl_param2);
		ivCloseButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Clears popupShowing, closes the dialog and turns brightness back down, undoing
				// what onCreate set.
				if(activity.pointPopupForm != null) {
					activity.pointPopupForm.popupShowing = false;
				}
				dialog.dismiss();
				CommonMethod.setBrightnessMax(activity, false);
			}
		});

		frameLayout.addView(ivCloseButton);

		mainFrame.addView(frameLayout);
	}


	/**
	 * No arguments are set here. The caller must attach a Bundle holding TYPE before the fragment
	 * is created, because onCreate reads it from getArguments().
	 */
	public static PointPopupFragment newInstance() {
		PointPopupFragment dialog = new PointPopupFragment();
		return dialog;
	}

	/**
	 * Adds A at the end and then at the start when those ends are not already A to D. A null or
	 * empty string is returned as it is.
	 */
	private String guardCodabarText(String target){
		if(target == null || target.isEmpty()) return target;

		String lastChar = target.substring((target.length() - 1));
		String firstChar = target.substring(0, 1);

		if(!lastChar.matches("^[A-D]$")) {
			target += "A";
		}
		if(!firstChar.matches("^[A-D]$")) {
			target = "A" + target;
		}

		return target;
	}

	/**
	 * Same steps as guardCodabarText: for example, "B12C" already starts and ends with A to D and
	 * is returned unchanged.
	 */
	private String guardCodabarId(String target){
		if(target == null || target.isEmpty()) return target;

		String lastChar = target.substring((target.length() - 1));
		String firstChar = target.substring(0, 1);

		if(!lastChar.matches("^[A-D]$")) {
			target += "A";
		}
		if(!firstChar.matches("^[A-D]$")) {
			target = "A" + target;
		}

		return target;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		// The dialog is built and filled here, and onCreateDialog hands back this same instance.
		dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// These flags let the popup show over the lock screen, turn the screen on and keep it on
		// while the popup is open.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		//layout指定
		dialog.setContentView(R.layout.dialog_point_layout);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		
		// Brightness is raised here and lowered again by the close button and by onDestroy.
		CommonMethod.setBrightnessMax(activity, true);
		popupType = getArguments().getString("TYPE");
		// codeType must be set before buildPopup, which switches on it.
		codeType = RootActivityImpl.contactConfig.getBarcodeType();
		buildPopup();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return dialog;
	}
	
    @Override
    public void onDestroy() {
		super.onDestroy();
		// Clears the flags that keep other screens from opening another popup, and restores the
		// normal brightness that onCreate raised, however the dialog was closed.
		if(activity.pointPopupForm != null) {
			activity.pointPopupForm.popupShowing = false;
		}
		CommonMethod.setBrightnessMax(activity, false);
		if(activity.memberFragment != null) {
			activity.memberFragment.dialogShowing = false;
			if(CommonMethod.isNotNull(activity.memberFragment.getCardAdapter())){
				activity.memberFragment.getCardAdapter().setDialogShowing(false);
			}
		}
		if(activity.homeFragment != null){
			activity.homeFragment.dialogShown = false;
		}
    }
}
