/*
 * Shows the user's registered cars as horizontally paged cards inside a vertical scroll view, with
 * a header image, left and right arrows, an add-car button and a points button below. onCreateView
 * inflates the root layout only when there is no saved state, shows the loading dialog and starts
 * a thread on run(). run() waits 400 ms and posts setupViews() to the main thread. setupViews
 * binds the pager to an adapter over the list from RootActivityImpl.carListStore and places the
 * images. After a page is selected, and in refreshAdapter or reloadCards, the close buttons and
 * arrows are recomputed from the pager's current item and child count. onResume sets the
 * navigation icons, swallows the Back key and sends a screen view.
 */
package app.mycar;

import app.model.CarData;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import app.api.PalletImageCallbacks;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.ViewPager;

/**
 * Implements Runnable so the worker thread started in onCreateView runs this object's run(); the
 * image-load callback it also implements does nothing.
 */
public class MyCarDataFragment extends AbstractCommonFragment implements Runnable, PalletImageCallbacks.ImageLoadListener {

    /**
     * Host activity, cast once in onCreate; setupViews and the listeners read its scale factors
     * (getScrollY, getZoomLevel) and its shared state (pageIndex, carScreen).
     */
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;

    /**
     * Pixel height of the header bitmap after scaling, assigned in setupViews.
     */
    double headerHeight;

    ScrollView scrollView;
    FrameLayout carDataFrame;

    RelativeLayout rootLayout;

    /**
     * Stays null until setupViews has run on the main thread, so refreshAdapter and reloadCards
     * need setupViews to have finished first.
     */
    public ViewPager viewPager;
    public CustomMyCarDataAdapter adapter;
    /**
     * Replaced in setupViews by the store's car list; reloadCards clears it and adds the store's
     * current list again.
     */
    public ArrayList<CarData> cards = new ArrayList<>();

    /**
     * Their visibility and click handlers are reset on every call to updateLeftArrow and
     * updateRightArrow.
     */
    ImageView arrowLeft;
    ImageView arrowRight;

    @Override
    public View getView() {
        return super.getView();
    }

    /**
     * Loaded images are ignored here; the bitmaps this screen uses are read directly in
     * setupViews.
     */
    @Override
    public void onImageLoaded(final Bitmap mBitmapImage, final String filename) {

    }

    /**
     * Runs before onCreateView, so activity and displayMetrics are already set when the worker
     * thread is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        fragmentName = "MyCarDataFragment";

        activity = (RootActivityImpl) getActivity();
        displayMetrics = getResources().getDisplayMetrics();
        resources = getActivity().getResources();

        // Resetting to 0 makes setupViews open on the first card, unless pageIndex is changed
        // before setupViews runs.
        activity.pageIndex = 0;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState == null) {

            // ここで親レイアウト作成
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_data, null);
            rootLayout.setBackgroundColor(Color.rgb(238, 238, 238));

            // The loading dialog stays up until run() has posted setupViews() back to the main
            // thread and it has finished (or has found the fragment no longer added).
            activity.showLoadingDialog(true);

            // The view returned below is still empty; its children are wired up later, when run()
            // posts setupViews.
            new Thread(this).start();
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on every return to this screen. Everything is skipped if the activity reference was
     * never set.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            activity.clearPendingFlag();
            activity.callAttempts = 2;

            if (activity.fragmentV2 != null) {
                // 左上のナビゲーションアイコンの画像を設定
                if (leftIconIndex >= 0) {
                    activity.fragmentV2.setNavIcon(leftIconIndex, 0);
                    activity.fragmentV2.setNavClickListener(leftIconIndex, 0);
                } else {
                    activity.fragmentV2.setLeftNavIcon(0);
                    activity.fragmentV2.setLeftClickListener(0);
                }

                // 右上のナビゲーション・アイコンの画像を設定
                if (rightIconIndex >= 0) {
                    activity.fragmentV2.setNavIcon(rightIconIndex, 1);
                    activity.fragmentV2.setNavClickListener(rightIconIndex, 1);
                } else {
                    activity.fragmentV2.setRightNavIcon(2);
                    activity.fragmentV2.setRightClickListener(2);
                }
            }

            // requireNonNull throws if the fragment has no view yet. Focus in touch mode lets the
            // key listener below receive hardware keys.
            Objects.requireNonNull(getView()).setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new android.view.View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent e_rcv) {

                    // Returning true consumes Back. Every other key returns false and goes on to
                    // normal handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // スマホ背面、キーのBackボタン無効化
                        return true;
                    }
                    return false;
                }
            });

            if (activity.mainFragment != null) {
                activity.setFragmentVisible(false);
            }

            // Analyticsの送信
            AnalyticsTracker.sendScreenView(activity.getAnalytics(), getString(R.string.ga_gnote_mycar), this.getClass().getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Must run on the main thread after rootLayout has been inflated; it is only called from the
     * runnable that run() posts.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {

        View fragmentView = rootLayout;

        scrollView = (ScrollView) fragmentView.findViewById(R.id.scrollView1);

        // 背景フレーム作成
        carDataFrame = (FrameLayout) scrollView.findViewById(R.id.mycar_data_frame);

        viewPager = (ViewPager) carDataFrame.findViewById(R.id.viewPager);
        activity.carScreen.pager = viewPager; // The car cards' history button reads the current card here

        // 矢印画像作成
        arrowLeft = carDataFrame.findViewById(R.id.img_arrow_left);
        arrowRight = carDataFrame.findViewById(R.id.img_arrow_right);

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, displayMetrics);

        activity.getScrollY();
        float screenToImgSize = activity.screenRatio;

        // ヘッダー画像の読み込みとサイズ設定
        Bitmap headerBmp = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"gnote/mycardate_header.png").getAbsolutePath());

        if (activity.getScrollY() != 1) {
            float newWidth = headerBmp.getWidth() * activity.getScrollY();
            float newHeight = headerBmp.getHeight() * activity.getScrollY();
            headerBmp = CommonMethod.scaleBitmap(headerBmp, newWidth, newHeight);
        }

        BitmapDrawable headerDraw = new BitmapDrawable(getResources(), headerBmp);
        FrameLayout headerFrame = new FrameLayout(this.getActivity());
        headerFrame.setBackground(headerDraw);
        // Width fills the parent and height equals the bitmap, so the background image is not
        // stretched vertically.
        FrameLayout.LayoutParams headerRelLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerBmp.getHeight());
        headerHeight = headerBmp.getHeight();
        headerFrame.setLayoutParams(headerRelLayout);
        carDataFrame.addView(headerFrame);

        cards = RootActivityImpl.carListStore.getCarList();
        adapter = new CustomMyCarDataAdapter(getActivity(), cards);

        viewPager.setAdapter(adapter);
        // The close-button and arrow updates walk the pager's children and compare against
        // getChildCount(), so they only see pages that are currently attached.
        viewPager.setOffscreenPageLimit(RootActivityImpl.carListStore.getCarList().size());
        viewPager.initialize();

        // ページがloadされたときに真ん中を表示させるため
        viewPager.setCurrentItemInCenter(viewPager.getCurrentItem());

        // 縦スクロールと横スワイプのどちらにタッチを渡すかを切り替える
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            int downX;
            int downY;
            int slop = 30;// 縦方向の移動開始判断用閾値

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int excessX = Math.abs((int) event.getRawX() - downX);
                        int excessY = Math.abs((int) event.getRawY() - downY);

                        if (excessY > excessX && excessY > slop) {
                            viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                            // Returning false here and at the end leaves the event to the pager's
                            // own touch handling. The listener only changes which ancestors may
                            // intercept.
                            return false;
                        }

                        viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release both interception locks are lifted, so the next gesture
                        // starts undecided.
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                        viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        // ページ選択時に削除ボタンと矢印の表示を更新する
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                updateCloseButtons(viewPager, position);
                updateLeftArrow(viewPager, position);
                updateRightArrow(viewPager, position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Pager height and top margin are fixed fractions of the zoom level; for example, a zoom
        // level of 500 gives a height of 840 px and a top margin of 40 px.
        FrameLayout.LayoutParams carDataFrameLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (1.68 * activity.getZoomLevel()));
        carDataFrameLayout.topMargin = (int) (0.08 * activity.getZoomLevel());

        viewPager.setLayoutParams(carDataFrameLayout);

        // 左矢印画像読み込み
        Bitmap bmpLeftArrow = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"gnote/mycardate_left_arrow.png").getAbsolutePath());

        if (activity.getScrollY() != 1) {
            float newWidth = bmpLeftArrow.getWidth() * activity.getScrollY();
            float newHeight = bmpLeftArrow.getHeight() * activity.getScrollY();
            bmpLeftArrow = CommonMethod.scaleBitmap(bmpLeftArrow, newWidth, newHeight);
        }

        FrameLayout.LayoutParams leftArrowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The arrows sit at the left and right edges, centred vertically. The bottom margin of
        // 0.13 times the zoom level lifts them above the exact centre.
        leftArrowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        leftArrowParams.bottomMargin = (int) (0.13 * activity.getZoomLevel());
        leftArrowParams.leftMargin = (int) (0.01 * activity.getZoomLevel());
        arrowLeft.setLayoutParams(leftArrowParams);
        arrowLeft.setImageBitmap(bmpLeftArrow);

        // 右矢印画像読み込み
        Bitmap bmpRightArrow = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() +"gnote/mycardate_right_arrow.png").getAbsolutePath());

        if (activity.getScrollY() != 1) {
            float newWidth = bmpRightArrow.getWidth() * activity.getScrollY();
            float newHeight = bmpRightArrow.getHeight() * activity.getScrollY();
            bmpRightArrow = CommonMethod.scaleBitmap(bmpRightArrow, newWidth, newHeight);
        }

        FrameLayout.LayoutParams rightArrowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rightArrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        rightArrowParams.bottomMargin = (int) (0.13 * activity.getZoomLevel());
        rightArrowParams.rightMargin = (int) (0.01 * activity.getZoomLevel());
        arrowRight.setLayoutParams(rightArrowParams);
        arrowRight.setImageBitmap(bmpRightArrow);

        // 車追加ボタン、ポイント規定ボタンのフレーム設置
        FrameLayout addFrame = new FrameLayout(this.getActivity());
        carDataFrameLayout.gravity = Gravity.CENTER;
        carDataFrameLayout.topMargin = (int) (0.07 * activity.getZoomLevel());
        carDataFrameLayout.bottomMargin = (int) (0.07 * activity.getZoomLevel());

        // 車追加ボタン読み込み
        Bitmap bmpAddButton = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "gnote/btn_add_mycar_2.png").getAbsolutePath());

        if (activity.getScrollY() != 1) {
            float newWidth = bmpAddButton.getWidth() * activity.getScrollY();
            float newHeight = bmpAddButton.getHeight() * activity.getScrollY();
            bmpAddButton = CommonMethod.scaleBitmap(bmpAddButton, newWidth, newHeight);
        }

        // 車追加ボタン表示
        ImageView imageView = new ImageView(this.getActivity());
        FrameLayout.LayoutParams addParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        addParams.bottomMargin = (int) (0.14 * activity.getZoomLevel());
        imageView.setLayoutParams(addParams);
        imageView.setImageBitmap(bmpAddButton);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 車未登録
                if (AppPreferences.getInstance(getContext()).getUserMycar().equals("{}")) {
                    activity.navigateTo(fragmentName, "move_mycar_login", null);

                    return;
                }

                // 車登録済みの場合再ログイン
                eventListener.onAppEvent(fragmentName, "MYCAR_LOGIN_REFRESH", null);
            }
        });
        addFrame.addView(imageView);

        // ポイント規定ボタン読み込み
        Bitmap bmpPointButton = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "gnote/mycardate_point.png").getAbsolutePath());

        if (activity.getScrollY() != 1) {
            float newWidth = bmpPointButton.getWidth() * activity.getScrollY();
            float newHeight = bmpPointButton.getHeight() * activity.getScrollY();
            bmpPointButton = CommonMethod.scaleBitmap(bmpPointButton, newWidth, newHeight);
        }

        // ポイント規定ボタン表示
        ImageView pointImageView = new ImageView(this.getActivity());
        FrameLayout.LayoutParams pointParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pointParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        pointParams.bottomMargin = (int) (0.02 * activity.getZoomLevel());
        pointImageView.setLayoutParams(pointParams);
        pointImageView.setImageBitmap(bmpPointButton);
        pointImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.navigateTo(fragmentName, "move_transfer", null);
            }
        });
        addFrame.addView(pointImageView);

        addFrame.setLayoutParams(pointParams);
        carDataFrame.addView(addFrame);

        // 車の選択ページを設定する
        viewPager.setCurrentItem(activity.pageIndex);
        // ボタンの表示をセットする
        updateCloseButtons(viewPager, viewPager.getCurrentItem());
        // 矢印の表示をセットする
        updateLeftArrow(viewPager, viewPager.getCurrentItem());
        updateRightArrow(viewPager, viewPager.getCurrentItem());
    }

    /**
     * Each child's tag must be an Integer page index, or the cast and unboxing throw. Only the
     * child whose tag equals pageIndex shows its close button; with children tagged 0, 1, 2 and
     * pageIndex 1, only the middle one is visible.
     */
    private void updateCloseButtons(ViewPager viewPager, int pageIndex) {
        // 車削除ボタンを表示にするか非表示にするかの判断
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View view = viewPager.getChildAt(i);
            ImageView imageView = view.findViewById(R.id.img_button_close);
            if ((Integer)view.getTag() == pageIndex) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the click handler on each call. A tap moves back one page from any positive item
     * and re-selects 0 when already at 0. The arrow is hidden with at most one child or on the
     * first page.
     */
    private void updateLeftArrow(ViewPager viewPager, int pageIndex) {

        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = viewPager.getCurrentItem();
                if (i > 0){
                    i--;
                } else if(i != 0) {
                    return;
                }
                viewPager.setCurrentItem(i);
            }
        });

        // 画像の表示フラグの判断
        if(viewPager.getChildCount() <= 1 || pageIndex == 0) {
            arrowLeft.setVisibility(View.GONE);
        } else {
            arrowLeft.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the click handler on each call; a tap selects the item after the current one. The
     * arrow is hidden with at most one child or when pageIndex is the last child index; with 3
     * children, page 2 hides it and page 1 shows it.
     */
    private void updateRightArrow(ViewPager viewPager, int pageIndex) {

        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = viewPager.getCurrentItem();
                viewPager.setCurrentItem(++i);
            }
        });

        // 画像の表示フラグの判断
        int lastIndex = viewPager.getChildCount();
        if(lastIndex <= 1 || pageIndex == lastIndex - 1) {
            arrowRight.setVisibility(View.GONE);
        } else {
            arrowRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Notifies the adapter, then recomputes the buttons and arrows for the current item.
     */
    public void refreshAdapter() {

        adapter.notifyDataSetChanged();

        // ボタンの表示をセットする
        updateCloseButtons(viewPager, viewPager.getCurrentItem());
        // 矢印の表示をセットする
        updateLeftArrow(viewPager, viewPager.getCurrentItem());
        updateRightArrow(viewPager, viewPager.getCurrentItem());

    }

    // カードリストを空にしてからカードリストに車のデータを追加
    public void reloadCards() {
        cards.clear();
        cards.addAll(RootActivityImpl.carListStore.getCarList());

        //Adapterを更新
        adapter.notifyDataSetChanged();

        // ボタンの表示をセットする
        updateCloseButtons(viewPager, viewPager.getCurrentItem());
        // 矢印の表示をセットする
        updateLeftArrow(viewPager, viewPager.getCurrentItem());
        updateRightArrow(viewPager, viewPager.getCurrentItem());
    }

    /**
     * Runs on the worker thread. It sleeps 400 ms, then hands all view work to the main looper. If
     * the sleep is interrupted, the stack trace is printed and nothing is posted.
     */
    @Override
    public void run() {

        try {

            Thread.sleep(400);
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        public void run() {
                            // If the fragment was detached during the delay, only the loading
                            // dialog is closed and no views are touched.
                            if (!isAdded()) {
                                activity.showLoadingDialog(false);
                                return;
                            }
                            //UIスレッド（メイン・スレッド）
                            setupViews();
							
                            activity.showLoadingDialog(false);

                            // The background task is started only when fragmentV2 exists, and only
                            // after setupViews has run.
                            if (activity != null && activity.fragmentV2 != null) {
                                activity.startBackgroundTask(true);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
