/*
 * Shows the shops held in RootActivityImpl.itemStore under a navigation bar built in code, and
 * passes the TYPE and TYPE_VALUE arguments along when more are requested. onCreateView builds the
 * bar: back and close icons that both send back_wagamachi_app, and a logo requested through
 * PalletImageCallbacks. It then adds an optional category strip, the RecyclerView and a floating
 * search button, and finally calls startBackgroundTask(false). Each onLoadMore may send a
 * load_more_app_shop event, then refreshes the adapter 800 ms later. onImageLoaded fits the
 * fetched logo into the bar. onResume sets the activity's isShopListShown flag and onDestroy
 * clears it.
 */
package app.mylist;

import app.model.AppConfig;
import app.model.ShopAppInfoParser;

import android.content.Context;
import android.content.SharedPreferences;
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

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PalletImageCallbacks;
import app.mylist2.EndlessScrollListener;
import app.shopedit.ShopListAdapter6;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * Registers itself as the ImageLoadListener of its PalletImageCallbacks, so the logo requested in
 * onCreateView comes back through onImageLoaded.
 */
public class ShopListFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener {
    FrameLayout rootView;
    RootActivityImpl mainActivity;
    Resources resources;
    DisplayMetrics displayMetrics;
    SelectAppDialog searchFragment;

    private ShopListAdapter6 adapter;
    private final int initialIndex = -1;
    private final int initialTop = -1;

    /**
     * Read in onCreate. tagType must not be null because onCreateView calls equals on it. Both
     * values go out with each load-more request, and tagValue is also the category strip's text.
     */
    String tagType;
    String tagValue;

    /**
     * Top margin of the list in pixels: the scaled bar height, plus the category strip height when
     * a strip is shown.
     */
    int contentTopMargin = 0;
    PalletImageCallbacks logoLoader;
    /**
     * Created in onCreateView, the same pass that requests the logo, and filled by onImageLoaded.
     */
    private ImageView logoView;

    private RecyclerView recyclerView;
    private List<ShopAppInfoParser> shopList = null;

    public ShopListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "AppSearchOmiseFragment";
        mainActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // Arguments must be present, as getString is called on them directly.
        Bundle args = getArguments();
        tagType = args.getString("TYPE");
        tagValue = args.getString("TYPE_VALUE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container == null){
            return null;
        }
        // The cached view is detached from its old parent and returned as is. This path skips the
        // startBackgroundTask call made after a full build.
        if(rootView != null){
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }
        else{
            if (savedInstanceState != null) {
                // On a restore with no cached view, the view is built again, and the background
                // task is started at the end as on a fresh start.
                rootView = (FrameLayout)getActivity().getLayoutInflater().inflate(
                        R.layout.fragment_list_shop_wagamachi,
                        null
                );
            }
            else {
                rootView = (FrameLayout)getActivity().getLayoutInflater().inflate(
                        R.layout.fragment_list_shop_wagamachi,
                        null
                );
            }
        }
        rootView.setBackgroundColor(Color.WHITE);

        // ============================= init listener ===========================
        logoLoader = new PalletImageCallbacks(getActivity());
        // Set before requestImage is called further down, so this fragment receives that result.
        logoLoader.setListener(this);

        // Pixel unit for margins: one dip times getScrollY over densityScale, truncated. At
        // density 2.0, getScrollY 1.5 and densityScale 1.0 it is 3, making the back icon's left
        // margin (navPadding * 7) 21.
        int navPadding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * mainActivity.getScrollY() / mainActivity.densityScale);
        FrameLayout frame_navigation = (FrameLayout) rootView.findViewById(R.id.frame_navigation);

        String path = AppPreferences.getInstance(this.mainActivity.getApplicationContext()).getUrlCommonCommon() + "wagamachi/nav_bar_bg.png";
        File file = new File(path);
        Bitmap bmBG = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (mainActivity.getScrollY() != 1.0f) {
            bmBG = CommonMethod.scaleBitmap(
                    bmBG,
                    bmBG.getWidth() * mainActivity.getScrollY(),
                    bmBG.getHeight() * mainActivity.getScrollY()
            );
        }
        // The scaled bar height becomes the list's base top margin.
        contentTopMargin = bmBG.getHeight();

        frame_navigation.setBackground(new BitmapDrawable(getResources(), bmBG));

        // The back and close icons come from a folder under the app-specific external files
        // directory, named from app_name and the container app id. The bar background comes from
        // getUrlCommonCommon instead.
        String prefBaseFolder = mainActivity.getExternalFilesDir(null) + "/" + getResources().getString(R.string.app_name) + "_" + AppConfig.getInstance().getContainerAppId();
        Bitmap bmBack = DensityImageLoader.loadBitmap(
                new File(prefBaseFolder + "/template/ja/nav_icon_back.png").getAbsolutePath()
        );
        if (mainActivity.getScrollY() != 1.0f) {
            bmBack = CommonMethod.scaleBitmap(
                    bmBack,
                    bmBack.getWidth() * mainActivity.getScrollY(),
                    bmBack.getHeight() * mainActivity.getScrollY()
            );
        }

        ImageView nav_back = new ImageView(getActivity());
        nav_back.setImageBitmap(bmBack);
        FrameLayout.LayoutParams paramNavBack = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        paramNavBack.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        paramNavBack.leftMargin = navPadding * 7;
        nav_back.setLayoutParams(paramNavBack);

        nav_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.onAppEvent(fragmentTag,"back_wagamachi_app",null);
            }
        });
        frame_navigation.addView(nav_back);

        logoView = new ImageView(getActivity());
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The logo box is 0.55 and 0.1 of getZoomLevel times densityScale, for example 550 by 100
        // pixels at zoom level 1000 and densityScale 1.0.
        FrameLayout.LayoutParams paramLogo =  new FrameLayout.LayoutParams((int)(mainActivity.getZoomLevel() * 0.55 * mainActivity.densityScale),(int)(mainActivity.getZoomLevel() * 0.1 * mainActivity.densityScale));
        paramLogo.gravity = Gravity.CENTER;
        logoView.setLayoutParams(paramLogo);

        String imgUrl = AppPreferences.getInstance(getContext()).getImageOmise();
        int imgId = 0;
        // The stored value must be empty, null or a decimal integer; anything else makes
        // Integer.valueOf throw. Only a positive number sends a request, with the same string as
        // both request arguments.
        if (imgUrl != null && !imgUrl.equals("")) {
            imgId = Integer.valueOf(imgUrl);
        }
        if (imgId > 0) {
            logoLoader.requestImage(getActivity(), imgUrl, imgUrl);
        }
        frame_navigation.addView(logoView);

        // === 閉じるicon ===
        File fileRealClose =  new File(prefBaseFolder + "/common/ja/omiseapp/nav_icon_close.png");
        Bitmap bmCloseIcon = DensityImageLoader.loadBitmap(fileRealClose.getAbsolutePath());
        if (mainActivity.getScrollY() != 1.0f) {
            bmCloseIcon = CommonMethod.scaleBitmap(
                    bmCloseIcon,
                    bmCloseIcon.getWidth() * mainActivity.getScrollY(),
                    bmCloseIcon.getHeight() * mainActivity.getScrollY()
            );
        }
        ImageView closeIcon = new ImageView(getActivity());
        closeIcon.setImageBitmap(bmCloseIcon);

        FrameLayout.LayoutParams paramsClose =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsClose.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
        paramsClose.rightMargin = navPadding * 7;
        closeIcon.setLayoutParams(paramsClose);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.onAppEvent(fragmentTag,"back_wagamachi_app",null);

            }
        });

        frame_navigation.addView(closeIcon);

        // Only the industry_category type gets the grey strip below the bar, showing tagValue.
        if(tagType.equals("industry_category")){
            FrameLayout frame_category = (FrameLayout) rootView.findViewById(R.id.frame_category);
            frame_category.setBackgroundColor(Color.rgb(241,241,241));

            // The bar background is loaded and scaled again the same way, so the strip's top
            // equals the bar height already in contentTopMargin.
            Bitmap bmNavBG = DensityImageLoader.loadBitmap(file.getAbsolutePath());
            if (mainActivity.getScrollY() != 1.0f) {
                bmNavBG = CommonMethod.scaleBitmap(
                        bmNavBG,
                        bmNavBG.getWidth() * mainActivity.getScrollY(),
                        bmNavBG.getHeight() * mainActivity.getScrollY()
                );
            }
            // With navPadding 3 the strip is 102 pixels high. Under a 120-pixel bar, the list then
            // starts at 222.
            int height = navPadding * 34;
            FrameLayout.LayoutParams paramCategory =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
            paramCategory.topMargin = bmNavBG.getHeight();
            frame_category.setLayoutParams(paramCategory);

            TextView categorySele = new TextView(getActivity());
            categorySele.setText(tagValue);
            categorySele.setTextSize(12.0f * mainActivity.getScrollY());
            categorySele.setTextColor(Color.rgb(34,34,34));
            FrameLayout.LayoutParams paramCateSele =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            paramCateSele.gravity = Gravity.CENTER_VERTICAL;
            paramCateSele.leftMargin = navPadding * 10;

            categorySele.setLayoutParams(paramCateSele);

            frame_category.addView(categorySele);
            contentTopMargin = contentTopMargin + height;
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // Scroll listener that requests the next page
        EndlessScrollListener mRecyclerViewOnScrollListener = new EndlessScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The loading dialog is shown on every call, but a request goes out only when the
                // store's next page is greater than its current page.
                int nextPage = RootActivityImpl.itemStore.getNextPage();
                int isllPage = RootActivityImpl.itemStore.getCurrentPage();

                mainActivity.showLoadingDialog(true);

                if(nextPage > isllPage){
                    Bundle bundle = new Bundle();

                    bundle.putString("TYPE",tagType);
                    bundle.putString("TYPE_VALUE",tagValue);
                    bundle.putString("Page",String.valueOf(nextPage));

                    // The bundle repeats this fragment's type and value and puts the page number,
                    // as a string, under Page.
                    mainActivity.onAppEvent(fragmentTag,"load_more_app_shop",bundle);
                }

                // After 800 ms on the main thread the adapter is told its whole data set changed
                // and the dialog is hidden. This runs whether or not a request was sent, after a
                // fixed delay rather than when a request completes.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        mainActivity.showLoadingDialog(false);
                    }
                }, 800);
            }

        };

        // getApps must return an ArrayList, or the cast below throws.
        shopList = RootActivityImpl.itemStore.getApps();

        adapter = new ShopListAdapter6((ArrayList<ShopAppInfoParser>) shopList);
        recyclerView.setAdapter(adapter);

        // Add scroll listener to the recyclerView
        recyclerView.addOnScrollListener(mRecyclerViewOnScrollListener);

        FrameLayout.LayoutParams paramRecycler = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Pushes the list below the bar, and for industry_category below the strip as well.
        paramRecycler.topMargin = contentTopMargin;

        recyclerView.setLayoutParams(paramRecycler);

        // ------------------- 検索icon -------------------
        String urlCommon =  AppPreferences.getInstance(this.mainActivity.getApplicationContext()).getUrlCommon();
        // This image comes from getUrlCommon rather than getUrlCommonCommon.
        String imagePath = urlCommon + "wagamachi/float_btn_search.png";
        Bitmap bitmapFloatBtn = DensityImageLoader.loadBitmap(new File(imagePath).getAbsolutePath());
        if (mainActivity.getScrollY() != 1.0f) {
            bitmapFloatBtn = CommonMethod.scaleBitmap(
                    bitmapFloatBtn,
                    bitmapFloatBtn.getWidth() * mainActivity.getScrollY(),
                    bitmapFloatBtn.getHeight() * mainActivity.getScrollY()
            );
        }

        ImageView img_search = (ImageView) rootView.findViewById(R.id.img_search);

        img_search.setImageBitmap(bitmapFloatBtn);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Sits at the bottom right, with margins of navPadding * 10 and navPadding * 25; at
        // navPadding 3 these are 30 and 75.
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        layoutParams.rightMargin = navPadding * 10;
        layoutParams.bottomMargin = navPadding * 25;
        img_search.setLayoutParams(layoutParams);
        img_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the loading dialog, then opens SelectAppDialog with TYPE_SEARCH set to
                // searchList under the tag Tag, keeping a reference in searchFragment.
                mainActivity.showLoadingDialog(true);
                Bundle bundle = new Bundle();
                bundle.putString("TYPE_SEARCH", "searchList");

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                searchFragment =  SelectAppDialog.newInstance();
                searchFragment.setArguments(bundle);
                searchFragment.show(fragmentTransaction,"Tag");
            }
        });

        // Reached only after a full build, not when a cached view is returned.
        mainActivity.startBackgroundTask(false);
        return rootView;
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String imageUrl) {
        // A null bitmap leaves the logo empty. Otherwise the smaller of the two ratios scales the
        // image into a square of getZoomLevel * 0.44 and keeps its aspect ratio. At zoom 1000 the
        // side is 440; an 880 by 220 image gives ratios 0.5 and 2.0, so the result is 440 by 110.
        // CENTER_INSIDE then shrinks it again to fit the 100-pixel-high logo box.
        if (bitmap != null) {
            int logoMaxWidth = (int) (mainActivity.getZoomLevel() * 0.44);

            float ratioX = (float) logoMaxWidth / bitmap.getWidth();
            float ratioY = (float) logoMaxWidth / bitmap.getHeight();
            float scale = Math.min(ratioX, ratioY);

            Bitmap bmNav = CommonMethod.scaleBitmap(
                    bitmap,
                    bitmap.getWidth() * scale,
                    bitmap.getHeight() * scale
            );

            logoView.setImageBitmap(bmNav);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the cached view makes the next onCreateView rebuild everything; the activity is
        // then told the list is no longer shown.
        if(rootView != null){
            rootView = null;
        }

        mainActivity.isShopListShown = false;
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
        String prePref = AppConfig.getInstance().getPrefKey()+"_"+this.mainActivity.appId;
        SharedPreferences preferences = getActivity().getSharedPreferences(prePref, Context.MODE_PRIVATE);

        //ページが復帰したのでフラグ関連クリア
        if (mainActivity != null) {
            // Besides the flag resets, icons 3 and 4 are set only when fragmentV2 exists, and
            // setFragmentVisible(false) is called when a main fragment exists.
            mainActivity.isInstallCancelled = false;
            mainActivity.clearPendingFlag();
            mainActivity.callAttempts = 0;

            NavigationFragment navi = mainActivity.fragmentV2;
            if (navi != null) {
                navi.setLeftNavIcon(3);
                mainActivity.fragmentV2.setRightNavIcon(4);
            }

            if (mainActivity.mainFragment != null) {
                mainActivity.setFragmentVisible(false);
            }
        }

        // Set on every resume; onDestroy clears it.
        mainActivity.isShopListShown = true;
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
