/*
 * Shows one category's items from the shared menu data as a paged table of eight rows per page,
 * with a title bar, a footer image, a range label and previous and next buttons. onCreate reads
 * the category from the arguments. onCreateView inflates the layout once and starts a background
 * thread (run), which loads the items, waits briefly, then builds the views on the main thread.
 * buildViews creates the controls and calls reloadItems. Every later page change goes through
 * refreshRows, which rebuilds the NewsRow children, and refreshControls, which updates the label
 * and the button images. Each NewsRow loads its picture through its own image loader and scales it
 * on a worker thread before showing it.
 */
package jp.gartador.yuzen.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.api.PalletImageCallbacks;
import app.model.ShopMenuParser;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Implements Runnable so that onCreateView can start the fragment itself on a new thread; run then
 * hands view building to the main looper.
 */
public class NewsFragment3 extends AbstractCommonFragment implements Runnable {
    RelativeLayout rootLayout;
    RootActivityImpl activity;
    Resources resources;
    TableLayout table;
    TextView pageLabel;
    ImageButton prevButton;
    ImageButton nextButton;
    /**
     * Items of categoryId, first filled on the worker thread and filled again by reloadItems;
     * refreshRows, refreshControls and NewsRow all index into it, so it must be non-null before
     * any of them runs.
     */
    ArrayList<ShopMenuParser.MenuItem2> items;
    /**
     * Ten density-independent pixels converted to pixels in onCreate, used for the title padding
     * and the row cell margins.
     */
    int padding;
    FrameLayout newsFrame;
    private final int unsetIdFirst=-1;
    private final int unsetIdSecond=-1;

    /**
     * Set in onPause and cleared in onStart; while it is true, NewsRow.onImageLoaded drops
     * finished images.
     */
    boolean paused =false;
    /**
     * Zero-based page number, where page p covers items p*8 through p*8+7; the page size 8 is
     * written out separately in nextPage, refreshRows and refreshControls, so all three must
     * change together.
     */
    int pageIndex =0;
    int categoryId =0;
    String categoryName ="";


    /**
     * Going back from page 0 leaves the index at 0 but still rebuilds the rows and controls.
     */
    private void previousPage() {
        int n = this.pageIndex;
        if (n > 0) {
            this.pageIndex = n - 1;
        }
        this.refreshRows();
        this.refreshControls();
    }
    /**
     * Returns to the first page after fetching the category again from the shared menu data;
     * table, pageLabel and both buttons must already exist, since refreshRows and refreshControls
     * use them.
     */
    private void reloadItems() {
        this.items = null;
        this.items = RootActivityImpl.menuData.getMenuItems(categoryId);
        this.pageIndex = 0;
        this.refreshRows();
        this.refreshControls();
    }
    /**
     * Both arguments are ignored; every row gets MATCH_PARENT for width and height.
     */
    private TableLayout.LayoutParams createRowParams(int n, int n2) {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
    }

    private void buildViews() {
        // The table goes inside news_frame within scrollView1, so the rows scroll while the title,
        // footer and page controls, added straight to rootLayout, stay fixed.
        this.newsFrame=(FrameLayout)((ScrollView)this.rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.news_frame);

        float yRate = activity.getLastTouchX() * activity.getScrollY();
        this.table = new TableLayout(this.getActivity());
        final TextView titleView = new TextView(this.getActivity());
        // The title height is one tenth of getZoomScale(), the same value later used as the
        // table's top margin, so the first row starts below the title bar.
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getZoomScale() * (1.0/10.0)));
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleView.setLayoutParams(titleParams);
        titleView.setPadding(padding, padding, padding/2, padding);
        titleView.setTextSize((int)(activity.getScrollY() * 15.0f));
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // Ellipsizing waits for the first layout pass because line breaks are known only once the
        // view has a width; the listener removes itself, so the title is cut to two lines only
        // once.
        titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                titleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                CommonMethod.ellipsizeLines(titleView, 2, TextUtils.TruncateAt.END);
            }
        });
        titleView.setBackgroundColor(Color.parseColor("#1C0303"));
        titleView.setText(this.categoryName);
        titleView.setTextColor(Color.WHITE);
        rootLayout.addView(titleView);
        titleView.invalidate();


        // These views must exist before reloadItems, because its refreshControls call sets the
        // label text and the button images; further down they are replaced by the views that
        // actually go into the layout.
        this.pageLabel = new TextView(this.getActivity());
        this.prevButton = new ImageButton(this.getActivity());
        this.nextButton = new ImageButton(this.getActivity());
        this.reloadItems();


        Bitmap footerBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "news/news_footer_bg.png").getAbsolutePath());
        // The footer bitmap is scaled by getScrollY() before its height is read, so the table's
        // bottom margin matches the footer as drawn.
        if (activity.getScrollY() != 1.0f) {
            footerBmp = CommonMethod.scaleBitmap(footerBmp, activity.getScrollY() * footerBmp.getWidth(), activity.getScrollY() * footerBmp.getHeight());
        }

        // テーブルの下端はフッター画像の高さ分空ける
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity= Gravity.TOP;
        lp.topMargin=(int) (activity.getZoomScale() * (1.0/10.0));
        lp.bottomMargin=footerBmp.getHeight();
        table.setLayoutParams(lp);
        this.newsFrame.addView(table);


        ImageView footer = new ImageView(this.getActivity());
        footer.setScaleType(ImageView.ScaleType.FIT_CENTER);
        footer.setImageBitmap(footerBmp);
        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footer.setLayoutParams(footerParams);
        rootLayout.addView(footer);


        // The back button starts with the enabled image; the refreshControls call at the end swaps
        // in the disabled image while on page 0.
        Bitmap preBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                + "/menu/menu_controll_back.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            preBmp = CommonMethod.scaleBitmap(preBmp, activity.getScrollY() * preBmp.getWidth(), activity.getScrollY() * preBmp.getHeight());
        }
        this.prevButton = new ImageButton(this.getActivity());
        if(Build.VERSION.SDK_INT < 16){
            prevButton.setBackgroundDrawable(null);
        }
        else{
            prevButton.setBackground(null);
        }
        prevButton.setImageBitmap(preBmp);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsFragment3.this.previousPage();
            }
        });
        RelativeLayout.LayoutParams preButtonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        preButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        preButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        prevButton.setLayoutParams(preButtonParams);

        rootLayout.addView(prevButton);

        pageLabel = new TextView(this.getActivity());

        if(Build.VERSION.SDK_INT < 16){
            pageLabel.setBackgroundDrawable(null);
        }
        else{
            pageLabel.setBackground(null);
        }
        pageLabel.setTextColor(Color.BLACK);
        pageLabel.setTextSize((int)(activity.getScrollY() * 15.0f));
        pageLabel.setGravity(Gravity.CENTER);
        // Placeholder text, overwritten by the refreshControls call at the end of this method.
        pageLabel.setText("text");
        RelativeLayout.LayoutParams pageLabelParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pageLabelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The label is lifted above the bottom edge by yRate * 30 pixels, where yRate is
        // getLastTouchX() times getScrollY(), computed at the top of this method.
        pageLabelParams.setMargins(0, 0, 0,(int)(yRate * 30));
        pageLabel.setLayoutParams(pageLabelParams);
        rootLayout.addView(pageLabel);


        // The next button starts with the disabled image; the final refreshControls call sets the
        // right image and the enabled state.
        Bitmap nextBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()
                + "/menu/menu_controll_next_disabled.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            nextBmp = CommonMethod.scaleBitmap(nextBmp, activity.getScrollY() * nextBmp.getWidth(), activity.getScrollY() * nextBmp.getHeight());
        }


        this.nextButton = new ImageButton(this.getActivity());
        if(Build.VERSION.SDK_INT < 16){
            nextButton.setBackgroundDrawable(null);
        }
        else{
            nextButton.setBackground(null);
        }
        nextButton.setImageBitmap(nextBmp);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsFragment3.this.nextPage();
            }
        });
        RelativeLayout.LayoutParams nextButtonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nextButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nextButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextButton.setLayoutParams(nextButtonParams);
        rootLayout.addView(nextButton);

        // Needed because the label and buttons now in the layout are new objects, not the ones
        // that reloadItems updated.
        this.refreshControls();
    }
    private void nextPage() {
        // firstItem is the 1-based first item of the current page. The step is refused when the next page
        // would start past the end. With 16 items on page 1: 9 + 8 = 17 > 16, so it stays. With 17
        // items: 17 > 17 is false, so page 2 opens with just item 17.
        int firstItem = this.pageIndex * 8 + 1;
        int itemCount = this.items.size();
        if (firstItem + 8 > itemCount) {
            return;
        }
        if (firstItem < itemCount) {
            this.pageIndex = this.pageIndex + 1;
        }
        this.refreshRows();
        this.refreshControls();
    }
    // 1ページ8件ずつ表示する
    private void refreshRows() {
        // Every row is dropped and recreated on each page change, each with a new NewsRow and its
        // own image request.
        this.table.removeAllViews();
        System.gc();

        int item = this.pageIndex * 8 + 1;
        int lastItem = this.pageIndex * 8 + 8;
        int infoSize = this.items.size();
        // With an empty list, item 1 is greater than lastItem 0, so both end up 0.
        if (lastItem > infoSize) {
            lastItem = infoSize;
        }
        if (item > lastItem) {
            item = lastItem;
        }

        // item and lastItem are 1-based and inclusive, so lastItem - item is one short of the row count. The branch
        // adds that one back unless both are 0, which only happens for an empty list.
        int iterCount = lastItem - item;
        if (lastItem == item && item != 0) {
            ++iterCount;
        } else if (item != 0) {
            ++iterCount;
        }

        // This turns the count into the exclusive end index. With 20 items: page 0 gives item=1,
        // lastItem=8, count 8, rows 0..7; page 1 gives item=9, lastItem=16, end 16, rows 8..15; page 2 gives
        // item=17, lastItem=20, end 20, rows 16..19.
        iterCount = iterCount + this.pageIndex * 8;
        // This converts item back to a 0-based index. For an empty list item becomes -1 and the end is
        // 0, so the loop runs once and the item >= 0 check adds no row.
        --item;
        while (item < iterCount) {
            if (item >= 0) {
                NewsRow row = new NewsRow(this.getActivity());
                this.table.addView(row.createRow(item), createRowParams(-1, -1));
            }
            ++item;
        }
        this.table.invalidate();
    }

    /**
     * Recomputes the same 1-based start and end as refreshRows, to label the page and to enable or
     * disable the buttons.
     */
    private void refreshControls() {
        String desisText;

        int startIndex = this.pageIndex * 8 + 1;
        int endIndex = this.pageIndex * 8 + 8;
        int infoSize = this.items.size();
        if (endIndex > infoSize) {
            endIndex = infoSize;
        }
        if (startIndex > endIndex) {
            startIndex = endIndex;
        }
        String prePage = this.resources.getString(R.string.table_unit_before);
        String postPage = this.resources.getString(R.string.table_unit_after);
        // Builds "start～end（prePage total postPage）" with a full-width tilde and parentheses; with
        // 20 items on page 1 it shows 9～16 and total 20, and on an empty list start is clamped to
        // 0, giving 0～0 and total 0.
        String sb = String.valueOf(startIndex) + "\uff5e" + String.valueOf(endIndex) + "\uff08" +
                prePage + " " + String.valueOf(infoSize) + " " + postPage + "\uff09";
        pageLabel.setText(sb);

        // Previous is disabled only on page 0.
        if (this.pageIndex == 0) {
            desisText = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back_disabled.png";
            prevButton.setEnabled(false);
        } else {
            desisText = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_back.png";
            prevButton.setEnabled(true);
        }

        // The button images are loaded from files and rescaled on every call.
        Bitmap pre2Bmp = DensityImageLoader.loadBitmap(new File(desisText).getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            pre2Bmp = CommonMethod.scaleBitmap(pre2Bmp, activity.getScrollY() * pre2Bmp.getWidth(), activity.getScrollY() * pre2Bmp.getHeight());
        }

        prevButton.setImageBitmap(pre2Bmp);


        // Next is disabled once the page reaches the last item: with 16 items, page 0 ends at 8
        // and next stays on, while page 1 ends at 16 and turns it off; an empty list gives 0 == 0,
        // so next is off there too.
        if (endIndex == infoSize) {
            desisText = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next_disabled.png";
            this.nextButton.setEnabled(false);
        } else {
            desisText = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next.png";
            this.nextButton.setEnabled(true);
        }
        Bitmap next2Bmp = DensityImageLoader.loadBitmap(new File(desisText).getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            next2Bmp = CommonMethod.scaleBitmap(next2Bmp, activity.getScrollY() * next2Bmp.getWidth(), activity.getScrollY() * next2Bmp.getHeight());
        }

        nextButton.setImageBitmap(next2Bmp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag is the name passed to the navigator when this fragment moves to the detail or
        // maintenance screen.
        tag = "MenuFragment";

        this.activity = (RootActivityImpl)this.getActivity();
        this.activity.clearPendingFlag();
        this.resources = this.getActivity().getResources();
        // The loading dialog shown here is hidden in the main-thread step of run, after the views
        // are built.
        this.activity.showLoadingDialog(true);

        Bundle menuInfo = this.getArguments();
        // The fragment must be created with arguments holding CATEGORY_ID and CATEGORY_NAME;
        // without a bundle, getArguments() returns null and this line throws.
        this.categoryId = menuInfo.getInt("CATEGORY_ID");
        this.categoryName = menuInfo.getString("CATEGORY_NAME");
        this.padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10.0f, this.getActivity().getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A layout that already exists is returned again after being detached from its old parent,
        // since Android will not add a view that still has a parent; no new load thread starts in
        // this case.
        if (this.rootLayout != null) {
            ViewGroup p = (ViewGroup)this.rootLayout.getParent();
            if (p != null) {
                p.removeView(this.rootLayout);
            }
            return this.rootLayout;
        }
        if (savedInstanceState != null && this.rootLayout != null) return this.rootLayout;
        this.rootLayout = (RelativeLayout)this.getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
        this.rootLayout.setBackgroundColor(Color.WHITE);

        // Loading and layout happen off this call, so the returned layout stays empty until run
        // posts buildViews.
        new Thread(this).start();
        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        // rootLayout becomes null here, which the posted step in run checks, so views are not
        // built after destruction.
        if (this.items != null) {
            this.items = null;
        }
        if (this.rootLayout != null) {
            this.rootLayout.removeAllViews();
            this.rootLayout = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.activity != null){
            this.activity.clearPendingFlag();
            NavigationFragment fragment = this.activity.fragmentV2;
            if(fragment != null){
                // leftMenuId and rightMenuId choose explicit navigation entries for slots 0 and 1;
                // a negative id falls back to the default left icon 1 or right icon 2.
                if(leftMenuId >= 0){
                    fragment.setNavIcon(leftMenuId, 0);
                    fragment.setNavClickListener(leftMenuId, 0);
                }else{
                    fragment.setLeftNavIcon(1);
                    fragment.setLeftClickListener(1);
                }
                if(rightMenuId >= 0){
                    fragment.setNavIcon(rightMenuId, 1);
                    fragment.setNavClickListener(rightMenuId, 1);
                }else{
                    fragment.setRightNavIcon(2);
                    fragment.setRightClickListener(2);
                }
            }
            // The main fragment is hidden only when the activity has one.
            if(this.activity.mainFragment != null) this.activity.setFragmentVisible(false);
            // The screen is logged under the ga_menu string together with this class name.
            AnalyticsTracker.trackScreen(this.activity.getAnalytics(), getString(R.string.ga_menu), getClass().getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.paused = false;
    }

    // the selected category's items
    private void prepareData(ShopMenuParser menuData) {
        // Runs on the worker thread and reads the static RootActivityImpl.menuData; reloadItems
        // fetches the same category again later on the main thread.
        this.items = menuData.getMenuItems(categoryId);
    }

    // バックグラウンドでデータを準備し、少し待ってからメインスレッドで画面を組み立てる
    @Override
    public void run() {
        // Any exception from loading or from the sleep is caught below and ends the thread without
        // posting the view build.
        try {
            this.prepareData(RootActivityImpl.menuData);
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // rootLayout is null once onDestroy has run, so views are built only for a
                    // live fragment, while the loading dialog is hidden either way.
                    if (NewsFragment3.this.rootLayout != null) NewsFragment3.this.buildViews();
                    NewsFragment3.this.activity.showLoadingDialog(false);
                    // The activity's background task starts only when both the activity and its
                    // fragmentV2 are present.
                    if(activity != null && activity.fragmentV2!=null){
                        activity.startBackgroundTask(true);
                    }
                }


            });

        } catch (Exception exception) {
        }
    }


    /**
     * One table row per item, made of an image cell, a text column and, for items with detail, an
     * arrow; it receives its own image result and, as a Runnable, scales that image on a new
     * thread.
     */
    public class NewsRow extends TableRow implements PalletImageCallbacks.ImageLoadListener, Runnable {
        Bitmap pendingBitmap;
        ImageView imageView;
        PalletImageCallbacks imageLoader;

        public NewsRow(Context context) {
            super(context);
            // Each row has its own loader with itself as listener, so a finished image comes back
            // to the row that asked for it.
            this.imageLoader = new PalletImageCallbacks(NewsFragment3.this.getActivity());
            this.imageLoader.setListener(this);
        }

        /**
         * n is the 0-based index into items; the row adds its children to itself and returns
         * itself for the table to add.
         */
        private TableRow createRow(int n) {
            final ShopMenuParser.MenuItem2 menuItem = NewsFragment3.this.items.get(n);
            this.imageView = new ImageView(NewsFragment3.this.getActivity());
            this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The image cell is a square getZoomLevel()*0.281 pixels wide, the same size run uses
            // when fitting a loaded image.
            int width = (int)(NewsFragment3.this.activity.getZoomLevel() * 0.281);

            // Only positive image ids are requested remotely. The id is passed both as the request
            // id and as the key. Any other id shows the bundled no-image picture, scaled to the width
            // x width cell.
            if (menuItem.getImageId() > 0) {
                String imgId = String.valueOf(menuItem.getImageId());
                this.imageLoader.requestImage(NewsFragment3.this.getActivity(), imgId, imgId);
            } else {
                Bitmap bmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "news/news_list_no_img.png").getAbsolutePath());
                if (activity.getScrollY() != 1.0f) {
                    bmp = CommonMethod.scaleBitmap(bmp, width, width);
                }
                this.imageView.setImageBitmap(bmp);

            }

            LinearLayout textLayout = this.createTextColumn(n);

            TableRow.LayoutParams fchildParams = new TableRow.LayoutParams(
                    width, width);


            fchildParams.setMargins(padding, padding, padding/2, padding);
            this.addView(this.imageView, fchildParams);

            TableRow.LayoutParams schildParams;
            // The text column is getZoomLevel()*0.53 wide and fills the row height.
            width = (int)(NewsFragment3.this.activity.getZoomLevel() * 0.53);
            schildParams = new TableRow.LayoutParams(
                    width, TableRow.LayoutParams.MATCH_PARENT);
            schildParams.setMargins(padding/2, padding/2, 0, padding/2);
            this.addView(textLayout, schildParams);



            TableRow.LayoutParams tchildParams;
            // Only rows with detail get the arrow, sized to its scaled bitmap, right-aligned and
            // vertically centred; rows without detail get neither the arrow nor the click
            // listener.
            if (menuItem.hasDetail()) {
                Bitmap nextBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "/menu/menu_controll_next.png").getAbsolutePath());
                if (activity.getScrollY() != 1.0f) {
                    nextBitmap = CommonMethod.scaleBitmap(nextBitmap, activity.getScrollY() * nextBitmap.getWidth(), activity.getScrollY() * nextBitmap.getHeight());
                }
                Activity context = NewsFragment3.this.getActivity();
                final ImageView tchild = new ImageView(context);
                tchild.setImageBitmap(nextBitmap);
                tchildParams = new TableRow.LayoutParams(nextBitmap.getWidth(), nextBitmap.getHeight());
                tchildParams.rightMargin = (int) (activity.getZoomLevel() * 0.03);
                tchildParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                this.addView(tchild, tchildParams);
            }

            // 偶数行は白、奇数行は灰色の背景
            BitmapDrawable bgBitmap;
            if ((n % 2) == 0) {
                Bitmap menu_bg_white = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_white.png").getAbsolutePath());
                bgBitmap = new BitmapDrawable(NewsFragment3.this.resources, menu_bg_white);
                if (Build.VERSION.SDK_INT >= 16) {
                    this.setBackground(bgBitmap);
                } else {
                    this.setBackgroundDrawable(bgBitmap);
                }
            } else {
                Bitmap menu_bg_gray = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_bg_gray.png").getAbsolutePath());
                bgBitmap = new BitmapDrawable(NewsFragment3.this.resources, menu_bg_gray);
                if (Build.VERSION.SDK_INT >= 16) {
                    this.setBackground(bgBitmap);
                } else {
                    this.setBackgroundDrawable(bgBitmap);
                }
            }


            // A tap opens the detail screen through "move_menu_detail", passing MENU_ID and
            // CATEGORY_ID.
            if (menuItem.hasDetail()) {
                final int menuId = menuItem.getId();
                this.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("MENU_ID", menuId);
                        bundle.putInt("CATEGORY_ID", NewsFragment3.this.categoryId);
                        NewsFragment3.this.navigator.moveFragment(NewsFragment3.this.tag, "move_menu_detail", bundle);
                    }
                });
            }

            return this;
        }

        private LinearLayout createTextColumn(int n) {
            final ShopMenuParser.MenuItem2 menuItem = NewsFragment3.this.items.get(n);
            // The same product as in buildViews; ten times it gives the top margin shared by the
            // title, the sub comment and the phone line.
            float yRate = activity.getLastTouchX() * activity.getScrollY();
            LinearLayout column = new LinearLayout(NewsFragment3.this.getActivity());
            column.setOrientation(LinearLayout.VERTICAL);

            //コメント(タイトル)
            final TextView topChild = new TextView(NewsFragment3.this.getActivity());
            // The size is truncated to int before it is set: a scale of 1.5 gives 18, while 1.1
            // gives 13 instead of 13.2.
            int titleSize = (int)(12.0f * activity.getScrollY());
            topChild.setTextSize(titleSize);
            topChild.setTypeface(null, Typeface.BOLD);
            topChild.setTextColor(Color.rgb(64, 64, 64));
            // Cut to three lines after the first layout, using the same self-removing listener as
            // the page title.
            topChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    topChild.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    CommonMethod.ellipsizeLines(topChild, 3, TextUtils.TruncateAt.END);
                }
            });
            topChild.setText(menuItem.getContent());
            LinearLayout.LayoutParams tchildParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int topMargin = (int) (yRate * 10.0f);
            tchildParams.topMargin = topMargin;
            topChild.setLayoutParams(tchildParams);
            column.addView(topChild);
            topChild.invalidate();

            //詳細コメント
            final TextView center = new TextView(NewsFragment3.this.getActivity());
            center.setTextSize((int)(10f * activity.getScrollY()));
            center.setTextColor(Color.rgb(93,93,93));
            // The sub comment is cut to two lines in the same way.
            center.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    center.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    CommonMethod.ellipsizeLines(center, 2, TextUtils.TruncateAt.END);
                }
            });
            center.setText(menuItem.getSubComment());
            LinearLayout.LayoutParams cchildParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cchildParams.topMargin = topMargin;
            center.setLayoutParams(cchildParams);
            column.addView(center);


            // 電話番号
            String[] arrDenwa = menuItem.getPhoneNumbers().split(",");
            // split(",") on an empty string returns one empty element, and a leading comma also
            // makes the first element empty, so the check on arrDenwa[0] hides the phone line in
            // both cases; the line also needs isMenuPhoneFlag.
            if(RootActivityImpl.appSession.isMenuPhoneFlag() && arrDenwa.length != 0 && !arrDenwa[0].equals("")){

                final LinearLayout denwa_mLayout = new LinearLayout(NewsFragment3.this.getActivity());
                denwa_mLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams denwa_mLayoutlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                denwa_mLayoutlp.topMargin = topMargin;
                denwa_mLayout.setLayoutParams(denwa_mLayoutlp);
                // TEL_IMG
                Bitmap telBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "menu/menu-list_tel.png").getAbsolutePath());

                // Only this first number is shown and passed to showCallConfirm when the phone
                // line is tapped.
                final String denwa = arrDenwa[0];
                // 電話アイコン
                if (activity.getScrollY() != 1.0f) {
                    telBitmap = CommonMethod.scaleBitmap(telBitmap, activity.getScrollY() * telBitmap.getWidth(), activity.getScrollY() * telBitmap.getHeight());
                }
                ImageView telImage = new ImageView(NewsFragment3.this.getActivity());
                telImage.setImageBitmap(telBitmap);
                LinearLayout.LayoutParams tel_Image_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The icon is nudged down by getZoomLevel()*0.008 to sit level with the number
                // text.
                tel_Image_lp.topMargin = (int) (activity.getZoomLevel() * 0.008);
                telImage.setLayoutParams(tel_Image_lp);
                denwa_mLayout.addView(telImage);

                //電話番号
                TextView telText = new TextView(NewsFragment3.this.getActivity());
                telText.setText(" " + denwa);
                telText.setTextColor(Color.rgb(64, 64, 64));
                denwa_mLayout.addView(telText);

                // クリックリスナー
                denwa_mLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (denwa.equals("")) return;
                        activity.showCallConfirm(denwa);
                    }
                });

                column.addView(denwa_mLayout);
            }


            return column;
        }

        /**
         * The key is checked against "maintenance" before the bitmap, so that key switches to the
         * maintenance screen even with no image; null images and images that arrive while paused
         * are dropped, and any other image is stored and scaled on a new thread.
         */
        @Override
        public void onImageLoaded(Bitmap n, String bmp) {
            if (bmp.equals("maintenance")) {
                NewsFragment3.this.navigator.switchFragment(NewsFragment3.this.tag, "maintenance", null);
                return;
            }
            if (n == null) {
                return;
            }
            if (NewsFragment3.this.paused) {
                return;
            }
            this.pendingBitmap = n;

            new Thread(this).start();
        }

        /**
         * When the row is collected, this detaches the listener, clears the image view and
         * recycles the pending bitmap.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            } finally {
                this.imageLoader.setListener(null);
                if(this.imageView != null) {
                    if (Build.VERSION.SDK_INT < 16) this.imageView.setBackgroundDrawable(null);
                    else this.imageView.setBackground(null);
                    this.imageView.setImageBitmap(null);
                    this.imageView = null;
                }
                if (this.pendingBitmap != null) {
                    this.pendingBitmap.recycle();
                    this.pendingBitmap = null;
                }
            }
        }

        // 読み込んだ画像を枠に収まるよう縮小してから表示する
        @Override
        public void run() {
            // Any exception during scaling is caught below, leaving the row without the loaded
            // image.
            try{
                int w = (int) (NewsFragment3.this.activity.getZoomLevel() * 0.281);
                // The smaller of the two ratios is used, so the whole image fits in the w by w
                // square with its aspect kept: for w=300 and a 600x400 bitmap the ratios are 0.5
                // and 0.75, so the result is 300x200; a ratio of 0, when w is 0, leaves the bitmap
                // unscaled.
                float rateW = (float) w / (float) this.pendingBitmap.getWidth();
                float rateH = (float) w / (float) this.pendingBitmap.getHeight();
                rateW = (rateW > rateH) ? rateH : rateW;
                if (rateW != 0) {
                    Bitmap bmp = this.pendingBitmap;
                    this.pendingBitmap = CommonMethod.scaleBitmap(bmp, bmp.getWidth() * rateW, bmp.getHeight() * rateW);
                }

                // The view update is posted to the main thread because this runs on the thread
                // started in onImageLoaded; if finalize has already cleared imageView, no image is
                // set.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (NewsRow.this.imageView != null) {
                            NewsRow.this.imageView.setImageBitmap(NewsRow.this.pendingBitmap);
                        }
                    }
                });
            }catch(Exception e){

            }
        }
    }
}
