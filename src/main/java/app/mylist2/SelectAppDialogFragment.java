/*
 * Shows a full-screen popup with a three-by-three grid of tappable icons plus cancel and search
 * buttons. The popup is built in code inside the layout dialog_select_app_layout, using image
 * files loaded from the preferences' common path and scaled by activity.getScrollY(). onCreate
 * creates the Dialog and reads the "TYPE_SEARCH" argument, then calls setupItems before
 * buildLayout, because buildLayout fills the iconViews array that setupItems allocates;
 * onCreateDialog hands back that prebuilt dialog. Tapping an icon stores a category string in
 * industry and repaints the grid so the tapped icon shows its "_on" image. The search button then
 * either filters the activity's my-list fragment or raises an app event, and onDestroy clears the
 * app-search fragment's searching flag.
 */
package app.mylist2;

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

public class SelectAppDialogFragment extends DialogFragment implements View.OnClickListener {

    int index = 0;
    /**
     * Holds one grid cell's id (1 to 9, set in setupItems) and a selected flag that onClick sets
     * for the tapped icon and clears again in the same call.
     */
    public class IconItem {
        int id;
        boolean selected;

        public boolean isSelected() {
            return selected;
        }

        public void setId2(int p_id) {
            id = p_id;
        }

        public void setSelected(boolean p_selected) {
            this.selected = p_selected;
        }
    }
    /**
     * Nine entries in row-major grid order, so items.get(i) pairs with iconViews[i] and with view
     * id i + 1.
     */
    ArrayList<IconItem> items = new ArrayList<IconItem>();


    /**
     * Created in onCreate, returned unchanged by onCreateDialog, and dismissed by the cancel and
     * search buttons.
     */
    private Dialog dialog;

    private RootActivityImpl activity;
    Resources resources;

    IconItem item;
    DisplayMetrics metrics;
    /**
     * Allocated with nine slots by setupItems and filled by buildLayout; onClick indexes it by
     * grid position 0 to 8.
     */
    ImageView[] iconViews;
    ImageView iconView;

    /**
     * Either 18 or 12, chosen in buildLayout, and always used multiplied by base as a pixel offset
     * from the popup's left or right edge.
     */
    int margin;
    /**
     * industry stays null until an icon is tapped, and the search button refuses to run while it
     * is null or empty; searchType comes from the fragment arguments.
     */
    String industry, searchType;

    boolean large = false;

    /**
     * Attaches no arguments, but onCreate reads getArguments().getString("TYPE_SEARCH"), so
     * callers need to set a Bundle carrying that key before the fragment is shown.
     */
    public static SelectAppDialogFragment newInstance() {
        return new SelectAppDialogFragment();
    }

    /**
     * items is appended to and never cleared, so each call adds nine more entries after any
     * existing ones, while iconViews is replaced by a fresh nine-slot array.
     */
    public void setupItems() {
        int i;
        iconViews = new ImageView[9];

        for (i=1; i<=9; i++) {
            item = new IconItem();
            item.setId2(i);
            item.setSelected(false);
            items.add(item);
        }

        Toast.makeText(getContext(),"list size : " + items.toString(),Toast.LENGTH_SHORT);
    }

    /**
     * Shows a modal alert over the activity, used when search is tapped with no category chosen;
     * the popup itself stays open behind it.
     */
    public void showError(String message) {
        String title = getResources().getString(R.string.error_title);
        String btn_close = getResources().getString(R.string.dialog_button_close);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btn_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        // Applied after show(), this stops back presses and outside taps from closing the alert,
        // so only the close button dismisses it.
        dialog.setCancelable(false);
    }

    /**
     * Needs activity, metrics, dialog (with its content view set) and iconViews ready, which
     * onCreate arranges before calling it; every view here is created fresh and added under
     * layout_dialog_frame.
     */
    private void buildLayout() {

        Bitmap bmp;

        // Any one of these three getZoomLevel() results switches to the larger paddings and
        // margins; every other value gets the smaller set.
        if(activity.getZoomLevel() == 480 || activity.getZoomLevel() == 540 || activity.getZoomLevel() == 1440) {
            large = true;
            margin = 18;
        }  else {
            large = false;
            margin = 12;
        }

        // Converts 1 dp to pixels, multiplies by getScrollY() and divides by baseDensity,
        // truncating toward zero. For example, 3.0 px per dp with a factor of 2 and baseDensity 3
        // gives 2. A result below 1, such as 0.75, becomes 0 and collapses every base-scaled
        // margin and padding.
        int base = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1, metrics) * activity.getScrollY() / activity.baseDensity);
        ScrollView scrollView = ((ScrollView) dialog.findViewById(R.id.scrollView1));
        // Both views come from the layout passed to setContentView in onCreate, so that call must
        // run before this method.
        FrameLayout _base_frameArea = (FrameLayout) scrollView.findViewById(R.id.layout_dialog_frame);

        RelativeLayout _calendar = new RelativeLayout(getActivity());

        // Sized from getZoomLevel() by getZoomScale() and added first, so it fixes the area the
        // popup frame is centered in and ends up drawn beneath it.
        _calendar.setLayoutParams(new RelativeLayout.LayoutParams((int) activity.getZoomLevel(), (int) activity.getZoomScale()));
        _base_frameArea.addView(_calendar);

        //POPUP FRAME
        final File popup_bg_file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"omiseapp/pop_bg.png");
        bmp = DensityImageLoader.loadBitmap(popup_bg_file.getAbsolutePath());
        // Scaling is skipped at a factor of 1; otherwise both sides are multiplied, so a 200x100
        // image at factor 2 becomes 400x200. The same pattern repeats for every image below.
        if(activity.getScrollY() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
        }
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);

        FrameLayout _frame = new FrameLayout(getActivity());

        _frame.setBackground(drawable);
        int popPaddingTop, popPaddingBottom;
        // The top padding leaves room above the grid and the bottom padding keeps the grid off the
        // frame edge; with base 2, large gives 110 and 36 pixels, small gives 80 and 24.
        if(large) {
            popPaddingTop = 55 * base;
            popPaddingBottom = 18 * base;
        } else {
            popPaddingTop = 40 * base;
            popPaddingBottom = 12 * base;
        }
        _frame.setPadding(0, popPaddingTop, 0, popPaddingBottom);

        // The frame takes exactly the scaled background bitmap's size and is centered in the frame
        // area, so the background image is not stretched.
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        pp.gravity = (Gravity.CENTER);
        _frame.setLayoutParams(pp);

        //TABLE
        final File tbl_icon_1 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_icon_1.png");
        bmp = DensityImageLoader.loadBitmap(tbl_icon_1.getAbsolutePath());
        if (activity.getScrollY() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
        }

        FrameLayout _table = new FrameLayout(getActivity());
        // Three rows of the first icon's height plus a 22 * base gap. For example, 100-pixel icons
        // with base 2 give a height of 344. All rows assume that every icon shares this height.
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bmp.getHeight() * 3 + 22 * base);
        _table.setLayoutParams(tp);

        //tr1
        FrameLayout _tr1 = new FrameLayout(getActivity());
        FrameLayout.LayoutParams tr1p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bmp.getHeight());
        _tr1.setLayoutParams(tr1p);

        //td11
        iconView = new ImageView(getActivity());
        // Ids 1 to 9 are what onClick switches on; each view sits at iconViews[id - 1].
        iconView.setId(1);

        FrameLayout.LayoutParams td11p = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        // Each row places its three icons the same way: left-aligned with a left margin,
        // horizontally centered, and right-aligned with a right margin.
        td11p.gravity = (Gravity.LEFT);
        td11p.leftMargin = margin * base;
        iconView.setLayoutParams(td11p);
        iconView.setImageBitmap(bmp);
        iconViews[0] = iconView;
        iconViews[0].setOnClickListener(this);
        _tr1.addView(iconView);

        //td12
        final File tbl_icon_2 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"omiseapp/pop_icon_2.png");
        bmp = DensityImageLoader.loadBitmap(tbl_icon_2.getAbsolutePath());
        if(activity.getScrollY() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(2);

        FrameLayout.LayoutParams td12p = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        td12p.gravity = (Gravity.CENTER_HORIZONTAL);
        iconView.setLayoutParams(td12p);
        iconView.setImageBitmap(bmp);
        iconViews[1] = iconView;
        iconViews[1].setOnClickListener(this);
        _tr1.addView(iconView);

        //td13
        final File tbl_icon_3 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"omiseapp/pop_icon_3.png");
        bmp = DensityImageLoader.loadBitmap(tbl_icon_3.getAbsolutePath());
        if(activity.getScrollY() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(3);
        FrameLayout.LayoutParams td13p = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        td13p.gravity = (Gravity.RIGHT);
        td13p.rightMargin = margin * base;
        iconView.setLayoutParams(td13p);
        iconView.setImageBitmap(bmp);
        iconViews[2] = iconView;
        iconViews[2].setOnClickListener(this);
        _tr1.addView(iconView);

        //tr2
        FrameLayout _tr2 = new FrameLayout(getActivity());
        // At this point bmp holds the third icon, so that icon's height sizes this row.
        // CENTER_VERTICAL puts the row midway in the table, between the first row at the default
        // top and the third at the bottom.
        FrameLayout.LayoutParams tr2p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bmp.getHeight());
        tr2p.gravity = (Gravity.CENTER_VERTICAL);
        _tr2.setLayoutParams(tr2p);

        //td21
        final File tbl_icon_4 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"omiseapp/pop_icon_4.png");
        bmp = DensityImageLoader.loadBitmap(tbl_icon_4.getAbsolutePath());
        if(activity.getScrollY() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
        }
        iconView = new ImageView(getActivity());
        iconView.setId(4);

        FrameLayout.LayoutParams td21p = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        td21p.gravity = (Gravity.LEFT);
        td21p.leftMargin = margin * base;
        iconView.setLayoutParams(td21p);
        iconView.setImageBitmap(bmp);
        iconViews[3] = iconView;
        iconViews[3].setOnClickListener(this);
        _tr2.addView(iconView);

        //td22
        final File tbl_icon_5 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"omiseapp/pop_icon_5.png");
        bmp = DensityImageLoader.loadBitmap(tbl_icon_5.getAbsolutePath());
        if(activity.getScrollY() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(5);

        FrameLayout.LayoutParams td22p = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        td22p.gravity = (Gravity.CENTER_HORIZONTAL);
        iconView.setLayoutParams(td22p);
        iconView.setImageBitmap(bmp);
        iconViews[4] = iconView;
        iconViews[4].setOnClickListener(this);
        _tr2.addView(iconView);

        //td23
        final File tbl_icon_6 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"omiseapp/pop_icon_6.png");
        bmp = DensityImageLoader.loadBitmap(tbl_icon_6.getAbsolutePath());
        if(activity.getScrollY() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(6);

        FrameLayout.LayoutParams td23p = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        td23p.gravity = (Gravity.RIGHT);
        td23p.rightMargin = margin * base;
        iconView.setLayoutParams(td23p);
        iconView.setImageBitmap(bmp);
        iconViews[5] = iconView;
        iconViews[5].setOnClickListener(this);
        _tr2.addView(iconView);

        // The first two rows are added here and the third row is added after it is filled;
        // FrameLayout positions them by gravity, not by the order they are added.
        _table.addView(_tr1);
        _table.addView(_tr2);

        //tr3
        FrameLayout _tr3 = new FrameLayout(getActivity());
        // bmp now holds the sixth icon, and BOTTOM gravity pins this row to the table's lower
        // edge.
        FrameLayout.LayoutParams tr3p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bmp.getHeight());
        tr3p.gravity = (Gravity.BOTTOM);
        _tr3.setLayoutParams(tr3p);

        //td31
        final File tbl_icon_7 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"omiseapp/pop_icon_7.png");
        bmp = DensityImageLoader.loadBitmap(tbl_icon_7.getAbsolutePath());
        if(activity.getScrollY() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(7);

        FrameLayout.LayoutParams td31p = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        td31p.gravity = (Gravity.LEFT);
        td31p.leftMargin = margin * base;
        iconView.setLayoutParams(td31p);
        iconView.setImageBitmap(bmp);
        iconViews[6] = iconView;
        iconViews[6].setOnClickListener(this);
        _tr3.addView(iconView);

        //td32
        final File tbl_icon_8 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"omiseapp/pop_icon_8.png");
        bmp = DensityImageLoader.loadBitmap(tbl_icon_8.getAbsolutePath());
        if(activity.getScrollY() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(8);

        FrameLayout.LayoutParams td32p = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        td32p.gravity = (Gravity.CENTER_HORIZONTAL);
        iconView.setLayoutParams(td32p);
        iconView.setImageBitmap(bmp);
        iconViews[7] = iconView;
        iconViews[7].setOnClickListener(this);
        _tr3.addView(iconView);

        //td33
        final File tbl_icon_9 = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"omiseapp/pop_icon_9.png");
        bmp = DensityImageLoader.loadBitmap(tbl_icon_9.getAbsolutePath());
        if(activity.getScrollY() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(9);

        FrameLayout.LayoutParams td33p = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        td33p.gravity = (Gravity.RIGHT);
        td33p.rightMargin = margin * base;
        iconView.setLayoutParams(td33p);

        iconView.setImageBitmap(bmp);
        iconViews[8] = iconView;
        iconViews[8].setOnClickListener(this);
        _tr3.addView(iconView);

        _table.addView(_tr3);

        _frame.addView(_table);

        //DIALOG BUTTONS
        FrameLayout buttonArea = new FrameLayout(getActivity());
        // Full width and pinned to the bottom of the popup frame, inside its bottom padding,
        // holding the cancel button at the left and the search button at the right.
        FrameLayout.LayoutParams ba = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ba.gravity = (Gravity.BOTTOM);
        buttonArea.setLayoutParams(ba);

        //CANCEL BUTTON
        final File cancelBtn = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"omiseapp/pop_btn_cancel.png");
        bmp = DensityImageLoader.loadBitmap(cancelBtn.getAbsolutePath());
        if(activity.getScrollY() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
        }

        ImageView cancel = new ImageView(getActivity());

        cancel.setImageBitmap(bmp);

        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cp.gravity = (Gravity.BOTTOM);
        cp.leftMargin = margin * base;
        cancel.setLayoutParams(cp);
        // Closes the popup and calls showLoadingDialog(false), without touching industry or the
        // search flags.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.showLoadingDialog(false);
            }
        });
        buttonArea.addView(cancel);

        //SEARCH BUTTON
        final File searchBtn = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"omiseapp/pop_btn_search.png");
        bmp = DensityImageLoader.loadBitmap(searchBtn.getAbsolutePath());
        if(activity.getScrollY() != 1) {
            bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
        }

        ImageView search = new ImageView(getActivity());

        search.setImageBitmap(bmp);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        sp.gravity = (Gravity.BOTTOM | Gravity.RIGHT);
        sp.rightMargin = margin * base;
        search.setLayoutParams(sp);

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no category chosen, an error alert is shown and the popup stays open.
                if (industry == null || industry.equals("")) {
                    String error_message = getResources().getString(R.string.app_search_no_selected);
                    showError(error_message);
                } else {
                    // Raised before either branch runs, so the flag is already set when the filter
                    // or event handler is reached.
                    activity.appSearchRequested = true;

                    Bundle params = new Bundle();
                    // The category travels under "INDUSTRY_CATEGORY"; only the onAppEvent branch
                    // uses this Bundle.
                    params.putString("INDUSTRY_CATEGORY",industry);

                    // A searchType of "mylist" filters the activity's myListShopFragment directly;
                    // any other value raises the "search_app_shop" event with the category.
                    if (searchType.equals("mylist")) {
                        activity.myListShopFragment.filterByCategory(industry);
                    } else {
                        activity.onAppEvent("SelectAppDialogFragment", "search_app_shop", params);
                    }
                    // The popup closes after either branch, but not after the error path.
                    dialog.dismiss();
                }
            }
        });
        buttonArea.addView(search);

        _frame.addView(buttonArea);

        // Added after the sized RelativeLayout, so the popup is drawn on top of it.
        _base_frameArea.addView(_frame);

    }

    /**
     * Only the nine grid icons register this listener, so view ids 1 to 9 map to items index id -
     * 1 and to a fixed category string stored in industry, replacing any earlier choice.
     */
    @Override
    public void onClick(View view) {
        IconItem ip;
        // An id outside 1 to 9 leaves industry and every flag unchanged, and the loop below then
        // repaints all nine icons with their normal images.
        switch (view.getId()) {
            case 1:
                industry = "\u30ea\u30e9\u30af\u30fb\u30dc\u30c7\u30a3\u30b1\u30a2";
                items.get(0).setSelected(true);
                break;
            case 2:
                industry = "\u30d3\u30e5\u30fc\u30c6\u30a3";
                items.get(1).setSelected(true);
                break;
            case 3:
                industry = "\u533b\u7642";
                items.get(2).setSelected(true);
                break;
            case 4:
                industry = "\u8da3\u5473\u30fb\u6559\u80b2";
                items.get(3).setSelected(true);
                break;
            case 5:
                industry = "\u66ae\u3089\u3057\u30fb\u751f\u6d3b";
                items.get(4).setSelected(true);
                break;
            case 6:
                industry = "\u30b0\u30eb\u30e1";
                items.get(5).setSelected(true);
                break;
            case 7:
                industry = "\u304a\u51fa\u304b\u3051\u30fb\u30ec\u30b8\u30e3\u30fc";
                items.get(6).setSelected(true);
                break;
            case 8:
                industry = "\u30b7\u30e7\u30c3\u30d4\u30f3\u30b0";
                items.get(7).setSelected(true);
                break;
            case 9:
                industry = "\u30d3\u30b8\u30cd\u30b9";
                items.get(8).setSelected(true);
                break;
        }

        // show the "_on" image for the tapped icon and reset its flag; the others get the normal image
        for (int i=0; i<items.size(); i++) {
            if (items.get(i).isSelected()) {
                // The file name uses the one-based grid position, so index 4 loads
                // pop_icon_5_on.png.
                final File sImage = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_icon_" + (i + 1) + "_on.png");
                Bitmap bmp = DensityImageLoader.loadBitmap(sImage.getAbsolutePath());
                if (activity.getScrollY() != 1) {
                    bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
                }
                iconViews[i].setImageBitmap(bmp);
                ip = items.get(i);

                // Because the flag is cleared right after painting, the choice is kept only in
                // industry and the images; the next tap repaints this icon with its normal image.
                ip.setSelected(false);
            } else {
                // Every unselected icon gets its normal image reloaded and rescaled on each tap,
                // not just the one that was previously highlighted.
                final File usImage = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/pop_icon_" + (i + 1) + ".png");
                Bitmap bmp = DensityImageLoader.loadBitmap(usImage.getAbsolutePath());

                if (activity.getScrollY() != 1) {
                    bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * activity.getScrollY(), bmp.getHeight() * activity.getScrollY());
                }
                iconViews[i].setImageBitmap(bmp);
            }
        }

    }

    /**
     * Builds the whole dialog here rather than in onCreateDialog. The window feature must be
     * requested before setContentView adds content, and the layout must exist before buildLayout
     * looks up its views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Fullscreen, keep-screen-on and the lock-screen flags apply only to this dialog's window,
        // not to the activity.
        dialog
                .getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog
                .getWindow()
                .addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                );
        // A transparent window background lets only the popup bitmap and the grid show over the
        // activity.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_select_app_layout);

        // buildLayout depends on these metrics for its dp-to-pixel base value, so they are read
        // before it runs.
        metrics = getActivity().getResources().getDisplayMetrics();

        Bundle args = getArguments();

        // Read before buildLayout so that the search button's handler, which compares it with
        // "mylist", can use it later.
        searchType = args.getString("TYPE_SEARCH");

        // setupItems must run first because buildLayout writes each icon into iconViews and
        // onClick reads the matching items.
        setupItems();
        buildLayout();
    }

    /**
     * DialogFragment shows whatever is returned here, which is the dialog already built and
     * populated in onCreate.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears searching on the activity's appSearchOmiseFragment when one exists, whether the
        // popup closed by cancel, by search or another way.
        AppSearchFragment appSearchFragment = activity.appSearchOmiseFragment;
        if(null != appSearchFragment) {
            appSearchFragment.searching = false;
        }
    }

}
