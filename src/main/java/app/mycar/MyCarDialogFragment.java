/*
 * Builds a full-screen yes/no confirmation dialog shown over the car cards. The dialog is created
 * and laid out in onCreate and then returned as-is from onCreateDialog. The arguments "position"
 * and "car_id" are read in onCreate. "Yes" forwards them to the activity as a MYCAR_UPDATE_LIST
 * event; "no" and the close button only dismiss. Each button clears
 * activity.carScreen.dialogState.showing, and onDismiss also unlocks clicks on the adapter behind
 * the pager that MyCarDataFragment stored in carScreen.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Callers must set an arguments bundle before the fragment is created, because onCreate
 * dereferences getArguments() directly.
 */
public class MyCarDialogFragment extends DialogFragment {

    private RootActivityImpl activity;
    /**
     * Built once in onCreate and returned by onCreateDialog, so the listeners in buildDialogLayout
     * dismiss the same instance that is shown.
     */
    private Dialog dialog;

    /**
     * Both values come from the arguments and are passed on unchanged when "yes" is tapped.
     */
    int position;
    String carId;
    Resources resources;
    int screenWidth;
    FrameLayout dialogRoot;

    /**
     * Needs activity to be assigned and the dialog's content view to be set, which onCreate does
     * before calling this.
     */
    private void buildDialogLayout() {

        dialogRoot = dialog.findViewById(R.id.mycar_fragment_dialog);
        ScrollView scrollView = dialog.findViewById(R.id.scrollView1);

        FrameLayout mycarDialogFrame = (FrameLayout) scrollView.findViewById(R.id.dialog_mycar_frame);

        // spot_x is one dp in pixels times getScrollY() divided by screenRatio, truncated; for
        // example, density 2.0, factor 1.5 and ratio 1.0 give 3, so the popup gets a top margin of
        // 9 and side margins of 12.
        float scaledOnePixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, getResources().getDisplayMetrics());
        int spot_x = (int) (scaledOnePixel * activity.getScrollY() / activity.screenRatio);

        // 以下のナビゲーションバー背景画像のサイズを取得するため
        Bitmap buf = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlTemplateCommon()+ "nav_bar_bg.png").getAbsolutePath());

        if (activity.getScrollY() != 1) {
            float newWidth = buf.getWidth() * activity.getScrollY();
            float newHeight = buf.getHeight() * activity.getScrollY();
            buf = CommonMethod.scaleBitmap(buf, newWidth, newHeight);
        }

        FrameLayout.LayoutParams dialogRootRelLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // The overlay starts under the navigation bar, moved up by 0.02 times the zoom level; a
        // 120 px bar with a zoom level of 500 gives 110.
        dialogRootRelLayout.topMargin = buf.getHeight() - (int) (0.02 * activity.getZoomLevel());
        dialogRoot.setLayoutParams(dialogRootRelLayout);

        // Alpha 229 of 255 makes the white overlay about 90% opaque, so the screen behind stays
        // faintly visible.
        dialogRoot.setBackgroundColor(Color.argb(229, 255, 255, 255));

        FrameLayout.LayoutParams dialogRelLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dialogRelLayout.topMargin = (int) (0.45 * activity.getZoomLevel());
        dialogRelLayout.gravity = Gravity.CENTER_HORIZONTAL;
        mycarDialogFrame.setLayoutParams(dialogRelLayout);

        FrameLayout dialogFrame = new FrameLayout(this.getActivity());
        FrameLayout.LayoutParams dialogLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dialogLayoutParams.topMargin = spot_x * 3;
        dialogLayoutParams.leftMargin = spot_x * 4;
        dialogLayoutParams.rightMargin = dialogLayoutParams.leftMargin;
        dialogFrame.setLayoutParams(dialogLayoutParams);

        Bitmap dialogBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() +"gnote/mycardate_popup.png").getAbsolutePath());

        if (activity.getScrollY() != 1) {
             float newWidth = dialogBmp.getWidth() * activity.getScrollY();
             float newHeight = dialogBmp.getHeight() * activity.getScrollY();
             dialogBmp = CommonMethod.scaleBitmap(dialogBmp, newWidth, newHeight);
        }

        dialogFrame.setBackground(new BitmapDrawable(getResources(), dialogBmp));
        mycarDialogFrame.addView(dialogFrame);

        // 「いいえ」の画像読み込み
        Bitmap noBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "gnote/mycardate_button_no.png").getAbsolutePath());

        if (activity.getScrollY() != 1) {
            float newWidth = noBmp.getWidth() * activity.getScrollY();
            float newHeight = noBmp.getHeight() * activity.getScrollY();
            noBmp = CommonMethod.scaleBitmap(noBmp, newWidth, newHeight);
        }

        // 「いいえ」の画像設置
        ImageView noBtn = new ImageView(this.getActivity());
        FrameLayout.LayoutParams layoutNoBtn = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutNoBtn.gravity = Gravity.LEFT;
        layoutNoBtn.topMargin = (int) (0.30 * activity.getZoomLevel());
        layoutNoBtn.leftMargin = (int) (0.06 * activity.getZoomLevel());
        noBtn.setLayoutParams(layoutNoBtn);
        noBtn.setImageBitmap(noBmp);
        // "No" only dismisses. The showing flag is cleared here and again in onDismiss.
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.carScreen.dialogState.showing = false;
            }
        });
        dialogFrame.addView(noBtn);

        // 「はい」の画像読み込み
        Bitmap yesBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "gnote/mycardate_button_yes.png").getAbsolutePath());

        if (activity.getScrollY() != 1) {
            float newWidth = yesBmp.getWidth() * activity.getScrollY();
            float newHeight = yesBmp.getHeight() * activity.getScrollY();
            yesBmp = CommonMethod.scaleBitmap(yesBmp, newWidth, newHeight);
        }

        // 「はい」の画像設置
        ImageView yesBtn = new ImageView(this.getActivity());
        FrameLayout.LayoutParams layoutYesBtn = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutYesBtn.gravity = Gravity.RIGHT;
        layoutYesBtn.topMargin = (int) (0.30 * activity.getZoomLevel());
        layoutYesBtn.rightMargin = (int) (0.06 * activity.getZoomLevel());
        yesBtn.setLayoutParams(layoutYesBtn);
        yesBtn.setImageBitmap(yesBmp);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // These keys and values are the ones read from the arguments in onCreate.
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putString("car_id", carId);

                // The event is sent before dismissing, so the activity handles the update while
                // this dialog is still showing.
                activity.onAppEvent("", "MYCAR_UPDATE_LIST", bundle);

                dialog.dismiss();
                activity.carScreen.dialogState.showing = false;
            }
        });
        dialogFrame.addView(yesBtn);

        // x_button読み込み
        Bitmap bmpCancelButton = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "beacon/pop_close.png").getAbsolutePath());

        if (activity.getScrollY() != 1) {
            float newWidth = bmpCancelButton.getWidth() * activity.getScrollY();
            float newHeight = bmpCancelButton.getHeight() * activity.getScrollY();
            bmpCancelButton = CommonMethod.scaleBitmap(bmpCancelButton, newWidth, newHeight);
        }

        // x_buttonの表示
        ImageView cancelView = new ImageView(this.getActivity());
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Added to mycarDialogFrame rather than to the popup, so it sits at that frame's top end
        // corner.
        cancelParams.gravity = Gravity.END;
        cancelView.setLayoutParams(cancelParams);
        cancelView.setImageBitmap(bmpCancelButton);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                activity.carScreen.dialogState.showing = false;
            }
        });
        mycarDialogFrame.addView(cancelView);

        // 拡大しながら表示
        Animation anime = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_dialog);
        mycarDialogFrame.startAnimation(anime);
    }

    /**
     * Sets no arguments, so the caller must supply the bundle before the fragment is shown.
     */
    public static MyCarDialogFragment newInstance() {
        return new MyCarDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // A full-screen theme with a transparent window background lets the translucent overlay
        // set in buildDialogLayout cover the whole screen.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // ダイアログのActionBar部分の非表示
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // These flags let the dialog appear over the lock screen, turn the screen on and keep it
        // on while shown.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_mycar);

        // 画面幅を取得
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;

        // 引数で渡されたデータを受け取る
        position = getArguments().getInt("position");
        carId = getArguments().getString("car_id");

        // ダイアログのレイアウトを設定する
        buildDialogLayout();
    }

    /**
     * Returns the dialog already built in onCreate instead of creating a new one.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The cast requires carScreen.pager to be set and to hold a CustomMyCarDataAdapter, as
     * MyCarDataFragment.setupViews arranges.
     */
    @Override
    public void onDismiss(android.content.DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // however the dialog ends (yes, no, its close button, the back key), the card's option button takes taps again
        ((CustomMyCarDataAdapter) activity.carScreen.pager.getAdapter()).clickLocked = false;
        activity.carScreen.dialogState.showing = false;
    }
}
