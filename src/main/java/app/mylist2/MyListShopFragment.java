/*
 * Shows a scrolling list of shops read from a JSON array kept in app preferences, under a
 * navigation bar drawn from an image file and a category bar that starts hidden. onCreateView
 * builds the whole layout once and caches it in rootView. It parses the stored JSON into shops and
 * hands that list to the list adapter. reloadShops and filterByCategory later clear and refill
 * that same list and notify the adapter. The bar logo is requested from a PalletImageCallbacks
 * loader, which calls back into onImageLoaded to scale and show it, and onResume and onDestroy set
 * flags and navigation icons on the host activity.
 */
package app.mylist2;

import app.selection.SelectionMode;
import app.api.PalletImageCallbacks;
import app.model.AppConfig;
import app.model.ShopAppInfoParser;
import app.shopedit.ShopListAdapter2;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

public class MyListShopFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener {

    FrameLayout rootView;
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;

    PalletImageCallbacks loader;

    ImageView logoView;
    /**
     * Ten density-independent pixels converted to screen pixels in onCreate.
     */
    int tenDp;

    /**
     * List object given to the adapter in onCreateView; it stays null when nothing was stored, and
     * the reload and filter methods then do nothing with it.
     */
    private List<ShopAppInfoParser> shops = null;
    private List<ShopAppInfoParser> cachedShops = null;
    private RecyclerView recyclerView;
    private ShopListAdapter2 adapter;

    FrameLayout categoryBar;
    TextView categoryLabel;
    SelectAppDialogFragment searchDialog;
    FrameLayout.LayoutParams listParams;

    String category;
    /**
     * navBarHeight is the scaled height of the nav bar image in pixels; unit is one scaled dp in
     * whole pixels, used for every margin and the category bar height.
     */
    int navBarHeight, unit;

    /**
     * Decides what onDestroy writes to activity.isScreenReady: true here makes it false, false
     * makes it true.
     */
    public boolean restoreState = false;

    public void reloadShops() {
        // A null list means onCreateView found no stored shops and never created the adapter, so
        // there is nothing to refresh.
        if (shops == null) return;

        // The list is refilled in place rather than replaced, so the object the adapter was built
        // with is the one that changes before notifyDataSetChanged.
        shops.clear();
        String arrayShop = AppPreferences.getInstance(getContext()).getArrayShop();
        Gson gson = new Gson();
        List<ShopAppInfoParser> list = gson.fromJson(arrayShop, new TypeToken<List<ShopAppInfoParser>>() {
        }.getType());

        // Gson returns null for an empty string, so the loop only runs when something was actually
        // stored.
        if (arrayShop.length() != 0) {
            for (int i = 0; i < list.size(); i++) {
                shops.add(list.get(i));
            }
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * The category is kept even when there is no list, so showCategoryBar and later view builds
     * can still display it.
     */
    public void filterByCategory(String category) {
        this.category = category;

        if (shops != null) {
            shops.clear();
            String arrayShop = AppPreferences.getInstance(getContext()).getArrayShop();
            Gson gson = new Gson();
            List<ShopAppInfoParser> list = gson.fromJson(arrayShop, new TypeToken<List<ShopAppInfoParser>>() {
            }.getType());

            if (arrayShop.length() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    // Only shops whose industry type exactly equals the given category are kept;
                    // with no match the list ends up empty and the view shows no rows.
                    if (list.get(i).getIndustryType().equals(category)) {
                        shops.add(list.get(i));
                    }
                }
            }

            adapter.notifyDataSetChanged();
        }
        showCategoryBar();
    }

    public void showCategoryBar() {
        categoryBar.setVisibility(View.VISIBLE);
        categoryLabel.setText(category);
        if (shops != null) {
            // Pushes the list below both bars: the category bar is 34 units tall and starts at the
            // nav bar height. With navBarHeight 120 and unit 3, the top margin becomes 120 + 102 =
            // 222.
            listParams.topMargin = navBarHeight + (unit * 34);
        }
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String downloadUrl) {
        Bitmap tmpBitmap = null;
        if (bitmap != null) {
            int displayWidth, maxWidth;

            // The logo box is a square whose side is 44 percent of the activity zoom level; for a
            // zoom level of 1000 that side is 440 pixels.
            displayWidth = (int) (activity.getZoomLevel() * 0.44D);
            maxWidth = displayWidth;

            float ratioW = (float) maxWidth / bitmap.getWidth();
            float ratioH = (float) maxWidth / bitmap.getHeight();

            // Fit the logo inside a square box
            float ratioMin = Math.min(ratioW, ratioH);
            tmpBitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * ratioMin, bitmap.getHeight() * ratioMin);

            logoView.setImageBitmap(tmpBitmap);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenName = "MyListShopFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        displayMetrics = getActivity().getResources().getDisplayMetrics();
        // Converted with the activity's display metrics, so the value depends on the device
        // density.
        tenDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nowhere to attach the view, so no layout is built.
        if (container == null) {
            return null;
        }

        // Reusing the cached view keeps the list, bars and loader from being rebuilt; it is
        // detached from its old parent first because a view can only have one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
            return rootView;
        }

        // The layout is built whenever there is no cached view, including when saved state is
        // present after a recreation.
        if (rootView == null) {

            // Set the screen layout
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_my_list_shop, null);
            rootView.setBackgroundColor(Color.WHITE);

            loader = new PalletImageCallbacks(getActivity());
            // Registering this fragment is what routes finished downloads to onImageLoaded.
            loader.setListener(MyListShopFragment.this);

            FrameLayout navFrame = (FrameLayout) rootView.findViewById(R.id.frame_navigation);
            AppPreferences appPreferences = AppPreferences.getInstance(activity.getApplicationContext());
            File imageFile = new File(appPreferences.getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
            Bitmap panel = DensityImageLoader.loadBitmap(imageFile.getAbsolutePath());
            // Scaling is skipped when the activity's factor is exactly 1; otherwise both sides are
            // multiplied by it.
            if (activity.getScrollY() != 1.0F)
                panel = CommonMethod.scaleBitmap(panel, panel.getWidth() * activity.getScrollY(), panel.getHeight() * activity.getScrollY());
            // Taken from the scaled image so list and category margins match the drawn bar.
            navBarHeight = panel.getHeight();
            navFrame.setBackground(new BitmapDrawable(getResources(), panel));

            logoView = new ImageView(getActivity());
            logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FrameLayout.LayoutParams logoimageParam = new FrameLayout.LayoutParams((int) (activity.getZoomLevel() * 0.55 * activity.displayRatio), (int) (activity.getZoomLevel() * 0.1 * activity.displayRatio));
            logoimageParam.gravity = Gravity.CENTER;
            logoView.setLayoutParams(logoimageParam);
            String omiseId = AppPreferences.getInstance(getContext()).getImageOmise();
            int omiseIDNow = 0;
            // An empty or missing id stays 0, and only a positive id triggers the logo request.
            if (omiseId != null && !omiseId.equals("")) omiseIDNow = Integer.valueOf(omiseId);
            if (omiseIDNow > 0) loader.requestImage(getActivity(), omiseId, omiseId);
            navFrame.addView(logoView);

            // One dp in pixels, times the scroll factor, divided by the display ratio, then
            // truncated toward zero. With density 3, factor 1 and ratio 1, unit is 3.
            unit = (int) (1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getScrollY() / activity.displayRatio);

            categoryBar = (FrameLayout) rootView.findViewById(R.id.frame_category);
            categoryBar.setBackgroundColor(Color.rgb(241, 241, 241));
            // The same nav image is loaded and scaled again so the category bar's top margin
            // equals the nav bar height.
            Bitmap categoryPanel = DensityImageLoader.loadBitmap(imageFile.getAbsolutePath());
            if (activity.getScrollY() != 1.0F)
                categoryPanel = CommonMethod.scaleBitmap(categoryPanel, categoryPanel.getWidth() * activity.getScrollY(), categoryPanel.getHeight() * activity.getScrollY());
            FrameLayout.LayoutParams cateParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 34 * unit);
            cateParam.topMargin = categoryPanel.getHeight();
            categoryBar.setLayoutParams(cateParam);
            categoryLabel = new TextView(getActivity());
            categoryLabel.setText(category);
            categoryLabel.setTextSize(activity.getScrollY() * 12);
            categoryLabel.setTextColor(Color.rgb(34, 34, 34));
            FrameLayout.LayoutParams cateLabelParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            cateLabelParam.gravity= Gravity.CENTER_VERTICAL;
            cateLabelParam.leftMargin = unit * 10;
            categoryLabel.setLayoutParams(cateLabelParam);
            categoryBar.addView(categoryLabel);
            // Hidden until filterByCategory calls showCategoryBar.
            categoryBar.setVisibility(View.INVISIBLE);

            String arrayShop = AppPreferences.getInstance(getContext()).getArrayShop();
            Gson gson = new Gson();
            // Null when nothing is stored; the list, adapter and listParams are then never
            // created.
            shops = gson.fromJson(arrayShop, new TypeToken<List<ShopAppInfoParser>>() {
            }.getType());

            if (shops != null) {
                recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(layoutManager);
                adapter = new ShopListAdapter2(shops);
                // Rows are configured for single selection.
                adapter.setSelectionMode(SelectionMode.Single);
                recyclerView.setAdapter(adapter);

                listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,  FrameLayout.LayoutParams.WRAP_CONTENT);
                // At first the list starts directly below the nav bar; showCategoryBar adds the
                // category bar height later.
                listParams.topMargin = navBarHeight;
                recyclerView.setLayoutParams(listParams);
            }

            // Both floating buttons are loaded from the common image path and scaled with the same
            // rule as the nav bar.
            Bitmap editPanel = DensityImageLoader.loadBitmap(new File(appPreferences.getUrlCommon() + "omiseapp/list_btn_edit.png").getAbsolutePath());
            if (activity.getScrollY() != 1.0F)
                editPanel = CommonMethod.scaleBitmap(editPanel, editPanel.getWidth() * activity.getScrollY(), editPanel.getHeight() * activity.getScrollY());

            ImageView imgEdit = (ImageView) rootView.findViewById(R.id.img_edit);
            imgEdit.setImageBitmap(editPanel);
            FrameLayout.LayoutParams flEdit = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            flEdit.gravity = Gravity.BOTTOM | Gravity.LEFT;
            flEdit.leftMargin = unit * 10;
            // Both buttons sit 25 units above the bottom edge and 10 units from their side.
            flEdit.bottomMargin = unit * 25;
            imgEdit.setLayoutParams(flEdit);
            imgEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity decides where to go from this screen name and the action key.
                    activity.navigateTo(screenName, "move_edit_shop", null);
                }
            });

            Bitmap searchPanel = DensityImageLoader.loadBitmap(new File(appPreferences.getUrlCommon() + "omiseapp/float_btn_search.png").getAbsolutePath());
            if (activity.getScrollY() != 1.0F)
                searchPanel = CommonMethod.scaleBitmap(searchPanel, searchPanel.getWidth() * activity.getScrollY(), searchPanel.getHeight() * activity.getScrollY());

            ImageView imgSearch = (ImageView) rootView.findViewById(R.id.img_search);
            imgSearch.setImageBitmap(searchPanel);
            FrameLayout.LayoutParams flSearch = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            flSearch.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            flSearch.rightMargin = unit * 10;
            flSearch.bottomMargin = unit * 25;
            imgSearch.setLayoutParams(flSearch);
            imgSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    // Tells the dialog which kind of search it was opened from; the dialog is kept
                    // in searchDialog.
                    bundle.putString("TYPE_SEARCH", "mylist");
                    searchDialog = SelectAppDialogFragment.newInstance();
                    searchDialog.setArguments(bundle);
                    searchDialog.show(fragmentTransaction, "Tag");
                }
            });

        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing the cache makes a new instance build its layout again.
        if (rootView != null) rootView = null;
        activity.fullScreen = false;
        // Called with restoreState true, the screen is marked not ready.
        activity.isScreenReady = !restoreState;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Preferences are keyed by the configured prefix and the activity's app id joined with an
        // underscore.
        String pk = AppConfig.getInstance().getPrefKey() + "_" + activity.appId;
        getActivity().getSharedPreferences(pk, Context.MODE_PRIVATE);
        if (activity != null) {
            // Resets the activity's install and retry state before starting its background task
            // without its true-flag option.
            activity.isInstallCancelled = false;
            activity.clearPendingFlag();
            activity.callAttempts = 0;
            activity.startBackgroundTask(false);
            // Outside full screen both nav sides use icon and listener code 4; in full screen the
            // left uses 3 and the right 5.
            if (!activity.fullScreen) {
                activity.fragmentV2.setLeftNavIcon(4);
                activity.fragmentV2.setLeftClickListener(4);
                activity.fragmentV2.setRightNavIcon(4);
                activity.fragmentV2.setRightClickListener(4);
            } else {
                activity.fragmentV2.setLeftNavIcon(3);
                activity.fragmentV2.setLeftClickListener(3);
                activity.fragmentV2.setRightNavIcon(5);
                activity.fragmentV2.setRightClickListener(5);
            }
            if (activity.mainFragment != null) {
                activity.setFragmentVisible(false);
            }
        }
        // Set last, once the nav icons are configured.
        activity.isScreenReady = true;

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
