/*
 * Shows the shop list screen: a navigation bar built from cached PNG files, a RecyclerView of
 * OmiseShopRecord rows taken from RootActivityImpl.leftDrawerHelper, and a floating refine-search
 * button. onCreate captures the host activity and display metrics. onCreateView then uses them to
 * scale every bitmap, text size and margin by the activity's getScrollY() factor. The built root
 * layout outlives its view: onDestroyView only detaches it, a later onCreateView hands the same
 * layout back, and onDestroy drops it so a new instance builds afresh. User actions are not
 * handled here but forwarded to the activity as named events through onAppEvent and onAppAction,
 * with the navigating flag blocking repeated nav-bar taps.
 */
package app.guide;

import app.model.OmiseShopRecord;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PalletImageCallbacks;
import app.mylist2.EndlessScrollListener;
import app.shopedit.ShopListAdapter5;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import java.io.File;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * Implements ImageLoadListener so that the imageLoader created in onCreateView reports finished
 * loads back to onImageLoaded.
 */
public class OmiseSearchListFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener {
    protected RootActivityImpl activity;
    protected Resources resources;
    protected DisplayMetrics displayMetrics;

    protected FrameLayout rootLayout;
    protected TextView titleText;
    /**
     * Pixel height of the scaled nav bar background. It is 0 until onCreateView sets it, which
     * happens before the list uses it as its top margin.
     */
    protected int navBarHeight = 0;

    private RecyclerView recyclerView;
    protected ShopListAdapter5 shopAdapter;
    /**
     * Holds the list returned by getOmiseShops() when the view is built, and is null before that.
     */
    protected List<OmiseShopRecord> shops = null;
    /**
     * Set while a nav-bar tap is handled. The back icon clears it within the same click, but the
     * map icon leaves it set until onResume clears it.
     */
    public boolean navigating = false;
    protected ImageView shopImage;
    protected PalletImageCallbacks imageLoader;

    /**
     * Must run after shops is assigned, because the adapter is created over whatever list the
     * field holds at that moment.
     */
    public void initAdapter() {
        this.shopAdapter = new ShopListAdapter5(this.shops);
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String url) {
        // Does nothing when the load produced no bitmap or no target view is set.
        if (bitmap != null && shopImage != null) {
            // Fits the bitmap inside a square 44% of the display width while keeping its aspect
            // ratio. With a 1000 px display, size is 440. An 880x440 bitmap then gives scaleX 0.5
            // and scaleY 1.0, the smaller 0.5 wins, and it is drawn at 440x220.
            int size = (int) (this.activity.getDisplayWidth() * 0.44d);
            float scaleX = ((float) size) / ((float) bitmap.getWidth());
            float scaleY = ((float) size) / ((float) bitmap.getHeight());
            float scale = Math.min(scaleX, scaleY);
            shopImage.setImageBitmap(CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag passed with every onAppEvent and onAppAction call below.
        this.screenName = "OmiseSearchListShopFragment";
        // The host is cast to RootActivityImpl, so this fragment can only be attached to that
        // activity.
        this.activity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();
        this.displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }
        // A layout kept from an earlier call is reused. It is first removed from its old parent,
        // since a view can have only one parent. This path also returns before startBackgroundTask
        // at the end.
        if (this.rootLayout != null) {
            ViewGroup viewGroup = (ViewGroup) this.rootLayout.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(this.rootLayout);
            }
            return this.rootLayout;
        }
        // The view is built whenever none exists yet, including when restoring saved state.
        if (this.rootLayout == null) {
            this.rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop, container, false);
            // -1 is the ARGB int for opaque white.
            this.rootLayout.setBackgroundColor(-1);
            // The loader reports back through onImageLoaded because this fragment registers itself
            // as its listener.
            imageLoader = new PalletImageCallbacks(getActivity());
            imageLoader.setListener(this);

            // One dp in pixels, times getScrollY(), divided by baseScale. For example, factor 1.5,
            // density 2.0 and baseScale 1.0 give 3, so the 7-unit margins below come to 21 px. The
            // int cast truncates, so small products round down.
            int unitDip = (int) ((this.activity.getScrollY() * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, this.displayMetrics)) / this.activity.baseScale);
            FrameLayout frameNav = (FrameLayout) this.rootLayout.findViewById(R.id.frame_navigation);
            // Bar images come from the ofurosearch folder when hasCachedTab is set and from
            // omiseapp otherwise, both under getUrlCommonCommon().
            File file = this.activity.hasCachedTab ? new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png") : new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
            Bitmap image = DensityImageLoader.loadBitmap(file.getAbsolutePath());
            // Scaling is skipped when the factor is exactly 1.0. Otherwise both sides are
            // multiplied by it.
            if (this.activity.getScrollY() != 1.0f) {
                image = CommonMethod.scaleBitmap(image, image.getWidth() * this.activity.getScrollY(), image.getHeight() * this.activity.getScrollY());
            }
            // Read after scaling, because this height later becomes the list's top margin.
            this.navBarHeight = image.getHeight();
            frameNav.setBackground(new BitmapDrawable(getResources(), image));
            File file2 = this.activity.hasCachedTab ? new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_icon_back.png") : new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_back.png");
            Bitmap backBitmap = DensityImageLoader.loadBitmap(file2.getAbsolutePath());
            if (this.activity.getScrollY() != 1.0f) {
                backBitmap = CommonMethod.scaleBitmap(backBitmap, backBitmap.getWidth() * this.activity.getScrollY(), backBitmap.getHeight() * this.activity.getScrollY());
            }
            ImageView iconBack = new ImageView(getActivity());
            iconBack.setImageBitmap(backBitmap);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The margin places the back icon near the left edge of the bar.
            params.gravity = Gravity.CENTER_VERTICAL;
            params.leftMargin = unitDip * 7;
            iconBack.setLayoutParams(params);
            iconBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set and cleared within one click, so it only guards re-entry
                    // during the onAppEvent call itself.
                    if (!OmiseSearchListFragment.this.navigating) {
                        OmiseSearchListFragment.this.navigating = true;
                        OmiseSearchListFragment.this.activity.onAppEvent(OmiseSearchListFragment.this.screenName, "back_omise_search_app", null);
                        OmiseSearchListFragment.this.navigating = false;
                    }
                }
            });
            frameNav.addView(iconBack);

            this.titleText = new TextView(getActivity());
            FrameLayout.LayoutParams paramsTitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The title sits in the middle of the bar.
            paramsTitle.gravity = Gravity.CENTER;
            this.titleText.setLayoutParams(paramsTitle);
            this.titleText.setText("リストから探す");
            // The size is 14 times the factor, truncated, for example 21 at factor 1.5.
            this.titleText.setTextSize((int) (this.activity.getScrollY() * 14.0f));
            this.titleText.setTextColor(Color.rgb(34, 34, 34));
            frameNav.addView(this.titleText);

            // In the omiseapp case the right icon is nav_icon_access.png rather than a map image,
            // though the tap sends the same event.
            File file3 = this.activity.hasCachedTab ? new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_icon_map.png") : new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_access.png");
            Bitmap listBitmap = DensityImageLoader.loadBitmap(file3.getAbsolutePath());
            if (this.activity.getScrollY() != 1.0f) {
                listBitmap = CommonMethod.scaleBitmap(listBitmap, listBitmap.getWidth() * this.activity.getScrollY(), listBitmap.getHeight() * this.activity.getScrollY());
            }
            ImageView icon = new ImageView(getActivity());
            icon.setImageBitmap(listBitmap);
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // This icon sits at the right end of the bar.
            params2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            params2.rightMargin = unitDip * 7;
            icon.setLayoutParams(params2);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the back icon, this tap leaves navigating true and the loading dialog
                    // showing. Further taps are ignored until onResume resets the flag and hides
                    // the dialog.
                    if (!OmiseSearchListFragment.this.navigating) {
                        OmiseSearchListFragment.this.navigating = true;
                        OmiseSearchListFragment.this.hostActivity.onAppEvent(OmiseSearchListFragment.this.screenName, "search_all_app_omise_search_map", null);
                        OmiseSearchListFragment.this.activity.showLoadingDialog(true);
                    }
                }
            });
            frameNav.addView(icon);

            this.recyclerView = (RecyclerView) this.rootLayout.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            this.recyclerView.setLayoutManager(layoutManager);
            // The adapter is built over this list object, so it shows whatever that object holds
            // when it is redrawn.
            this.shops = RootActivityImpl.leftDrawerHelper.getOmiseShops();
            initAdapter();
            this.recyclerView.setAdapter(this.shopAdapter);
            this.recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(final int totalItemsCount, int view, RecyclerView recyclerView) {
                    // Only request pages beyond the one already loaded
                    if (totalItemsCount > RootActivityImpl.leftDrawerHelper.getCurrentPage()) {
                        // The requested page number reaches the activity under the key PAGE.
                        Bundle bundle = new Bundle();
                        bundle.putInt("PAGE", totalItemsCount);
                        OmiseSearchListFragment.this.activity.onAppEvent(OmiseSearchListFragment.this.screenName, "load_more_app_shop_omise_search", bundle);
                        // The refresh is posted to the main looper 10 ms later, so it runs after
                        // this scroll callback has returned, and it redraws all rows.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OmiseSearchListFragment.this.shopAdapter.notifyDataSetChanged();
                            }
                        }, 10);
                    }
                }
            });

            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Pushes the list below the nav bar by the bar image's scaled height.
            params3.topMargin = navBarHeight;
            recyclerView.setLayoutParams(params3);

            // Unlike the bar images, this button is read from under getUrlCommon().
            File file4 = this.activity.hasCachedTab ? new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "ofurosearch/float_btn_refinesearch.png") : new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "omiseapp/float_btn_refinesearch.png");
            Bitmap searchIcon = DensityImageLoader.loadBitmap(file4.getAbsolutePath());
            if (this.activity.getScrollY() != 1.0f) {
                searchIcon = CommonMethod.scaleBitmap(searchIcon, searchIcon.getWidth() * this.activity.getScrollY(), searchIcon.getHeight() * this.activity.getScrollY());
            }
            ImageView searchImage = (ImageView) this.rootLayout.findViewById(R.id.img_search);
            searchImage.setImageBitmap(searchIcon);
            FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // A floating button in the bottom-right corner.
            params4.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            // With unitDip 3 the button sits 30 px from the right edge and 75 px from the bottom.
            params4.rightMargin = unitDip * 10;
            params4.bottomMargin = unitDip * 25;
            searchImage.setLayoutParams(params4);
            searchImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This tap uses onAppAction rather than onAppEvent, and the navigating flag
                    // does not guard it.
                    OmiseSearchListFragment.this.activity.onAppAction(OmiseSearchListFragment.this.screenName, "move_advanced_search", null);
                }
            });
        }
        // Runs only when the view was newly built, because the reuse path above returns before
        // this line.
        this.activity.startBackgroundTask(false);
        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        // Dropping the kept layout means a later onCreateView on a new instance builds a fresh
        // one.
        if (this.rootLayout != null) {
            this.rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cleared here and set again in onResume, so the flag is true only while this list's view
        // exists and has resumed.
        this.activity.isOmiseListActive = false;
        if (this.rootLayout != null) {
            ViewGroup viewGroup = (ViewGroup) this.rootLayout.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(this.rootLayout);
                // The former parent is painted white once the list is taken out of it.
                viewGroup.setBackgroundColor(-1);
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
        if (this.activity != null) {
            this.activity.clearPendingFlag();
            NavigationFragment fragment = this.activity.navigationFragment;
            if (fragment != null) {
                // The left and right nav bar icons and their click listeners are set with matching
                // codes.
                fragment.setLeftNavIcon(3);
                this.activity.navigationFragment.setLeftClickListener(3);
                this.activity.navigationFragment.setRightNavIcon(4);
                this.activity.navigationFragment.setRightClickListener(4);
            }
            if (this.activity.mainFragment != null) {
                // Any main fragment is hidden while this list is showing.
                this.activity.setFragmentVisible(false);
            }
            AdvancedSearchFragment listener = this.activity.advancedSearchFragment;
            if (listener != null) {
                // Releases the advanced search screen's searching flag on returning to this list.
                listener.searching = false;
            }
            this.activity.showLoadingDialog(false);
            this.activity.isScreenReady = true;
            this.activity.isOmiseListActive = true;
            // Clearing the flag here re-enables the map icon after it was tapped.
            this.navigating = false;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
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
