/*
 * Shows a seven-page image guide in a ViewPager, with a dot page control, a navigation bar holding
 * a close icon, and a skip button that becomes a start button on the last page. onCreateView
 * inflates the layout once and starts this fragment as a background Runnable. After a 500 ms pause
 * it posts to the main thread, where setupNavBar builds the bar and then, in order, the pager, the
 * page control and the button, because their offsets depend on the topOffset it computes. Page
 * changes from swiping and from dot taps both keep the dot selection and the button image in step.
 * The root view is cached and reused until onDestroy.
 */
package app.coupon;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;

import app.ui.FavoriteListView;
import app.util.DensityImageLoader;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.FilePagerAdapter;
import jp.gartador.yuzen.common.method.PageControl2;

/**
 * Acts as its own PageControl2 listener through selectPage and as the Runnable that delays view
 * setup; the favorite-change callback does nothing here.
 */
public class AppGuideFragment extends AbstractCommonFragment implements PageControl2.PageControlListener, Runnable, FavoriteListView.OnFavoriteChangeListener{

    RootActivityImpl activity;
    Resources resources;

    RelativeLayout rootView;

    // ページコントロール
    private PageControl2 pageControl;

    // ボタン
    private ImageView actionButton;

    // ナビゲーション
    TextView titleView;

    // ビューページャー
    private int pageCount = 7;
    /**
     * Pixel offset where guide content starts in the frame. setupNavBar sets it to the scaled
     * height of the first guide image, and it is added to the top margins of the page control and
     * the button, so both must be built after it is set.
     */
    private int topOffset = 0;
    private ViewPager viewPager = null;
    private FilePagerAdapter pagerAdapter;

    DisplayMetrics displayMetrics;

    /**
     * Button images: skip for pages 1 to 6 and start for page 7. Both are loaded and scaled in
     * setupNavBar before addSkipButton uses skipBitmap.
     */
    Bitmap skipBitmap;
    Bitmap startBitmap;

    @Override
    public void onFavoriteChanged(Bundle bundle) {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = "AppleCarGuideFragment";
        // activity and displayMetrics are captured only on a fresh start. setupPager later
        // reassigns activity, but displayMetrics is never reassigned, and setupNavBar reads it for
        // dpUnit.
        if(savedInstanceState == null) {
            activity = (RootActivityImpl) getActivity();
            displayMetrics = getResources().getDisplayMetrics();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //フラグメントビューの生成スキップ（キャッシュから表示）
        if(container == null)
            return null;

        // A cached root view is detached from its old parent before it is returned, since a view
        // can have only one parent and the container will add it again.
        if(rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        // Only a fresh creation inflates the layout. With saved state and no cached view, rootView
        // stays null and null is returned. The thread started here defers all view building to
        // run().
        if(savedInstanceState == null) {
            rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_omise_search_guide, null);
            rootView.setBackgroundColor(Color.WHITE);
            new Thread(this).start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dropping the cached view makes a later onCreateView inflate and build everything again.
        if (rootView != null) {
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(activity != null) {
            activity.clearPendingFlag();
            activity.callAttempts = 0;

            if(activity.fragmentV2 != null) {
                activity.fragmentV2.setLeftNavIcon(3);
                activity.fragmentV2.setLeftClickListener(3);
                activity.fragmentV2.setRightNavIcon(4);
                activity.fragmentV2.setRightClickListener(4);
            }

            if (activity.mainFragment != null)
                activity.setFragmentVisible(false);
        }

        // The adapter is created in the delayed setup, so it is still null on the first resume.
        // This refill only runs on a later resume that finds the adapter empty, and it reloads the
        // same seven cached image paths as setupPager.
        if (pagerAdapter != null && pagerAdapter.getCount() == 0) {
            pagerAdapter.destroyAll(viewPager);
            pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_1.png");
            pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_2.png");
            pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_3.png");
            pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_4.png");
            pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_5.png");
            pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_6.png");
            pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_7.png");
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void run() {
        try {
            // The sleep runs on the background thread. If it is interrupted, nothing is posted, so
            // no setup runs and the loading dialog is not hidden.
            Thread.sleep(500);
            // ハンドラの取得
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // setupNavBar already builds the page control when its setup sequence
                    // completes, so the null check below only builds it here when that sequence
                    // stopped before creating it. The dialog is hidden whether or not rootView
                    // exists.
                    if (rootView != null) {
                        // ナビゲーションバー
                        setupNavBar();
                        // ページコントロール
                        if (pageControl == null)
                            setupPageControl();
                    }
                    // PROGRESS ダイアログ
                    activity.showLoadingDialog(false); // インジケータを非表示状態にする
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void setupPager(){

        // Re-reads the activity and resources, which also fills activity if onCreate skipped it.
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();

        FrameLayout frame = (FrameLayout)((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);
        viewPager = frame.findViewById(R.id.viewPager);
        int zoomLevel = (int)activity.getZoomLevel();
        // The pager gets a fixed size: width from getZoomLevel and height from getZoomScale, both
        // truncated to int pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(zoomLevel, (int)activity.getZoomScale());
        viewPager.setLayoutParams(params);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // 画像リソース追加
        pagerAdapter = new FilePagerAdapter(getActivity().getSupportFragmentManager());
        pagerAdapter.setPosition(viewPager.getId());
        // Seven paths in page order, matching pageCount and the last-page index 6 used by the page
        // listener.
        pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_1.png");
        pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_2.png");
        pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_3.png");
        pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_4.png");
        pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_5.png");
        pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_6.png");
        pagerAdapter.addFile(activity.getCommonCachePath() + "omiseapp/appguide_7.png");
        // ビューページャに設定
        viewPager.setAdapter(pagerAdapter);
    }

    // ページコントロール
    private void setupPageControl(){

        // height is a multiplier, not a size: getLastTouchX times getScrollY, multiplied by 20
        // below. For example, with topOffset 600 and height 1.5 the dots sit 600 + 30 = 630 pixels
        // from the top.
        float height = activity.getLastTouchX() * activity.getScrollY();
        FrameLayout frame = (FrameLayout)((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);

        pageControl = new PageControl2(getActivity());
        pageControl.setOnPageControlGuidListener(this);
        //ドットの選択状態の色
        pageControl.setPageControlSelectedColor(Color.rgb(255, 102, 102));	// #ff6666
        //ドットの色
        pageControl.setPageControlColor(Color.rgb(204, 204, 204));		//	#cccccc
        // Adds one dot per guide page, pageCount in all.
        for(int i = 0; i < pageCount; ++i)
            pageControl.addDot(10,5);

        FrameLayout.LayoutParams controlParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        controlParam.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        controlParam.topMargin = (int)(topOffset + height*20);

        pageControl.setLayoutParams(controlParam);
        frame.addView(pageControl);
    }

    private void setupNavBar()
    {
        FrameLayout frame = (FrameLayout)rootView.findViewById(R.id.navi);
        FrameLayout frame2 = (FrameLayout)((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);
        // One dp in pixels divided by scaleFactor, truncated. For example, density 3.0 with
        // scaleFactor 1.5 gives 2, so the close icon's right margin is 7 * 2 = 14 pixels; a
        // quotient below 1 truncates to 0 and removes the margin.
        int dpUnit = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                , 1, displayMetrics)/activity.scaleFactor);

        File navFile = new File(activity.getCommonDirPath() + "omiseapp/nav_bar_bg.png");
        Bitmap navBitmap = DensityImageLoader.loadBitmap(navFile.getAbsolutePath());
        navBitmap = scaleBitmap(navBitmap);
        frame.setBackground(new BitmapDrawable(getResources(), navBitmap));

        titleView = new TextView( getActivity() );
        titleView.setText("アプリの使い方");
        titleView.setTextSize(12.f*activity.getScrollY());
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(Color.rgb(255, 255, 255));
        // titleViewをセンタリング
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        titleView.setLayoutParams(params);
        frame.addView(titleView);

        File navIconFile = new File(activity.getCommonDirPath() + "omiseapp/nav_icon_close.png");
        Bitmap navIconBitmap = DensityImageLoader.loadBitmap(navIconFile.getAbsolutePath());
        navIconBitmap = scaleBitmap(navIconBitmap);

        ImageView navIcon = new ImageView( getActivity() );
        navIcon.setImageBitmap(navIconBitmap);

        FrameLayout.LayoutParams navIconParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        navIconParam.rightMargin = (7) * dpUnit;
        navIconParam.gravity = Gravity.CENTER|Gravity.RIGHT;
        navIcon.setLayoutParams(navIconParam);

        navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports a page_back event for this screen name through the activity.
                activity.onAppEvent(screenName, "page_back", null);
            }
        });
        frame.addView(navIcon);

        // スキップボタン&スタートボタン
        skipBitmap = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "omiseapp/appguide_btn_skip.png").getAbsolutePath());
        skipBitmap = scaleBitmap(skipBitmap);
        startBitmap = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "omiseapp/appguide_btn_start.png").getAbsolutePath());
        startBitmap = scaleBitmap(startBitmap);

        try {
            // The first guide image is loaded only to be measured. After the same getScrollY
            // scaling that scaleBitmap applies, its height becomes topOffset; for example, 400 px
            // at factor 1.5 gives 600.
            Bitmap sampleBitmap = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "omiseapp/appguide_1.png").getAbsolutePath());
            if(activity.getScrollY() !=1f)
            {
                sampleBitmap = CommonMethod.scaleBitmap(sampleBitmap
                        , sampleBitmap.getWidth() * activity.getScrollY(), sampleBitmap.getHeight() * activity.getScrollY()); // 高さを合わせる
                topOffset = sampleBitmap.getHeight();
            }
            topOffset = sampleBitmap.getHeight();

            // The pager, dots, button and click binding are built in this order, and bindSkipClick
            // needs the actionButton that addSkipButton creates. Any exception in this block is
            // swallowed, which skips the remaining steps with no report.
            setupPager();
            setupPageControl();
            addSkipButton();
            bindSkipClick();
        } catch (Exception e) {
        }
    }

    private  Bitmap scaleBitmap(Bitmap bitmap)
    {
        // Scales both dimensions by getScrollY and returns the input unchanged when the factor is
        // exactly 1; for example, 200x100 at 1.5 becomes 300x150.
        if(activity.getScrollY() !=1f)
        {
            bitmap = CommonMethod.scaleBitmap(bitmap
                    , bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY()); // 高さを合わせる
        }
        return  bitmap;
    }

    // ボタン処理
    private void addSkipButton()
    {
        float height = activity.getLastTouchX() * activity.getScrollY();
        FrameLayout frame = (FrameLayout)((ScrollView)rootView.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);

        actionButton = new ImageView(getActivity());
        actionButton.setImageBitmap(skipBitmap);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        // Uses the same multiplier as setupPageControl but 61 units instead of 20, placing the
        // button below the dots: with height 1.5 that is 91 pixels against 30.
        params.topMargin = (int)(topOffset + height*61);
        actionButton.setLayoutParams(params);
        frame.addView(actionButton);
    }

    // ボタン処理
    private void bindSkipClick() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 終了処理
                notifyEvent(screenName, "page_back", null);
            }
        });
    }

    //  ページ処理
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // State 0 is ViewPager.SCROLL_STATE_IDLE. Only once the scroll settles does the button
            // switch to the start image on index 6 (the seventh page) and the dot follow the
            // current item. This handler dereferences actionButton and pageControl without checks.
            if(state == 0){
                // 画像に切り替え
                actionButton.setImageBitmap((viewPager.getCurrentItem() == 6) ? startBitmap : skipBitmap );
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Unlike the idle handler, this one tolerates a page control that is not built yet.
            if(pageControl != null)
                pageControl.setSelectedControl(viewPager.getCurrentItem());
        }};


    /**
     * PageControlがタッチされた
     */
    @Override
    public void selectPage(int pageNumber) {
        // ページ変更
        viewPager.setCurrentItem(pageNumber - 1);
        // ラベル切り替え
        if(actionButton != null && activity.imageReady)
            actionButton.setImageBitmap((pageNumber == 7) ? startBitmap : skipBitmap );
    }
}
