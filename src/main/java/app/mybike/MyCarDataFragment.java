/*
 * Builds a card-pager screen of the user's vehicles. onCreate caches the activity and resets its
 * page index. onCreateView shows a loading dialog and starts a thread running run(), which waits,
 * then posts setupViews to the main thread and hides the dialog. setupViews adds a scaled header,
 * fills carList from the shared vehicle list, wires the pager's adapter, touch and page listeners,
 * and adds a settings button. reloadCars and refreshPager use viewPager, so they need setupViews
 * to have run first.
 */
package app.mybike;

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

import app.api.PalletImageCallbacks;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.ViewPager;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * Implementing Runnable lets run() serve as the body of the thread started in onCreateView;
 * onImageLoaded is left empty.
 */
public class MyCarDataFragment extends AbstractCommonFragment implements Runnable,
    PalletImageCallbacks.ImageLoadListener {
  
  RelativeLayout rootView;
  
  RootActivityImpl activity;
  
  Resources resources;
  
  DisplayMetrics displayMetrics;
  
  /**
   * Pixel height of the header bitmap after any scaling, set in setupViews.
   */
  double headerHeight;
  
  ScrollView scrollView;
  
  FrameLayout dataFrame;
  
  public ViewPager viewPager;
  
  public MyBikeCardAdapter pagerAdapter;
  
  /**
   * Refilled in place with clear and addAll by setupViews and reloadCars, then handed to the
   * adapter or its notifyDataSetChanged.
   */
  public ArrayList<VehicleList.Vehicle> carList = new ArrayList<VehicleList.Vehicle>();
  
  @SuppressLint("ClickableViewAccessibility")
  private void setupViews() {
    scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
    dataFrame = (FrameLayout) scrollView.findViewById(R.id.mycar_data_frame);
    viewPager = (ViewPager) dataFrame.findViewById(R.id.viewPager);
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
    float hsyB = activity.widthScale;
    // add background
    final Bitmap bgBitmap =
        DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath()
            + "bikeshop/mycardate_header.png").getAbsolutePath());
    Bitmap headerBitmap = null;
    // A factor other than 1 multiplies both sides, e.g. 2 turns a 300x100 image into 600x200; a
    // factor of 1 reuses the loaded bitmap.
    if (activity.getScrollY() != 1) {
      headerBitmap =
          CommonMethod.scaleBitmap(bgBitmap, bgBitmap.getWidth() * activity.getScrollY(),
              bgBitmap.getHeight() * activity.getScrollY());
    } else {
      headerBitmap = bgBitmap;
    }
    BitmapDrawable drawable = new BitmapDrawable(getResources(), headerBitmap);
    FrameLayout header = new FrameLayout(getActivity());
    header.setBackground(drawable);
    // Width fills the frame while height is pinned to the bitmap's pixel height, so the background
    // is not stretched vertically.
    FrameLayout.LayoutParams headerLayoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, headerBitmap.getHeight());
    header.setLayoutParams(headerLayoutParams);
    headerHeight = (double) headerBitmap.getHeight();
    dataFrame.addView(header);
    // create ViewPager
    carList.clear();
    carList.addAll(RootActivityImpl.vehicleList.getVehicles());
    // With no vehicles, one placeholder vehicle with id "tempId__" is added so the pager still has
    // a single page.
    if (carList.size() == 0) {
      VehicleList.Vehicle dummyVacant = new VehicleList.Vehicle();
      dummyVacant.setId("tempId__"); // 空0号車用ダミー
      carList.add(dummyVacant);
    }
    pagerAdapter = new MyBikeCardAdapter(getActivity(), carList);
    // The other fragment's hide dialog is given this same adapter, so both act on the same cards.
    activity.bikeScreen.myCarFragment.adapter = pagerAdapter; // The hide dialog works on these cards
    viewPager.setAdapter(pagerAdapter);
    // Keeping as many pages as cars alive means every card stays a pager child, which
    // updateCloseVisibility relies on when it walks the children.
    viewPager.setOffscreenPageLimit(carList.size());
    viewPager.setupPaging();
    viewPager.setCurrentItemInCenter(activity.pageIndex);
    viewPager.setOnTouchListener(new View.OnTouchListener() {
      // Slop in raw screen pixels; a vertical move must exceed it before the scroll view may take
      // the gesture.
      private int selfSlop = 30; // 縦移動優先幅
      
      private int startX, startY;
      
      @Override
      public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // 先頭の座標を記憶する
            startX = (int) ev.getRawX();
            startY = (int) ev.getRawY();
            break;
          case MotionEvent.ACTION_MOVE:
            int dispX = Math.abs((int) ev.getRawX() - startX);
            int dispY = Math.abs((int) ev.getRawY() - startY);
            // 縦方向に選択範囲以上に移動したか
            if (dispY > dispX && dispY > selfSlop) {
              // 移動したらスクロールをOKに変更
              viewPager.getParent().requestDisallowInterceptTouchEvent(false);
              scrollView.getParent().requestDisallowInterceptTouchEvent(true);
            } else {
              // 移動ダメなのでスクロールNG
              viewPager.getParent().requestDisallowInterceptTouchEvent(true);
              scrollView.getParent().requestDisallowInterceptTouchEvent(false);
            }
            break;
          // On release both parents may intercept again, so the next gesture starts neutral.
          case MotionEvent.ACTION_UP:
            scrollView.getParent().requestDisallowInterceptTouchEvent(false);
            viewPager.getParent().requestDisallowInterceptTouchEvent(false);
            break;
        }
        // Returning false leaves the event to the pager's own handling as well.
        return false;
      }
    });
    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
      }
      
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }
      
      @Override
      public void onPageSelected(int position) {
        updateCloseVisibility(viewPager, position);
      }
    });
    // Pager height and top margin scale with the zoom level, e.g. level 1000 gives height 1580 and
    // margin 80.
    int vpHeight = (int) (activity.getZoomLevel() * 1.58);
    FrameLayout.LayoutParams pagerParams =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, vpHeight);
    pagerParams.topMargin = (int) (activity.getZoomLevel() * 0.08);
    viewPager.setLayoutParams(pagerParams);
    // add setting button
    Bitmap rawBitmap =
        DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath()
            + "bikeshop/mycardate_point.png").getAbsolutePath());
    Bitmap bitmap = null;
    if (activity.getScrollY() != 1) {
      bitmap =
          CommonMethod.scaleBitmap(rawBitmap, rawBitmap.getWidth() * activity.getScrollY(),
              rawBitmap.getHeight() * activity.getScrollY());
    } else {
      bitmap = rawBitmap;
    }
    // 設定画面遷移用ボタン
    ImageView nextView = new ImageView(getActivity());
    FrameLayout.LayoutParams nextParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    nextParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    // Bottom margin is 0.07 of the zoom level, e.g. 70 at level 1000.
    nextParams.bottomMargin = (int) (activity.getZoomLevel() * 0.07);
    nextView.setLayoutParams(nextParams);
    nextView.setImageBitmap(bitmap);
    nextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Navigation is keyed by screenName, set in onCreate.
        activity.navigateTo(screenName, "move_settingtrans", null);
      }
    });
    dataFrame.addView(nextView);
    // set first paging
    viewPager.setCurrentItem(activity.pageIndex);
    // Sets the initial close-button state, since onPageSelected is called only for later page
    // changes.
    updateCloseVisibility(viewPager, viewPager.getCurrentItem());
  }
  
  @Override
  public void onImageLoaded(Bitmap bitmap, String url) {
   
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    screenName = "ZuttorideMarketMybikeFragment";
    activity = (RootActivityImpl) getActivity();
    displayMetrics = getResources().getDisplayMetrics();
    resources = getActivity().getResources();
    // 最初のページをセット
    activity.pageIndex = 0;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Views are inflated and the loading task started only when there is no saved state; otherwise
    // the current rootView field is returned.
    if (savedInstanceState == null) {
      rootView = (RelativeLayout) getActivity().getLayoutInflater()
          .inflate(R.layout.fragment_mycar_data, null);
      rootView.setBackgroundColor(Color.rgb(238, 238, 238));
      // show loading and start background task.
      activity.showLoadingDialog(true);
      // The loading dialog shown just before stays up until the posted setupViews finishes on the
      // main thread.
      new Thread(this).start();
    }
    return rootView;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    if (activity != null) {
      activity.clearPendingFlag();
      activity.callAttempts = 2;
      NavigationFragment naviFragment = activity.fragmentV2;
      if (naviFragment != null) {
        // set left navigation
        if (leftNavId >= 0) {
          naviFragment.setNavIcon(leftNavId, 0);
          activity.fragmentV2.setNavClickListener(leftNavId, 0);
        } else {
          naviFragment.setLeftNavIcon(0);
          activity.fragmentV2.setLeftClickListener(0);
        }
        // set right navigation
        if (rightNavId >= 0) {
          activity.fragmentV2.setNavIcon(rightNavId, 1);
          activity.fragmentV2.setNavClickListener(rightNavId, 1);
        } else {
          activity.fragmentV2.setRightNavIcon(2);
          activity.fragmentV2.setRightClickListener(2);
        }
      }
      // While this screen shows, the main fragment is hidden.
      if (activity.mainFragment != null) {
        activity.setFragmentVisible(false);
      }
      AnalyticsTracker.trackScreen(activity.getAnalytics(), getString(R.string.ga_zuttoride_mybike),
          getClass().getName());
    }
  }
  
  @Override
  public void run() {
    // waiting
    try {
      // Sleeps 400 ms off the main thread; if it is interrupted, the exception is printed and
      // nothing is posted.
      Thread.sleep(400);
      // main thread task
      Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // If the fragment was detached during the wait, only the dialog is hidden and no views
          // are built.
          if (!isAdded()) {
            activity.showLoadingDialog(false);
            return;
          }
          setupViews();
          activity.showLoadingDialog(false);
          // The activity's background task starts only when its navigation fragment exists.
          if (activity != null && activity.fragmentV2 != null) {
            activity.startBackgroundTask(true);
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * update close button whether display or not.
   */
  private void updateCloseVisibility(ViewPager pager, int indexPosition) {
    // Each attached child must carry an Integer tag with its page position; only the child whose
    // tag matches shows its close button, e.g. position 2 with tags 1, 2, 3 shows only the second
    // child's button.
    for (int index = 0, c = pager.getChildCount(); index < c; ++index) {
      View view = pager.getChildAt(index);
      ImageView closeBtn = (ImageView) view.findViewById(R.id.img_button_close);
      Integer currIndex = (Integer) view.getTag();
      if (currIndex == indexPosition) {
        closeBtn.setVisibility(View.VISIBLE);
      } else {
        closeBtn.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * 車両一覧を再取得してページャを更新する
   */
  public void reloadCars() {
    // As in setupViews, an empty vehicle list gets the placeholder card, so the pager keeps one page.
    carList.clear();
    carList.addAll(RootActivityImpl.vehicleList.getVehicles());
    if (carList.size() == 0) {
      VehicleList.Vehicle dummyVacant = new VehicleList.Vehicle();
      dummyVacant.setId("tempId__"); // 空0号車用ダミー
      carList.add(dummyVacant);
    }
    if (pagerAdapter != null) {
      pagerAdapter.notifyDataSetChanged();
    }
    // viewPager comes from setupViews, so this needs the views to be built.
    updateCloseVisibility(viewPager, viewPager.getCurrentItem());
  }
  
  /**
   * ページャを更新する
   */
  public void refreshPager() {
    // refresh pager
    if (pagerAdapter != null) {
      // Unlike reloadCars, carList is not refilled; use this when list contents changed in place.
      pagerAdapter.notifyDataSetChanged();
    }
    updateCloseVisibility(viewPager, viewPager.getCurrentItem());
  }
}
