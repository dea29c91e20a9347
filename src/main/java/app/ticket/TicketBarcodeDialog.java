/*
 * Dialog fragment that shows a ticket barcode: an explanation line, the barcode image, its text,
 * and a close button. onCreate reads the hosting RootActivityImpl, resources and the optional
 * TICKET_ID argument. It then builds a title-less Dialog with a transparent background from
 * fragment_ticket_dialog and calls buildContent to fill it. onCreateDialog only hands back that
 * prebuilt Dialog. Sizes derive from the activity's getZoomLevel() and getScrollY(), and the
 * bitmap comes from TicketBarcodeUtils, with a sample image when encoding yields nothing.
 */
package app.ticket;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * チケットのバーコードを表示するダイアログ
 */
public class TicketBarcodeDialog extends DialogFragment {
	private String tag = "TicketBarcodeDialog";

	private String ticketId;
    private RootActivityImpl rootActivity;
	private LinearLayout layout;
	private FrameLayout frame;
    Resources resources;
    private DisplayMetrics displayMetrics;
    private Dialog dialog;

	public TicketBarcodeDialog() { }
	
	/**
	 * Needs dialog, rootActivity, resources and displayMetrics from onCreate; views are appended
	 * to the layout top to bottom in the order built here.
	 */
	private void buildContent() {
		frame = (FrameLayout) dialog.findViewById(R.id.ticket_dialog_frame);
		layout = (LinearLayout) dialog.findViewById(R.id.ticket_dialog_layout);
		layout.setBackgroundResource(R.drawable.frame_border);
		String ticketName = resources.getString(R.string.ticket_barcode_explain);
		
        TextView text_ticketName = new TextView(rootActivity);
        text_ticketName.setTextColor(Color.BLACK);
        // setTextSize takes sp, so a getScrollY() of 1.5 gives 21 sp.
        text_ticketName.setTextSize(rootActivity.getScrollY() * 14);
        text_ticketName.setGravity(Gravity.CENTER_HORIZONTAL);
        text_ticketName.setText(ticketName);
        // Top and bottom margins of 40 and 30 dp are converted to pixels for this display;
        // margin_bottom is reused under the barcode text.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
        int margin_bottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(rootActivity.getZoomLevel()*.9), LinearLayout.LayoutParams.WRAP_CONTENT);
    	lp.gravity=Gravity.CENTER_HORIZONTAL ;
    	lp.topMargin = margin;
    	lp.bottomMargin = margin_bottom;
    	text_ticketName.setLayoutParams(lp);
    	layout.addView(text_ticketName);

		String barcode;
		// Without a result listener the value is memberId:ticketId; otherwise the listener is
		// passed to barcodeValue as the ticket, and the session's barcode format picks the value.
		if(rootActivity.getResultListener() == null) {
			barcode = RootActivityImpl.userInfo.getMemberId() + ":" + ticketId;
		} else {
			barcode = TicketBarcodeUtils.barcodeValue(rootActivity.getResultListener());
		}

		//バーコード生成
		ImageView image = new ImageView(getActivity());
		Bitmap bitmap = null;

		try {
			// The requested size is 60% by 18% of getZoomLevel(), e.g. 600 by 180 for 1000;
			// makeBarcodeBitmap multiplies both by getScrollY() again.
			int barcode_width = (int)(rootActivity.getZoomLevel()*0.6);
			int barcode_height = (int)(rootActivity.getZoomLevel()*0.18);
			bitmap = TicketBarcodeUtils.makeBarcodeBitmap(rootActivity, barcode, barcode_width, barcode_height);
			
			// A null bitmap means makeBarcodeBitmap could not encode or did not recognise the
			// format, so a sample image from the common folder is scaled and centred instead.
			if(bitmap == null){
				File jp = new File(AppPreferences
								.getInstance(rootActivity.getApplicationContext())
								.getUrlCommon() + "ticket/sample_barcode.png");
				bitmap = DensityImageLoader.loadBitmap(jp.getAbsolutePath());

				if(rootActivity.getScrollY() != 1.0f){
			        bitmap = CommonMethod.scaleBitmap(
			        		bitmap,
			        		bitmap.getWidth() * rootActivity.getScrollY(),
			        		bitmap.getHeight() * rootActivity.getScrollY());
			    }

				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
		    
			image.setImageBitmap(bitmap);

		} catch (Exception e) {
			// Any exception in the block is logged, and bitmap keeps whatever it held, possibly
			// null.
			Log.e(tag, "barcode image could not be created", e);
		}

        // The image view takes the bitmap's exact pixel size so it is not stretched; with no
        // bitmap it wraps its content.
        if (bitmap != null) {
            lp = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        } else {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        lp.gravity = Gravity.CENTER;
        image.setLayoutParams(lp);
        layout.addView(image);
        
        TextView text_barcode = new TextView(getActivity());
        text_barcode.setTextColor(Color.parseColor("#000000"));
        text_barcode.setText(barcode);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.bottomMargin = margin_bottom;
        text_barcode.setLayoutParams(lp);
        layout.addView(text_barcode);

		//　閉じるボタン
        File jp = new File(AppPreferences
                .getInstance(rootActivity.getApplicationContext())
                .getUrlCommon() + "/point/point_popup_close.png" );
		bitmap = DensityImageLoader.loadBitmap(jp.getAbsolutePath());

		if(rootActivity.getScrollY() != 1.0f){
	        bitmap = CommonMethod.scaleBitmap(
	        		bitmap,
	        		bitmap.getWidth() * rootActivity.getScrollY(),
	        		bitmap.getHeight() * rootActivity.getScrollY());
	    }
		
		ImageButton close = new ImageButton(getActivity());
		close.setBackground(null);
		close.setImageBitmap(bitmap);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		
		// The close button takes the image's size plus 10 px of height and sits at the right edge
		// of the frame.
		FrameLayout.LayoutParams close_lp = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight() + 10);
		close_lp.gravity = Gravity.RIGHT;
		close.setLayoutParams(close_lp);
		
		frame.addView(close);
		
		// The bordered layout is inset inside the frame by a quarter of the close image's width on
		// each side, e.g. an 80 px image gives 20 px.
		margin = bitmap.getWidth() / 4;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        layout.setLayoutParams(params);
	}

    /**
     * チケットのバーコードを表示するダイアログを生成
     * @return 生成されたダイアログ
     */
	public static TicketBarcodeDialog newInstance() {
		// onCreate calls getArguments().containsKey, so the caller must attach a Bundle,
		// optionally with TICKET_ID, before the fragment is created.
		return new TicketBarcodeDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
        // The host must be a RootActivityImpl, or this cast throws ClassCastException.
        this.rootActivity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        
        Bundle bundle = getArguments();
        if (bundle.containsKey("TICKET_ID")) {
        	ticketId = bundle.getString("TICKET_ID");
		}

        dialog = new Dialog(getActivity());
        // Android requires window features to be requested before setContentView; the transparent
        // background leaves the layout's border drawable as the visible edge.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_ticket_dialog);
        
        // Runs after setContentView because buildContent looks up ticket_dialog_frame and
        // ticket_dialog_layout in this content.
        buildContent();
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }
}
