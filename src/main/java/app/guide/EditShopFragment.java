/*
 * Shows the saved shop list in a reorderable RecyclerView under a navigation bar with a title and
 * a done button. onCreateView builds the bar, reads the shop list as JSON from AppPreferences,
 * falling back to leftDrawerHelper when the stored text isn't a JSON record list, and attaches a
 * ShopEditAdapter2 plus an ItemTouchHelper driven by SwipeDragCallback. The adapter calls back
 * into onHolderAction to begin a drag and into onFoldersLoaded, which stores the current order of
 * app ids. The done button writes the shops list back to preferences, refreshes the favourites of
 * the relevant top fragment and sends a page_back event.
 */
package app.guide;

import app.model.AppConfig;
import app.model.OmiseShopRecord;
import app.callback.FolderListCallback;
import app.callback.HolderCallback;
import app.callback.SwipeDragCallback;
import app.selection.SelectionMode;
import app.shopedit.ShopEditAdapter2;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

public class EditShopFragment extends AbstractCommonFragment implements HolderCallback, FolderListCallback {
    protected RootActivityImpl activity;
    Resources resources;
    FrameLayout rootLayout;
    protected TextView titleView;
    protected TextView doneButton;

    DisplayMetrics displayMetrics;
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;

    /**
     * 1 dp in pixels scaled by getScrollY() and divided by activity.density, computed in
     * onCreateView and used for the done button's right margin.
     */
    int unitPx;
    private ShopEditAdapter2 editAdapter;
    /**
     * The list the adapter was built over and that the done button serializes; null until
     * onCreateView finds stored data.
     */
    public List<OmiseShopRecord> shops = null;

    /**
     * Notifies editAdapter, which exists only after onCreateView has found stored data, so this
     * must not be called before that.
     */
    public void setShops(List<OmiseShopRecord> omisesearches) {
        this.shops = omisesearches;
        editAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFoldersLoaded(List<OmiseShopRecord> folders) {
        // Builds the ids from the shops field rather than from the folders argument, in list
        // order, e.g. shops with ids 12 and 7 store "[12,7]" as the sorted id list.
        List<Integer> ids = new ArrayList<>();
        for(OmiseShopRecord e: shops) {
            ids.add(e.getAppId());
        }

        Gson gson = new Gson();
        String json = gson.toJson(ids);
        AppPreferences.getInstance(getContext()).setListSortedDataId(json);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "OmiseSearchEditShopFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // return null if this fragment's view is not visible in activity view tree.
            return null;
        }

        // reuse the view that was already inflated; otherwise inflate a new one.
        if (rootLayout != null) {

            // The cached view may still be attached to its previous parent; detaching it first
            // lets the new container add it.
            ViewGroup vg = (ViewGroup) rootLayout.getParent();
            if (vg != null)
                vg.removeView(rootLayout);
            return rootLayout;
        }
        if (rootLayout == null) {
            rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_edit_shop, null);
            rootLayout.setBackgroundColor(Color.WHITE);
            // Example: 1 dp of 3.0 px times a factor of 1.5, divided by a density of 3.0, gives
            // 1.5, truncated to 1.
            unitPx = (int) (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getScrollY()
                    / activity.density);

            FrameLayout frameNav = (FrameLayout) rootLayout
                    .findViewById(R.id.frame_navigation);

            File navBg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
            if(activity.hasRemoteData) {
                navBg = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png");
            }
            Bitmap bmNavBg = DensityImageLoader.loadBitmap(navBg.getAbsolutePath());
            // Scales the nav background unless the factor is exactly 1.0; the resulting height
            // sets both the nav frame's height and the list's top margin below.
            if (activity.getScrollY() != 1.0f) {
                int w = bmNavBg.getWidth();
                int h = bmNavBg.getHeight();
                Bitmap newBmpl = CommonMethod.scaleBitmap(bmNavBg, w * activity.getScrollY(),
                        h * activity.getScrollY());
                bmNavBg = newBmpl;
            }

            FrameLayout.LayoutParams lpNav = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, bmNavBg.getHeight());

            frameNav.setLayoutParams(lpNav);
            frameNav.setBackground(new BitmapDrawable(getResources(), bmNavBg));

            titleView = new TextView(getActivity());
            titleView.setTextSize((int) (14 * activity.getScrollY()));
            titleView.setTextColor(Color.rgb(34, 34, 34));
            titleView.setText("編集");

            FrameLayout.LayoutParams lpTitle = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpTitle.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            titleView.setLayoutParams(lpTitle);
            frameNav.addView(titleView);

            doneButton = new TextView(getActivity());
            doneButton.setTextSize((int) (14 * activity.getScrollY()));
            doneButton.setTextColor(Color.rgb(233, 101, 87));
            if(activity.hasRemoteData) {
                doneButton.setTextColor(Color.rgb(243, 31, 2));
            }
            doneButton.setText("完了");

            FrameLayout.LayoutParams lpButton = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpButton.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            lpButton.rightMargin = unitPx * 12;
            doneButton.setLayoutParams(lpButton);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save data in SharePreference
                    Gson gson = new Gson();
                    // Persists shops in its current order, including rows moved by dragging, as
                    // the stored array that onCreateView reads next time.
                    String json = gson.toJson(shops);
                    AppPreferences.getInstance(getContext()).setArrayShop(json);

                    // Reload data in list
                    if(activity.hasCachedTab) {
                        // The fragment to refresh depends on hasCachedTab: activeFragment when
                        // set, otherwise omiseSearchFragment; if the chosen one is null no refresh
                        // happens.
                        OmiseSearchTopFragment fragment = activity.activeFragment;
                        if(fragment != null) {
                            fragment.refreshFavourites();
                        }
                    } else {
                        OmiseSearchTopFragment fragment = activity.omiseSearchFragment;
                        if(fragment != null) {
                            fragment.refreshFavourites();
                        }
                    }
                    // Navigation back happens only after saving and refreshing, so the top
                    // fragment already holds the new order when it shows again.
                    activity.onAppEvent(fragmentTag, "page_back", null);
                }
            });
            frameNav.addView(doneButton);

            String sharedData = AppPreferences.getInstance(getContext()).getArrayShop();
            // An empty or "null" stored string leaves the screen with only the navigation bar: no
            // list, adapter or touch helper is created.
            if (sharedData.equals("") || sharedData.equals("null")) {
                return rootLayout;
            }

            // find the recycler view
            recyclerView = (RecyclerView) rootLayout.findViewById(R.id.recycler_view);

            // use a linear layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            // Read data from user data
            Gson gson = new Gson();
            // Text that is "[]" or contains "[{" is parsed as a JSON list of OmiseShopRecord;
            // anything else falls back to the shops held by leftDrawerHelper.
            if (sharedData.equals("[]") || sharedData.contains("[{")) {
                shops = gson.fromJson(sharedData, new TypeToken<List<OmiseShopRecord>>() {
                }.getType());
            } else {
                shops = RootActivityImpl.leftDrawerHelper.getOmiseShops();
            }

            // This fragment is passed for both callback parameters, which is how the adapter
            // reaches onHolderAction and onFoldersLoaded.
            editAdapter = new ShopEditAdapter2(shops, getContext(), this, this);

            ItemTouchHelper.Callback callback = new SwipeDragCallback(editAdapter);

            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

            editAdapter.setSelectionMode(SelectionMode.Single);
            recyclerView.setAdapter(editAdapter);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Pushes the list down by the nav bar's scaled bitmap height so it starts just below
            // the bar.
            layoutParams.topMargin = bmNavBg.getHeight();
            recyclerView.setLayoutParams(layoutParams);

        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        if (rootLayout != null) {
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pairs with onResume setting isEditShopShown, so the flag is true from resume until this
        // fragment's view is destroyed.
        activity.isEditShopShown = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences pref = getActivity().getSharedPreferences(
                AppConfig.getInstance().getPrefKey() + "_" + activity.appId, Context.MODE_PRIVATE);
        // On each resume it resets several activity flags and counters, sets the navigation icons
        // on fragmentV2, hides the main fragment and marks the edit screen as shown.
        if (activity != null) {
            activity.isInstallCancelled = false;
            activity.clearPendingFlag();
            activity.callAttempts = 0;
            activity.startBackgroundTask(false);
            activity.fragmentV2.setLeftNavIcon(3);
            activity.fragmentV2.setRightNavIcon(4);
            if(activity.mainFragment != null) {
                activity.setFragmentVisible(false);
            }
            activity.canFinishOnBack = false;
            activity.isEditShopShown = true;

            activity.startBackgroundTask(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.startBackgroundTask(false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onHolderAction(RecyclerView.ViewHolder viewHolder) {
        // Hands the view holder to the ItemTouchHelper created in onCreateView, which starts
        // dragging that row.
        itemTouchHelper.startDrag(viewHolder);
    }
}
