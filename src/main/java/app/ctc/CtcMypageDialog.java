/*
 * A dialog fragment that shows one code image with a close button placed over it. onCreate builds
 * and fills its own Dialog, and onCreateDialog returns that dialog, so onCreate must run first.
 * buildDialogViews scales both images by the factor from activity.getScrollY() and pushes them
 * down by fragmentV2's bar height. onActivityCreated then sizes the window from the activity's
 * getZoomLevel() and getZoomScale() values.
 */
package app.ctc;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

public class CtcMypageDialog extends DialogFragment {
	private String logTag = "CTCMypageDialog";

	private RootActivityImpl activity;
	private FrameLayout detailFrame;
	private ImageView codeImage;
	private Dialog dialog;
	private DialogListener dialogListener = null;

	Button closeButton;
	Resources resources;

	
	public interface DialogListener {

	}

	public void buildDialogViews(){
		
		activity.getLastTouchX();
		activity.getScrollY();
        Bitmap imgCodeImg = null;
		detailFrame = (FrameLayout) dialog.findViewById(R.id.ctc_detail_dialog_frame);
		//背景画像画像
		imgCodeImg = DensityImageLoader.loadBitmap(
				new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "coopdeli/login_popup_code.png").getAbsolutePath());
	
		// A factor of 1.0 leaves the bitmap unscaled; any other factor multiplies both sides, so
		// 1.5 turns a 200x100 image into 300x150.
		if(activity.getScrollY() != 1.0f) {
			imgCodeImg = CommonMethod.scaleBitmap(imgCodeImg, imgCodeImg.getWidth() * activity.getScrollY(), imgCodeImg.getHeight() * activity.getScrollY());
		}		

		BitmapDrawable codeImageDrawable = new BitmapDrawable(getResources(),imgCodeImg);
		
		// 画像部分
		codeImage = new ImageView(getActivity());
		codeImage.setBackground(codeImageDrawable);
		int codeImageTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49,
				getActivity().getResources().getDisplayMetrics());
		
		FrameLayout.LayoutParams codeImageParams = new FrameLayout.LayoutParams(imgCodeImg.getWidth(),  imgCodeImg.getHeight());

		
		// The 49 dp gap is measured below the bar height from fragmentV2, so the image clears that
		// bar.
		codeImageParams.topMargin = codeImageTop + activity.fragmentV2.getBarHeight();
		codeImageParams.gravity = Gravity.CENTER_HORIZONTAL;

		codeImage.setLayoutParams(codeImageParams);
		detailFrame.addView(codeImage);
		
		
		//閉じるボタン画像
		Bitmap bt_close_img_src = DensityImageLoader.loadBitmap(
				new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/mypage_popup_btn_close.png").getAbsolutePath());
	
		if(activity.getScrollY() != 1.0f) {
			bt_close_img_src = CommonMethod.scaleBitmap(bt_close_img_src, bt_close_img_src.getWidth() * activity.getScrollY(), bt_close_img_src.getHeight() * activity.getScrollY());
		}		

		BitmapDrawable closeImageDrawable = new BitmapDrawable(getResources(),bt_close_img_src);
		
		// 閉じるボタン
		closeButton = new Button(getActivity());
		closeButton.setBackground(closeImageDrawable);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// dismiss() closes this dialog fragment and its dialog together.
		    	dismiss();
			}
		});
		
		
		// The button sits 41 dp below the bar, 8 dp higher than the image's 49 dp, so it overlaps
		// the image's top edge.
		int closeButtonTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41,
				getActivity().getResources().getDisplayMetrics());  
		int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				getActivity().getResources().getDisplayMetrics());  
		
		FrameLayout.LayoutParams bt_params = new FrameLayout.LayoutParams(bt_close_img_src.getWidth(),  bt_close_img_src.getHeight());
		bt_params.gravity = Gravity.CENTER_HORIZONTAL;
		bt_params.topMargin = closeButtonTop + activity.fragmentV2.getBarHeight();
		// Centres the button by the scaled image width minus the scaled button width, halved,
		// then shifts it right by 8 dp.
		bt_params.leftMargin = (imgCodeImg.getWidth() - bt_close_img_src.getWidth())/2+leftMargin;
		closeButton.setLayoutParams(bt_params);
		detailFrame.addView(closeButton);
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog();
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();	
		// The window's width and height come straight from the activity's zoom values, truncated
		// to int.
		wmlp.width = (int)(activity.getZoomLevel());
		wmlp.height = (int)(activity.getZoomScale());
		dialog.getWindow().setAttributes(wmlp);
	}	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = (RootActivityImpl) getActivity();
		resources = this.getActivity().getResources();

		// The dialog is built here rather than in onCreateDialog, so that buildDialogViews can
		// fill it before the framework asks for it.
		dialog = new Dialog(getActivity());
		// requestFeature has to come before setContentView, or Android throws when content is
		// already set.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// A ColorDrawable with color 0 is fully transparent, so only the images and the button
		// show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.fragment_ctc_detail_dialog);
		// This runs after setContentView because buildDialogViews looks up ctc_detail_dialog_frame
		// inside that layout.
		buildDialogViews();

	}	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Dialogクラスで生成したviewを返す
		return dialog;
	}


}
