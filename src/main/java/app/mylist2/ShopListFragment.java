/*
 * Shows a pageable list of shops from the activity's shared itemStore, under a navigation bar with
 * a back button and a centred logo. The TYPE and TYPE_VALUE arguments pick the list kind and go
 * out with every load-more request; the industry_category type adds a grey band showing TYPE_VALUE
 * between the bar and the list. The logo is requested through PalletImageCallbacks and arrives in
 * onImageLoaded. An EndlessScrollListener sends load_more_app_shop events and refreshes the
 * adapter after a fixed delay. A floating button opens SelectAppDialogFragment, and
 * isShopListActive is set in onResume and cleared in onDestroy.
 */
package app.mylist2;

import app.api.PalletImageCallbacks;
import app.model.AppConfig;
import app.model.ShopAppInfoParser;
import app.shopedit.ShopListAdapter4;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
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

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

public class ShopListFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener {
    private RecyclerView recyclerView;
    private ShopListAdapter4 listAdapter;
    /**
     * Image loader that returns its results through onImageLoaded into imageView.
     */
    PalletImageCallbacks shopAdapter;
    FrameLayout contentView;
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;
    ImageView imageView;
    private final int unit = -1;
    private final int placeholder = -1;
    String type;
    String typeValue;
    /**
     * Height of everything above the list: the bar height, plus the category band when it is
     * shown. It becomes the list's top margin.
     */
    int contentTopOffset = 0;
    @Override
    public void onImageLoaded(Bitmap bitmap, String name) {
        if (bitmap != null) {
            float unit = (int) (activity.getZoomLevel() * 0.44);
            float bitmap_width = bitmap.getWidth();
            float bitmap_height = bitmap.getHeight();
            float scale = Math.min(unit / bitmap_width, unit / bitmap_height);
            bitmap = CommonMethod.scaleBitmap(
                    bitmap,
                    bitmap_width * scale,
                    bitmap_height * scale);
            imageView.setImageBitmap(bitmap);
        }
    }

    SelectAppDialogFragment searchDialog;

    private List<ShopAppInfoParser> shopList = null;

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState );

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment must be created with an arguments bundle that holds a non-null TYPE,
        // because onCreateView calls equals on it; fragmentTag names this fragment as the source
        // of its events.
        super.onCreate(savedInstanceState);
        fragmentTag = "AppSearchOmiseFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        Bundle bundle = getArguments();
        type = bundle.getString("TYPE");
        typeValue = bundle.getString("TYPE_VALUE");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        // A cached view is detached from its old parent, because a view can have only one parent,
        // and is then returned without being rebuilt.
        if( contentView!=null ){
            final ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            return contentView;
        }

        FrameLayout.LayoutParams params;
        Bitmap bitmap;

        if( contentView == null ) {
            contentView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_list_shop, null);
            contentView.setBackgroundColor(Color.WHITE);
            shopAdapter = new PalletImageCallbacks(getActivity());
            shopAdapter.setListener(this);

            // Uses the same unit as the edit screen: 3.0 px per dp over a dpiRate of 1.5 gives 2,
            // so leftMargin 7 * dpi is 14 px.
            int dpi = (int) ( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.dpiRate );

            FrameLayout ll = contentView.findViewById(R.id.frame_navigation);

            //ナビゲーションバーの背景
            File file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
            bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && activity.getScrollY() != 1){
                bitmap = CommonMethod.scaleBitmap(
                        bitmap,
                        bitmap.getWidth() * activity.getScrollY(),
                        bitmap.getHeight() * activity.getScrollY());
            }
            // The list offset starts at the height of the bar image.
            contentTopOffset = bitmap.getHeight();
            ll.setBackground(new BitmapDrawable(getResources(), bitmap));

            //ttlbarバックボタン
            String imagePath = activity.getExternalFilesDir(null)
                    + "/" + getResources().getString(R.string.app_name) + "_" + AppConfig.getInstance().getContainerAppId();

            // The back icon comes from a per-app folder under the external files directory, named
            // from the app_name string and the container app id; it is scaled whenever the factor
            // is not 1, on any API level.
            Bitmap mask = DensityImageLoader.loadBitmap(new File(imagePath + "/template/ja/nav_icon_back.png").getAbsolutePath());
            float rate = 1.0f;
            if (activity.getScrollY() != rate) {
                mask = CommonMethod.scaleBitmap(
                        mask,
                        mask.getWidth() * activity.getScrollY(),
                        mask.getHeight() * activity.getScrollY());
            }
            ImageView backButton = new ImageView(getActivity());
            backButton.setImageBitmap(mask);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.leftMargin = 7 * dpi;
            backButton.setLayoutParams(params);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.onAppEvent(fragmentTag, "back_omise_app", null);
                }
            });
            ll.addView(backButton);

            imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The logo box is sized from the zoom level and dpiRate: zoom 1000 with a dpiRate of
            // 1.5 gives 825 by 150 px, and CENTER_INSIDE keeps the scaled bitmap inside that box.
            int width = (int) (activity.getZoomLevel() * 0.55 * activity.dpiRate);
            int height = (int) (activity.getZoomLevel() * 0.1 * activity.dpiRate);
            params = new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);

            // The stored logo value must be empty or an integer, because Integer.valueOf throws on
            // any other text. Only a positive id triggers a request, and the same string is passed
            // as both request arguments.
            String imagePath2 = AppPreferences.getInstance(getContext()).getImageOmise();
            int imageid = 0;
            if (imagePath2 != null && !imagePath2.equals("")) {
                imageid = Integer.valueOf(imagePath2);
            }
            if (imageid > 0) {
                shopAdapter.requestImage(getActivity(), imagePath2, imagePath2);
            }
            ll.addView(imageView);

            // For the industry_category type, a band 34 units tall is placed directly under the
            // bar and shows TYPE_VALUE at 12 sp, scaled by getScrollY.
            if(type.equals("industry_category")){
                FrameLayout categoryFrame = contentView.findViewById(R.id.frame_category);
                categoryFrame.setBackgroundColor(Color.rgb(241,241,241));

                // file still points at the bar background, so reloading and scaling it gives the
                // bar height, which becomes the band's top margin.
                bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
                if(activity.getScrollY() != 1){
                    bitmap = CommonMethod.scaleBitmap(
                            bitmap,
                            bitmap.getWidth() * activity.getScrollY(),
                            bitmap.getHeight() * activity.getScrollY());
                }
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 34*dpi);
                params.topMargin = bitmap.getHeight();
                categoryFrame.setLayoutParams(params);
                TextView textView2 = new TextView(getActivity());
                textView2.setText(typeValue);
                textView2.setTextSize(12 * activity.getScrollY());
                textView2.setTextColor(Color.rgb(34,34,34));

                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = (Gravity.CENTER_VERTICAL);
                params.leftMargin = 10*dpi;
                textView2.setLayoutParams(params);
                categoryFrame.addView(textView2);
                // Adds the band height so the list starts below it: a 96 px bar with a dpi of 2
                // gives an offset of 164.
                contentTopOffset += 34*dpi;
            }

            recyclerView = contentView.findViewById(R.id.recycler_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
            // The adapter is built from the apps currently held by the activity's static
            // itemStore.
            ArrayList shopList = (ArrayList) RootActivityImpl.itemStore.getApps();
            this.shopList = shopList;
            listAdapter = new ShopListAdapter4(shopList);
            recyclerView.setAdapter(listAdapter);
            EndlessScrollListener endlessScrollListener = new EndlessScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int next, int totalCount, RecyclerView recView) {
                    // Ignores next and totalCount and reads itemStore's counters instead. A
                    // load_more_app_shop event is sent only when the next page is greater than the
                    // current page, carrying TYPE, TYPE_VALUE and the page number as text; for
                    // example, next 3 over current 2 sends Page "3".
                    int page = activity.itemStore.getNextPage();
                    int total = activity.itemStore.getCurrentPage();
                    // The loading dialog is shown on every call, and the delayed task below hides
                    // it whether or not a request was sent.
                    activity.showLoadingDialog(true);
                    if (page > total) {
                        Bundle bundle = new Bundle();
                        bundle.putString("TYPE", type);
                        bundle.putString("TYPE_VALUE", typeValue);
                        bundle.putString("Page", String.valueOf(page));
                        activity.onAppEvent(fragmentTag, "load_more_app_shop", bundle);
                    }

                    // After 800 ms on the main thread the adapter rebinds all rows; this delay is
                    // fixed and does not depend on when a request completes.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.notifyDataSetChanged();
                            activity.showLoadingDialog(false);
                        }
                    }, 800);

                }
            };

            recyclerView.addOnScrollListener(endlessScrollListener);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Places the list below the bar, and below the band when it is shown, using the
            // accumulated offset.
            params.topMargin = contentTopOffset;
            recyclerView.setLayoutParams(params);

            // The search icon is read from getUrlCommon rather than getUrlCommonCommon, and is
            // placed 10 units from the right edge and 25 from the bottom.
            file = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "omiseapp/float_btn_search.png");
            bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
            if(activity.getScrollY() != 1){
                bitmap = CommonMethod.scaleBitmap(
                        bitmap,
                        bitmap.getWidth() * activity.getScrollY(),
                        bitmap.getHeight() * activity.getScrollY());
            }
            ImageView searchButton = contentView.findViewById(R.id.img_search);
            searchButton.setImageBitmap(bitmap);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            params.rightMargin = 10*dpi;
            params.bottomMargin = 25*dpi;
            searchButton.setLayoutParams(params);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows the loading dialog, then opens the search dialog with TYPE_SEARCH set
                    // to searchList under the tag Tag.
                    activity.showLoadingDialog(true);
                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE_SEARCH", "searchList");
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    final FragmentTransaction tr = fm.beginTransaction();
                    searchDialog = SelectAppDialogFragment.newInstance();
                    searchDialog.setArguments(bundle);
                    searchDialog.show(tr, "Tag");
                }
            });

        }

        // Reached only when the view was freshly built, because the cached-view path returns
        // earlier.
        activity.startBackgroundTask( false );
        return contentView;
    }

    @Override
    public void onDestroy() {
        if( contentView!=null ){
            contentView = null;
        }
        activity.isShopListActive = false;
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

        String APP_PREF_KEY = AppConfig.getInstance().getPrefKey() + "_" + activity.appId;
        getActivity().getSharedPreferences(APP_PREF_KEY, Context.MODE_PRIVATE);

        if( activity != null ){
            // インストール中断フラグをクリア
            activity.isInstallCancelled = false;
            // 保留中フラグをクリア
            activity.clearPendingFlag();

            // コール試行回数をクリア
            activity.callAttempts = 0;

            //App側ナビゲーションバーの設定
            if(activity.fragmentV2 != null) {
                // Left icon and click listener use code 3 and right ones code 5, applied only when
                // the shared navigation fragment exists.
                activity.fragmentV2.setLeftNavIcon(3);
                activity.fragmentV2.setLeftClickListener(3);
                activity.fragmentV2.setRightNavIcon(5);
                activity.fragmentV2.setRightClickListener(5);
            }

            if (activity.mainFragment != null) {
                activity.setFragmentVisible(false);
            }
        }
        // Set on every resume and cleared only in onDestroy, not in onPause, so it stays true
        // while the fragment is paused.
        activity.isShopListActive = true;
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
