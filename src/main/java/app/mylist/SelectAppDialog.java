/*
 * Builds and runs a full-screen popup where the user picks one of nine categories from a 3×3 grid
 * of image icons, then either filters the list screen or sends a search event to the host
 * activity. onCreate builds the dialog window, reads the search type from the arguments, and calls
 * initIcons and then buildLayout. buildLayout loads every image from the "wagamachi/" folder under
 * the common path in preferences and scales it by the activity's factor. Taps on icons go to
 * onClick, which records the category and swaps the images so only the tapped icon shows its "_on"
 * version. onDestroy clears the host's search-in-progress flag.
 */
package app.mylist;

import android.app.AlertDialog;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;

import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

public class SelectAppDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Per-icon highlight flag; onClick reads only on, and index is set but never read in this
     * class.
     */
    public class IconState {
        int index;
        boolean on;

        public boolean isOn() {
            return on;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setOn(boolean on) {
            this.on = on;
        }
    }
    /**
     * Selected category text; it stays null until an icon is tapped, and the search button refuses
     * to proceed while it is null or empty.
     */
    String category;
    /**
     * Holds whichever state initIcons created last, so after it runs this is the ninth entry.
     */
    IconState lastIcon;
    /**
     * One state per grid slot, where list position j matches icons[j] and view id j+1; onClick
     * relies on exactly nine entries.
     */
    ArrayList<IconState> iconStates = new ArrayList<>();
    int position = 0;
    /**
     * Value of the "TYPE_SEARCH" argument; the search button compares it with "mylist" to choose
     * between filtering and sending an event.
     */
    String searchType;
    /**
     * Scratch reference reused for each of the nine icons while the grid is built; after
     * buildLayout it points at the ninth icon.
     */
    ImageView currentIcon;
    private RootActivityImpl activity;
    private Dialog dialog;
    /**
     * Set when the zoom level matches one of three values; it selects the larger margin and
     * padding.
     */
    boolean compactLayout = false;
    /**
     * Base margin in units of r, so the pixel margin is margin * r.
     */
    int margin;
    Resources resources;
    DisplayMetrics metrics;
    /**
     * Grid icons indexed 0..8 by view id minus one; initIcons allocates it, and buildLayout and
     * onClick need it present.
     */
    ImageView[] icons;
    /**
     * Builds the whole popup in code inside the layout's frame: a background image, a three-row
     * icon grid and a cancel/search button row. Each image is loaded from the same folder and is
     * scaled only when the activity factor is not 1. Requires activity, metrics, dialog content
     * and the icons array to be set first, which onCreate ensures.
     */
    private void buildLayout() {

        // Default margin 12; the compact branch raises it to 18 and also enlarges the background
        // padding.
        int dimen = 12;
        if (activity.getZoomLevel() == 480f || activity.getZoomLevel() == 540f || activity.getZoomLevel() == 1440.0f) {
            compactLayout = true;
            dimen = 18;
        }
        // r truncates to an int pixel count. For example, a factor of 2, density 3.0 and
        // baseDensity 3.0 give r = 2, so the side margin is 12*2 = 24 px, or 18*2 = 36 px in
        // compact mode.
        margin = dimen;
        // one dip, scaled to the activity's scale factor
        int r = (int) (activity.getScrollY() * TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1f, metrics) / activity.baseDensity);

        ScrollView sv = (ScrollView) dialog.findViewById(R.id.scrollView1);
        FrameLayout v = (FrameLayout) sv
                .findViewById(R.id.layout_dialog_frame);

        // Filler sized to the zoom level by the zoom scale and added to the frame before the
        // popup, so the popup draws over it and the frame takes at least that size.
        RelativeLayout rl = new RelativeLayout(getActivity());
        rl.setLayoutParams(new RelativeLayout.LayoutParams((int) activity.getZoomLevel(),
                (int) activity.getZoomScale()));

        v.addView(rl);
        // Background image; the popup's size is taken from this bitmap after scaling.
        Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"wagamachi/"+"pop_bg.png").getAbsolutePath());
        // Skips the rescale when the factor is exactly 1; otherwise width and height are
        // multiplied, e.g. 300×200 with factor 2 becomes 600×400.
        if (activity.getScrollY() != 1) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());
        }
        BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
        FrameLayout bg = new FrameLayout(getActivity());
        bg.setBackground(d);
        // Top and bottom padding keep the grid and buttons off the artwork's edges. With r = 2,
        // compact gives 110 top and 36 bottom, and normal gives 80 top and 24 bottom.
        if (compactLayout) {
            bg.setPadding(0, 55 * r, 0, 18 * r);
        } else {
            bg.setPadding(0, 40 * r, 0, 12 * r);
        }
        // The popup's size equals the scaled background bitmap and is centred in the frame, so the
        // padding above leaves its content area inside that size.
        FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        popupParams.gravity = Gravity.CENTER;
        bg.setLayoutParams(popupParams);

        Bitmap bitmap_icon1 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"wagamachi/"+"pop_icon_1.png").getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bitmap_icon1 = CommonMethod.scaleBitmap(bitmap_icon1, bitmap_icon1.getWidth() * activity.getScrollY(), bitmap_icon1.getHeight() * activity.getScrollY());
        }

        FrameLayout bg_icon = new FrameLayout(getActivity());
        // Grid area height is three icon heights plus 22r. For example, a 100 px icon and r = 2
        // give 344 px, which leaves gaps between rows placed at top, centre and bottom.
        bg_icon.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (bitmap_icon1.getHeight() * 3) + (22 * r)));

        // First row keeps the default top placement inside the grid area; its height is the first
        // icon's height.
        FrameLayout icon_line_1 = new FrameLayout(getActivity());
        icon_line_1.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, bitmap_icon1.getHeight()));
        currentIcon = new ImageView(getActivity());
        // Ids 1..9 are the values onClick switches on, so each id must stay in step with its icons
        // slot and its category.
        currentIcon.setId(1);

        FrameLayout.LayoutParams params_icon1 = new FrameLayout.LayoutParams(
                bitmap_icon1.getWidth(), bitmap_icon1.getHeight());
        params_icon1.gravity = Gravity.LEFT;
        params_icon1.leftMargin = margin * r;
        currentIcon.setLayoutParams(params_icon1);
        currentIcon.setImageBitmap(bitmap_icon1);
        // Slot index is id minus one; onClick later repaints icons[j] with image j+1.
        icons[0] = currentIcon;
        currentIcon.setOnClickListener(this);
        icon_line_1.addView(currentIcon);

        Bitmap bitmap_icon2 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/" + "pop_icon_2.png").getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bitmap_icon2 = CommonMethod.scaleBitmap(bitmap_icon2, bitmap_icon2.getWidth() * activity.getScrollY(), bitmap_icon2.getHeight() * activity.getScrollY());
        }

        currentIcon = new ImageView(getActivity());
        currentIcon.setId(2);
        FrameLayout.LayoutParams params_icon2 = new FrameLayout.LayoutParams(
                bitmap_icon2.getWidth(), bitmap_icon2.getHeight());
        // Middle column is centred horizontally, while the left and right columns use matching
        // margins of margin * r.
        params_icon2.gravity = Gravity.CENTER_HORIZONTAL;
        currentIcon.setLayoutParams(params_icon2);
        currentIcon.setImageBitmap(bitmap_icon2);
        icons[1] = currentIcon;
        currentIcon.setOnClickListener(this);
        icon_line_1.addView(currentIcon);

        Bitmap bitmap_icon3 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/" + "pop_icon_3.png").getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bitmap_icon3 = CommonMethod.scaleBitmap(bitmap_icon3, bitmap_icon3.getWidth() * activity.getScrollY(), bitmap_icon3.getHeight() * activity.getScrollY());
        }

        currentIcon = new ImageView(getActivity());
        currentIcon.setId(3);
        FrameLayout.LayoutParams params_icon3 = new FrameLayout.LayoutParams(
                bitmap_icon3.getWidth(), bitmap_icon3.getHeight());

        params_icon3.gravity = Gravity.RIGHT;
        params_icon3.rightMargin = margin * r;
        currentIcon.setLayoutParams(params_icon3);
        currentIcon.setImageBitmap(bitmap_icon3);
        icons[2] = currentIcon;
        currentIcon.setOnClickListener(this);
        icon_line_1.addView(currentIcon);
        bg_icon.addView(icon_line_1);

        // Second row takes the third icon's height and is centred vertically in the grid area.
        FrameLayout icon_line_2 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams param_line_2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, bitmap_icon3.getHeight());
        param_line_2.gravity = Gravity.CENTER_VERTICAL;
        icon_line_2.setLayoutParams(param_line_2);

        Bitmap bitmap_icon4 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/" + "pop_icon_4.png").getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bitmap_icon4 = CommonMethod.scaleBitmap(bitmap_icon4, bitmap_icon4.getWidth() * activity.getScrollY(), bitmap_icon4.getHeight() * activity.getScrollY());
        }

        currentIcon = new ImageView(getActivity());
        currentIcon.setId(4);
        FrameLayout.LayoutParams params_icon4 = new FrameLayout.LayoutParams(
                bitmap_icon4.getWidth(), bitmap_icon4.getHeight());
        params_icon4.gravity = Gravity.LEFT;
        params_icon4.leftMargin = margin * r;
        currentIcon.setLayoutParams(params_icon4);
        currentIcon.setImageBitmap(bitmap_icon4);
        icons[3] = currentIcon;
        currentIcon.setOnClickListener(this);

        icon_line_2.addView(currentIcon);

        Bitmap bitmap_icon5 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/" + "pop_icon_5.png").getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bitmap_icon5 = CommonMethod.scaleBitmap(bitmap_icon5, bitmap_icon5.getWidth() * activity.getScrollY(), bitmap_icon5.getHeight() * activity.getScrollY());
        }

        currentIcon = new ImageView(getActivity());
        currentIcon.setId(5);
        FrameLayout.LayoutParams params_icon5 = new FrameLayout.LayoutParams(
                bitmap_icon5.getWidth(), bitmap_icon5.getHeight());
        params_icon5.gravity = Gravity.CENTER_HORIZONTAL;
        currentIcon.setLayoutParams(params_icon5);
        currentIcon.setImageBitmap(bitmap_icon5);
        icons[4] = currentIcon;
        currentIcon.setOnClickListener(this);

        icon_line_2.addView(currentIcon);

        Bitmap bitmap_icon6 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/" + "pop_icon_6.png").getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bitmap_icon6 = CommonMethod.scaleBitmap(bitmap_icon6, bitmap_icon6.getWidth() * activity.getScrollY(), bitmap_icon6.getHeight() * activity.getScrollY());
        }

        currentIcon = new ImageView(getActivity());
        currentIcon.setId(6);
        FrameLayout.LayoutParams params_icon6 = new FrameLayout.LayoutParams(
                bitmap_icon6.getWidth(), bitmap_icon6.getHeight());
        params_icon6.gravity = Gravity.RIGHT;
        params_icon6.rightMargin = margin * r;
        currentIcon.setLayoutParams(params_icon6);
        currentIcon.setImageBitmap(bitmap_icon6);
        icons[5] = currentIcon;
        currentIcon.setOnClickListener(this);

        icon_line_2.addView(currentIcon);
        bg_icon.addView(icon_line_2);

        // Third row is pinned to the bottom of the grid area, so the three rows spread across its
        // height.
        FrameLayout icon_line_3 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams param_line_3 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, bitmap_icon6.getHeight());
        param_line_3.gravity = Gravity.BOTTOM;
        icon_line_3.setLayoutParams(param_line_3);

        Bitmap bitmap_icon7 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/" + "pop_icon_7.png").getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bitmap_icon7 = CommonMethod.scaleBitmap(bitmap_icon7, bitmap_icon7.getWidth() * activity.getScrollY(), bitmap_icon7.getHeight() * activity.getScrollY());
        }

        currentIcon = new ImageView(getActivity());
        currentIcon.setId(7);
        FrameLayout.LayoutParams params_icon7 = new FrameLayout.LayoutParams(
                bitmap_icon7.getWidth(), bitmap_icon7.getHeight());
        params_icon7.gravity = Gravity.LEFT;
        params_icon7.leftMargin = margin * r;
        currentIcon.setLayoutParams(params_icon7);
        currentIcon.setImageBitmap(bitmap_icon7);
        icons[6] = currentIcon;
        currentIcon.setOnClickListener(this);

        icon_line_3.addView(currentIcon);

        Bitmap bitmap_icon8 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/" + "pop_icon_8.png").getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bitmap_icon8 = CommonMethod.scaleBitmap(bitmap_icon8, bitmap_icon8.getWidth() * activity.getScrollY(), bitmap_icon8.getHeight() * activity.getScrollY());
        }

        currentIcon = new ImageView(getActivity());
        currentIcon.setId(8);

        FrameLayout.LayoutParams params_icon8 = new FrameLayout.LayoutParams(
                bitmap_icon8.getWidth(), bitmap_icon8.getHeight());
        params_icon8.gravity = Gravity.CENTER_HORIZONTAL;
        currentIcon.setLayoutParams(params_icon8);
        currentIcon.setImageBitmap(bitmap_icon8);
        icons[7] = currentIcon;
        currentIcon.setOnClickListener(this);

        icon_line_3.addView(currentIcon);

        Bitmap bitmap_icon9 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/" + "pop_icon_9.png").getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bitmap_icon9 = CommonMethod.scaleBitmap(bitmap_icon9, bitmap_icon9.getWidth() * activity.getScrollY(), bitmap_icon9.getHeight() * activity.getScrollY());
        }

        currentIcon = new ImageView(getActivity());
        currentIcon.setId(9);
        FrameLayout.LayoutParams params_icon9 = new FrameLayout.LayoutParams(bitmap_icon9.getWidth(), bitmap_icon9.getHeight());
        params_icon9.gravity = Gravity.RIGHT;
        params_icon9.rightMargin = margin * r;
        currentIcon.setLayoutParams(params_icon9);
        currentIcon.setImageBitmap(bitmap_icon9);
        icons[8] = currentIcon;
        currentIcon.setOnClickListener(this);

        icon_line_3.addView(currentIcon);
        bg_icon.addView(icon_line_3);

        bg.addView(bg_icon);

        // Button row spans the popup width at its bottom, with cancel on the left and search on
        // the right.
        FrameLayout btnLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams btnParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParam.gravity = Gravity.BOTTOM;
        btnLayout.setLayoutParams(btnParam);

        Bitmap bitmap_cancel = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/" + "pop_btn_cancel.png").getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bitmap_cancel = CommonMethod.scaleBitmap(bitmap_cancel, bitmap_cancel.getWidth() * activity.getScrollY(), bitmap_cancel.getHeight() * activity.getScrollY());
        }

        ImageView closeButton = new ImageView(getActivity());
        closeButton.setImageBitmap(bitmap_cancel);

        FrameLayout.LayoutParams btnCancelParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnCancelParam.gravity = Gravity.BOTTOM;
        btnCancelParam.leftMargin = margin * r;
        closeButton.setLayoutParams(btnCancelParam);

        // Cancel closes the popup without a category and tells the activity to hide its loading
        // dialog.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.showLoadingDialog(false);
            }
        });
        btnLayout.addView(closeButton);

        Bitmap bitmap_search = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/" + "pop_btn_search.png").getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bitmap_search = CommonMethod.scaleBitmap(bitmap_search, bitmap_search.getWidth() * activity.getScrollY(), bitmap_search.getHeight() * activity.getScrollY());
        }

        ImageView searchBtn = new ImageView(getActivity());
        searchBtn.setImageBitmap(bitmap_search);

        FrameLayout.LayoutParams btnSearchParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnSearchParam.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        btnSearchParam.rightMargin = margin * r;
        searchBtn.setLayoutParams(btnSearchParam);

        // Search needs a chosen category. If none is set, it shows an error dialog and leaves the
        // popup open. Otherwise it sets the activity's appSearchRequested flag, and "mylist"
        // filters myListShopFragment directly while any other type sends a "search_app_shop" event
        // carrying the category in the bundle; the popup is then dismissed.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (category == null || category.equals("")) {
                    String errorMsg = getResources().getString(R.string.app_search_no_selected);
                    showError(errorMsg);
                } else {
                    activity.appSearchRequested = true;
                    Bundle bundle = new Bundle();
                    bundle.putString("INDUSTRY_CATEGORY", category);
                    if(searchType.equals("mylist")){
                        activity.myListShopFragment.filterByCategory(category);
                    }else {
                        activity.onAppEvent("SelectAppDialogFragment", "search_app_shop", bundle);
                    }
                    dialog.dismiss();
                }
            }
        });
        btnLayout.addView(searchBtn);
        bg.addView(btnLayout);
        // Popup added last, so it draws over the filler view.
        v.addView(bg);

    }

    /**
     * Creates the fragment with no arguments; the caller must attach a bundle holding
     * "TYPE_SEARCH" before onCreate reads it.
     */
    public static SelectAppDialog newInstance() {
        return new SelectAppDialog();
    }

    /**
     * Allocates the nine-slot icon array and appends nine off states numbered 1..9. It appends and
     * does not reset, so it is meant to run once per instance, before buildLayout fills icons.
     */
    public void initIcons() {
        icons = new ImageView[9];
        for (int i = 1; i <= 9; i++) {
            lastIcon = new IconState();
            lastIcon.setIndex(i);
            lastIcon.setOn(false);
            iconStates.add(lastIcon);
        }
        Toast.makeText(this.getContext(),"list size : "+iconStates.toString(),Toast.LENGTH_SHORT);
    }

    /**
     * Shows a modal alert with a fixed title and one close button; setCancelable(false) on the
     * shown dialog means only that button dismisses it.
     */
    public void showError(String error) {
        String mMsgTitle = getResources().getString(R.string.error_title);
        String mButtonOk = getResources().getString(R.string.dialog_button_close);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mMsgTitle)
                .setMessage(error)
                .setPositiveButton(mButtonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show().setCancelable(false);
    }

    /**
     * Handles taps on the nine grid icons; the cancel and search buttons have their own listeners.
     * The id picks a fixed category and marks that state on; an id outside 1..9 changes nothing
     * but still repaints.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 1: {
                category = "リラク・ボディケア";
                IconState icon = iconStates.get(0);
                icon.setOn(true);
                break;
            }
            case 2: {
                category = "ビューティ";
                IconState icon = iconStates.get(1);
                icon.setOn(true);
                break;
            }
            case 3: {
                category = "医療";
                IconState icon = iconStates.get(2);
                icon.setOn(true);
                break;
            }
            case 4: {
                category = "趣味・教育";
                IconState icon = iconStates.get(3);
                icon.setOn(true);
                break;
            }
            case 5: {
                category = "暮らし・生活";
                IconState icon = iconStates.get(4);
                icon.setOn(true);
                break;
            }
            case 6: {
                category = "グルメ";
                IconState icon = iconStates.get(5);
                icon.setOn(true);
                break;
            }
            case 7: {
                category = "お出かけ・レジャー";
                IconState icon = iconStates.get(6);
                icon.setOn(true);
                break;
            }
            case 8: {
                category = "ショッピング";
                IconState icon = iconStates.get(7);
                icon.setOn(true);
                break;
            }
            case 9: {
                category = "ビジネス";
                IconState icon = iconStates.get(8);
                icon.setOn(true);
                break;
            }
        }
        // highlight the clicked icon and show the others in their normal state
        for(int j = 0; j < iconStates.size(); j++){
            if(iconStates.get(j).isOn()) {
                Bitmap bitmap_select = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/pop_icon_" + (j+1) + "_on" + ".png").getAbsolutePath());
                if (activity.getScrollY() != 1) {
                    bitmap_select = CommonMethod.scaleBitmap(bitmap_select, bitmap_select.getWidth() * activity.getScrollY(), bitmap_select.getHeight() * activity.getScrollY());
                }
                icons[j].setImageBitmap(bitmap_select);
                iconStates.get(j).setOn(false);
            }else {
                Bitmap bitmap_select = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "wagamachi/" + "pop_icon_" +(j+1) + ".png").getAbsolutePath());
                if (activity.getScrollY() != 1) {
                    bitmap_select = CommonMethod.scaleBitmap(bitmap_select, bitmap_select.getWidth() * activity.getScrollY(), bitmap_select.getHeight() * activity.getScrollY());
                }
                icons[j].setImageBitmap(bitmap_select);
            }
        }

    }

    /* 生命周期 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the dialog before the fragment shows it. Window features must be requested
        // before setContentView, and metrics and searchType must be set before buildLayout, which
        // also needs initIcons to have allocated icons. The window is full-screen and transparent,
        // and its flags let it show over the lock screen and keep the screen on.
        super.onCreate(savedInstanceState);
        activity = ((RootActivityImpl) getActivity());
        resources = getActivity().getResources();
        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_select_app_layout);
        metrics = getActivity().getResources().getDisplayMetrics();
        // getArguments() must be non-null here, so the caller has to attach arguments.
        searchType = getArguments().getString("TYPE_SEARCH");

        initIcons();
        buildLayout();
    }

    /**
     * Returns the dialog already built in onCreate, so the views from buildLayout are the ones
     * shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

    /**
     * Clears the search-in-progress flag on the host's search fragment whenever this fragment is
     * destroyed, whether it closed by cancel or by search.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.appSearchWagamachiFragment.searchInProgress = false;
    }
}
