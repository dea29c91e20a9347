/*
 * Shows a seven-page image guide in a ViewPager, with a row of page dots and a skip/start button
 * image under it and a title in the navigation bar. onCreateView inflates the layout once and
 * starts a thread (run) that waits 500 ms and then posts setupViews to the main thread. setupViews
 * loads the bar background, both button bitmaps and the first guide image, whose scaled height
 * sets imageHeight. It then calls setupGuideAdapter, setupPageControl, setupGuideImage and
 * setupGuideClickListener in that order, because each later step uses the activity, views or
 * height that the earlier ones set. The pager listener and the page-control callback keep the dots
 * and the button image in step with the current page.
 */
package app.guide;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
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
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.FilePagerAdapter;
import jp.gartador.yuzen.common.method.PageControl2;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * アプリガイド画面用のFragment
 *
 */
public class SearchGuideFragment extends AbstractCommonFragment implements PageControl2.PageControlListener, Runnable, FavoriteListView.OnFavoriteChangeListener {

    /**
     * RootActivityImpl（このFragmentを保持するActivity）
     */
    RootActivityImpl activity;

    /**
     * DensityからのDisplayMetrics
     */
    DisplayMetrics displayMetrics;

    /**
     * レイアウトを包含する コンテナUI部品
     */
    RelativeLayout rootLayout;

    /**
     * リソースデータ
     */
    Resources resources;

    /**
     * ガイドのページ数
     */
    private int pageCount = 7;

    /**
     * ビューページャー
     */
    private ViewPager guidePager = null;

    /**
     * ページコントロール
     */
    private PageControl2 pageControl;

    /**
     * スキップボタン ダウンロードした画像
     */
    Bitmap skipButtonBitmap;

    /**
     * 始めるボタン ダウンロードした画像
     */
    Bitmap startButtonBitmap;

    /**
     * スキップ・始めるボタン画像
     */
    private ImageView guideImage;

    /**
     * ヘルプページのタイトルテキスト
     */
    TextView helpLabel;

    /**
     * ヘルプの画像の高さ
     */
    private int imageHeight = 0;

    /**
     * ガイド画像アダプター
     */
    private FilePagerAdapter guideAdapter;

    /**
     * ビューページャーのスクロールリスナー
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Left empty; only settled pages and idle scroll states drive the dots and the button
        // image.
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (pageControl != null) {
                // Reads the pager's current item rather than the position argument, so the
                // highlighted dot always follows the pager itself.
                pageControl.setSelectedControl(guidePager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Acts only once a swipe has fully settled, so the button image does not flicker while
            // the user is dragging between pages.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                //ガイドの最後のページかどうかで始めるボタンとスキップボタンの画像を変更
                if (guidePager.getCurrentItem() == 6) {
                    guideImage.setImageBitmap(startButtonBitmap);
                } else {
                    guideImage.setImageBitmap(skipButtonBitmap);
                }
                // ページコントロール更新
                pageControl.setSelectedControl(guidePager.getCurrentItem());
            }
        }
    };

    /**
     * ガイドの下に表示する始めるボタンやスキップボタンの設定
     */
    private void setupGuideImage() {
        // This product of two activity values is the scale for the vertical offsets below.
        float zoomsize = activity.getLastTouchX() * activity.getScrollY();
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout pagerFrameLayout = scrollView.findViewById(R.id.guide_frame);
        guideImage = new ImageView(this.getActivity());
        guideImage.setImageBitmap(skipButtonBitmap);

        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        ((FrameLayout.LayoutParams) params).topMargin = (int) ((float) imageHeight + (61 * (zoomsize)));
        guideImage.setLayoutParams(params);
        // Added to the same frame as the pager and the dots, so the three stack by top margin
        // alone. imageHeight must already be set or the button overlaps the pager.
        pagerFrameLayout.addView(guideImage);
    }


    /**
     * ガイド画像を表示する ViewPager のアダプタとリスナの設定を行う
     */
    private void setupGuideAdapter() {
        // Also assigns activity and resources; setupPageControl and setupGuideImage, which run
        // after this method, read activity.
        activity = (RootActivityImpl) getActivity();
        resources = this.getActivity().getResources();
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout pagerFrameLayout = scrollView.findViewById(R.id.guide_frame);
        guidePager = pagerFrameLayout.findViewById(R.id.viewPager);
        // The pager's width and height come straight from two activity values, truncated to whole
        // pixels.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) activity.getZoomScale());
        guidePager.setLayoutParams(layoutParams);
        guidePager.addOnPageChangeListener(pageChangeListener);
        guideAdapter = new FilePagerAdapter(this.getActivity().getSupportFragmentManager());
        guideAdapter.setPosition(guidePager.getId());
        // hasSyncedData or hasCachedTab takes precedence and selects the omiseapp images;
        // hasRemoteData is consulted only when both are false. If none of the three is set, no
        // file is added and the pager stays empty.
        if(activity.hasSyncedData || activity.hasCachedTab) {
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_1.png");
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_2.png");
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_3.png");
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_4.png");
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_5.png");
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_6.png");
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_7.png");
        } else if(activity.hasRemoteData){
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_1.png");
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_2.png");
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_3.png");
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_4.png");
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_5.png");
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_6.png");
            guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_7.png");
        }

        // The adapter is attached only after all seven paths are added, so the first layout pass
        // already sees the full page count.
        guidePager.setAdapter(guideAdapter);
    }

    /**
     * ページコントロール部の設定
     */
    private void setupPageControl() {
        float zoomsize = activity.getLastTouchX() * activity.getScrollY();
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout pagerFrameLayout = scrollView.findViewById(R.id.guide_frame);

        pageControl = new PageControl2(getActivity());
        pageControl.setOnPageControlGuidListener(this);
        //コントロール部の色を変更
        if(activity.hasCachedTab) {
            pageControl.setPageControlSelectedColor(Color.rgb(0xED, 0x02, 0x02));
            pageControl.setPageControlColor(Color.rgb(0xC0, 0xC0, 0xC0));
        }  else if(activity.hasSyncedData){
            pageControl.setPageControlSelectedColor(Color.rgb(255, 102, 102));
            pageControl.setPageControlColor(Color.rgb(204, 204, 204));
        } else {
            pageControl.setPageControlSelectedColor(Color.rgb(242, 31, 2));
            pageControl.setPageControlColor(Color.rgb(204, 204, 204));
        }

        // One dot per page; pageCount (7) must match the seven files added to the adapter and the
        // last-page checks (index 6, value 7).
        for (int i = 0; i < pageCount; i++) {
            pageControl.addControl(10, 5);
        }
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        ((FrameLayout.LayoutParams) params).topMargin = (int) ((float) imageHeight + (20 * (zoomsize)));
        pageControl.setLayoutParams(params);

        // Registers this fragment as the dot listener, so a dot tap comes back through
        // onGuidePageSelected.
        pagerFrameLayout.addView(pageControl);
    }


    /**
     * ヘルプページに画像表示 ドット表示
     */
    private void setupViews() {
        FrameLayout navFrame = (FrameLayout) rootLayout.findViewById(R.id.navi);
        Bitmap bitmap = null;
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout pagerFrameLayout = scrollView.findViewById(R.id.guide_frame);

        // The bar background uses getUrlCommonCommon, while the guide and button images below use
        // getUrlCommon. hasRemoteData alone switches to ofurosearch here, unlike
        // setupGuideAdapter, which checks the other two flags first.
        File navfile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
        if(activity.hasRemoteData) {
            navfile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png");
        }
        bitmap = DensityImageLoader.loadBitmap(navfile.getAbsolutePath());

        // Resized by the same factor as the guide images, so the bar matches their width.
        bitmap = scaleBitmap(bitmap);

        Drawable background = new BitmapDrawable(getResources(), bitmap);
        navFrame.setBackground(background);

        //タイトルテキストの表示
        helpLabel = new TextView(getActivity());
        helpLabel.setText("アプリの使い方");
        // Base size 12 times the activity factor, truncated: 1.5 gives 18, 1.4 gives 16.8 and
        // becomes 16.
        helpLabel.setTextSize((int) (12 * (activity.getScrollY())));
        helpLabel.setBackgroundColor(Color.rgb(255,255, 255));
        helpLabel.setTextColor(Color.rgb(34,34,34));
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        helpLabel.setLayoutParams(params);
        navFrame.addView(helpLabel);

        //スキップ ガイドの終わりに表示する画像
        File skipFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_btn_skip.png");
        File startFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_btn_start.png");

        // Both button paths switch to ofurosearch together, so the skip and start images always
        // come from the same folder.
        if(activity.hasRemoteData) {
            skipFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_btn_skip.png");
            startFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_btn_start.png");
        }

        File bitmapFile = skipFile;
        bitmap = DensityImageLoader.loadBitmap(bitmapFile.getAbsolutePath());
        // Scaling is skipped when the factor is exactly 1.0, so the loaded bitmap is used
        // unchanged.
        if (activity.getScrollY() != 1.0f) {
            bitmap = CommonMethod.scaleBitmap(bitmap, (bitmap.getWidth() * activity.getScrollY()), (bitmap.getHeight() * activity.getScrollY()));
        }
        // Kept in fields because the pager listener and onGuidePageSelected swap these two bitmaps
        // into the single guideImage later.
        skipButtonBitmap = bitmap;

        bitmapFile = startFile;
        bitmap = DensityImageLoader.loadBitmap(bitmapFile.getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            bitmap = CommonMethod.scaleBitmap(bitmap, (bitmap.getWidth() * activity.getScrollY()), (bitmap.getHeight() * activity.getScrollY()));
        }
        startButtonBitmap = bitmap;
        // Any exception here is caught silently. If the first guide image fails to load or scale,
        // imageHeight stays 0 and none of the four setup steps run; run then creates the dots
        // through its pageControl null check.
        try {
            bitmapFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_1.png");
            if(activity.hasRemoteData) {
                bitmapFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_1.png");
            }
            bitmap = DensityImageLoader.loadBitmap(bitmapFile.getAbsolutePath());
            if (activity.getScrollY() != 1.0f) {
                bitmap = CommonMethod.scaleBitmap(bitmap, (bitmap.getWidth() * activity.getScrollY()), (bitmap.getHeight() * activity.getScrollY()));
            }

            // The first guide image is loaded only to measure its scaled height. That height
            // places the dots and the button below the pager.
            imageHeight = bitmap.getHeight();
            setupGuideAdapter();
            setupPageControl();
            setupGuideImage();
            setupGuideClickListener();
        } catch (Exception e) {
        }
    }

    /**
     *ガイド横幅を合わせるためにリサイズする
     *  @param bitmap 処理したい画像
     * @return 戻り値 処理した画像
     */
    private Bitmap scaleBitmap(Bitmap bitmap){
        // Returns the same instance when the factor is 1.0; otherwise both sides are multiplied by
        // it, so 320×100 at 1.5 becomes 480×150.
        Bitmap resultBitmap=bitmap;
        if (activity.getScrollY() != 1.0f) {
            resultBitmap = CommonMethod.scaleBitmap(bitmap, (bitmap.getWidth() * activity.getScrollY()), (bitmap.getHeight() * activity.getScrollY()));
        }
        return resultBitmap;
    }

    /**
     *ガイド最後の始めるボタンもしくはスキップボタンの為のクリックリスナーも設定します
     */
    private void setupGuideClickListener() {
        // One listener serves both the skip and the start image, so either one sends the same
        // "page_back" action.
        guideImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendAction(fragmentTag, "page_back", null);
                    }
                });
    }


    /**
     * Required by the interface; favourite changes do nothing on this screen.
     */
    @Override
    public void onFavoriteChanged(Bundle args) {

    }

    /**
     * ガイドイメージをタッチ、スワイプした時に動作します
     * @param ResponseValue タッチされたページ番号
     */
    @Override
    public void onGuidePageSelected(int ResponseValue) {

        // ResponseValue is 1-based while pager items are 0-based, so dot 7 maps to item 6, the
        // last page.
        guidePager.setCurrentItem(ResponseValue - 1);
        // guideImage is null until setupGuideImage has run, and a dot callback can arrive before
        // that.
        if (guideImage == null) return;
        // The button image is switched here only while the activity's isArbeitApp flag is set.
        // Otherwise only the pager moves, and the image follows once the scroll settles to idle.
        if (!(activity.isArbeitApp)) return;
        // 7 is the last of the seven pages, the same page the idle listener checks as index 6.
        if (ResponseValue == 7) {
            guideImage.setImageBitmap(startButtonBitmap);
        } else {
            guideImage.setImageBitmap(skipButtonBitmap);
        }
    }

    /**
     * Fragment の onCreate メソッド
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The tag is passed with every sendAction call from this fragment.
        fragmentTag = "OmiseSearchGuideFragment";

        // activity and displayMetrics are set only on a fresh create. A restored fragment gets
        // activity later from setupGuideAdapter.
        if (bundle == null) {
            activity = (RootActivityImpl) getActivity();
            displayMetrics = getResources().getDisplayMetrics();
        }
    }

    /**
     * Fragment の onCreateView メソッド
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // With no container there is nowhere to attach the view, so no view is created.
        if (container == null) {
            return null;
        }
        // A kept rootLayout is reused when the view is recreated. It must be detached from its old
        // parent first, because Android rejects adding a view that already has a parent.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
        } else {
            // The layout is inflated, and the setup thread started, only on a fresh create. A
            // restored instance with no kept layout returns null here.
            if (bundle == null) {
                rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_omise_search_guide, null);
                rootLayout.setBackgroundColor(Color.WHITE);
                Thread thread = new Thread(this);
                thread.start();
            }
        }
        return rootLayout;
    }

    /**
     * 不要なリソースへのreferenceを開放する
     */
    @Override
    public void onDestroy(){
        // Clearing rootLayout makes a still-pending setup post skip setupViews, because run checks
        // it for null.
        if (rootLayout != null) {
            rootLayout = null;
        }
        super.onDestroy();
    }


    /**
     * このフラグメントのビューがユーザーに対して表示状態になった
     * <ul>
     * <li>ナビゲーションアイコンを設定</li>
     * </ul>
     */
    @Override
    public void onResume() {
        super.onResume();
        // The navigation numbers below are passed as they stand. On remote data the right icon is
        // overridden to 12, while the click listener stays 5.
        if (activity != null) {
            activity.clearPendingFlag();
            activity.callAttempts = 0;

            NavigationFragment navi = activity.fragmentV2;
            if (navi != null) {
                // ナビゲーションのアイコン種別を設定
                navi.setLeftNavIcon(3);
                navi.setLeftClickListener(3);

                navi.setRightNavIcon(5);

                if (activity.hasRemoteData == true) {
                    navi.setRightNavIcon(12);
                }
                navi.setRightClickListener(5);
            }
            boolean isHide = true;
            if (activity.mainFragment != null) {
                // isHide is true, so this always passes false, and only when mainFragment exists.
                activity.setFragmentVisible(!isHide);
            }
        }
        // An empty adapter after returning to the screen is cleared of its pages and refilled with
        // the same seven paths and flag rules as setupGuideAdapter.
        if (guideAdapter != null && guideAdapter.getCount() == 0) {
            guideAdapter.destroyAll(guidePager);
            if(activity.hasSyncedData || activity.hasCachedTab) {
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_1.png");
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_2.png");
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_3.png");
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_4.png");
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_5.png");
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_6.png");
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/appguide_7.png");
            } else if(activity.hasRemoteData){
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_1.png");
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_2.png");
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_3.png");
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_4.png");
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_5.png");
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_6.png");
                guideAdapter.addFile(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "ofurosearch/appguide_7.png");
            }
            // Required so the pager rebuilds its pages from the refilled list.
            guideAdapter.notifyDataSetChanged();
        }
    }

    /**
     * スレッド処理
     * @see Runnable#run()
     */
    @Override
    public void run() {
        try {
            // Runs on a background thread, so the 500 ms wait does not block the UI before setup
            // starts.
            Thread.sleep(500);
            Handler handler = new Handler(Looper.getMainLooper());
            // View work must run on the main thread, hence the post to the main Looper. If the
            // sleep is interrupted, the stack trace is printed and nothing is posted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (rootLayout != null) {
                        setupViews();
                        // Covers the case where setupViews stopped early in its try block before
                        // the dots were created.
                        if (pageControl == null)
                            setupPageControl();
                    }
                    // Runs whether or not rootLayout still exists, so the loading dialog is hidden
                    // even after onDestroy.
                    activity.showLoadingDialog(false);
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
