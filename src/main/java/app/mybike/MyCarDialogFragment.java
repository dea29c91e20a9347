/*
 * Shows a full-screen confirmation popup for a car, with no, yes and close image buttons drawn
 * from stored bitmaps and sized by the host activity's scale values. onCreate builds the Dialog,
 * reads the car id and position from the fragment arguments and calls buildLayout to add the
 * views, and onCreateDialog then returns that same dialog. Yes writes the position to
 * activity.pageIndex and passes the id to myCarFragment.selectCar before dismissing. Every close
 * path, including cancel, sets myCarFragment.dialogShowing back to false, a flag the host screen
 * shares.
 */
package app.mybike;

import android.app.Dialog;
import android.content.DialogInterface;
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

/**
 * Holds one prebuilt Dialog per fragment, so all view setup happens in onCreate rather than in
 * onCreateView.
 */
public class MyCarDialogFragment extends DialogFragment {

    private Dialog dialog;
    private RootActivityImpl activity;
    FrameLayout dialogLayout;
    Resources resources;

    String carId;
    /**
     * Starts at -1 but is always overwritten in onCreate, where Bundle.getInt gives 0 if the
     * "position" key is missing.
     */
    int position = -1;
    int screenWidth;

    /**
     * Must run after setContentView in onCreate, because every findViewById here looks up views
     * inflated from the dialog_mycar layout.
     */
    private void buildLayout() {

        dialogLayout = dialog.findViewById(R.id.mycar_fragment_dialog);

        ScrollView scrollView = dialog.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = scrollView.findViewById(R.id.dialog_mycar_frame);

        // one dp, scaled to the current screen
        float spuList = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // Dp size times the activity's getScrollY() value, divided by baseScale, truncated to int.
        // For example, 3.0 * 1.5 / 2 = 2.25 gives 2, so the popup below gets a 6 px top margin and
        // 8 px side margins.
        int intPaddingSide = (int) (spuList * this.activity.getScrollY() / this.activity.baseScale);

        Bitmap navBarBgBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplateCommon() + "nav_bar_bg.png").getAbsolutePath());
        // getScrollY() acts as a bitmap scale factor here and below, and scaling is skipped when
        // it is exactly 1.0. With a factor of 1.5, a 200x80 image is scaled to 300x120.
        if (this.activity.getScrollY() != 1.0f)
            navBarBgBitmap = CommonMethod.scaleBitmap(navBarBgBitmap, ((float) navBarBgBitmap.getWidth()) * this.activity.getScrollY(), ((float) navBarBgBitmap.getHeight()) * this.activity.getScrollY());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Pushes the dialog content below the scaled nav bar image, overlapping it by 2% of the
        // zoom level. For example, a height of 120 and a zoom level of 1000 give 120 - 20 = 100.
        params.topMargin = navBarBgBitmap.getHeight() - ((int) (((double) this.activity.getZoomLevel()) * 0.02d));
        dialogLayout.setLayoutParams(params);
        // The alpha of 229 out of 255 leaves the white backdrop slightly see-through.
        dialogLayout.setBackgroundColor(Color.argb(229, 255, 255, 255));

        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Offsets the scroll content by 45% of the zoom level and centres it horizontally, so a
        // zoom level of 1000 gives a 450 px gap.
        params3.topMargin = (int) (((double) this.activity.getZoomLevel()) * 0.45d);
        params3.gravity = Gravity.CENTER_HORIZONTAL;

        frameLayout.setLayoutParams(params3);


        FrameLayout popupLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The popup's own image, set as its background, decides its size, since both dimensions
        // wrap content.
        params1.topMargin = intPaddingSide * 3;

        params1.leftMargin = params1.rightMargin = 4 * intPaddingSide;
        popupLayout.setLayoutParams(params1);

        Bitmap popup = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "bikeshop/mycardate_popup.png").getAbsolutePath());
        popup = this.activity.getScrollY() != 1.0f ? CommonMethod.scaleBitmap(popup, ((float) popup.getWidth()) * this.activity.getScrollY(), ((float) popup.getHeight()) * this.activity.getScrollY()) : popup;
        popupLayout.setBackground(new BitmapDrawable(getResources(), popup));

        Bitmap noBitmap = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "bikeshop/mycardate_button_no.png").getAbsolutePath());
        noBitmap = this.activity.getScrollY() != 1.0f ? CommonMethod.scaleBitmap(noBitmap, ((float) noBitmap.getWidth()) * this.activity.getScrollY(), ((float) noBitmap.getHeight()) * this.activity.getScrollY()) : noBitmap;
        ImageView noButton = new ImageView(getActivity());
        FrameLayout.LayoutParams frameNoButtonAttr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameNoButtonAttr.gravity = Gravity.LEFT;
        // Both answer buttons share the same top offset and a side inset of 6% of the zoom level,
        // mirrored left and right.
        frameNoButtonAttr.topMargin = (int) (((double) this.activity.getZoomLevel()) * 0.3d);
        frameNoButtonAttr.leftMargin = (int) (((double) this.activity.getZoomLevel()) * 0.06d);
        noButton.setLayoutParams(frameNoButtonAttr);
        noButton.setImageBitmap(noBitmap);
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each dismissal path also clears dialogShowing, so the host fragment can open the
                // dialog again.
                dialog.dismiss();
                activity.bikeScreen.myCarFragment.dialogShowing = false;
            }

        });
        popupLayout.addView(noButton);

        Bitmap yesBitmap = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "bikeshop/mycardate_button_yes.png").getAbsolutePath());
        yesBitmap = this.activity.getScrollY() != 1.0f ? CommonMethod.scaleBitmap(yesBitmap, ((float) yesBitmap.getWidth()) * this.activity.getScrollY(), ((float) yesBitmap.getHeight()) * this.activity.getScrollY()) : yesBitmap;
        ImageView yesButton = new ImageView(getActivity());
        FrameLayout.LayoutParams frameYesButtonAttr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameYesButtonAttr.gravity = Gravity.RIGHT;
        frameYesButtonAttr.topMargin = (int) (((double) this.activity.getZoomLevel()) * 0.3d);
        frameYesButtonAttr.rightMargin = (int) (((double) this.activity.getZoomLevel()) * 0.06d);
        yesButton.setLayoutParams(frameYesButtonAttr);
        yesButton.setImageBitmap(yesBitmap);
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Sets pageIndex before selectCar, so any code in selectCar that reads pageIndex
                // already sees the chosen position.
                activity.pageIndex = position;
                activity.bikeScreen.myCarFragment.selectCar(carId);
                dialog.dismiss();
                activity.bikeScreen.myCarFragment.dialogShowing = false;
            }

        });
        popupLayout.addView(yesButton);

        frameLayout.addView(popupLayout);

        // This image comes from getCommonDirPath, while the popup images come from
        // getCommonCachePath.
        Bitmap closeButton = DensityImageLoader.loadBitmap(new File(this.activity.getCommonDirPath() + "beacon/pop_close.png").getAbsolutePath());

        closeButton = this.activity.getScrollY() != 1.0f ? CommonMethod.scaleBitmap(closeButton, ((float) closeButton.getWidth()) * this.activity.getScrollY(), ((float) closeButton.getHeight()) * this.activity.getScrollY()) : closeButton;
        ImageView closeImage = new ImageView(getActivity());
        FrameLayout.LayoutParams frameClosebutonAattr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Added to frameLayout after the popup, so it is drawn on top of it at the end edge.
        frameClosebutonAattr.gravity = Gravity.END;
        closeImage.setLayoutParams(frameClosebutonAattr);
        closeImage.setImageBitmap(closeButton);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                activity.bikeScreen.myCarFragment.dialogShowing = false;
            }
        });


        frameLayout.addView(closeImage);

        // Plays the bounce_dialog animation once on the content frame as the layout is built.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_dialog);
        frameLayout.startAnimation(anim);
    }

    public static MyCarDialogFragment newInstance() {
        MyCarDialogFragment dialogFragment = new MyCarDialogFragment();

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a RootActivityImpl, or this cast throws ClassCastException.
        this.activity = (RootActivityImpl) getActivity();
        resources = this.getActivity().getResources();
        // A full-screen no-title theme plus a transparent window background lets the dialog_mycar
        // layout draw the whole backdrop itself.
        this.dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Android requires requestFeature to be called before setContentView, so this order must
        // be kept.
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // These flags let the dialog show over the lock screen, turn the screen on and keep it on
        // while the dialog is visible.
        this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.dialog.setContentView(R.layout.dialog_mycar);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;


        // Arguments must be set before onCreate runs, since args is used without a null check and
        // newInstance sets none.
        Bundle args = this.getArguments();
        carId = args.getString("id");
        position = args.getInt("position");

        buildLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Returns the dialog already built in onCreate, so DialogFragment shows that instance
        // instead of creating a new one.
        return this.dialog;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Back presses and outside touches come through here, so the flag is cleared just as the
        // three buttons clear it.
        activity.bikeScreen.myCarFragment.dialogShowing = false;
    }
}
