/*
 * Shows a full-screen dialog with a transparent window that lays a guide picture and a close
 * button over the screen, below the navigation bar height. onCreate builds the Dialog itself,
 * inflates dialog_mycar_guild into it and calls setupViews, and onCreateDialog only returns that
 * same Dialog, so onCreate must run first. setupViews loads each image from a path built from
 * AppPreferences, multiplies its size by activity.getScrollY() when that is not 1, and sizes
 * margins from a dp-derived unit and activity.getZoomLevel(). Tapping the close button dismisses
 * the dialog.
 */
package app.mycar;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

public class MycarGuildDialogFragment extends DialogFragment {

    /**
     * Host activity cast in onCreate and read by setupViews for its scale values; the cast throws
     * ClassCastException if the host is not a RootActivityImpl.
     */
    private RootActivityImpl activity;

    Resources resources;
    /**
     * Built once in onCreate and returned by onCreateDialog; the close button dismisses this same
     * object.
     */
    private Dialog dialog;
    int screenWidth;

    FrameLayout dialogFrame;

    public static MycarGuildDialogFragment newInstance() {
        return new MycarGuildDialogFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (RootActivityImpl)this.getActivity();
        resources = getActivity().getResources();
        // The fullscreen no-title theme makes the dialog cover the whole screen instead of a
        // centered window.
        dialog = new Dialog(this.getActivity() , android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // requestFeature has to run before setContentView below, because Android throws if a
        // window feature is requested after content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the dialog appear over the lock screen, wake the screen and keep it on while shown.
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // The transparent window background means only the translucent dialogFrame colour set in
        // setupViews covers the screen behind.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The layout must be set before setupViews, because its findViewById calls return null
        // otherwise.
        dialog.setContentView(R.layout.dialog_mycar_guild);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;

        this.setupViews();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

    private void setupViews() {
        dialogFrame = dialog.findViewById(R.id.mycar_dialog_fragment);
        ScrollView scrollView = dialog.findViewById(R.id.scrollView1);
        FrameLayout dialogMycarGuildFrame = scrollView.findViewById(R.id.dialog_mycar_guild_frame);

        // 画面倍率に合わせた1dp相当のピクセル数
        final float density = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // Margin unit is one dp in pixels times getScrollY() over baseScale, truncated. Example:
        // density 3.0, getScrollY() 1 and baseScale 1 give 3, while a product of 2.5 gives 2.
        int unit = (int)(density * activity.getScrollY() / activity.baseScale) ;

        String URL_fileNavBgDiv = AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplateCommon() +
                "nav_bar_bg.png";
        // The nav bar image is loaded only to read its height for the frame's top margin and is
        // not shown here.
        Bitmap bitmap_nav_base = DensityImageLoader.loadBitmap(new File(URL_fileNavBgDiv).getAbsolutePath());
        // Rescaling is skipped when the factor is 1. Otherwise both sides are multiplied, so a
        // factor of 2 turns a 100x40 image into 200x80.
        if (activity.getScrollY() != 1) {
            bitmap_nav_base = CommonMethod.scaleBitmap(bitmap_nav_base,
                    bitmap_nav_base.getWidth() * activity.getScrollY(),
                    bitmap_nav_base.getHeight() * activity.getScrollY());
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Starts the frame under the nav bar, pulled up by 2% of the zoom level. An 80 px image
        // and a zoom level of 1000 give 80 - 20 = 60.
        layoutParams.topMargin = bitmap_nav_base.getHeight() - (int) (activity.getZoomLevel() * 0.02);
        dialogFrame.setLayoutParams(layoutParams);
        // Alpha 229 of 255 is about 90% opaque white, so the screen behind stays faintly visible.
        dialogFrame.setBackgroundColor(Color.argb(229,255,255,255));

        FrameLayout.LayoutParams layoutParamsGuildFrame = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsGuildFrame.topMargin = (int)(activity.getZoomLevel() * 0.22);
        layoutParamsGuildFrame.gravity = Gravity.CENTER_HORIZONTAL;
        dialogMycarGuildFrame.setLayoutParams(layoutParamsGuildFrame);

        final ViewGroup attach = dialogMycarGuildFrame;

        // 背景
        FrameLayout backImgLayout = new FrameLayout(getActivity());
        // Background panel is 80% of the zoom level wide and 110% tall, for example 800 by 1100
        // for a zoom level of 1000.
        FrameLayout.LayoutParams backImgparam = new FrameLayout.LayoutParams(
                (int)(activity.getZoomLevel() * 0.8),
                (int)(activity.getZoomLevel() * 1.1));
        backImgparam.topMargin = unit * 3;
        backImgparam.leftMargin = backImgparam.rightMargin = unit * 4;
        backImgLayout.setLayoutParams(backImgparam);
        String URL_fileImgGnote_back = AppPreferences.getInstance(getContext()).getUrlCommon() + "gnote/" + "login_popup.png";
        Bitmap bitmapImageGnoteBack = DensityImageLoader.loadBitmap(new File(URL_fileImgGnote_back).getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bitmapImageGnoteBack = CommonMethod.scaleBitmap(bitmapImageGnoteBack,
                    bitmapImageGnoteBack.getWidth() * activity.getScrollY(),
                    bitmapImageGnoteBack.getHeight() * activity.getScrollY());
        }
        backImgLayout.setBackground(new BitmapDrawable(getResources(), bitmapImageGnoteBack));
        attach.addView(backImgLayout);

        // 閉じるボタン
        String URL_fileGnote_closeBtn = AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "beacon/" + "pop_close.png";
        Bitmap bitmapCloseBtn = DensityImageLoader.loadBitmap(new File(URL_fileGnote_closeBtn).getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bitmapCloseBtn = CommonMethod.scaleBitmap(bitmapCloseBtn,
                    bitmapCloseBtn.getWidth() * activity.getScrollY(),
                    bitmapCloseBtn.getHeight() * activity.getScrollY());
        }
        // Added after the background, so FrameLayout draws it on top, at the end edge of the guide
        // frame and at its natural size.
        ImageView closeImgView= new ImageView(getActivity());
        FrameLayout.LayoutParams closeImgview_layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        closeImgview_layoutParams.gravity = Gravity.END;
        closeImgView.setLayoutParams(closeImgview_layoutParams);
        closeImgView.setImageBitmap(bitmapCloseBtn);
        closeImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MycarGuildDialogFragment.this.dialog.dismiss();
            }
        });
        dialogMycarGuildFrame.addView(closeImgView);
    }
}
