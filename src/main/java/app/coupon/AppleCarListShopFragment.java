/*
 * Builds a white shop-list screen with a navigation bar (back icon, centered title, right-hand
 * icon), a vertical list of shop records, and a floating button at the bottom right. Bar and
 * button images are read from files and rescaled when the activity's getScrollY() factor is not 1.
 * The measured bar height becomes the list's top margin. The list shows the shop collection held
 * statically on RootActivityImpl. Scrolling past its current page sends a load-more event carrying
 * the page number, then refreshes the adapter after a fixed delay. The root view is built once and
 * reused until onDestroy drops it, and onResume resets the activity's navigation state and the
 * isNavigating guard.
 */
package app.coupon;

import app.api.PalletImageCallbacks;
import app.model.ShopRecord;
import app.mylist2.EndlessScrollListener;
import app.shopedit.ShopListAdapter3;
import app.util.DensityImageLoader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

public class AppleCarListShopFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener{
    /**
     * Kept across onCreateView calls so the same view tree is reattached instead of rebuilt. It is
     * set to null only in onDestroy.
     */
    FrameLayout rootView;
    ImageView backgroundImage;
    /**
     * Pixel height of the bar background after any rescale. It is used as the list's top margin so
     * the first row starts below the bar.
     */
    int navigationHeight = 0;
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    /**
     * Created with the view and given this fragment as its listener, so loaded images come back
     * through onImageLoaded.
     */
    PalletImageCallbacks presenter;
    Resources resources;
    private ShopListAdapter3 listAdapter;
    private RecyclerView recyclerView;
    /**
     * Taken from the shared shop collection when the view is first built and handed to the
     * adapter. The adapter refresh after a page load redraws from it.
     */
    private List<ShopRecord> shopList = null;

    /**
     * Blocks repeated taps on the two navigation icons. onResume always resets it to false.
     */
    public boolean isNavigating= false;

    /**
     * Fits the bitmap inside a square whose side is 44% of getZoomLevel(), keeping its aspect
     * ratio. The int cast drops the fraction first. For example, zoom level 1000 gives a side of
     * 440; an 880 x 440 bitmap gives scx 0.5 and scy 1.0, so the smaller 0.5 yields 440 x 220. A
     * null bitmap or a null backgroundImage leaves the screen unchanged.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String imageType) {
        if (bitmap != null && backgroundImage != null) {
            // 幅・高さがgetZoomLevel()の44%に収まるように拡縮
            float width_tag = (int) (activity.getZoomLevel() * 0.44);

            float scx = width_tag / bitmap.getWidth();
            float scy = width_tag / bitmap.getHeight();
            float scale = Math.min(scx, scy);
            bitmap = CommonMethod.scaleBitmap(bitmap, scale * bitmap.getWidth(), scale * bitmap.getHeight());

            backgroundImage.setImageBitmap(bitmap);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Caches the activity, its resources and its display metrics. onCreateView and every click
     * handler below dereference activity without checking it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentTag = "AppleCarListShopFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources()
                .getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // コンテナがない場合は何もしない
        if(container == null){
            return null;
        }

        // 前回Viewが生成済みの場合は削除する
        if(rootView != null){
            // A reused view may still be attached to its old container. It must be detached first,
            // because a view can have only one parent.
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
            return rootView;
        }

        // A view is built whenever none exists yet, including when restoring saved state. The
        // background task is started below.
        if (rootView == null) {
            // Inflated with attachToRoot false, since the fragment framework itself adds the
            // returned view to the container.
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop, container, false);
            rootView.setBackgroundColor(Color.WHITE);
            presenter = new PalletImageCallbacks(getActivity());
            presenter.setListener(this);

            int n = 1;

            // One dp converted to pixels and divided by the activity's density ratio. For example,
            // 3.0 dp-to-px with a densityRatio of 1.5 gives unit = 2, so 7 * unit is a 14 px margin.
            // The int cast truncates, so unit can be 0 when the ratio exceeds the pixel density.
            int unit = (int) (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, n, displayMetrics) / activity.densityRatio);

            FrameLayout framelayout_navigation = (FrameLayout) rootView
                    .findViewById(R.id.frame_navigation);

            // Images come from files under the activity's common directory, not from packaged
            // resources. The load must return a bitmap, because its size is read right away.
            Bitmap navigation_bar_bg = DensityImageLoader.loadBitmap(
                    new File(activity.getCommonDirPath() + "omiseapp/"
                            + "nav_bar_bg.png").getAbsolutePath());

            // The bar background is rescaled only on Android N and later, while the icons below
            // are rescaled on every version. On older versions the bar and navigationHeight keep
            // the file's size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // A factor of 1 skips scaling. Otherwise both sides are multiplied; for example,
                // factor 2 on a 640 x 88 image asks for 1280 x 176.
                if (activity.getScrollY() != 1){
                    int preWidth = navigation_bar_bg.getWidth();
                    int preHeight = navigation_bar_bg.getHeight();
                    navigation_bar_bg = CommonMethod.scaleBitmap(
                            navigation_bar_bg,
                            activity.getScrollY() * preWidth, activity.getScrollY() * preHeight);
                }
            }

            // Read after the optional rescale so the list offset matches the bar as drawn.
            navigationHeight = navigation_bar_bg.getHeight();
            Drawable dr = new BitmapDrawable(getResources(), navigation_bar_bg);
            framelayout_navigation.setBackground(dr);

            Bitmap artworkBitmap_navi_ret = DensityImageLoader.loadBitmap(
                    new File(activity.getCommonDirPath() + "omiseapp/"
                            + "nav_icon_back.png").getAbsolutePath());

            if (activity.getScrollY() != 1){
                int preWidth = artworkBitmap_navi_ret.getWidth();
                int preHeight = artworkBitmap_navi_ret.getHeight();
                artworkBitmap_navi_ret = CommonMethod.scaleBitmap(
                        artworkBitmap_navi_ret,
                        activity.getScrollY() * preWidth, activity.getScrollY() * preHeight);
            }

            ImageView img_navi_ret = new ImageView(getActivity());
            img_navi_ret.setImageBitmap(artworkBitmap_navi_ret);
            FrameLayout.LayoutParams layoutParams_navi_ret = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            layoutParams_navi_ret.gravity = Gravity.CENTER_VERTICAL;
            layoutParams_navi_ret.leftMargin = 7 * unit;
            
            img_navi_ret.setLayoutParams(layoutParams_navi_ret);

            img_navi_ret.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The flag is set and cleared around a single synchronous event call, so it
                    // only blocks a re-entrant tap during that call.
                    if(isNavigating==false) {
                        isNavigating = true;
                        activity.onAppEvent(fragmentTag, "back_apple_car_app", null);
                        isNavigating = false;
                    }
                }
            });
            framelayout_navigation.addView(img_navi_ret);

            TextView tV_navigation = new TextView(getActivity());

            // レイアウトの設定
            FrameLayout.LayoutParams layoutParams_lavel_category_title = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            layoutParams_lavel_category_title.gravity = Gravity.CENTER;
            tV_navigation.setLayoutParams(layoutParams_lavel_category_title);
            tV_navigation.setText("リストから探す");
            tV_navigation.setTypeface(null, Typeface.BOLD);
            // Text size in scaled pixels is multiplied by the same factor as the bitmaps, so the
            // title grows with the icons.
            tV_navigation.setTextSize(14 * activity.getScrollY());
            tV_navigation.setTextColor(Color.rgb(255, 255, 255));
            framelayout_navigation.addView(tV_navigation);

            Bitmap artworkBitmap_navi_icon = DensityImageLoader.loadBitmap(
                    new File(activity.getCommonDirPath() + "omiseapp/"
                            + "nav_icon_access.png").getAbsolutePath());

            if (activity.getScrollY() != 1){
                int preWidth = artworkBitmap_navi_icon.getWidth();
                int preHeight = artworkBitmap_navi_icon.getHeight();
                artworkBitmap_navi_icon = CommonMethod.scaleBitmap(
                        artworkBitmap_navi_icon,
                        activity.getScrollY() * preWidth, activity.getScrollY() * preHeight);
            }
            ImageView img_navi_icon = new ImageView(getActivity());
            img_navi_icon.setImageBitmap(artworkBitmap_navi_icon);

            FrameLayout.LayoutParams layoutParams_navi_icon= new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            layoutParams_navi_icon.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            layoutParams_navi_icon.rightMargin = 7 * unit;

            img_navi_icon.setLayoutParams(layoutParams_navi_icon);

            img_navi_icon.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Unlike the back icon, this leaves the flag set after sending the event
                    // through appEventListener and showing the loading dialog. Further taps are
                    // ignored until onResume clears it.
                    if(isNavigating==false){
                        isNavigating = true;
                        appEventListener.onAppEvent(fragmentTag, "search_all_app_apple_car_map", null);
                        activity.showLoadingDialog(true);
                    }
                }
            });
            framelayout_navigation.addView(img_navi_icon);

            this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.recycler_view);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            this.recyclerView.setLayoutManager(layoutManager);
            this.shopList = RootActivityImpl.appleCarShopList.getAppleCarShops();

            // The cast throws ClassCastException at run time if the collection returns any List
            // that is not an ArrayList.
            listAdapter = new ShopListAdapter3((ArrayList<ShopRecord>) this.shopList);
            this.recyclerView.setAdapter(listAdapter);

            EndlessScrollListener endlessScrollListener = new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page_id, int totalItemsCount, RecyclerView view) {
                    // Only pages beyond the collection's current page are requested, so a callback
                    // for a page at or below it does nothing. The page number travels in the
                    // bundle under the key PAGE.
                    if (page_id > RootActivityImpl.appleCarShopList.getCurrentPage()) {
                        activity.showLoadingDialog(true);
                        Bundle state = new Bundle();
                        //表示ページ番号を送る
                        state.putInt("PAGE", page_id);

                        activity.onAppEvent(fragmentTag, "load_more_app_shop_apple_car", state);

                        // The adapter refresh and the dialog dismissal run 800 ms later on the
                        // main thread. The timer is fixed and does not wait on any signal from the
                        // page request.
                        new Handler(Looper.getMainLooper())
                                .postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                listAdapter.notifyDataSetChanged();
                                                activity.showLoadingDialog(false);
                                            }
                                        }, 800);
                    }
                }
            };
            this.recyclerView.addOnScrollListener(endlessScrollListener);

            FrameLayout.LayoutParams listLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            // Pushes the list below the navigation bar, using the height measured after rescaling.
            listLayoutParams.topMargin = navigationHeight;

            this.recyclerView.setLayoutParams(listLayoutParams);

            // This image is read from the common cache path, unlike the bar images, which come
            // from the common directory path.
            Bitmap artworkBitmap = DensityImageLoader.loadBitmap(
                    new File(activity.getCommonCachePath() + "omiseapp/"
                            + "float_btn_refinesearch.png").getAbsolutePath());
            if (activity.getScrollY() != 1){
                int preWidth = artworkBitmap.getWidth();
                int preHeight = artworkBitmap.getHeight();
                artworkBitmap = CommonMethod.scaleBitmap(
                        artworkBitmap,
                        activity.getScrollY() * preWidth, activity.getScrollY() * preHeight);
            }
            ImageView img_search = (ImageView) rootView.findViewById(R.id.img_search);
            img_search.setImageBitmap(artworkBitmap);
            FrameLayout.LayoutParams layoutParams_news = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams_news.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            // Bottom-right placement measured in units; with unit 2 the button sits 20 px from the
            // side and 50 px from the bottom.
            layoutParams_news.rightMargin = 10 * unit;
            layoutParams_news.bottomMargin = 25 * unit;
            img_search.setLayoutParams(layoutParams_news);
            img_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    activity.navigateTo(fragmentTag, "move_advanced_search_apple_car", null);
                }
            });

        }
        // Runs only when a new view was built in this call, because the reuse path above returns
        // before reaching it.
        activity.startBackgroundTask(false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dropping the view makes the next onCreateView inflate and build a fresh tree instead of
        // reusing this one.
        if (rootView!=null) {
            rootView = null;
        }
        activity.isFragmentReady = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is detached; onResume sets it back to true.
        activity.isViewAttached= false;
        if(rootView != null){
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
                // The container that held the view is painted white after the view is removed from
                // it.
                parent.setBackgroundColor(Color.WHITE);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // All resume work is skipped when activity is null. Otherwise the shared navigation
        // fragment gets icons and listeners in mode 3 on the left and 4 on the right, the main
        // fragment is hidden, the advanced-search screen's searching flag is cleared, and the
        // dialog is hidden.
        if (activity != null) {
            activity.clearPendingFlag();
            NavigationFragment fragmentV2 = activity.fragmentV2;
            if (fragmentV2 != null) {
                fragmentV2.setLeftNavIcon(3);
                activity.fragmentV2.setLeftClickListener(3);

                activity.fragmentV2.setRightNavIcon(4);
                activity.fragmentV2.setRightClickListener(4);
            }
            if (activity.mainFragment != null) {
                activity.setFragmentVisible(false);
            }
            app.guide.AdvancedSearchFragment checkStateListener = activity.appleCarAdvancedFragment;
            if(checkStateListener!=null){
                checkStateListener.searching = false;
            }
            activity.showLoadingDialog(false);
            activity.isFragmentReady = true;
            activity.isViewAttached = true;
            isNavigating = false;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
