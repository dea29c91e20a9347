/*
 * Shows the member's card number as a barcode in a full-screen dialog. onCreate builds the whole
 * dialog and its layout, and onCreateDialog then just returns that dialog. buildBarcodeLayout
 * stacks several views inside the dialog's frame: a translucent backdrop, a popup image, the
 * ZXing-rendered barcode, the number as text, a close button and, optionally, a delete button. The
 * barcode format depends on activity flags, the app id and the configured barcode type, and falls
 * back to CODE_128 when encoding yields no bitmap. The close button, the delete confirmation and
 * onDestroy each reset the barcode-showing state kept on the activity or its member fragment.
 */
package jp.gartador.yuzen.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * 会員IDのバーコードをダイアログで表示するフラグメント
 */
public class BarcodeDialogFragment extends DialogFragment {

	/**
	 * Built once in onCreate and handed back unchanged by onCreateDialog, so the layout already
	 * exists when the framework asks for the dialog.
	 */
	private Dialog dialog;
	private FrameLayout barcodeFrame;
	private RootActivityImpl activity;
	Resources resources;
	int screenWidth;
	int index = 0;
	boolean featureEnabled = false;
	String barcodeType;
	/**
	 * buildBarcodeLayout reads MEMBERSHIP_NUMBER, POSITION and MEMBERSHIP_POSITION from here.
	 * getInt returns 0 for a missing key, so two absent positions compare as equal.
	 */
	Bundle arguments;
	/**
	 * Holds the delete confirmation while it is open; the cancel button sets it back to null.
	 */
	AlertDialog confirmDialog;
	/**
	 * No arguments are set here, and buildBarcodeLayout dereferences them, so callers must call
	 * setArguments before the fragment is created.
	 */
	public static BarcodeDialogFragment newInstance() {
		BarcodeDialogFragment fragment = new BarcodeDialogFragment();
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a RootActivityImpl, or this cast throws ClassCastException.
		activity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();

		barcodeType = RootActivityImpl.contactConfig.getBarcodeType();
		dialog = new Dialog(getActivity(),android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// Window features must be requested before setContentView below, because Android throws if
		// they are requested once content has been added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// These flags keep the screen on and show the dialog over the lock screen, so the barcode
		// can be scanned without unlocking.
		dialog.getWindow().addFlags(
				  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// ColorDrawable(0) is fully transparent, so only the layout's own backdrop is visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.dialog_barcode_layout);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Marked as showing here; the close button and the delete confirmation clear it again.
		CommonMethod.setBarcodeShowing(activity, true);

		arguments = getArguments();
		featureEnabled = RootActivityImpl.appConfig.isFeatureEnabled();
		// Runs last because it looks up views in the content set above and reads the arguments
		// fetched just before.
		buildBarcodeLayout();
	}	    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return dialog;
	}

	/**
	 * Null gives "", and lengths other than 8 or 13 come back unchanged. Length 8 drops the last
	 * character. For length 13, "4901234567894" trims to "490123456789", and delete(1, 6) then
	 * removes "90123", giving "4456789".
	 */
	private String formatDisplayNumber(String number) {
		if (number == null) {
			return "";
		}
		if (number.length() == 8) {
			number = number.substring(0, number.length() - 1);
		} else if (number.length() == 13) {
			String trimmed = number.substring(0, number.length() - 1);
			StringBuilder builder = new StringBuilder(trimmed);
			builder.delete(1, 6);
			number = builder.toString();
		}
		return number;
	}

	/**
	 * Returns null when data is null or when the writer rejects the content with
	 * IllegalArgumentException, which lets the caller retry another format. WriterException is
	 * passed up to the caller.
	 */
	private Bitmap createBarcodeBitmap(String data, BarcodeFormat format, int width, int height) throws WriterException {
		Map<EncodeHintType,Object> hints = null;
		if (data == null) {
			return null;
		}
		String encoding = needsUtf8Encoding(data);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result;
		try {
			result = writer.encode(data, format, width, height);
		} catch (IllegalArgumentException e) {
			return null;
		}
		// The bitmap takes the matrix's own dimensions, which can differ from the requested width
		// and height.
		int w = result.getWidth();
		int h = result.getHeight();
		// Pixels are stored row-major. With w = 300, the pixel at (5, 2) is at index 2*300+5 =
		// 605.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Returns "UTF-8" as soon as any char is above 0xFF, beyond the ISO-8859-1 range; otherwise it
	 * returns null. For example, "ABC" gives null.
	 */
	private static String needsUtf8Encoding(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}
	
	//バーコードを作成
	private void buildBarcodeLayout() {
		// The field keeps the dialog's outer frame. The local declared below holds the frame
		// inside the scroll view, and every view built here is added to that local.
		barcodeFrame = (FrameLayout)dialog.findViewById( R.id.barcode_dialog_fragment);
		ScrollView sv = (ScrollView)dialog.findViewById(R.id.scrollView1);

		FrameLayout barcodeFrame = (FrameLayout)sv.findViewById(R.id.layout_dialog_barcode_frame);
		//背景
		RelativeLayout parentLayer = new RelativeLayout(getActivity());
		// The backdrop covers the whole screen; an alpha of 204 out of 255 makes the white about
		// 80% opaque.
		parentLayer.setLayoutParams(new RelativeLayout.LayoutParams((int)activity.getScreenWidth(),(int)activity.getScreenHeight()));
		parentLayer.setBackgroundColor(Color.argb(204, 255, 255, 255));

		barcodeFrame.addView(parentLayer);
		//バーコードの親となるlayer
		FrameLayout layer = new FrameLayout(getActivity());
		Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"member/member_popup.png").getAbsolutePath());

		// A scale of 1 leaves the loaded image as is; any other scale resizes it proportionally.
		if( activity.getScale() != 1){
			bitmap = CommonMethod.resizeBitmap(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
		}
		//画像の設定
		ImageView barcodeBackground = new ImageView(getActivity());
		FrameLayout.LayoutParams lpb = new FrameLayout.LayoutParams(bitmap.getWidth(),bitmap.getHeight());
		lpb.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		barcodeBackground.setLayoutParams(lpb);
		barcodeBackground.setImageBitmap(bitmap);
		//layerのサイズ設定
		FrameLayout.LayoutParams latoutParam = new FrameLayout.LayoutParams(
				(int)( bitmap.getWidth()+(44*activity.getScale()) ),(int)( bitmap.getHeight()+(200*activity.getScale()) ));
		// The layer is the popup image plus 44*scale in width and 200*scale in height. A 600x400
		// image at scale 1.5 gives a 666x700 layer.
		latoutParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		layer.setLayoutParams(latoutParam);
		
		layer.addView(barcodeBackground);
		
		//バーコードを作成
		String barcode;
        // A custom member's number comes from the arguments, and other members use the stored card
        // number. Either one is replaced below whenever the two positions match.
        if( activity.isCustomMember ){
            barcode = arguments.getString("MEMBERSHIP_NUMBER");
        }else {
            barcode = RootActivityImpl.userInfo.getCardNumber();
        }

		int pos = arguments.getInt("POSITION");
		int membershipPos = arguments.getInt("MEMBERSHIP_POSITION");

		if( pos == membershipPos ){
			barcode = arguments.getString("MEMBERSHIP_NUMBER");
		}
		
		ImageView image = new ImageView(getActivity());
		Bitmap bit = null;
		try{
			BarcodeFormat format;
			// 表示用の番号は変えずに、バーコード化するデータだけを変換する
			String data = barcode;
			// Shop type C always uses EAN_13. For the matched app id, cards off the membership
			// position pick a format by length: 13 gives EAN_13, 8 gives EAN_8, and any other
			// length gives CODABAR. The membership position uses CODE_128. Any other app maps
			// barcodeType "0" to "3", and any other value gives CODE_128.
			if(activity.isShopTypeC){
				format = BarcodeFormat.EAN_13;
			} else if (activity.appId.equals(resources.getString(R.string.app_id_kur_and_hotel_honban))) {
				if(pos != membershipPos){
					// Cards without membership usable barcode
					if (barcode.length()==13) {
						format = BarcodeFormat.EAN_13;
					} else if (barcode.length()==8) {
						format = BarcodeFormat.EAN_8;
					} else {
						format = BarcodeFormat.CODABAR;
						// Only data is changed, so the text label still shows the unmodified
						// number.
						data = CommonMethod.ensureLetterEnds(barcode);
					}
				} else {
					// Cards with membership usable barcode
					format = BarcodeFormat.CODE_128;
				}
			} else {
				if (barcodeType.equals("0")){
					format = BarcodeFormat.CODE_128;
				} else if (barcodeType.equals("1")) {
					format = BarcodeFormat.EAN_13;
				} else if (barcodeType.equals("2")) {
					data = CommonMethod.ensureLetterEnds(barcode);
					format = BarcodeFormat.CODABAR;
				} else if (barcodeType.equals("3")) {
					format = BarcodeFormat.CODE_39;
				} else {
					format = BarcodeFormat.CODE_128;
				}
			}
			Log.e("BarcodeDialog", String.valueOf("type: " + format.toString() + "-data: " + data));
			// The barcode is 60% of the screen width wide and 18% of it tall. A 1080-pixel screen
			// gives 648x194.
			int w = (int)(activity.getScreenWidth()*0.6);
			int h = (int)(activity.getScreenWidth()*0.18);

			bit = createBarcodeBitmap(data, format, w, h);
			// If the chosen format rejects the content, for example EAN_13 given non-digits, the
			// same data is tried as CODE_128.
			if (bit == null) {
				bit = createBarcodeBitmap(data, BarcodeFormat.CODE_128, w, h);
			}
            image.setImageBitmap(bit);
		}catch(WriterException e){
	        
	    }
		FrameLayout.LayoutParams lp;
		// With no bitmap, wrap_content keeps the empty ImageView from reserving fixed space.
		if( bit != null ){
			lp = new FrameLayout.LayoutParams(bit.getWidth(),bit.getHeight());
		}else{
			lp = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		}
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		// The barcode sits 10% of the screen width below centre, and the text label sits at 23%,
		// so the text falls under the barcode.
		lp.topMargin = (int)(activity.getScreenWidth()*0.1);
	    image.setLayoutParams(lp);
		
		layer.addView(image);
		
		//ユーザ固有IDを表示する為のテキストラベル追加
		TextView textLabel = new TextView(getActivity());
		textLabel.setTextColor(Color.parseColor("#000000"));
		
		String barCodeStrText = barcode;
		// The display formatting applies only to this app id; the encoded data is never affected.
		if(activity.appId.equals(resources.getString(R.string.app_id_kur_and_hotel_honban))) {
			barCodeStrText = formatDisplayNumber(barCodeStrText);
		}
		textLabel.setText(barCodeStrText);
		float d = (float)12;
		float textSize = (float)(d * activity.getScale());
		// The size is 12 times the scale, divided by textScale. With scale 2 and textScale 1.25,
		// that is 12*2/1.25 = 19.2 sp.
		textSize /= activity.textScale;
		textLabel.setTextSize(textSize);
		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		lp2.topMargin = (int)(activity.getScreenWidth()*0.23);
	    textLabel.setLayoutParams(lp2);
	    layer.addView(textLabel);
   
	    //閉じるボタン接続
	    bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"beacon/pop_close.png").getAbsolutePath());

	    //画像の設定
		if( activity.getScale() != 1){
			bitmap = CommonMethod.resizeBitmap(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
		}	    
	    
		ImageView close_button = new ImageView(getActivity());
		close_button.setImageBitmap(bitmap);
		FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp3.width = bitmap.getWidth();
		lp3.height = bitmap.getHeight();
		lp3.gravity = Gravity.RIGHT;
		lp3.topMargin = (int)(activity.getScale()*70);
		close_button.setLayoutParams(lp3);
		close_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Besides dismissing, this clears the same member fragment flags that onDestroy
				// clears, plus the activity's barcode-showing state.
				dialog.dismiss();
				CommonMethod.setBarcodeShowing(activity, false);
				activity.memberFragment.dialogShowing = false;
				if(activity.isCustomMember){
					activity.memberFragment.getCardAdapter().setDialogShowing(false);
				}
			}
		});
		layer.addView(close_button);

	    
	    // The delete button appears only for non-custom members, and only when card deletion is
	    // enabled in settings.
	    if(!activity.isCustomMember && RootActivityImpl.appSettings2.deleteCardEnabled) {
			//削除btn接続
			bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_btn-delete.png").getAbsolutePath());

			//画像の設定
			if (activity.getScale() != 1) {
				bitmap = CommonMethod.resizeBitmap(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
			}

			ImageView delete_button = new ImageView(getActivity());
			delete_button.setImageBitmap(bitmap);
			FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp4.width = bitmap.getWidth();
			lp4.height = bitmap.getHeight();
			lp4.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
			// The button is placed 76% of the screen height down, combined with bottom gravity.
			lp4.topMargin = (int) (activity.getScreenHeight() * 0.76);
			delete_button.setLayoutParams(lp4);
			delete_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String title = resources.getString(R.string.dialog_confirm_title);
					String message = resources.getString(R.string.dialog_confirm);
					String button1 = resources.getString(R.string.dialog_button_delete);
					String button2 = resources.getString(R.string.dialog_button_cancel);
					confirmDialog = new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(message)
							.setNegativeButton(button2, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									confirmDialog = null;
								}
							})
							.setPositiveButton(button1, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The card number is cleared before the app event and the card
									// reload, so both see the empty number.
									RootActivityImpl.userInfo.setCardNumber("");
									activity.onAppEvent("MemberCardNewFragment", "update_card_number",null);
									BarcodeDialogFragment.this.dialog.dismiss();
									activity.memberFragment.reloadCards();
									CommonMethod.setBarcodeShowing(activity, false);

								}
							})
							.show();
					// Called after show(), so back or outside touches cannot close the
					// confirmation; the user must pick a button.
					confirmDialog.setCancelable(false);
				}
			});
			layer.addView(delete_button);
		}
	    barcodeFrame.addView(layer);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// This also runs when the dialog closes by other routes than the close button, so the
		// member fragment's dialog flags are reset on those paths as well.
		activity.memberFragment.dialogShowing = false;
		if(activity.isCustomMember){
			activity.memberFragment.getCardAdapter().setDialogShowing(false);
		}
	}
}
