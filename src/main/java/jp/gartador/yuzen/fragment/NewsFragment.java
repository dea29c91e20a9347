/*
 * Shows a paged list of news items, eight rows per page, with back and next buttons, a range
 * label, a button that clears the user's news ids after a confirm dialog, and, when the session's
 * favourite-shop flag is set, a two-tab bar that switches between the full list and the favourite
 * list. onCreateView inflates the layout once and hands the fragment to a worker thread, whose
 * run() waits and then posts buildLayout followed by refreshRows to the main thread. The current
 * page lives in pageIndex and is mirrored in AppPreferences under the activity's app id; paging,
 * tab clicks and onResume read or write it and then redraw through refreshRows and
 * updatePageControls. Each row is a NewsRowView that requests its thumbnail through
 * PalletImageCallbacks, scales the result on its own thread and posts it back to its image view.
 * The shown-id lists record which image ids have already been requested, so that a repeated id
 * gets a distinct variant key.
 */
package jp.gartador.yuzen.fragment;

import app.model.ShopNewsParser;

import app.api.PalletImageCallbacks;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Implements Runnable so that onCreateView can pass the fragment itself to a new Thread, which
 * runs the delayed build in run().
 */
public class NewsFragment extends AbstractCommonFragment implements Runnable {

    /**
     * The inflated root view, cached so that a later onCreateView reuses it instead of rebuilding.
     * onDestroy sets it to null, and the task posted by run() checks for that null before building
     * anything.
     */
    RelativeLayout layout;
    /**
     * Set in onCreate from getActivity(); almost every size in this class comes from its
     * getZoomLevel(), getScrollY() and getLastTouchX() values.
     */
    RootActivityImpl activity;
    ScrollView scrollView;
    FrameLayout newsFrame;
    Resources resources;
    private final int unsetValue = -1;
    private final int unsetIndex = -1;


    /**
     * True between onPause and the next onStart. While it is true, onImageLoaded drops incoming
     * thumbnails instead of scaling them.
     */
    boolean isPaused;
    /**
     * Zero-based page number; page p covers list indexes p*8 through p*8+7. Every change is
     * written back with setPageId, and onResume reloads it from there.
     */
    int pageIndex;
    /**
     * Created only when the favourite-shop flag is set. Each read of tabBar.category sits behind
     * that flag check joined with &&, so it is never read while the bar is null.
     */
    NewsTabBar tabBar;
    /**
     * Image ids already requested by rows, one list per image slot (ids 1 to 4), created lazily in
     * bindItem. They stay filled across page changes and refreshes until onDestroy, so an id drawn
     * a second time always counts as a repeat.
     */
    private List<Integer> shownNewsIds = null;
    private List<Integer> shownFavoriteIds = null;
    private List<Integer> shownCategoryIds = null;
    private List<Integer> shownOtherIds = null;
    /**
     * Holds the current page's rows. It is created in buildLayout and emptied and refilled by each
     * refreshRows call.
     */
    TableLayout rowTable;
    TextView pageText;
    ImageButton backButton;
    ImageButton nextButton;
    ImageButton readAllButton;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Both dimensions of the returned params are MATCH_PARENT, whatever values are passed in.
     */
    private TableLayout.LayoutParams createRowParams(int width_param, int height_param) {
        return new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag passed to fragmentCallback when a row opens the detail screen or a maintenance
        // image arrives.
        fragmentTag = "NewsFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view can have only one parent, so the cached layout is detached from its previous
        // container before it is returned again; adding it while it still has a parent would
        // throw.
        if (layout != null) {
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
            return layout;
        }

        // Builds the screen when no cached layout exists. It resets the stored page to 0 and defers
        // the actual layout to run() on a worker thread.
        if (layout == null) {
            layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
            layout.setBackgroundColor(Color.WHITE);
            AppPreferences.getInstance(activity.getApplicationContext()).setPageId(activity.appId, 0);
            new Thread(this).start();
        }

        return layout;
    }

    @Override
    public void onDestroy() {
        // Empties and drops the root layout. Because layout becomes null, a build task still
        // waiting on the main thread will only hide the loading dialog.
        if (layout != null){
            layout.removeAllViews();
            layout = null;
        }
        // Clears every shown-id list, so a recreated fragment treats all image ids as new again.
        if (shownNewsIds != null) {
            shownNewsIds.clear();
            shownNewsIds = null;
        }
        if (shownFavoriteIds != null) {
            shownFavoriteIds.clear();
            shownFavoriteIds = null;
        }
        if (shownCategoryIds != null) {
            shownCategoryIds.clear();
            shownCategoryIds = null;
        }
        if (shownOtherIds != null) {
            shownOtherIds.clear();
            shownOtherIds = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Paired with onStart, which sets the flag back to false; onResume does not touch it.
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.activity == null) {
            return;
        }

        // Returns right away when no activity is attached; otherwise it clears the activity's
        // pending flag and syncs its order state before setting up the navigation bar.
        this.activity.clearPendingFlag();

        this.activity.syncOrderState();

        // leftMenuType and rightMenuType select the nav icons and click handlers when they are
        // zero or more. When they are negative, defaults are used: 0 on the left and 2 on the
        // right.
        NavigationFragment navMenu = this.activity.fragmentV2;
        if (navMenu != null) {
            if (leftMenuType >= 0) {
                this.activity.fragmentV2.setNavIcon(leftMenuType,0);
                this.activity.fragmentV2.setNavClickListener(leftMenuType, 0);
            } else {
                this.activity.fragmentV2.setLeftNavIcon(0);
                this.activity.fragmentV2.setLeftClickListener(0);
            }
            if (rightMenuType >= 0) {
                this.activity.fragmentV2.setNavIcon(rightMenuType,1);
                this.activity.fragmentV2.setNavClickListener(rightMenuType, 1);
            } else {
                this.activity.fragmentV2.setRightNavIcon(2);
                this.activity.fragmentV2.setRightClickListener(2);
            }
        }
        // While this screen is showing, the activity's main fragment is hidden whenever one
        // exists.
        if (this.activity.mainFragment != null) {
            this.activity.setFragmentVisible(false);
        }
        // Reloads the stored page, so paging done before a pause is kept. On first creation the
        // stored value was just reset to 0 in onCreateView.
        pageIndex = AppPreferences.getInstance(activity.getApplicationContext()).getPageId(activity.appId);
        // Redraws only if the table already holds rows. On the first resume rowTable is still
        // null, because the worker's posted task has not built it yet; that task does the first
        // draw itself.
        if ((rowTable != null) && (rowTable.getChildCount() != 0)) {
            if (rowTable != null) {
                refreshRows();
            }
        }

        AnalyticsTracker.trackScreen(activity.getAnalytics(), getString(R.string.ga_news), this.getClass().getName());
    }

    public void onStart() {
        super.onStart();
        // Lets thumbnails through again after a pause, because onImageLoaded checks this flag.
        isPaused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void run() {
        try {
            // Runs on the worker thread started in onCreateView. After a 400 ms wait, all view
            // work is posted to the main looper, since views may only be touched on the main
            // thread. If the sleep is interrupted, nothing is posted.
            Thread.sleep(400);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been destroyed during the wait, which leaves layout
                    // null. In that case only the loading dialog is dismissed.
                    if (layout == null) {
                        activity.showLoadingDialog(false);
                        return;
                    }
                    // buildLayout must run first: it creates rowTable, the page label and the
                    // buttons that refreshRows and updatePageControls use. Only after that does
                    // refreshRows fill the first page.
                    buildLayout();
                    refreshRows();
                    activity.showLoadingDialog(false);
                    if (activity != null && activity.fragmentV2 != null) {
                        activity.startBackgroundTask(true);
                    }

                    // Sends a single screen-log entry "4" after the first build.
                    List<String> logs = Arrays.asList(new String[]{"4"});
                    sendScreenLog(getActivity(), logs);
                }
            };
            mainHandler.post(myRunnable);
        } catch (Exception e) {
            return;
        }
    }


    /**
     * Creates every view under the list. The row table goes into news_frame inside scrollView1.
     * The tab bar, footer image, back and next buttons, page label and clear button go onto the
     * root RelativeLayout. At the end it sets the label and the button states for the current
     * page.
     */
    private void buildLayout() {

        scrollView = layout.findViewById(R.id.scrollView1);
        newsFrame = scrollView.findViewById(R.id.news_frame);
        Bitmap bitmap;
        // The product of the activity's getLastTouchX and getScrollY. It sets the side margins of
        // the back and next buttons and the label's bottom margin. For example, a product of 0.5
        // gives a 50 px button margin and an 18 px label margin.
        float padding = activity.getLastTouchX() * activity.getScrollY();

        rowTable = new TableLayout(getActivity());
        float y_offset = 0.0F;
        // The tab bar exists only under the favourite-shop flag. Its height becomes the table's
        // top margin so that the first row is not covered. Its own top alignment is set inside
        // buildTabs.
        if (RootActivityImpl.appSession.isFavoriteShopFlag()) {
            tabBar = new NewsTabBar(getActivity());
            tabBar.buildTabs();
            layout.addView(tabBar);
            RelativeLayout.LayoutParams tabParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            y_offset = (float) tabBar.tabHeight;
        }
        AppPreferences pref = AppPreferences.getInstance(activity.getApplicationContext());
        // Footer and button images are loaded from files under the common asset path, not from app
        // resources.
        File footerBg = new File(pref.getUrlCommonCommon() + "news/news_footer_bg.png");
        bitmap = DensityImageLoader.loadBitmap(footerBg.getAbsolutePath());
        // Each image is scaled by getScrollY when that value is not 1.0; for example, 1.5 turns a
        // 100x40 image into 150x60. The same rule is used for every bitmap in this class.
        if (activity.getScrollY() != 1.0F) {
            bitmap = CommonMethod.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getScrollY(),
                    bitmap.getHeight() * activity.getScrollY());
        }

        // The table's width is getZoomLevel() in pixels. Its bottom margin equals the scaled
        // footer's height, so the last row stays above the footer strip.
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(
                (int) (activity.getZoomLevel()),
                ViewGroup.LayoutParams.MATCH_PARENT);
        rowParams.topMargin = (int) y_offset;
        // This uses the footer bitmap, read before the variable is reused for the button icons
        // below.
        rowParams.bottomMargin = bitmap.getHeight();
        rowTable.setLayoutParams(rowParams);
        newsFrame.addView(rowTable);

        ImageView footerImage = new ImageView(getActivity());
        footerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        footerImage.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footerImage.setLayoutParams(footerParams);
        layout.addView(footerImage);

        File backIcon = new File(pref.getUrlCommonCommon() + "menu/menu_controll_back.png");
        bitmap = DensityImageLoader.loadBitmap(backIcon.getAbsolutePath());

        if (activity.getScrollY() != 1.0F) {
            bitmap = CommonMethod.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getScrollY(),
                    bitmap.getHeight() * activity.getScrollY());
        }

        backButton = new ImageButton(getActivity());
        // View.setBackground exists only from API 16; older devices fall back to the deprecated
        // setBackgroundDrawable. Both clear the button's default background so that only the icon
        // shows.
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
            backButton.setBackgroundDrawable(null);
        } else {
            backButton.setBackground(null);
        }
        backButton.setImageBitmap(bitmap);
        // The listener is fixed here, but whether a click can happen is decided by setEnabled in
        // updatePageControls.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goPrevPage();
            }
        });

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The same margin is used on the back button's left and the next button's right, so the
        // two sit at mirrored positions.
        int margin = (int) (padding * 100.0F);
        backParams.setMargins(margin, 0, 0, 0);
        backButton.setLayoutParams(backParams);
        layout.addView(backButton);

        pageText = new TextView(getActivity());
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
            pageText.setBackgroundDrawable(null);
        } else {
            pageText.setBackground(null);
        }
        pageText.setTextColor(Color.BLACK);
        // The size is truncated to whole units; for example, a getScrollY of 1.5 gives 22.
        pageText.setTextSize((int) (activity.getScrollY() * 15.0F));
        pageText.setGravity(Gravity.CENTER);
        // A placeholder text that updatePageControls replaces at the end of buildLayout.
        pageText.setText("text");

        RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Lifts the label by 37 times the padding product above the bottom edge, into the footer
        // band between the two arrow buttons.
        pageParams.setMargins(0, 0, 0, (int) (37.0F * padding));
        pageText.setLayoutParams(pageParams);
        layout.addView(pageText);

        File nextIcon = new File(pref.getUrlCommonCommon() + "menu/menu_controll_next_disabled.png");
        bitmap = DensityImageLoader.loadBitmap(nextIcon.getAbsolutePath());

        if (activity.getScrollY() != 1.0F) {
            bitmap = CommonMethod.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getScrollY(),
                    bitmap.getHeight() * activity.getScrollY());
        }

        nextButton = new ImageButton(getActivity());
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
            nextButton.setBackgroundDrawable(null);
        } else {
            nextButton.setBackground(null);
        }
        nextButton.setImageBitmap(bitmap);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goNextPage();
            }
        });

        RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The next button is aligned to the parent's right and bottom. The clear button further
        // down uses the same rules without a margin.
        nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextParams.setMargins(0, 0, margin, 0);
        nextButton.setLayoutParams(nextParams);
        layout.addView(nextButton);

        pref = AppPreferences.getInstance(activity.getApplicationContext());
        File readIcon = new File(pref.getUrlCommonCommon() + "news/news_btn_read.png");
        bitmap = DensityImageLoader.loadBitmap(readIcon.getAbsolutePath());

        if (activity.getScrollY() != 1.0F) {
            bitmap = CommonMethod.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getScrollY(),
                    bitmap.getHeight() * activity.getScrollY());
        }

        readAllButton = new ImageButton(getActivity());
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
            readAllButton.setBackgroundDrawable(null);
        } else {
            readAllButton.setBackground(null);
        }
        readAllButton.setImageBitmap(bitmap);
        // The button starts disabled when the user has no news ids to clear.
        int newsCount = RootActivityImpl.userInfo.newsIds.size();
        if (newsCount <= 0) {
            readAllButton.setEnabled(false);
        } else {
            readAllButton.setEnabled(true);
        }
        readAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog is not cancelable, so it closes only through its two buttons. Each
                // button dismisses it and then shows a centred custom toast built from the same
                // inflated toast view.
                final Dialog dialog = new Dialog(NewsFragment.this.getContext());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.custom_dialog_read_all_news, null);
                dialog.setContentView(dialogLayout);
                // The dialog is two thirds of getZoomLevel() wide; for example, 720 gives 480.
                int dialogWidth = (int) (activity.getZoomLevel() * 2.0F) / 3;
                dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCancelable(false);
                // Inflated once per dialog and shared by both handlers. Only one of them can run,
                // because either one dismisses the dialog.
                final View toastLayout = getActivity().getLayoutInflater().inflate(R.layout.custom_toast_read_all_news, null);
                ((Button) dialogLayout.findViewById(R.id.btn_dialog_yes)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Clears the user's news id list, then redraws the rows so their
                        // backgrounds are recomputed. It also resets the left nav icon, sends a
                        // "news" flag event and disables the button, since the list is now empty.
                        RootActivityImpl.userInfo.newsIds.clear();
                        refreshRows();
                        activity.fragmentV2.setLeftNavIcon(0);
                        activity.sendTrueFlagEvent("news");
                        readAllButton.setEnabled(false);
                        TextView titleText = toastLayout.findViewById(R.id.tv_title_toast);
                        titleText.setText(getResources().getString(R.string.title_button_yes));
                        TextView messageText = toastLayout.findViewById(R.id.tv_message_toast);
                        messageText.setText(getResources().getString(R.string.message_button_yes));
                        Toast toast = new Toast(getContext());
                        toast.setView(toastLayout);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
                ((Button) dialogLayout.findViewById(R.id.btn_dialog_no)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        TextView titleText = toastLayout.findViewById(R.id.tv_title_toast);
                        titleText.setText(getResources().getString(R.string.title_button_no));
                        TextView messageText = toastLayout.findViewById(R.id.tv_message_toast);
                        messageText.setText(getResources().getString(R.string.message_button_no));
                        Toast toast = new Toast(getContext());
                        toast.setView(toastLayout);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
                dialog.show();
            }
        });
        RelativeLayout.LayoutParams readParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        readParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        readParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        readAllButton.setLayoutParams(readParams);
        layout.addView(readAllButton);
        updatePageControls();
    }

    private void goPrevPage() {
        // On page 0 the index stays as it is, but the rows and controls are still redrawn.
        if (pageIndex > 0) {
            pageIndex--;
            AppPreferences.getInstance(activity.getApplicationContext()).setPageId(activity.appId, pageIndex);
        }
        refreshRows();
        updatePageControls();
    }

    private void goNextPage() {
        // Goes forward only while the current page's 1-based start index plus 8 stays within the
        // list size. With 9 items on page 0, 1+8=9 is not over 9, so the index moves to page 1.
        // With exactly 8 items, 9>8 returns without redrawing.
        int startIdx = pageIndex * 8 + 1;
        int newsSize = RootActivityImpl.newsRepository.getItems().size();
        // In the favourite tab (category 2), page counts use the favourite list instead of the
        // full list.
        if (RootActivityImpl.appSession.isFavoriteShopFlag() && tabBar.category == 2) {
            newsSize = RootActivityImpl.newsRepository.getFavoriteItems().size();
        }
        if ((startIdx + 8) > newsSize) {
            return;
        } else if (startIdx < newsSize){
            pageIndex ++;
            AppPreferences.getInstance(activity.getApplicationContext()).setPageId(activity.appId, pageIndex);

        }
        refreshRows();
        updatePageControls();
    }

    // Pages hold eight rows; the range shown to the user is 1-based.
    private void updatePageControls() {
        int startIdx = (pageIndex * 8) + 1;
        int endIdx = (pageIndex * 8) + 8;

        int newsCount = RootActivityImpl.newsRepository.getItems().size();
        if (RootActivityImpl.appSession.isFavoriteShopFlag() && tabBar.category == 2) {
            newsCount = RootActivityImpl.newsRepository.getFavoriteItems().size();
        }
        // Clamps the range to the list size. With 12 items on page 1 the range is 9 to 12. With an
        // empty list both ends become 0.
        if (endIdx > newsCount) {
            endIdx = newsCount;
        }
        if (startIdx > endIdx) {
            startIdx = endIdx;
        }
        String unitBefore = resources.getString(R.string.table_unit_before);
        String unitAfter = resources.getString(R.string.table_unit_after);
        String rangeText;
        // Locales that do not contain ja or th and are not zh_TW or yo get a space between the
        // unit-before text and the total. For the others the two are joined directly.
        if (! Locale.getDefault().toString().contains("ja") && ! Locale.getDefault().toString().equals("zh_TW") && !Locale.getDefault().toString().contains("th") && ! Locale.getDefault().toString().equals("yo") ) {
             rangeText = startIdx + "\uFF5E" + endIdx + "\uFF08" + unitBefore + " " + newsCount + unitAfter + "\uFF09";
        } else {
             rangeText = startIdx + "\uFF5E" + endIdx + "\uFF08" + unitBefore +  newsCount + unitAfter + "\uFF09";
        }
        pageText.setText(rangeText);

        AppPreferences pref;
        Bitmap bmp;
        // The back arrow is disabled and swaps to its disabled image only on page 0.
        if (pageIndex == 0) {
            pref = AppPreferences.getInstance(activity.getApplicationContext());
            bmp = DensityImageLoader.loadBitmap(new File(pref.getUrlCommonCommon() + "menu/menu_controll_back_disabled.png").getAbsolutePath());
            backButton.setEnabled(false);
        } else {
            pref = AppPreferences.getInstance(activity.getApplicationContext());
            bmp = DensityImageLoader.loadBitmap(new File(pref.getUrlCommonCommon() + "menu/menu_controll_back.png").getAbsolutePath());
            backButton.setEnabled(true);
        }
        if (activity.getScrollY() != 1.0F) {
            bmp = CommonMethod.scaleBitmap(bmp,
                    bmp.getWidth() * activity.getScrollY(),
                    bmp.getHeight() * activity.getScrollY());
        }
        backButton.setImageBitmap(bmp);

        // Next is disabled when the clamped end equals the list size. This covers the last page
        // and also an empty list, where both are 0.
        if (endIdx == newsCount) {
            pref = AppPreferences.getInstance(activity.getApplicationContext());
            bmp = DensityImageLoader.loadBitmap(pref.getUrlCommonCommon() + "menu/menu_controll_next_disabled.png");
            nextButton.setEnabled(false);
        } else {
            pref = AppPreferences.getInstance(activity.getApplicationContext());
            bmp = DensityImageLoader.loadBitmap(pref.getUrlCommonCommon() + "menu/menu_controll_next.png");
            nextButton.setEnabled(true);
        }
        if (activity.getScrollY() != 1.0F) {
            bmp = CommonMethod.scaleBitmap(bmp,
                    bmp.getWidth() * activity.getScrollY(),
                    bmp.getHeight() * activity.getScrollY());
        }
        nextButton.setImageBitmap(bmp);
    }

    private void refreshRows() {
        // Drops the old rows, then asks the VM for a garbage collection so that detached rows may
        // be finalized and their thumbnails recycled. The VM may ignore the request.
        rowTable.removeAllViews();
        System.gc();
        // Computes the same clamped 1-based range as updatePageControls before building the rows.
        int startIdx = (pageIndex * 8) + 1;
        int endIdx = (pageIndex * 8) + 8;
        int newsCount = RootActivityImpl.newsRepository.getItems().size();
        if (RootActivityImpl.appSession.isFavoriteShopFlag() && tabBar.category == 2) {
            newsCount = RootActivityImpl.newsRepository.getFavoriteItems().size();
        }
        if (endIdx > newsCount) {
            endIdx = newsCount;
        }
        if (startIdx > endIdx) {
            startIdx = endIdx;
        }
        // The number of rows to draw. It is one more than endIdx minus startIdx, except on an
        // empty list, where both are 0 and the count stays 0. Page 0 of 20 items gives 1 to 8, so
        // 8 rows.
        int count = endIdx - startIdx;
        if (endIdx == startIdx && startIdx != 0) {
            count = 1;
        } else if (startIdx != 0) {
            count++;
        }
        // The loop goes over zero-based indexes from startIdx-1 to limit-1. For page 1 of 12
        // items: count is 4 and limit is 12, so it visits 8 through 11.
        int limit = count + (pageIndex * 8);
        for (int i = startIdx - 1; i < limit; i++) {
            // On an empty list the loop starts at -1, and this guard keeps that index from being
            // bound.
            if (i >= 0) {
                NewsRowView rowView = new NewsRowView(getActivity());
                // Each row is bound to its absolute list index, not its position on the page.
                // Background striping and variant keys therefore continue across pages.
                TableRow row = rowView.bindItem(i);
                rowTable.addView(row, createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        rowTable.invalidate();
    }






    /**
     * A single list row holding a thumbnail and a text column. It is also the image loader's
     * listener and, as a Runnable, the worker that scales the loaded thumbnail.
     */
    private class NewsRowView extends TableRow implements PalletImageCallbacks.ImageLoadListener, Runnable {

        ImageView thumbnailView;
        PalletImageCallbacks imageLoader;
        Bitmap pendingBitmap;
        /**
         * When the row is collected, it detaches from the loader, clears the image view, and
         * recycles any bitmap it still holds, so their memory does not wait for further
         * collections.
         */
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            } finally {
                imageLoader.setListener(null);
                if (thumbnailView != null) {
                    if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
                        thumbnailView.setBackgroundDrawable(null);
                    } else {
                        thumbnailView.setBackground(null);
                    }
                    thumbnailView.setImageBitmap(null);
                    thumbnailView = null;
                }
                if (pendingBitmap != null) {
                    pendingBitmap.recycle();
                    pendingBitmap = null;
                }
            }
        }

        @Override
        public void onImageLoaded(Bitmap bmp, String imageId) {
            // The image id "maintenance" is a signal, not a thumbnail. It goes to the fragment
            // callback as a special action, and no image is shown.
            if (imageId.equals("maintenance")) {
                fragmentCallback.handleSpecialAction(fragmentTag,"maintenance", null);
                return;
            }
            Bitmap rawBitmap = bmp;
            if (rawBitmap == null) {
                return;
            }
            // Images that arrive while the fragment is paused are dropped. The row keeps whatever
            // it showed before.
            if (isPaused) {
                return;
            }
            // Stored in a field so that this row's run() on the new thread can scale it and the
            // posted task can set it.
            pendingBitmap = rawBitmap;
            new Thread(this).start();
        }

        // Scales the loaded thumbnail off the main thread, then shows it.
        public void run() {
            try {
                // The target is the thumbnail box size, getZoomLevel()*0.281 truncated. The
                // smaller of the two ratios keeps the aspect ratio while fitting the box, and the
                // zoom bucket then multiplies it. Example: zoom 720 gives a target of 202; a
                // 400x300 image gives ratios 0.505 and 0.673, uses 0.505, and with factor 2
                // becomes 404x303. The CENTER_INSIDE image view shrinks it back into its 202 px
                // square when drawing.
                float targetSize = (int) (activity.getZoomLevel() * 0.281);
                float widthScale = targetSize / pendingBitmap.getWidth();
                float heightScale = targetSize / pendingBitmap.getHeight();
                float zoom = activity.getZoomLevel();
                final float scaleFactor;
                // Zoom 540 or less uses factor 3, up to 800 uses 2, and above 800 uses 1.5.
                if (zoom <= 540.0F) {
                    scaleFactor = 3.0F;
                } else if (zoom <= 800.0F && zoom > 540.0F) {
                    scaleFactor = 2.0F;
                } else {
                    scaleFactor = 1.5F;
                }
                float finalScale = Math.min(widthScale, heightScale);
                // The ratio is zero only when the target truncates to 0. Scaling is skipped then,
                // and the original bitmap is shown.
                if (finalScale != 0.0F) {
                    pendingBitmap = CommonMethod.scaleBitmap(
                            pendingBitmap,
                            pendingBitmap.getWidth() * finalScale * scaleFactor,
                            pendingBitmap.getHeight() * finalScale * scaleFactor);
                }
                // Setting the bitmap is posted to the main looper, because this code runs on a
                // worker thread. If the row's view was cleared in finalize, nothing is set. Any
                // exception during scaling ends the thread without showing the image.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable task = new Runnable() {
                    public void run() {
                        if (thumbnailView != null) {
                            thumbnailView.setImageBitmap(null);
                            thumbnailView.setImageBitmap(pendingBitmap);
                        }
                    }
                };
                mainHandler.post(task);
            } catch (Exception ex) {
                return;
            }
        }

        public NewsRowView(Context context) {
            super(context);
            // Each row has its own loader, set to keep image size and to report back to this row.
            imageLoader = new PalletImageCallbacks(getActivity());
            imageLoader.keepSize = true;
            imageLoader.setListener(this);
        }

        private TableRow bindItem(int index) {
            // Chooses the favourite list only when the flag is set and the favourite tab is
            // active. The index must be within that list, which refreshRows guarantees by clamping
            // to its size.
            List<?> newsList = RootActivityImpl.appSession.isFavoriteShopFlag() && tabBar.category == 2 ? RootActivityImpl.newsRepository.getFavoriteItems() : RootActivityImpl.newsRepository.getItems();
            ShopNewsParser.NewsItem news = (ShopNewsParser.NewsItem) newsList.get(index);
            // A null entry yields an empty row with no views and no click handler.
            if (news == null) {
                return this;
            }
            // Row sizes are fractions of getZoomLevel(). At 720 the padding is 14 and the
            // thumbnail box is 202 px square.
            int padding = (int) (activity.getZoomLevel() * 0.02);
            thumbnailView = new ImageView(getActivity());
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int imageSize = (int) (activity.getZoomLevel() * 0.281);

            // Only the first positive id among slots 1 to 4 is used. Each slot has its own
            // shown-id list. If no slot is positive, a local placeholder image is shown instead.
            int imageId = news.getImageId();
            boolean postProcess = false;
            String cacheKey;
            if (imageId > 0) {
                if (shownNewsIds == null) {
                    shownNewsIds = new ArrayList<>();
                }
                if (shownNewsIds.contains(news.getImageId())) {
                    postProcess = true;
                }
                cacheKey = String.valueOf(news.getImageId());
                // A repeated id gets a variant key of the id plus the row index, so id 50 drawn
                // again at index 3 uses "53". The cache key stays the plain id.
                String variantKey = postProcess ? String.valueOf(news.getImageId() + index) : cacheKey;
                imageLoader.requestImageWithContext(getActivity(), cacheKey, variantKey, activity);
                shownNewsIds.add(news.getImageId());
            } else if (news.getImageId2() > 0) {
                if (shownFavoriteIds == null) {
                    shownFavoriteIds = new ArrayList<>();
                }
                if (shownFavoriteIds.contains(news.getImageId2())) {
                    postProcess = true;
                }
                cacheKey = String.valueOf(news.getImageId2());
                String variantKey = postProcess ? String.valueOf(news.getImageId2() + index) : cacheKey;
                imageLoader.requestImageWithContext(getActivity(), cacheKey, variantKey, activity);
                shownFavoriteIds.add(news.getImageId2());
            } else if (news.getImageId3() > 0) {
                if (shownCategoryIds == null) {
                    shownCategoryIds = new ArrayList<>();
                }
                if (shownCategoryIds.contains(news.getImageId3())) {
                    postProcess = true;
                }
                cacheKey = String.valueOf(news.getImageId3());
                String variantKey = postProcess ? String.valueOf(news.getImageId3() + index) : cacheKey;
                imageLoader.requestImageWithContext(getActivity(), cacheKey, variantKey, activity);
                shownCategoryIds.add(news.getImageId3());
            } else if (news.getImageId4() > 0) {
                if (shownOtherIds == null) {
                    shownOtherIds = new ArrayList<>();
                }
                if (shownOtherIds.contains(news.getImageId4())) {
                    postProcess = true;
                }
                cacheKey = String.valueOf(news.getImageId4());
                String variantKey = postProcess ? String.valueOf(news.getImageId4() + index) : cacheKey;
                imageLoader.requestImageWithContext(getActivity(), cacheKey, variantKey, activity);
                shownOtherIds.add(news.getImageId4());
            } else {
                // The placeholder is resized to the square box only when getScrollY is not 1.0.
                // Otherwise it keeps its file size, and CENTER_INSIDE fits it.
                AppPreferences pref = AppPreferences.getInstance(activity.getApplicationContext());
                Bitmap placeholder = DensityImageLoader.loadBitmap(new File(pref.getUrlCommonCommon() + "news/news_list_no_img.png").getAbsolutePath());
                if (activity.getScrollY() != 1.0F) {
                    placeholder = CommonMethod.scaleBitmap(placeholder, (double) imageSize, (double) imageSize);
                }
                thumbnailView.setImageBitmap(null);
                thumbnailView.setImageBitmap(placeholder);
            }

            // The text column is built before the views are added. The thumbnail always goes in
            // first, so it sits left of the text.
            LinearLayout textColumn = buildTextColumn(index);
            LayoutParams imgParams = new LayoutParams(imageSize, imageSize);
            imgParams.setMargins(padding, padding, padding / 2, padding);
            addView(thumbnailView, imgParams);

            // The text column is 0.67 of getZoomLevel() wide, for example 482 at 720. Its vertical
            // margins are half the thumbnail's.
            LayoutParams textParams = new LayoutParams((int) (activity.getZoomLevel() * 0.67), ViewGroup.LayoutParams.MATCH_PARENT);
            textParams.setMargins(padding / 2, padding / 2, padding, padding / 2);
            addView(textColumn, textParams);

            AppPreferences pref;
            Bitmap bg;
            BitmapDrawable bgDrawable;
            // Items the user info reports as unread get the pink background. Read items alternate
            // white and gray by the parity of the absolute index, so index 8 on page 1 is white
            // like index 0.
            if (! RootActivityImpl.userInfo.isUnread(news.getItemId())) {
                if (index % 2 == 0) {
                    pref = AppPreferences.getInstance(activity.getApplicationContext());
                    bg = DensityImageLoader.loadBitmap(new File(pref.getUrlCommonCommon() + "news/news_list_bg_white.png").getAbsolutePath());
                    bgDrawable = new BitmapDrawable(resources, bg);
                    if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() >= 16) {
                        setBackground(bgDrawable);
                    } else {
                        setBackgroundDrawable(bgDrawable);
                    }
                } else {
                    pref = AppPreferences.getInstance(activity.getApplicationContext());
                    bg = DensityImageLoader.loadBitmap(new File(pref.getUrlCommonCommon() + "news/news_list_bg_gray.png").getAbsolutePath());
                    bgDrawable = new BitmapDrawable(resources, bg);
                    if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() >= 16) {
                        setBackground(bgDrawable);
                    } else {
                        setBackgroundDrawable(bgDrawable);
                    }
                }
            } else {
                pref = AppPreferences.getInstance(activity.getApplicationContext());
                bg = DensityImageLoader.loadBitmap(new File(pref.getUrlCommonCommon() + "news/news_list_bg_pink.png").getAbsolutePath());
                bgDrawable = new BitmapDrawable(resources, bg);
                if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() >= 16) {
                    setBackground(bgDrawable);
                } else {
                    setBackgroundDrawable(bgDrawable);
                }
            }

            // Built once as year/month/day with no zero padding and captured by the click handler,
            // together with the item id.
            String date = news.getReserveYear() + "/" + news.getReserveMonth() + "/" + news.getReserveDate();
            int itemId = news.getItemId();

            setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    args.putString("NEWS_DATE", date);
                    args.putInt("NEWS_ID", itemId);
                    // The category is added only when tabs exist, so the detail screen receives 1
                    // or 2 from the active tab.
                    if (RootActivityImpl.appSession.isFavoriteShopFlag()) {
                        args.putInt("NEWS_CATEGORY", tabBar.category);
                    }
                    fragmentCallback.moveFragment(fragmentTag, "move_news_detail", args);
                }
            });
            return this;
        }

        private LinearLayout buildTextColumn(int index) {
            // Ten density-independent pixels turned into pixels, for example 20 at density 2. Half
            // of it sets the arrow's bottom margin.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0F, getActivity().getResources().getDisplayMetrics());
            List<?> newsList = RootActivityImpl.appSession.isFavoriteShopFlag() && tabBar.category == 2 ? RootActivityImpl.newsRepository.getFavoriteItems() : RootActivityImpl.newsRepository.getItems();
            ShopNewsParser.NewsItem news = (ShopNewsParser.NewsItem) newsList.get(index);
            if (news == null) {
                return this;
            }
            // The same getLastTouchX times getScrollY product as in buildLayout. Ten times it
            // gives the top margin of both text lines.
            float padding = activity.getLastTouchX() * activity.getScrollY();
            LinearLayout column = new LinearLayout(getActivity());
            column.setOrientation(LinearLayout.VERTICAL);

            TextView titleView = new TextView(getActivity());
            titleView.setTextSize((int) (activity.getScrollY() * 12.0F));
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTextColor(Color.BLACK);
            // The title's line cut is applied after the first layout pass, when its width is
            // known. The listener removes itself first, so the cut to three lines runs only once.
            titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    titleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    CommonMethod.ellipsizeLines(titleView, 3, TextUtils.TruncateAt.END);
                }
            });
            titleView.setText(news.getTitle());

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = (int) (10.0F * padding);
            titleView.setLayoutParams(titleParams);
            column.addView(titleView);
            titleView.invalidate();

            TextView contentView = new TextView(getActivity());
            contentView.setTextSize((int) (activity.getScrollY() * 10.0F));
            contentView.setSingleLine(false);
            // Body text is limited to two lines both by maxLines and by the same one-time cut
            // after layout.
            contentView.setMaxLines(2);
            contentView.setEllipsize(TextUtils.TruncateAt.END);
            contentView.setTextColor(Color.rgb(170, 170, 170));
            contentView.setText(news.getContent());
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    CommonMethod.ellipsizeLines(contentView, 2, TextUtils.TruncateAt.END);
                }
            });

            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentParams.topMargin = titleParams.topMargin;
            contentView.setLayoutParams(contentParams);
            column.addView(contentView);
            contentView.invalidate();

            FrameLayout dateFrame = new FrameLayout(getActivity());
            LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The date frame takes the full text column width, so its contents can be anchored at
            // the column's lower right edge.
            dateFrame.setLayoutParams(new LinearLayout.LayoutParams((int) (activity.getZoomLevel() * 0.67), ViewGroup.LayoutParams.MATCH_PARENT));

            TextView dateView = new TextView(getActivity());
            dateView.setTextColor(Color.BLACK);
            dateView.setGravity(Gravity.BOTTOM | Gravity.END);
            dateView.setText(news.getDateText());
            dateView.setTextSize((int) (activity.getScrollY() * 10.0F));
            FrameLayout.LayoutParams dateViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // This pins the date and the arrow to the lower right corner of the frame.
            dateViewParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            dateViewParams.bottomMargin = (int) (activity.getZoomLevel() * 0.011);
            // The date's right margin is larger than the arrow's by 20 times the padding product.
            // This keeps the text left of the arrow that shares the corner.
            dateViewParams.rightMargin = (int) ((padding * 20.0F) + activity.getZoomLevel() * 0.01);
            dateView.setLayoutParams(dateViewParams);
            dateFrame.addView(dateView);
            column.addView(dateFrame);

            AppPreferences pref = AppPreferences.getInstance(activity.getApplicationContext());
            Bitmap arrow = DensityImageLoader.loadBitmap(new File(pref.getUrlCommonCommon() + "news/news_list_arrow.png").getAbsolutePath());
            if (activity.getScrollY() != 1.0F) {
                arrow = CommonMethod.scaleBitmap(arrow,
                        arrow.getWidth() * activity.getScrollY(),
                        arrow.getHeight() * activity.getScrollY());
            }

            ImageView arrowView = new ImageView(getActivity());
            arrowView.setImageBitmap(arrow);
            // The arrow view is sized to the scaled bitmap, so it grows with getScrollY like the
            // other icons.
            FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(arrow.getWidth(), arrow.getHeight());
            arrowParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            arrowParams.bottomMargin = margin / 2;
            arrowParams.rightMargin = (int) (activity.getZoomLevel() * 0.01);
            arrowView.setLayoutParams(arrowParams);
            dateFrame.addView(arrowView);
            return column;
        }

    }

    /**
     * The two-tab strip shown under the favourite-shop flag. Its category value (1 for the first
     * tab, 2 for the favourite tab) decides which list the paging and row code read.
     */
    private class NewsTabBar extends LinearLayout {
        ImageButton newTabButton;
        ImageButton favoriteTabButton;
        /**
         * Filled by buildTabs with the strip's effective height, which buildLayout uses as the
         * table's top margin.
         */
        float tabHeight = 0.0F;
        /**
         * Starts at 1, matching the first tab being the selected one at build time.
         */
        int category = 1;

        public NewsTabBar(Context context) {
            super(context);
        }

        /**
         * Builds both tab buttons from images under getUrlCommon() and attaches the strip to the
         * top of the root layout. It returns the bar itself.
         */
        public LinearLayout buildTabs() {
            Bitmap tabBg;
            AppPreferences pref = AppPreferences.getInstance(activity.getApplicationContext());
            File tabFile = new File(pref.getUrlCommon() + "news/message_tab_new_selected.png");

            tabBg = DensityImageLoader.loadBitmap(tabFile.getAbsolutePath());

            if (activity.getScrollY() != 1.0F) {
                tabBg = CommonMethod.scaleBitmap(tabBg,
                        tabBg.getWidth() * activity.getScrollY(),
                        tabBg.getHeight() * activity.getScrollY());
            }
            // The effective height is the scaled tab image height minus 3% of half the zoom level,
            // for example 90 - 720/2*0.06 = 68.4. buildLayout truncates this to a 68 px margin.
            float heightOffset = (float) (tabBg.getHeight() - activity.getZoomLevel() / 2.0F * 0.06);

            tabHeight = heightOffset;
            newTabButton = new ImageButton(getActivity());

            Bitmap activeBitmap = null;
            Bitmap inactiveBitmap = null;
            pref = AppPreferences.getInstance(activity.getApplicationContext());
            File activeFile = new File(pref.getUrlCommon() + "news/message_tab_new_selected.png");
            pref = AppPreferences.getInstance(activity.getApplicationContext());
            File inactiveFile = new File(pref.getUrlCommon() + "news/message_tab_new.png");

            activeBitmap = DensityImageLoader.loadBitmap(activeFile.getAbsolutePath());
            BitmapDrawable activeDrawable = new BitmapDrawable(resources, activeBitmap);
            inactiveBitmap = DensityImageLoader.loadBitmap(inactiveFile.getAbsolutePath());
            BitmapDrawable inactiveDrawable = new BitmapDrawable(resources, inactiveBitmap);

            StateListDrawable stateList = new StateListDrawable();
            // The enabled state shows the unselected image and the disabled state shows the
            // selected one. The active tab is kept disabled, so it looks selected and cannot be
            // clicked again.
            stateList.addState(new int[]{android.R.attr.state_enabled}, inactiveDrawable);
            stateList.addState(new int[]{-android.R.attr.state_enabled}, activeDrawable);

            if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
                newTabButton.setBackgroundDrawable(stateList);
            } else {
                newTabButton.setBackground(stateList);
            }

            // Button bounds come from the scaled first-tab image, while the state drawables come
            // from the unscaled files, so the drawables stretch to fit those bounds.
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(tabBg.getWidth(), tabBg.getHeight());
            newTabButton.setLayoutParams(tabParams);
            // The first tab starts disabled, that is, shown as selected, to match category 1.
            newTabButton.setEnabled(false);

            newTabButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    favoriteTabButton.setEnabled(true);
                    newTabButton.setEnabled(false);
                    // Switching tabs always returns to the first page before redrawing. The stored
                    // page id in preferences is reset to match.
                    category = 1;
                    pageIndex = 0;
                    AppPreferences.getInstance(activity.getApplicationContext()).setPageId(activity.appId, pageIndex);
                    refreshRows();
                    updatePageControls();
                }
            });
            addView(newTabButton);

            pref = AppPreferences.getInstance(activity.getApplicationContext());
            File favoTabFile = new File(pref.getUrlCommon() + "news/message_tab_favo.png");
            Bitmap favoTabBg = DensityImageLoader.loadBitmap(favoTabFile.getAbsolutePath());

            if (activity.getScrollY() != 1.0F) {
                favoTabBg = CommonMethod.scaleBitmap(favoTabBg,
                        favoTabBg.getWidth() * activity.getScrollY(),
                        favoTabBg.getHeight() * activity.getScrollY());
            }

            favoriteTabButton = new ImageButton(getActivity());

            pref = AppPreferences.getInstance(activity.getApplicationContext());
            File favoActiveFile = new File(pref.getUrlCommon() + "news/message_tab_favo_selectes.png");
            pref = AppPreferences.getInstance(activity.getApplicationContext());
            File favoInactiveFile = new File(pref.getUrlCommon() + "news/message_tab_favo.png");

            Bitmap favoActiveBitmap = DensityImageLoader.loadBitmap(favoActiveFile.getAbsolutePath());
            BitmapDrawable favoActiveDrawable = new BitmapDrawable(resources, favoActiveBitmap);
            Bitmap favoInactiveBitmap = DensityImageLoader.loadBitmap(favoInactiveFile.getAbsolutePath());
            BitmapDrawable favoInactiveDrawable = new BitmapDrawable(resources, favoInactiveBitmap);

            StateListDrawable favoStateList = new StateListDrawable();
            favoStateList.addState(new int[]{android.R.attr.state_enabled}, favoInactiveDrawable);
            favoStateList.addState(new int[]{-android.R.attr.state_enabled}, favoActiveDrawable);

            if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
                favoriteTabButton.setBackgroundDrawable(favoStateList);
            } else {
                favoriteTabButton.setBackground(favoStateList);
            }

            LinearLayout.LayoutParams favoParams = new LinearLayout.LayoutParams(favoTabBg.getWidth(), favoTabBg.getHeight());
            favoriteTabButton.setLayoutParams(favoParams);

            // Mirrors the first tab's handler. It selects the favourite list, resets to page 0 in
            // the field and in preferences, then redraws the rows and controls.
            favoriteTabButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    favoriteTabButton.setEnabled(false);
                    newTabButton.setEnabled(true);
                    category = 2;
                    pageIndex = 0;
                    AppPreferences.getInstance(activity.getApplicationContext()).setPageId(activity.appId, pageIndex);
                    refreshRows();
                    updatePageControls();
                }
            });
            addView(favoriteTabButton);

            // Pins the strip to the top of the root layout. buildLayout then adds it there and
            // offsets the table by tabHeight.
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            setLayoutParams(containerParams);
            return this;
        }
    }
}
