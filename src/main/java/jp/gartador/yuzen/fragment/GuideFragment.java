/*
 * Shows a four-page image tutorial in a ViewPager, with a row of page dots and a single skip/start
 * button stacked below it inside guide_frame. onCreate reads the guide id and shows the loading
 * dialog. onCreateView inflates the layout and starts a thread that waits 400 ms, then runs
 * initGuide on the main thread and hides the dialog. initGuide measures the first tutorial image
 * to get pagerHeight, which the setup methods read to size the pager and to place the dots and
 * button below it. Swipes and dot taps keep the dots, the pager and the button state in step, and
 * the button either goes home or sends page_back depending on guideId.
 */
package jp.gartador.yuzen.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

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

public class GuideFragment extends AbstractCommonFragment implements PageControl2.PageControlListener, Runnable, FavoriteListView.OnFavoriteChangeListener {
    /**
     * Height in pixels of the pager, taken from the first tutorial image after any scaling. It
     * stays 0 if that image fails to load before assignment, and the offsets of the dots and the
     * button are measured from it.
     */
    private int pagerHeight = 0;
    RelativeLayout rootView;
    private PageControl2 pageControl;
    private ViewPager viewPager;
    private FilePagerAdapter pagerAdapter;
    private ImageButton skipButton;
    RootActivityImpl rootActivity;
    Resources resources;
    /**
     * Number of dots added to the page control. It matches the four files given to the adapter, so
     * each dot maps to one page.
     */
    private int pageCount = 4;
    /**
     * Read from the GUIDE_ID argument. With 0, the button goes home once and the value then
     * becomes 1; with any other value, the button sends page_back. onResume picks the toolbar
     * icons by whether it is 1.
     */
    int guideId;

    public int getGuideId() {
        return this.guideId;
    }

    public void initGuide() {
        try {
            // The first tutorial image is loaded only to measure its height. When the factor from
            // getScrollY is not 1, the bitmap is scaled by it first: a 640x960 image with factor
            // 1.5 becomes 960x1440, and pagerHeight is 1440.
            Bitmap bitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getContentPath() + "guide/tutorial_01.png").getAbsolutePath());
            if (this.rootActivity.getScrollY() != 1.0f) {
                bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * this.rootActivity.getScrollY(), bitmap.getHeight() * this.rootActivity.getScrollY());
                this.pagerHeight = bitmap.getHeight();
            }
            this.pagerHeight = bitmap.getHeight();
            // pagerHeight must be set before these calls because each of them reads it.
            // setupButtonClick must follow setupSkipButton because it attaches to skipButton.
            setupViewPager();
            setupPageControl();
            setupSkipButton();
            setupButtonClick();
        } catch (Exception e2) {
            // Guide images unavailable: skip the pager and show only the controls
            this.guideId = 1;
            // Setting guideId to 1 makes the button send page_back rather than go home. If the
            // first load failed, pagerHeight is still 0, so the dots and the button are placed by
            // their scaled offsets alone.
            setupPageControl();
            setupSkipButton();
            setupButtonClick();
        }
    }

    public void refreshPages() {
        this.pagerAdapter.notifyDataSetChanged();
    }

    private void setupPageControl() {
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) this.rootView.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);
        // Offsets are multiplied by getLastTouchX times getScrollY. With pagerHeight 800 and a
        // product of 2, the dots get a top margin of 800 + 30 = 830.
        float scale = this.rootActivity.getLastTouchX() * this.rootActivity.getScrollY();
        PageControl2 pageControl2 = new PageControl2(getActivity());
        this.pageControl = pageControl2;
        // Dot taps arrive in onPageControlSelected on this fragment.
        pageControl2.setOnPageControlGuidListener(this);
        this.pageControl.setPageControlSelectedColor(Color.rgb(192, 21, 66));
        this.pageControl.setPageControlColor(Color.rgb(204, 204, 204));
        // One dot per page, each created with the arguments 10 and 5.
        for (int i = 0; i < this.pageCount; i++) {
            this.pageControl.addControl(10, 5);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int) (((float) this.pagerHeight) + (scale * 15.0f));
        this.pageControl.setLayoutParams(layoutParams);
        frameLayout.addView(this.pageControl);
    }

    private void setupViewPager() {
        // rootActivity and resources are set again here.
        this.rootActivity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) this.rootView.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);
        // The ViewPager comes from the layout, and only its height is changed, to match the first
        // image.
        ViewPager viewPager = (ViewPager) frameLayout.findViewById(R.id.viewPager);
        this.viewPager = viewPager;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.pagerHeight);
        this.viewPager.setLayoutParams(layoutParams);
        this.viewPager.setOnPageChangeListener(this.pageChangeListener);
        // The adapter is built on the activity's fragment manager and receives the pager's view id
        // through setPosition.
        FilePagerAdapter filePagerAdapter = new FilePagerAdapter(getActivity().getSupportFragmentManager());
        this.pagerAdapter = filePagerAdapter;
        filePagerAdapter.setPosition(this.viewPager.getId());
        // The paths are added in page order, so page index 3 is tutorial_04, the page the
        // listeners treat as the last.
        this.pagerAdapter.addFile(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getContentPath() + "guide/tutorial_01.png");
        this.pagerAdapter.addFile(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getContentPath() + "guide/tutorial_02.png");
        this.pagerAdapter.addFile(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getContentPath() + "guide/tutorial_03.png");
        this.pagerAdapter.addFile(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getContentPath() + "guide/tutorial_04.png");
        this.viewPager.setAdapter(this.pagerAdapter);
    }

    private void setupSkipButton() {
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) this.rootView.findViewById(R.id.scrollView1)).findViewById(R.id.guide_frame);
        float scale = this.rootActivity.getLastTouchX() * this.rootActivity.getScrollY();
        ImageButton imageButton = new ImageButton(getActivity());
        this.skipButton = imageButton;
        // The button starts selected. It is cleared only when the last page is reached, which
        // switches it to its other image.
        imageButton.setSelected(true);
        File file = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getContentPath() + "guide/tutorial_btn_skip.png");
        Resources resources = this.resources;
        Bitmap bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (this.rootActivity.getScrollY() != 1.0f) {
            bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * this.rootActivity.getScrollY(), bitmap.getHeight() * this.rootActivity.getScrollY());
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
        File file2 = new File(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getContentPath() + "guide/tutorial_btn_start.png");
        Resources resources2 = this.resources;
        Bitmap bitmap2 = DensityImageLoader.loadBitmap(file2.getAbsolutePath());
        if (this.rootActivity.getScrollY() != 1.0f) {
            bitmap2 = CommonMethod.scaleBitmap(bitmap2, bitmap2.getWidth() * this.rootActivity.getScrollY(), bitmap2.getHeight() * this.rootActivity.getScrollY());
        }
        BitmapDrawable bitmapDrawable2 = new BitmapDrawable(resources2, bitmap2);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The second entry lists the same state id negated, which StateListDrawable matches when
        // that state is absent. Setting and clearing the button's selection therefore switches
        // between the skip and start images.
        stateListDrawable.addState(new int[]{16842913}, bitmapDrawable);
        stateListDrawable.addState(new int[]{-16842913}, bitmapDrawable2);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable
        // instead.
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16) {
            this.skipButton.setBackgroundDrawable(stateListDrawable);
        } else {
            this.skipButton.setBackground(stateListDrawable);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // With pagerHeight 800 and scale 2, the button sits 800 + 122 = 922 pixels from the top,
        // below the dots at 830, with a 40 pixel bottom margin.
        layoutParams.topMargin = (int) (((float) this.pagerHeight) + (scale * 61.0f));
        layoutParams.bottomMargin = (int) (scale * 20.0f);
        this.skipButton.setLayoutParams(layoutParams);
        frameLayout.addView(this.skipButton);
    }

    private void setupButtonClick() {
        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With guideId 0, the first tap sets it to 1 and moves home, so any later tap
                // sends page_back instead.
                if (GuideFragment.this.guideId == 0) {
                    GuideFragment.this.guideId = 1;
                    GuideFragment.this.dispatchAction("move_home");
                    RootActivityImpl activity = GuideFragment.this.rootActivity;
                    // When the activity has a pending init check, the flag is cleared before
                    // checkAppInitState runs, so the check runs once per pending request.
                    if (activity.pendingInitCheck && activity != null) {
                        activity.pendingInitCheck = false;
                        activity.checkAppInitState();
                        return;
                    }
                    return;
                }
                GuideFragment guideFragment = GuideFragment.this;
                // page_back is sent to this fragment's own tag.
                guideFragment.sendAction(guideFragment.fragmentTag, "page_back", (Bundle) null);
            }
        });
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int i) {
            // 0 is ViewPager's idle state, so the button is updated only after a swipe settles. It
            // is cleared on page index 3, the last of the four.
            if (i == 0) {
                GuideFragment.this.skipButton.setSelected(GuideFragment.this.viewPager.getCurrentItem() != 3);
                GuideFragment.this.pageControl.setSelectedControl(GuideFragment.this.viewPager.getCurrentItem());
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int i) {
            // Reads getCurrentItem rather than the argument, and passes the page index straight
            // through as the dot index.
            GuideFragment.this.pageControl.setSelectedControl(GuideFragment.this.viewPager.getCurrentItem());
        }
    };

    @Override
    public void onPageControlSelected(int i) {
        // i is treated as one-based: i - 1 becomes the page index, so i = 4 shows page 3, the last
        // of the four.
        if (this.viewPager != null) {
            this.viewPager.setCurrentItem(i - 1);
        }
        if (this.skipButton != null) {
            // The last-page value is 6 when extendedGuide is set and 4 otherwise. Only that value
            // clears the button; any other value sets it again.
            if (this.rootActivity.extendedGuide) {
                if (i == 6) {
                    this.skipButton.setSelected(false);
                    return;
                }
            } else if (i == 4) {
                this.skipButton.setSelected(false);
                return;
            }
            this.skipButton.setSelected(true);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.fragmentTag = "GuideFragment";
        // On a fresh creation, and after a restore while rootActivity is still unset.
        if (bundle == null || this.rootActivity == null) {
            this.rootActivity = (RootActivityImpl) getActivity();
            this.resources = getActivity().getResources();
            // The loading dialog shown here is hidden by the main-thread task that run() posts.
            this.rootActivity.showLoadingDialog(true);
            // Bundle.getInt returns 0 when GUIDE_ID is absent, which selects the go-home behaviour
            // of the button.
            this.guideId = getArguments().getInt("GUIDE_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The view and the setup thread are created on a fresh start, and with saved state when
        // no view exists yet.
        if (bundle == null || this.rootView == null) {
            this.rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_guide, (ViewGroup) null);
            this.rootView.setBackgroundColor(Color.rgb(241, 240, 235));
            // Setup runs from run() on a new thread, which waits and then posts initGuide back to
            // the main thread.
            new Thread(this).start();
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        RelativeLayout relativeLayout = this.rootView;
        if (relativeLayout != null) {
            // Clearing rootView makes a post from run() that is still pending skip initGuide and
            // only hide the loading dialog.
            relativeLayout.removeAllViews();
            this.rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        RootActivityImpl activity = this.rootActivity;
        if (activity != null) {
            activity.clearPendingFlag();
            this.rootActivity.callAttempts = 1;
            if (this.rootActivity.fragmentV2 != null) {
                // Toolbar icon and listener ids are 1 and 2 when guideId is 1, and 3 and 4
                // otherwise.
                if (this.guideId == 1) {
                    this.rootActivity.fragmentV2.setLeftNavIcon(1);
                    this.rootActivity.fragmentV2.setLeftClickListener(1);
                    this.rootActivity.fragmentV2.setRightNavIcon(2);
                    this.rootActivity.fragmentV2.setRightClickListener(2);
                } else {
                    this.rootActivity.fragmentV2.setLeftNavIcon(3);
                    this.rootActivity.fragmentV2.setLeftClickListener(3);
                    this.rootActivity.fragmentV2.setRightNavIcon(4);
                    this.rootActivity.fragmentV2.setRightClickListener(4);
                }
            }
            FooterFragment footerFragment = this.rootActivity.mainFragment;
            if (footerFragment != null) {
                // Only when the activity's mainFragment exists are all its items selected and the
                // fragment area hidden.
                footerFragment.selectAll();
                this.rootActivity.setFragmentVisible(false);
            }
        }
        // If the adapter has been emptied, its pages are removed from the pager and the same four
        // paths are added back in order before notifying. A null adapter, as left when setup has
        // not run or failed early, is skipped.
        if (this.pagerAdapter != null && this.pagerAdapter.getCount() == 0) {
            this.pagerAdapter.destroyAll(this.viewPager);
            this.pagerAdapter.addFile(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getContentPath() + "guide/tutorial_01.png");
            this.pagerAdapter.addFile(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getContentPath() + "guide/tutorial_02.png");
            this.pagerAdapter.addFile(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getContentPath() + "guide/tutorial_03.png");
            this.pagerAdapter.addFile(AppPreferences.getInstance(this.rootActivity.getApplicationContext()).getContentPath() + "guide/tutorial_04.png");
            this.pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFavoriteChanged(Bundle bundle) {
    }

    @Override
    public void run() {
        try {
            // The 400 ms pause runs on the background thread. The UI work is posted to the main
            // looper because views may only be changed on that thread.
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been destroyed or detached during the wait. The dialog
                    // is still hidden in that case so it does not stay on screen.
                    if (GuideFragment.this.rootView == null || !GuideFragment.this.isAdded()) {
                        GuideFragment.this.rootActivity.showLoadingDialog(false);
                        return;
                    }
                    GuideFragment.this.initGuide();
                    GuideFragment.this.rootActivity.showLoadingDialog(false);
                    RootActivityImpl activity = GuideFragment.this.rootActivity;
                    if (activity != null && activity.fragmentV2 != null) {
                        // The background task starts only when the activity and its fragmentV2
                        // both exist, and only after the guide is built.
                        GuideFragment.this.rootActivity.startBackgroundTask(true);
                    }
                }
            });
        } catch (Exception e2) {
        }
    }
}
