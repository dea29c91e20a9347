/*
 * Shows a scrollable list of shop categories, each with its number of shops, and can add a
 * favorite-shops row above them; tapping a row hands a Bundle to fragmentListener to open a shop
 * list. onCreate reads the arguments and shows a loading dialog. onCreateView inflates the layout
 * once and starts this class as a Runnable on a new thread. run() waits 400 ms, then posts
 * buildLayout() to the main thread and hides the dialog. Flags shared with RootActivityImpl
 * (memberChoseShop, memberToShop, categoryShown) steer the nav icons, the footer state and which
 * action name a click sends.
 */
package jp.gartador.yuzen.fragment;

import app.model.ShopCategoryData;
import app.model.ShopCategoryParser;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * CategoryFragment
 */
public class CategoryFragment extends  AbstractCommonFragment implements  Runnable{
    /**
     * Cached inflated view, kept across onCreateView calls so the layout is built only once.
     * onDestroy clears it, so a task that run() posted late skips buildLayout().
     */
    View rootView;
    RootActivityImpl activity;
    Resources res;
    /**
     * Categories captured in buildLayout(); CategoryRow reads the category ID at its row index
     * from this list when counting shops.
     */
    ArrayList<ShopCategoryParser> mShops;
    TableLayout tbMenuFrame;
    ImageView titleImage;
    /**
     * Taken from the memberToShop argument. When true, onResume hides the fragment and leaves the
     * right nav icon unset, the table gets a fixed 10 px bottom margin, and clicks send
     * CategoryToShop=true.
     */
    public boolean mIsEDelivery;
    ImageView starImage;
    ArrayList<Object> chachedContent;

    private final int noIndexA = -1, noIndexB = -1;
    boolean isPause = false;
    /**
     * Footer tag from the MoveType argument; when it is empty, onResume falls back to "SEARCH,".
     */
    private String moveType ="";

    int loadCount = 0;
    int reviewScrollY = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requires arguments to be set, because getArguments() is used without a null check. The
        // loading dialog shown at the end is hidden by the task that run() posts after the layout
        // is built.
        super.onCreate(savedInstanceState);
        screenTag = "CategoryFragment";

        Bundle b = this.getArguments();
        mIsEDelivery = b.getBoolean("memberToShop");
        moveType = b.getString("MoveType","");

        activity = ((RootActivityImpl)getActivity());
        activity.categoryShown = true;
        activity.memberChoseShop = b.getBoolean("MemberChoseShop");
        activity.clearPendingFlag();
        res=getActivity().getResources();
        activity.showLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained view that is still attached to an earlier container is detached first, since
        // Android refuses to add a view that already has a parent. The built layout is then reused
        // as is.
        if(rootView !=null){
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }

            return  rootView;
        }

        // The view is inflated and filled whenever no view is cached, including after a restore
        // from saved state.
        if(rootView == null){
            // Inflated without attaching. Its content is not built here but by run(), which is
            // started on a new thread just below and later posts buildLayout() to the main thread.
            rootView = inflater.inflate(R.layout.fragment_category, container, false);
            rootView.setBackgroundColor(Color.WHITE);

            (new Thread(this)).start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if(chachedContent!=null){chachedContent = null;}
        // Clearing rootView makes a still-pending main-thread task from run() skip buildLayout();
        // that task still hides the loading dialog.
        if(rootView!=null){rootView = null;}
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        isPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(activity != null) {
            activity.clearPendingFlag();

            // Called on every resume, so the activity's memberToShop flag follows this screen
            // again after returning from another one.
            syncShopFlag();
            if (activity.fragmentV2 != null) {
                // The inherited leftNavType and rightNavType select a nav icon and click handler
                // for the left (0) or right (1) side when they are 0 or more. A negative value
                // falls back to left type 1 and, outside e-delivery only, to right type 2.
                if (leftNavType >= 0) {
                    activity.fragmentV2.setNavIcon(leftNavType, 0);
                    activity.fragmentV2.setNavClickListener(leftNavType, 0);
                } else {
                    activity.fragmentV2.setLeftNavIcon(1);
                    activity.fragmentV2.setLeftClickListener(1);
                    if (activity.memberChoseShop) {
                        activity.fragmentV2.setLeftNavIcon(1);
                        activity.fragmentV2.setLeftClickListener(1);
                    }
                }
                if (rightNavType >= 0) {
                    activity.fragmentV2.setNavIcon(rightNavType, 1);
                    activity.fragmentV2.setNavClickListener(rightNavType, 1);
                } else {
                    if (!mIsEDelivery) {
                        activity.fragmentV2.setRightNavIcon(2);
                        activity.fragmentV2.setRightClickListener(2);
                    }
                }
            }

            // E-delivery hides the fragment. Otherwise, when mainFragment exists, the footer item
            // is chosen from moveType and the fragment is made visible, then hidden again if a
            // member is choosing a shop.
            if (mIsEDelivery) {
                activity.setFragmentVisible(false);
            } else if (activity.mainFragment != null) {
                String moveTag = !TextUtils.isEmpty(moveType) ? moveType : "SEARCH,";
                activity.selectFooterItem(moveTag, null);
                activity.setFragmentVisible(true);

                if (activity.memberChoseShop) {
                    activity.setFragmentVisible(false);
                }
            }

            // set analytics
            AnalyticsTracker.trackScreen(
                    activity.getAnalytics(),
                    getString(R.string.ga_menu),
                    this.getClass().getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        isPause = false;
    }

    //レイアウト作成
    private void buildLayout() {
        // Must run on the main thread after rootView is inflated; run() ensures both.
        ScrollView sView = ((ScrollView) rootView.findViewById(R.id.scrollView1));
        FrameLayout mFrame =  (FrameLayout) sView.findViewById(R.id.frame);
        // scale is getLastTouchX() times getScrollY() and multiplies the fixed pixel offsets
        // below. With 1.5 and 2.0 it is 3.0, so an 18 px margin becomes 54.
        float scale = activity.getLastTouchX()*activity.getScrollY();

        FrameLayout frameLayout = null;
        LinearLayout.LayoutParams layoutParams = null;
        Bitmap bmp = null;
        ImageView imageView = null;
        FrameLayout.LayoutParams frameParams = null;
        TextView label = null;
        titleImage = (ImageView) rootView.findViewById(R.id.img_title);
        File multiTitleFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+"multi/multi_search_title.png");
        bmp = DensityImageLoader.loadBitmap(multiTitleFile.getAbsolutePath());
        // Bitmaps are rescaled only when getScrollY() differs from 1.0, with width and height
        // multiplied by it: a 200x60 image with 1.5 becomes 300x90. The resulting bitmap size then
        // sets the title's LayoutParams.
        if(activity.getScrollY()!=1.0f){
            bmp = CommonMethod.scaleBitmap(bmp,
                    bmp.getWidth()*activity.getScrollY(),
                    bmp.getHeight()*activity.getScrollY());
        }
        layoutParams = new LinearLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
        layoutParams.gravity = Gravity.TOP;
        titleImage.setLayoutParams(layoutParams);
        titleImage.setImageBitmap(bmp);
        int topMargin = 0;
        // The favorite row appears only when the session's favorite flag is set and no member is
        // choosing a shop. Its height equals the title bitmap's height, and that value also
        // becomes topMargin, which pushes the divider and the table down.
        if(!activity.memberChoseShop && RootActivityImpl.appSession.isFavoriteShopFlag()){
            frameLayout = new FrameLayout(getActivity());
            topMargin = bmp.getHeight();
            frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, topMargin);
            frameParams.topMargin = 0 ;
            frameLayout.setLayoutParams(frameParams);
            frameLayout.setBackgroundColor(Color.WHITE);
            File multiFavFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"multi/multi_search_star.png");
            bmp = DensityImageLoader.loadBitmap(multiFavFile.getAbsolutePath());
            if(activity.getScrollY()!=1.0f){
                bmp = CommonMethod.scaleBitmap(bmp,
                        bmp.getWidth()*activity.getScrollY(),
                        bmp.getHeight()*activity.getScrollY());
            }
            starImage = new ImageView(getActivity());
            frameParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            frameParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            // The star sits 18*scale from the left, and the label starts after it at 18*scale plus
            // the star's width: 54 + 40 = 94 px with scale 3.0 and a 40 px star.
            frameParams.leftMargin = (int) (18*scale);
            starImage .setLayoutParams(frameParams);
            starImage .setImageBitmap(bmp);
            frameLayout.addView(starImage );
            label = new TextView(getActivity());
            frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            frameParams.leftMargin = (int) (18*scale+bmp.getWidth());
            label.setLayoutParams(frameParams);
            label.setGravity(Gravity.CENTER_VERTICAL);
            final String starLabel = res.getString(R.string.favorite_shop);
            label.setText(starLabel);
            label.setTextColor(Color.rgb(64, 64, 64));
            label.setTextSize(activity.getScrollY()*18);
            frameLayout.addView(label);//お気に入りを抽加
            imageView = new ImageView(getActivity());
            File multiArrow2File = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"/multi/multi_search_arrow.png");
            bmp = DensityImageLoader.loadBitmap(multiArrow2File.getAbsolutePath());
            if(activity.getScrollY()!=1.0f){
                bmp = CommonMethod.scaleBitmap(bmp,
                        bmp.getWidth()*activity.getScrollY(),
                        bmp.getHeight()*activity.getScrollY());
            }
            frameParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
            frameParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            frameParams.rightMargin = (int) (7*scale);
            imageView.setLayoutParams(frameParams);
            imageView.setImageBitmap(bmp);
            frameLayout.addView(imageView);//矢印の追加

            mFrame.addView(frameLayout);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bf = null;
                    // Sends -1 as CATEGORY_ID together with the favorite label instead of a real
                    // category. The action name depends on memberChoseShop at click time, not at
                    // build time.
                    if(activity.memberChoseShop) {
                        bf = new Bundle();
                        bf.putInt("CATEGORY_ID", -1);
                        bf.putString("CATEGORY_SHOP", starLabel);
                        fragmentListener.onFragmentAction(screenTag, "move_shop_member", bf);
                    }else{
                        bf = new Bundle();
                        if(mIsEDelivery){bf.putBoolean("CategoryToShop", true);}else{bf.putBoolean("CategoryToShop", false);}
                        bf.putInt("CATEGORY_ID", -1);
                        bf.putString("CATEGORY_SHOP", starLabel);
                        fragmentListener.onFragmentAction(screenTag, "move_shop", bf);
                    }
                }
            });
            //ライン
            File multiLineFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"common/common_line.png");
            // The divider's width argument is getZoomLevel() while its height follows
            // getScrollY(). FIT_XY then stretches the image across the MATCH_PARENT width at a
            // height of 3*scale.
            bmp = DensityImageLoader.loadBitmap(multiLineFile.getAbsolutePath());
            if(activity.getScrollY()!=1.0f) {
                bmp = CommonMethod.scaleBitmap(bmp,
                        activity.getZoomLevel(),
                        bmp.getHeight() * activity.getScrollY());
            }

            imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bmp);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)((3*scale)));
            frameParams.gravity = Gravity.LEFT | Gravity.TOP;
            // Placing it at topMargin puts the line directly under the favorite row.
            frameParams.topMargin = topMargin;
            imageView.setLayoutParams(frameParams);
            mFrame .addView(imageView);
        }

        tbMenuFrame = new TableLayout(getActivity());
        frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameParams.gravity = Gravity.TOP;
        // The table starts below the favorite row and its divider. With a 90 px row and scale 3.0,
        // the top margin is 90 + 9 = 99, or 9 when there is no row.
        frameParams.topMargin = (int) (topMargin + (3* scale));
        // Outside e-delivery, the bottom margin of 110*scale leaves space beneath the list, 330 px
        // at scale 3.0.
        frameParams.bottomMargin = mIsEDelivery?10:(int) (110*scale);
        tbMenuFrame.setLayoutParams(frameParams);
        mFrame.addView(tbMenuFrame);

        // One row per category in list order. The row index is what CategoryRow and its click
        // handler use to look the category up again.
        mShops = RootActivityImpl.shopCategories.getCategories();
        for (int i = 0; i < mShops.size(); i++) {
            CategoryRow menuRow = new CategoryRow(getActivity());
            TableRow row = menuRow.buildRow(i);
            TableLayout.LayoutParams param = newTableParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            tbMenuFrame.addView(row,param);
        }
    }

    /**
     * テーブル作成（引数は使用せず、常に MATCH_PARENT）
     */
    private TableLayout.LayoutParams newTableParams(int width, int height) {
        return new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void syncShopFlag(){
        // Copies mIsEDelivery into the activity's shared memberToShop flag; onResume calls it each
        // time this screen returns.
        activity.memberToShop = mIsEDelivery == true ?  true : false;
    }
    //カテゴリ名・件数・矢印
    private class CategoryRow extends  TableRow{

        public CategoryRow(Context context) {
            super(context);
        }

        /**
         * Fills this row and returns it, so each CategoryRow instance is built once. A FrameLayout
         * holds an arrow at 678*scale from the left, the label at 18*scale, and a divider 80*scale
         * from the top that is 3*scale tall.
         */
        private TableRow buildRow(final int index) {
            float scale = activity.getLastTouchX()*activity.getScrollY();

            FrameLayout.LayoutParams layoutParams;
            FrameLayout layout = new FrameLayout(getActivity());

            Bitmap bmpImage = null;
            TextView label = new TextView(getActivity());
            ImageView imageView = new ImageView(getActivity());

            bmpImage = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"/multi/multi_search_arrow.png").getAbsolutePath());
            if (activity.getScrollY() != 1.0f) {
                bmpImage = CommonMethod.scaleBitmap(bmpImage,
                        bmpImage.getWidth()*activity.getScrollY(),
                        bmpImage.getHeight()*activity.getScrollY());
            }

            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            layoutParams.leftMargin = (int) (678*scale);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageBitmap(bmpImage);
            layout.addView(imageView);//矢印の追加

            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            layoutParams.leftMargin = (int) (18*scale);
            label.setLayoutParams(layoutParams);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setTextColor(Color.rgb(64, 64, 64));
            label.setTextSize(activity.getScrollY()*16);
            ArrayList<ShopCategoryData> shopCategoryList = null;
            int countCategoryShop = 0;
            // Counts every shop in appShops whose category ID equals this row's ID, scanning all
            // shops once per row. With three matches the label reads "Name (3)"; with none it
            // reads "Name (0)".
            shopCategoryList = RootActivityImpl.appShops.getShops();
            for (int  j = 0; j < shopCategoryList.size(); j++) {
                if (mShops.get(index).getCategoryId() == shopCategoryList.get(j).getCategoryId()) {
                    countCategoryShop++;
                }
            }
            // Shows "name (count)". The name is read from shopCategories by index again, so that list
            // must still match mShops.
            label.setText(RootActivityImpl.shopCategories.getCategories().get(index).getCategoryName()+" ("+String.valueOf(countCategoryShop)+")");
            layout.addView(label);

            int topMargin = (int) (80*scale);
            Bitmap bmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+"common/common_line.png").getAbsolutePath());
            if (activity.getScrollY() != 1.0f) {
                bmp = CommonMethod.scaleBitmap(bmp,
                        activity.getZoomLevel(),
                        bmp.getHeight()*activity.getScrollY());
            }

            imageView = new ImageView(getActivity());
            imageView.setImageBitmap(bmp);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(3*scale));
            layoutParams.gravity = Gravity.TOP;
            layoutParams.topMargin = topMargin;
            imageView.setLayoutParams(layoutParams);
            layout.addView(imageView);//ライン

            this.addView(layout);

            /*店舗リスト画面へ遷移*/
            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bf = null;
                    // The ID and name are read again from shopCategories at click time through the
                    // captured index. If that list changed order or length while this screen is
                    // shown, the click would send another category or fail on the lookup.
                    if(activity.memberChoseShop) {
                        bf = new Bundle();
                        bf.putInt("CATEGORY_ID", RootActivityImpl.shopCategories.getCategories().get(index).getCategoryId());
                        bf.putString("CATEGORY_SHOP", RootActivityImpl.shopCategories.getCategories().get(index).getCategoryName());
                        fragmentListener.onFragmentAction(screenTag, "move_shop_member", bf);
                    }else{
                        bf = new Bundle();
                        bf.putBoolean("CategoryToShop", mIsEDelivery?true:false);
                        bf.putInt("CATEGORY_ID", RootActivityImpl.shopCategories.getCategories().get(index).getCategoryId());
                        bf.putString("CATEGORY_SHOP", RootActivityImpl.shopCategories.getCategories().get(index).getCategoryName());
                        fragmentListener.onFragmentAction(screenTag, "move_shop", bf);
                    }
                }
            });

            return this;
        }
    }

    @Override
    public void run() {
        try {
            // Runs on the worker thread started in onCreateView. The 400 ms sleep delays the
            // build, and the work is posted to the main looper because views may only be touched
            // on the UI thread.
            Thread.sleep(400);
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // Skips building if onDestroy already cleared rootView, but still hides the
                    // loading dialog shown in onCreate.
                    if(rootView != null){
                        buildLayout();
                    }
                    activity.showLoadingDialog(false);
                    // The background task is only requested when fragmentV2 exists.
                    if(activity!=null&&activity.fragmentV2!=null) {
                        activity.startBackgroundTask(true);
                    }
                }
            });
        } catch (Exception e) { }
    }
}
