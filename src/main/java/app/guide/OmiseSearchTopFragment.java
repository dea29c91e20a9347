/*
 * Builds the top screen of the shop search: a navigation bar, a keyword box, map and list search
 * buttons, an optional banner, the favourite shop list and a left drawer menu. onCreateView
 * inflates the layout and starts this object as a thread. That thread waits, updates the location,
 * then posts setupNavigation and buildDrawerMenu to the main thread. User actions become events
 * sent through eventListener or the activity. When location permission is missing, searches carry
 * a fixed default latitude and longitude. The busy field lets one action run at a time: most
 * handlers check and set it, and onResume or the error dialog clears it. activity.hasRemoteData
 * chooses the asset folder, the texts and some extra rows everywhere.
 */
package app.guide;

import app.model.OmiseShopRecord;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.api.PalletImageCallbacks;
import app.model.AppConfig;
import app.shopedit.FavouriteShopAdapter2;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.ConfirmDialog;

/**
 * As an ImageLoadListener it receives the centre logo through onImageLoaded, and as a Runnable it
 * is the body of the setup thread started in onCreateView.
 */
public class OmiseSearchTopFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener, Runnable {
    public FavouriteShopAdapter2 favouriteAdapter;
    public RecyclerView favouriteList;
    public LinearLayout leftMenu;
    ImageView editButton;
    TextView noShopText;
    /**
     * Static, so it outlives any one fragment instance. setupNavigation assigns it,
     * refreshFavourites clears and refills it in place, and run() reads it to decide whether to
     * open a single shop directly.
     */
    public static ArrayList<OmiseShopRecord> favouriteShops;
    public ArrayList<String> shopCodes;
    /**
     * Tap guard shared by nearly every click and editor handler. Once set by a handler that leaves
     * the screen, it stays set until onResume, the error dialog's close button, or the few
     * handlers that clear it themselves.
     */
    public boolean busy = false;
    /**
     * Read only in onCreate; when true, the session's app name is copied into preferences.
     */
    public boolean refreshOnCreate = true;
    /**
     * Set when a location permission request is sent from a search dialog, and cleared by the next
     * onResume, which then replays or cancels the stored listener.
     */
    private boolean locationRequested = false;
    /**
     * Set by onResume to 1 after a grant and 0 after a denial; -1 until then.
     */
    private int permissionResult = -1;
    /**
     * The dialog listener whose onConfirm onResume calls again once the permission is granted. The
     * list and map searches both write it, so the latest request wins.
     */
    private ConfirmDialog.ConfirmListener grantedCallback = null;
    private ConfirmDialog.ConfirmListener deniedCallback = null;
    /**
     * Created lazily and shared by searchShopList and searchShopMap.
     */
    private ConfirmDialog locationDialog = null;
    protected RootActivityImpl activity;
    protected DrawerLayout drawerLayout;
    protected ImageView centerImage;
    protected PalletImageCallbacks imageLoader;
    protected RelativeLayout rootLayout;
    protected DisplayMetrics displayMetrics;

    /**
     * Clears the activity's own isBusy flag, which is separate from this fragment's busy field;
     * setupNavigation posts it so it runs after the current main-thread work.
     */
    private void clearBusyFlag() {
        this.activity.isBusy = false;
    }

    /**
     * Builds the whole main scroll content and the navigation bar. It must run on the main thread
     * after onCreateView has inflated rootLayout and created imageLoader, and before
     * buildDrawerMenu, because it assigns drawerLayout and leftMenu, which that method uses.
     */
    public void setupNavigation() {
        FrameLayout navigation = (FrameLayout) this.rootLayout.findViewById(R.id.navigation);
        this.drawerLayout = (DrawerLayout) this.rootLayout.findViewById(R.id.drawer);
        this.leftMenu = (LinearLayout) this.drawerLayout.findViewById(R.id.left_omise_menu);
        FrameLayout scroll = (NestedScrollView) this.drawerLayout.findViewById(R.id.scroll);
        LinearLayout scrollContent = (LinearLayout) scroll.findViewById(R.id.content);
        // One dp in pixels, times the getScrollY factor, divided by displayRatio, truncated.
        // Example: density 3.0, factor 1.0, ratio 1.5 gives 3 × 1 / 1.5 = 2, so unit is 2 and
        // padding below is 30. A result under 1 truncates to 0 and collapses every unit-based
        // margin.
        int unit = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, this.displayMetrics) * this.activity.getScrollY() / this.activity.displayRatio);
        // Closes the drawer without animation so the screen always starts with the menu hidden.
        if (this.drawerLayout.isDrawerOpen(this.leftMenu)) {
            this.drawerLayout.closeDrawer(this.leftMenu, false);
        }
        this.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float offset) {
            }

            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View view) {
            }
        });
        // Each asset path is a preferences base plus a folder. hasRemoteData swaps the "omiseapp"
        // folder for "ofurosearch", and the same pattern repeats for every image below.
        File image_nav_bar_bg = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_bar_bg.png");
        if (this.activity.hasRemoteData) {
            image_nav_bar_bg = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_bar_bg.png");
        }
        String image_nav_bar_bg_path = image_nav_bar_bg.getAbsolutePath();
        Bitmap rawNavigation = DensityImageLoader.loadBitmap(image_nav_bar_bg_path);
        // scaleBitmap reads the bitmap's size unless the factor is exactly 1.0, so each asset file
        // must decode to a bitmap here.
        Bitmap targetNavigation = scaleBitmap(rawNavigation);
        Drawable drawableNavigation = new BitmapDrawable(getResources(), targetNavigation);
        navigation.setBackground(drawableNavigation);
        this.centerImage = new ImageView(getActivity());
        this.centerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Logo box size comes from the zoom level and displayRatio. Example: zoom 1000 and ratio
        // 1.0 give a 550 by 100 pixel box, centred in the bar.
        FrameLayout.LayoutParams paramsCenterImage = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.55d * this.activity.displayRatio), (int) (this.activity.getZoomLevel() * 0.1d * this.activity.displayRatio));
        paramsCenterImage.gravity = Gravity.CENTER;
        this.centerImage.setLayoutParams(paramsCenterImage);
        String senshuImage = AppPreferences.getInstance(getContext()).getImageOmise();
        int senshuImageId = 0;
        // An empty or null preference leaves the id at 0 and no image is requested. A non-numeric
        // value makes parseInt throw.
        if (senshuImage != null && !senshuImage.equals("")) {
            senshuImageId = Integer.parseInt(senshuImage);
        }
        if (senshuImageId > 0) {
            // The same string is passed in both of the first two string positions. The result
            // arrives asynchronously through onImageLoaded, which fills centerImage.
            this.imageLoader.requestImageWithContext(this.activity, senshuImage, senshuImage, this.activity);
        }
        navigation.addView(this.centerImage);
        // Posting defers the flag reset until the views just added have been handled by the main
        // thread's queue.
        navigation.post(() -> clearBusyFlag());
        File image_new_nav_icon_menu = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/nav_icon_menu.png");
        if (this.activity.hasRemoteData) {
            image_new_nav_icon_menu = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/nav_icon_menu.png");
        }
        String image_new_nav_icon_menu_path = image_new_nav_icon_menu.getAbsolutePath();
        Bitmap rawNewFragmentNavbarMenu = DensityImageLoader.loadBitmap(image_new_nav_icon_menu_path);
        Bitmap targetNewFragmentNavbarMenu = scaleBitmap(rawNewFragmentNavbarMenu);
        ImageView imgNewFragmentNavbarMenu = new ImageView(getActivity());
        FrameLayout.LayoutParams paramsNewFragmentNavbarMenu = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        paramsNewFragmentNavbarMenu.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        imgNewFragmentNavbarMenu.setLayoutParams(paramsNewFragmentNavbarMenu);
        imgNewFragmentNavbarMenu.setImageBitmap(targetNewFragmentNavbarMenu);
        imgNewFragmentNavbarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // busy is set and cleared within this one call, so it only blocks re-entry while
                // the drawer call runs.
                if (!OmiseSearchTopFragment.this.busy) {
                    OmiseSearchTopFragment.this.busy = true;
                    if (OmiseSearchTopFragment.this.drawerLayout.isDrawerOpen(OmiseSearchTopFragment.this.leftMenu)) {
                        OmiseSearchTopFragment.this.drawerLayout.closeDrawers();
                    } else {
                        OmiseSearchTopFragment.this.drawerLayout.openDrawer(OmiseSearchTopFragment.this.leftMenu);
                    }
                    OmiseSearchTopFragment.this.busy = false;
                }
            }
        });
        navigation.addView(imgNewFragmentNavbarMenu);
        LinearLayout scrollMain = new LinearLayout(getActivity());
        LinearLayout.LayoutParams paramsScrollMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollMain.setLayoutParams(paramsScrollMain);
        scrollMain.setOrientation(LinearLayout.VERTICAL);
        scrollMain.setBackgroundColor(Color.rgb(242, 242, 242));
        if (this.activity.hasRemoteData) {
            scrollMain.setBackgroundColor(Color.rgb(255, 255, 255));
        }
        TextView explainText = new TextView(getActivity());
        // Fifteen units of padding are reused below as the side margin of most rows. With unit 2
        // that is 30 px.
        int padding = unit * 15;
        explainText.setPadding(padding, padding, padding, padding);
        // Text size is the getScrollY factor times a base size, cast to int. Example: 1.3 × 12 =
        // 15.6 becomes 15 sp.
        explainText.setTextSize((int) (this.activity.getScrollY() * 12.0f));
        explainText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, getResources().getDisplayMetrics()), 1.0f);
        explainText.setBackgroundColor(Color.rgb(255, 255, 255));
        explainText.setTextColor(Color.rgb(95, 95, 95));
        explainText.setText(getActivity().getResources().getString(R.string.app_search_home_explain));
        if (this.activity.hasRemoteData) {
            explainText.setBackgroundColor(Color.rgb(245, 245, 245));
            explainText.setTextColor(Color.rgb(34, 34, 34));
            explainText.setText(getActivity().getResources().getString(R.string.ofuro_search_expain));
        }
        scrollMain.addView(explainText);
        TextView transitionNameTitle = new TextView(getActivity());
        LinearLayout.LayoutParams paramsTransitionNameTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTransitionNameTitle.topMargin = unit * 20;
        paramsTransitionNameTitle.leftMargin = padding;
        transitionNameTitle.setLayoutParams(paramsTransitionNameTitle);
        transitionNameTitle.setTextSize((int) (this.activity.getScrollY() * 15.0f));
        transitionNameTitle.setTextColor(Color.rgb(34, 34, 34));
        transitionNameTitle.setTypeface(null, Typeface.BOLD);
        transitionNameTitle.setText(getResources().getString(R.string.app_search_label));
        if (this.activity.hasRemoteData) {
            transitionNameTitle.setText(getResources().getString(R.string.ofuro_search_label));
        }
        scrollMain.addView(transitionNameTitle);
        FrameLayout relativeView = new FrameLayout(getActivity());
        LinearLayout.LayoutParams paramsRelativeView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsRelativeView.topMargin = unit * 12;
        paramsRelativeView.leftMargin = padding;
        paramsRelativeView.rightMargin = padding;
        relativeView.setLayoutParams(paramsRelativeView);
        File image_top_input_search_code = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp/top_input_code_ver3.png");
        if (this.activity.hasRemoteData) {
            image_top_input_search_code = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch/top_input_code.png");
        }
        String image_top_input_search_code_path = image_top_input_search_code.getAbsolutePath();
        Bitmap rawInputSearchCode = DensityImageLoader.loadBitmap(image_top_input_search_code_path);
        Bitmap targetInputSearchCode = scaleBitmap(rawInputSearchCode);
        Drawable drawableInputSearchCode = new BitmapDrawable(getResources(), targetInputSearchCode);
        relativeView.setBackground(drawableInputSearchCode);
        // Final so the anonymous watcher and listeners below can read and resize it.
        final EditText searchInput = new EditText(getActivity());
        searchInput.setBackground(null);
        searchInput.bringToFront();
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setTextSize((int) (this.activity.getScrollY() * 14.0f));
        searchInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        searchInput.setHint(getResources().getString(R.string.app_search_placeholder));
        searchInput.setHintTextColor(Color.rgb(198, 198, 198));
        searchInput.setEnabled(true);
        searchInput.setEllipsize(TextUtils.TruncateAt.END);
        searchInput.setSingleLine();
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setImeActionLabel(getResources().getString(R.string.keyboard_button_text_search), EditorInfo.IME_ACTION_SEARCH);
        searchInput.setPadding(padding, 0, 0, 0);
        // Caps keywords at 15 characters.
        searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty input switches to the larger 20 base size and dark text. Clearing the
                // box restores only the 14 size, while the hint shows in its own grey.
                if (!searchInput.getText().toString().equals("")) {
                    searchInput.setTextSize((int) (OmiseSearchTopFragment.this.activity.getScrollY() * 20.0f));
                    searchInput.setTextColor(Color.rgb(34, 34, 34));
                    return;
                }
                searchInput.setTextSize((int) (OmiseSearchTopFragment.this.activity.getScrollY() * 14.0f));
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the IME search action or an Enter key-down. A non-search action
                // with no key event makes event null and this test throws.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && (event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                    return false;
                }
                // Hides the keyboard before either branch so the error dialog or loading dialog is
                // not covered.
                InputMethodManager imm = (InputMethodManager) OmiseSearchTopFragment.this.getActivity().getSystemService("input_method");
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The cast works because EditText's editable text is a SpannableStringBuilder by
                // default.
                String keyword = ((SpannableStringBuilder) searchInput.getText()).toString();
                // Whitespace-only input counts as empty. This path shows the error without
                // checking or setting busy, unlike the frame's click handler.
                if (!keyword.trim().equals("")) {
                    if (!OmiseSearchTopFragment.this.busy) {
                        // busy stays set after the event; onResume clears it when the screen
                        // returns.
                        OmiseSearchTopFragment.this.busy = true;
                        OmiseSearchTopFragment.this.activity.showLoadingDialog(true);
                        Bundle bundle = new Bundle();
                        // The keyword is sent untrimmed; only the emptiness test trims it.
                        bundle.putString("SEARCH_WORD", keyword);
                        // Without location permission a fixed default position is sent
                        if (!CommonMethod.hasLocationPermission(OmiseSearchTopFragment.this.activity)) {
                            bundle.putDouble("GMO_Latitude", 35.65654754638672);
                            bundle.putDouble("GMO_Longitude", 139.6995849609375);
                        }
                        OmiseSearchTopFragment.this.eventListener.onAppEvent(OmiseSearchTopFragment.this.fragmentTag, "search_app_omise_search", bundle);
                    }
                } else {
                    String title = OmiseSearchTopFragment.this.getResources().getString(R.string.app_search_no_input_2);
                    OmiseSearchTopFragment.this.showErrorDialog(title);
                }
                return true;
            }
        });
        // The field is 80 units narrower than its background image and as tall as it. Example: a
        // 900 px image with unit 2 gives a 740 px field. The uncovered right part receives the
        // frame's click listener below.
        FrameLayout.LayoutParams layoutParamsSearchInput = new FrameLayout.LayoutParams(targetInputSearchCode.getWidth() - (unit * 80), targetInputSearchCode.getHeight());
        searchInput.setLayoutParams(layoutParamsSearchInput);
        relativeView.addView(searchInput);
        // Tapping the frame outside the text field runs the same search as the keyboard's search
        // action, reading the text with String.valueOf instead of the cast.
        relativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) OmiseSearchTopFragment.this.getActivity().getSystemService("input_method");
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (searchInput.getText().toString().trim() != null && !searchInput.getText().toString().trim().equals("")) {
                    if (!OmiseSearchTopFragment.this.busy) {
                        OmiseSearchTopFragment.this.busy = true;
                        OmiseSearchTopFragment.this.activity.showLoadingDialog(true);
                        Bundle bundle = new Bundle();
                        bundle.putString("SEARCH_WORD", String.valueOf(searchInput.getText()));
                        if (!CommonMethod.hasLocationPermission(OmiseSearchTopFragment.this.activity)) {
                            bundle.putDouble("GMO_Latitude", 35.65654754638672);
                            bundle.putDouble("GMO_Longitude", 139.6995849609375);
                        }
                        OmiseSearchTopFragment.this.eventListener.onAppEvent(OmiseSearchTopFragment.this.fragmentTag, "search_app_omise_search", bundle);
                    }
                } else if (!OmiseSearchTopFragment.this.busy) {
                    OmiseSearchTopFragment.this.busy = true;
                    String title = OmiseSearchTopFragment.this.getResources().getString(R.string.app_search_no_input_2);
                    OmiseSearchTopFragment.this.showErrorDialog(title);
                }
            }
        });
        scrollMain.addView(relativeView);
        LinearLayout fragmentMainLinkExcelShop = new LinearLayout(getActivity());
        LinearLayout.LayoutParams paramsFragmentMainLinkExcelShop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsFragmentMainLinkExcelShop.topMargin = padding;
        paramsFragmentMainLinkExcelShop.bottomMargin = unit * 20;
        fragmentMainLinkExcelShop.setLayoutParams(paramsFragmentMainLinkExcelShop);
        fragmentMainLinkExcelShop.setOrientation(LinearLayout.HORIZONTAL);
        // These two buttons resolve against getUrlCommon rather than the getUrlCommonCommon base
        // used above.
        File image_top_search_map_button = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "omiseapp/top_searchbtn_map.png");
        if (this.activity.hasRemoteData) {
            image_top_search_map_button = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "ofurosearch/top_searchbtn_map.png");
        }
        String image_top_search_map_button_path = image_top_search_map_button.getAbsolutePath();
        Bitmap rawMapButton = DensityImageLoader.loadBitmap(image_top_search_map_button_path);
        Bitmap targetMapButton = scaleBitmap(rawMapButton);
        ImageView pressedImage = new ImageView(getActivity());
        pressedImage.setImageBitmap(targetMapButton);
        // Both buttons take weight 1 in the horizontal row, so they split its width. Outer edges
        // get the 15-unit padding, and each inner edge gets 5 units.
        LinearLayout.LayoutParams paramsMapButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        paramsMapButton.leftMargin = padding;
        paramsMapButton.rightMargin = unit * 5;
        pressedImage.setLayoutParams(paramsMapButton);
        pressedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false keeps the drawer state alone, because this button sits on the main screen,
                // not in the drawer.
                OmiseSearchTopFragment.this.searchShopMap(false);
            }
        });
        File image_top_search_list_button = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "omiseapp/top_searchbtn_list.png");
        if (this.activity.hasRemoteData) {
            image_top_search_list_button = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "ofurosearch/top_searchbtn_list.png");
        }
        String image_top_search_list_button_path = image_top_search_list_button.getAbsolutePath();
        Bitmap rawListButton = DensityImageLoader.loadBitmap(image_top_search_list_button_path);
        Bitmap targetListButton = scaleBitmap(rawListButton);
        ImageView pressedImageListButton = new ImageView(getActivity());
        pressedImageListButton.setImageBitmap(targetListButton);
        LinearLayout.LayoutParams paramsListButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        paramsListButton.rightMargin = padding;
        paramsListButton.leftMargin = unit * 5;
        pressedImageListButton.setLayoutParams(paramsListButton);
        pressedImageListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OmiseSearchTopFragment.this.searchShopList(false);
            }
        });
        fragmentMainLinkExcelShop.addView(pressedImage);
        fragmentMainLinkExcelShop.addView(pressedImageListButton);
        scrollMain.addView(fragmentMainLinkExcelShop);
        // The banner row exists only with remote data and opens the web page named by a string
        // resource.
        if (this.activity.hasRemoteData) {
            File banner_top_search_bottom_apple_car = new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "ofurosearch/top_banner.png");
            String banner_top_search_bottom_apple_car_path = banner_top_search_bottom_apple_car.getAbsolutePath();
            Bitmap rawBanner = DensityImageLoader.loadBitmap(banner_top_search_bottom_apple_car_path);
            Bitmap targetBanner = scaleBitmap(rawBanner);
            ImageView imageViewBannerTopSearchBottomAppleCar = new ImageView(getActivity());
            LinearLayout.LayoutParams layoutParamsImageViewBannerTopSearchBottomAppleCar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsImageViewBannerTopSearchBottomAppleCar.leftMargin = padding;
            layoutParamsImageViewBannerTopSearchBottomAppleCar.rightMargin = padding;
            layoutParamsImageViewBannerTopSearchBottomAppleCar.bottomMargin = unit * 20;
            imageViewBannerTopSearchBottomAppleCar.setLayoutParams(layoutParamsImageViewBannerTopSearchBottomAppleCar);
            imageViewBannerTopSearchBottomAppleCar.setImageBitmap(targetBanner);
            imageViewBannerTopSearchBottomAppleCar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!OmiseSearchTopFragment.this.busy) {
                        OmiseSearchTopFragment.this.busy = true;
                        // 3 is the value of Gravity.LEFT, so this closes the left drawer. busy is
                        // not cleared here, so further taps wait for onResume.
                        OmiseSearchTopFragment.this.drawerLayout.closeDrawer(3);
                        String urlNewTab = OmiseSearchTopFragment.this.getResources().getString(R.string.ofuro_search_drawer_link_healthcare_shop);
                        OmiseSearchTopFragment.this.activity.openOmiseSearchWeb(urlNewTab);
                    }
                }
            });
            scrollMain.addView(imageViewBannerTopSearchBottomAppleCar);
        }
        File favourite_title = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "omiseapp/top_title_favorite.png");
        if (this.activity.hasRemoteData) {
            favourite_title = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "ofurosearch/top_title_favorite.png");
        }
        String favourite_title_path = favourite_title.getAbsolutePath();
        Bitmap rawFavouriteTitle = DensityImageLoader.loadBitmap(favourite_title_path);
        Bitmap targetFavouriteTitle = scaleBitmap(rawFavouriteTitle);
        FrameLayout frameLayoutFavouriteTop = new FrameLayout(getActivity());
        FrameLayout.LayoutParams paramsFrameLayoutFavouriteTop = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutFavouriteTop.setLayoutParams(paramsFrameLayoutFavouriteTop);
        Drawable drawable = new BitmapDrawable(getResources(), targetFavouriteTitle);
        frameLayoutFavouriteTop.setBackground(drawable);
        File editButtonFile = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "omiseapp/btn-edit.png");
        if (this.activity.hasRemoteData) {
            editButtonFile = new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "ofurosearch/btn-edit.png");
        }
        String editButtonFilePath = editButtonFile.getAbsolutePath();
        Bitmap rawEditButtonFile = DensityImageLoader.loadBitmap(editButtonFilePath);
        Bitmap targetEditButtonFile = scaleBitmap(rawEditButtonFile);
        this.editButton = new ImageView(getActivity());
        // The edit button is laid over the favourites title image inside the same frame.
        FrameLayout.LayoutParams paramsFavouriteFree = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The edit button sits on the trailing side of the favourites title.
        paramsFavouriteFree.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        paramsFavouriteFree.rightMargin = unit * 10;
        this.editButton.setLayoutParams(paramsFavouriteFree);
        Drawable drawableFavouriteFree = new BitmapDrawable(getResources(), targetEditButtonFile);
        this.editButton.setBackground(drawableFavouriteFree);
        this.editButton.setVisibility(View.VISIBLE);
        // With remote data the button starts hidden; the favourites check below shows it again
        // only when at least one shop is stored.
        if (this.activity.hasRemoteData) {
            this.editButton.setVisibility(View.GONE);
        }
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!OmiseSearchTopFragment.this.busy) {
                    OmiseSearchTopFragment.this.busy = true;
                    Bundle bundle = new Bundle();
                    // The destination screen receives a TYPE_CALL of "ASF" in its bundle.
                    bundle.putString("TYPE_CALL", "ASF");
                    OmiseSearchTopFragment.this.activity.navigateTo(OmiseSearchTopFragment.this.fragmentTag, "move_edit_shop_omise_search", bundle);
                }
            }
        });
        frameLayoutFavouriteTop.addView(this.editButton);
        scrollMain.addView(frameLayoutFavouriteTop);
        // noShopText is created only under hasRemoteData. Every later use is under the same test,
        // which keeps it from being read while null.
        if (this.activity.hasRemoteData) {
            this.noShopText = new TextView(getActivity());
            this.noShopText.setText(R.string.apple_car_search_noshop_title);
            this.noShopText.setTextSize(14.0f);
            this.noShopText.setTextColor(Color.rgb(162, 162, 162));
            // This padding and the 14 sp size are fixed values, not scaled by unit or the
            // getScrollY factor like the other rows.
            this.noShopText.setPadding(0, 60, 0, 0);
            FrameLayout buttonFavourite = new FrameLayout(getActivity());
            LinearLayout.LayoutParams paramsLayoutFavourite = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsLayoutFavourite.gravity = Gravity.CENTER_HORIZONTAL;
            buttonFavourite.setLayoutParams(paramsLayoutFavourite);
            buttonFavourite.addView(this.noShopText);
            scrollMain.addView(buttonFavourite);
        }
        String favourite_list = AppPreferences.getInstance(getContext()).getArrayShop();
        // A stored value that is neither "[]" nor a JSON array of objects makes the list come from
        // leftDrawerHelper instead. "[]" parses to an empty list, "[{...}]" to records, and "" or
        // "null" go to the helper.
        if (!favourite_list.equals("[]") && !favourite_list.contains("[{")) {
            favouriteShops = RootActivityImpl.leftDrawerHelper.getOmiseShops();
        } else {
            favouriteShops = (ArrayList) new Gson().fromJson(favourite_list, new TypeToken<List<OmiseShopRecord>>() {
            }.getType());
        }
        // Only a non-null list wires up the RecyclerView, so favouriteList stays null otherwise.
        if (favouriteShops != null) {
            // The RecyclerView already exists in the inflated layout, inside the same scroll view.
            this.favouriteList = (RecyclerView) scroll.findViewById(R.id.favourite_shop_list);
            LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            this.favouriteList.setLayoutManager(manager);
            // Turning off nested scrolling lets the outer NestedScrollView scroll the list
            // together with the content above it.
            this.favouriteList.setNestedScrollingEnabled(false);
            rebuildAdapter();
            this.favouriteList.setAdapter(this.favouriteAdapter);
            if (this.activity.hasRemoteData) {
                if (favouriteShops.size() > 0) {
                    this.editButton.setVisibility(View.VISIBLE);
                    this.noShopText.setVisibility(View.GONE);
                } else {
                    this.editButton.setVisibility(View.GONE);
                    this.noShopText.setVisibility(View.VISIBLE);
                }
            }
        }
        // Appended last, so the generated content follows whatever the layout already placed in
        // the content container.
        scrollContent.addView(scrollMain);
    }

    /**
     * True from the moment a permission request is sent until the next onResume handles its
     * outcome.
     */
    public boolean isLocationRequested() {
        return this.locationRequested;
    }

    /**
     * Starts a list search of all shops. With location permission it sends the event at once
     * without coordinates. Otherwise it asks first: "No" sends the default coordinates, and "Yes"
     * requests permission. earlyClose closes the drawer for calls made from the drawer menu.
     */
    private void searchShopList(final boolean earlyClose) {
        if (CommonMethod.hasLocationPermission(this.activity)) {
            if (this.busy) {
                return;
            }
            this.busy = true;
            if (earlyClose) {
                this.drawerLayout.closeDrawers();
            }
            // The event goes out before the loading dialog is shown. busy stays set for onResume
            // to clear.
            this.eventListener.onAppEvent(this.fragmentTag, "search_all_app_omise_search", null);
            this.activity.showLoadingDialog(true);
            return;
        }
        if (this.locationDialog == null) {
            this.locationDialog = new ConfirmDialog(getContext());
        }
        String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
        String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
        String ok = getActivity().getResources().getString(R.string.dialog_button_yes);
        String cancel = getActivity().getResources().getString(R.string.dialog_button_no);
        // "No" searches at the fixed default position without asking for permission. "Yes" asks
        // the system for permission, and the search resumes from onResume once it is granted.
        this.locationDialog.show(title, message, ok, cancel, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                // Guarded like every search so a second tap during a running search does nothing.
                if (OmiseSearchTopFragment.this.busy) {
                    return;
                }
                OmiseSearchTopFragment.this.busy = true;
                if (earlyClose) {
                    OmiseSearchTopFragment.this.drawerLayout.closeDrawers();
                }
                Bundle bundle = new Bundle();
                // The same fixed default coordinates as the keyword search, used when the user
                // declines location.
                bundle.putDouble("GMO_Latitude", 35.65654754638672);
                bundle.putDouble("GMO_Longitude", 139.6995849609375);
                OmiseSearchTopFragment.this.eventListener.onAppEvent(OmiseSearchTopFragment.this.fragmentTag, "search_all_app_omise_search", bundle);
                OmiseSearchTopFragment.this.activity.showLoadingDialog(true);
            }

            @Override
            public void onConfirm() {
                // Rechecks permission because onResume calls this method again after a grant, and
                // this time the first branch runs.
                if (CommonMethod.hasLocationPermission(OmiseSearchTopFragment.this.activity)) {
                    if (!OmiseSearchTopFragment.this.busy) {
                        OmiseSearchTopFragment.this.busy = true;
                        OmiseSearchTopFragment.this.eventListener.onAppEvent(OmiseSearchTopFragment.this.fragmentTag, "search_all_app_omise_search", null);
                        OmiseSearchTopFragment.this.activity.showLoadingDialog(true);
                        return;
                    }
                    return;
                }
                // The flag stops a second system request before onResume has handled the first.
                if (!OmiseSearchTopFragment.this.locationRequested) {
                    OmiseSearchTopFragment.this.locationRequested = true;
                    // Stores this listener so onResume can replay onConfirm once permission is
                    // granted.
                    OmiseSearchTopFragment.this.grantedCallback = this;
                    String[] permissions = {"android.permission.ACCESS_FINE_LOCATION"};
                    // The outcome is not read through a result callback here; onResume checks the
                    // permission when the fragment resumes after the system dialog.
                    ActivityCompat.requestPermissions(OmiseSearchTopFragment.this.getActivity(), permissions, 1003);
                }
                // The drawer is closed even while the permission request is pending.
                if (earlyClose) {
                    OmiseSearchTopFragment.this.drawerLayout.closeDrawers();
                }
            }
        });
    }

    /**
     * Same flow as searchShopList, with the map event name in each of its three send paths. It
     * shares locationDialog and grantedCallback, so whichever search asked last is replayed.
     */
    private void searchShopMap(final boolean earlyClose) {
        if (CommonMethod.hasLocationPermission(this.activity)) {
            if (this.busy) {
                return;
            }
            this.busy = true;
            if (earlyClose) {
                this.drawerLayout.closeDrawers();
            }
            this.eventListener.onAppEvent(this.fragmentTag, "search_all_app_omise_search_map", null);
            this.activity.showLoadingDialog(true);
            return;
        }
        if (this.locationDialog == null) {
            this.locationDialog = new ConfirmDialog(getContext());
        }
        String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
        String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
        String ok = getActivity().getResources().getString(R.string.dialog_button_yes);
        String cancel = getActivity().getResources().getString(R.string.dialog_button_no);
        this.locationDialog.show(title, message, ok, cancel, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                if (OmiseSearchTopFragment.this.busy) {
                    return;
                }
                OmiseSearchTopFragment.this.busy = true;
                if (earlyClose) {
                    OmiseSearchTopFragment.this.drawerLayout.closeDrawers();
                }
                Bundle bundle = new Bundle();
                bundle.putDouble("GMO_Latitude", 35.65654754638672);
                bundle.putDouble("GMO_Longitude", 139.6995849609375);
                OmiseSearchTopFragment.this.eventListener.onAppEvent(OmiseSearchTopFragment.this.fragmentTag, "search_all_app_omise_search_map", bundle);
                OmiseSearchTopFragment.this.activity.showLoadingDialog(true);
            }

            @Override
            public void onConfirm() {
                if (CommonMethod.hasLocationPermission(OmiseSearchTopFragment.this.activity)) {
                    if (!OmiseSearchTopFragment.this.busy) {
                        OmiseSearchTopFragment.this.busy = true;
                        OmiseSearchTopFragment.this.eventListener.onAppEvent(OmiseSearchTopFragment.this.fragmentTag, "search_all_app_omise_search_map", null);
                        OmiseSearchTopFragment.this.activity.showLoadingDialog(true);
                        return;
                    }
                    return;
                }
                if (!OmiseSearchTopFragment.this.locationRequested) {
                    OmiseSearchTopFragment.this.locationRequested = true;
                    OmiseSearchTopFragment.this.grantedCallback = this;
                    String[] permissions = {"android.permission.ACCESS_FINE_LOCATION"};
                    ActivityCompat.requestPermissions(OmiseSearchTopFragment.this.getActivity(), permissions, 1003);
                }
                if (earlyClose) {
                    OmiseSearchTopFragment.this.drawerLayout.closeDrawers();
                }
            }
        });
    }

    /**
     * Runs on every onStart. Reads the stored favourites JSON, collects each record's shop code in
     * stored order, and sends them as the "shop_code" list. An empty string or the text "null"
     * skips the event. "[]" sends an empty list. Malformed JSON makes Gson throw.
     */
    public void loadShopCodes() {
        String arrayShop = AppPreferences.getInstance(getContext()).getArrayShop();
        if (!arrayShop.equals("") && !arrayShop.equals("null")) {
            ArrayList<OmiseShopRecord> shop_list = (ArrayList) new Gson().fromJson(arrayShop, new TypeToken<List<OmiseShopRecord>>() {
            }.getType());
            // Replaced on each call rather than appended to, so codes never accumulate across
            // starts.
            this.shopCodes = new ArrayList<>();
            for (int i = 0; i < shop_list.size(); i++) {
                OmiseShopRecord shopRecord = shop_list.get(i);
                this.shopCodes.add(shopRecord.getShopCode());
            }
            Bundle data = new Bundle();
            data.putStringArrayList("shop_code", this.shopCodes);
            this.eventListener.onAppEvent(this.fragmentTag, "select_ids_omise_app", data);
        }
    }

    /**
     * Fills the left drawer's scroll menu with section headers, one-unit divider lines and
     * tappable rows. It must run after setupNavigation, because it reads the drawerLayout assigned
     * there.
     */
    public void buildDrawerMenu() {
        LinearLayout navigationLinear = (LinearLayout) this.drawerLayout.findViewById(R.id.left_omise_menu);
        ScrollView scrollView1 = (ScrollView) navigationLinear.findViewById(R.id.scrollView1);
        LinearLayout scrollMenu = (LinearLayout) scrollView1.findViewById(R.id.scrollMenu);
        navigationLinear.setBackgroundColor(Color.rgb(242, 246, 248));
        // A null click listener leaves the menu panel itself with no click action.
        navigationLinear.setOnClickListener(null);
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, this.displayMetrics);
        // Unlike setupNavigation, this unit leaves out the getScrollY factor. Example: density 3.0
        // and ratio 1.5 give unit 2 whatever that factor is.
        int unit = (int) (px / this.activity.displayRatio);
        TextView textHeader = new TextView(getActivity());
        // The header is 290 units wide, times the getScrollY factor.
        LinearLayout.LayoutParams paramsTextHeader = new LinearLayout.LayoutParams((int) (unit * 290 * this.activity.getScrollY()), LinearLayout.LayoutParams.WRAP_CONTENT);
        textHeader.setLayoutParams(paramsTextHeader);
        textHeader.setText(getResources().getString(R.string.app_search_drawer_title));
        if (this.activity.hasRemoteData) {
            textHeader.setText(getResources().getString(R.string.ofuro_search_drawer_title));
        }
        textHeader.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        textHeader.setPadding(0, unit * 30, 0, unit * 10);
        textHeader.setTextSize((int) (this.activity.getScrollY() * 13.0f));
        textHeader.setTextColor(Color.rgb(34, 34, 34));
        textHeader.setTypeface(null, Typeface.BOLD);
        scrollMenu.addView(textHeader);
        // Each divider is an empty TextView one unit high in light grey. The same block repeats
        // between all the rows below.
        TextView rectangle3Copy2 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsRectangle3Copy2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 1);
        rectangle3Copy2.setBackgroundColor(Color.rgb(228, 228, 228));
        rectangle3Copy2.setLayoutParams(paramsRectangle3Copy2);
        rectangle3Copy2.setText("");
        scrollMenu.addView(rectangle3Copy2);
        TextView tvFindMap = new TextView(getActivity());
        LinearLayout.LayoutParams paramsFindMap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsFindMap.gravity = Gravity.LEFT;
        tvFindMap.setLayoutParams(paramsFindMap);
        tvFindMap.setText(getResources().getString(R.string.app_search_drawer_search_map));
        tvFindMap.setPadding(unit * 20, unit * 15, 0, unit * 15);
        // -1 is Color.WHITE, making each row white against the panel's grey.
        tvFindMap.setBackgroundColor(-1);
        tvFindMap.setTextSize((int) (this.activity.getScrollY() * 14.0f));
        tvFindMap.setTextColor(Color.rgb(34, 34, 34));
        tvFindMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true closes the drawer as part of starting the search.
                OmiseSearchTopFragment.this.searchShopMap(true);
            }
        });
        scrollMenu.addView(tvFindMap);
        TextView rectangle3Copy3 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsRectangle3Copy3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 1);
        rectangle3Copy3.setBackgroundColor(Color.rgb(228, 228, 228));
        rectangle3Copy3.setLayoutParams(paramsRectangle3Copy3);
        rectangle3Copy3.setText("");
        scrollMenu.addView(rectangle3Copy3);
        TextView tvFindShop = new TextView(getActivity());
        LinearLayout.LayoutParams paramsFindShop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsFindShop.gravity = Gravity.LEFT;
        tvFindShop.setLayoutParams(paramsFindShop);
        tvFindShop.setText(getResources().getString(R.string.app_search_drawer_search_list));
        tvFindShop.setPadding(unit * 20, unit * 15, 0, unit * 15);
        tvFindShop.setBackgroundColor(-1);
        tvFindShop.setTextSize((int) (this.activity.getScrollY() * 14.0f));
        tvFindShop.setTextColor(Color.rgb(34, 34, 34));
        tvFindShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OmiseSearchTopFragment.this.searchShopList(true);
            }
        });
        scrollMenu.addView(tvFindShop);
        TextView rectangle3Copy4 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsRectangle3Copy4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 1);
        rectangle3Copy4.setBackgroundColor(Color.rgb(228, 228, 228));
        rectangle3Copy4.setLayoutParams(paramsRectangle3Copy4);
        rectangle3Copy4.setText("");
        scrollMenu.addView(rectangle3Copy4);
        // The online-shop section appears only with remote data; its 13 and 14 sp sizes are fixed
        // rather than scaled.
        if (this.activity.hasRemoteData) {
            TextView textHeader4 = new TextView(getActivity());
            LinearLayout.LayoutParams paramsTextHeader4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textHeader4.setLayoutParams(paramsTextHeader4);
            textHeader4.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            textHeader4.setText(getResources().getString(R.string.ofuro_search_drawer_title_online_shop));
            textHeader4.setPadding(0, unit * 30, 0, unit * 10);
            textHeader4.setTextSize(13.0f);
            textHeader4.setTextColor(Color.rgb(34, 34, 34));
            textHeader4.setTypeface(null, Typeface.BOLD);
            scrollMenu.addView(textHeader4);
            TextView rectangle3Copy22 = new TextView(getActivity());
            LinearLayout.LayoutParams paramsRectangle3Copy22 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 1);
            rectangle3Copy22.setBackgroundColor(Color.rgb(228, 228, 228));
            rectangle3Copy22.setLayoutParams(paramsRectangle3Copy22);
            rectangle3Copy22.setText("");
            scrollMenu.addView(rectangle3Copy22);
            TextView tvFindShop42 = new TextView(getActivity());
            LinearLayout.LayoutParams paramsFindShop42 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsFindShop42.gravity = Gravity.LEFT;
            tvFindShop42.setLayoutParams(paramsFindShop42);
            tvFindShop42.setText(getResources().getString(R.string.ofuro_search_drawer_link_online_shop));
            tvFindShop42.setPadding(unit * 20, unit * 15, 0, unit * 15);
            tvFindShop42.setBackgroundColor(-1);
            tvFindShop42.setTextSize(14.0f);
            tvFindShop42.setTextColor(Color.rgb(34, 34, 34));
            tvFindShop42.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!OmiseSearchTopFragment.this.busy) {
                        OmiseSearchTopFragment.this.busy = true;
                        // The row closes the drawer and opens the linked page, leaving busy set
                        // until onResume.
                        OmiseSearchTopFragment.this.drawerLayout.closeDrawer(3);
                        String urlLinkOnline = OmiseSearchTopFragment.this.getResources().getString(R.string.ofuro_search_drawer_link_healthcare_shop);
                        OmiseSearchTopFragment.this.activity.openOmiseSearchWeb(urlLinkOnline);
                    }
                }
            });
            scrollMenu.addView(tvFindShop42);
            TextView rectangle3Copy23 = new TextView(getActivity());
            LinearLayout.LayoutParams paramsRectangle3Copy23 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 1);
            rectangle3Copy23.setBackgroundColor(Color.rgb(228, 228, 228));
            rectangle3Copy23.setLayoutParams(paramsRectangle3Copy23);
            rectangle3Copy23.setText("");
            scrollMenu.addView(rectangle3Copy23);
        }
        TextView textHeader3 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsTextHeader3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textHeader3.setLayoutParams(paramsTextHeader3);
        textHeader3.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        textHeader3.setText(getResources().getString(R.string.app_search_drawer_info));
        textHeader3.setPadding(0, unit * 30, 0, unit * 10);
        textHeader3.setTextSize((int) (this.activity.getScrollY() * 13.0f));
        textHeader3.setTextColor(Color.rgb(34, 34, 34));
        textHeader3.setTypeface(null, Typeface.BOLD);
        scrollMenu.addView(textHeader3);
        TextView rectangle3Copy22222 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsRectangle3Copy22222 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 1);
        rectangle3Copy22222.setBackgroundColor(Color.rgb(228, 228, 228));
        rectangle3Copy22222.setLayoutParams(paramsRectangle3Copy22222);
        rectangle3Copy22222.setText("");
        scrollMenu.addView(rectangle3Copy22222);
        TextView howUse = new TextView(getActivity());
        LinearLayout.LayoutParams paramsHowUse = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsHowUse.gravity = Gravity.LEFT;
        howUse.setLayoutParams(paramsHowUse);
        howUse.setText(getResources().getString(R.string.app_search_drawer_how_to_use));
        howUse.setPadding(unit * 20, unit * 15, 0, unit * 15);
        howUse.setBackgroundColor(-1);
        howUse.setTextSize((int) (this.activity.getScrollY() * 14.0f));
        howUse.setTextColor(Color.rgb(34, 34, 34));
        howUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!OmiseSearchTopFragment.this.busy) {
                    OmiseSearchTopFragment.this.busy = true;
                    // This row sends its event through the activity directly rather than through
                    // eventListener.
                    OmiseSearchTopFragment.this.activity.onAppEvent(OmiseSearchTopFragment.this.fragmentTag, "move_guide_omise_search_fragment", null);
                    OmiseSearchTopFragment.this.drawerLayout.closeDrawer(3);
                }
            }
        });
        scrollMenu.addView(howUse);
        TextView rectangle3Copy22222222 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsRectangle3Copy22222222 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 1);
        rectangle3Copy22222222.setBackgroundColor(Color.rgb(228, 228, 228));
        rectangle3Copy22222222.setLayoutParams(paramsRectangle3Copy22222222);
        rectangle3Copy22222222.setText("");
        scrollMenu.addView(rectangle3Copy22222222);
        TextView tv1 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsForTv1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsForTv1.gravity = Gravity.LEFT;
        tv1.setLayoutParams(paramsForTv1);
        tv1.setText(getResources().getString(R.string.app_search_drawer_question));
        tv1.setPadding(unit * 20, unit * 15, 0, unit * 15);
        tv1.setBackgroundColor(-1);
        tv1.setTextSize((int) (this.activity.getScrollY() * 14.0f));
        tv1.setTextColor(Color.rgb(34, 34, 34));
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!OmiseSearchTopFragment.this.busy) {
                    OmiseSearchTopFragment.this.busy = true;
                    OmiseSearchTopFragment.this.drawerLayout.closeDrawer(3);
                    // With remote data the FAQ address comes from a string resource; otherwise a
                    // fixed address is opened.
                    if (OmiseSearchTopFragment.this.activity.hasRemoteData) {
                        String urlFaq = OmiseSearchTopFragment.this.getResources().getString(R.string.ofuro_search_drawer_link_faq);
                        OmiseSearchTopFragment.this.activity.openOmiseSearchWeb(urlFaq);
                        return;
                    }
                    OmiseSearchTopFragment.this.activity.openOmiseSearchWeb("https://help.example/faq/android.html");
                }
            }
        });
        scrollMenu.addView(tv1);
        TextView rectangle3Copy22 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsRectangle3Copy222 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 1);
        rectangle3Copy22.setBackgroundColor(Color.rgb(228, 228, 228));
        rectangle3Copy22.setLayoutParams(paramsRectangle3Copy222);
        rectangle3Copy22.setText("");
        scrollMenu.addView(rectangle3Copy22);
        TextView policy = new TextView(getActivity());
        LinearLayout.LayoutParams paramsPolicy = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsPolicy.gravity = Gravity.LEFT;
        policy.setLayoutParams(paramsPolicy);
        policy.setPadding(unit * 20, unit * 15, 0, unit * 15);
        // This row and tv4 below swap roles with hasRemoteData. With remote data it is the inquiry
        // row and tv4 is the privacy policy; without it the order is reversed. Each label and its
        // ternary-chosen listener stay matched.
        policy.setText(getResources().getString(R.string.app_search_drawer_privacy_policy));
        if (this.activity.hasRemoteData) {
            policy.setText(getResources().getString(R.string.ofuro_search_drawer_drawer_inquiry));
        }
        policy.setBackgroundColor(-1);
        policy.setTextSize((int) (this.activity.getScrollY() * 14.0f));
        policy.setTextColor(Color.rgb(34, 34, 34));
        policy.setOnClickListener(this.activity.hasRemoteData ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!OmiseSearchTopFragment.this.busy) {
                    OmiseSearchTopFragment.this.busy = true;
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_APP_OMISE_SEARCH", true);
                    OmiseSearchTopFragment.this.activity.navigateTo(OmiseSearchTopFragment.this.fragmentTag, "move_contact", bundle);
                    OmiseSearchTopFragment.this.drawerLayout.closeDrawer(3);
                    // busy is cleared right after navigating, unlike most other handlers.
                    OmiseSearchTopFragment.this.busy = false;
                }
            }
        } : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!OmiseSearchTopFragment.this.busy) {
                    // This handler checks busy but never sets it.
                    OmiseSearchTopFragment.this.drawerLayout.closeDrawer(3);
                    OmiseSearchTopFragment.this.activity.openOmiseSearchWeb(RootActivityImpl.appSettings2.privacyPolicyUrl);
                }
            }
        });
        scrollMenu.addView(policy);
        TextView rectangle3Copy222 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsRectangle3Copy22222b = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 1);
        rectangle3Copy222.setBackgroundColor(Color.rgb(228, 228, 228));
        rectangle3Copy222.setLayoutParams(paramsRectangle3Copy22222b);
        rectangle3Copy222.setText("");
        scrollMenu.addView(rectangle3Copy222);
        TextView tv4 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsForTv4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsForTv4.gravity = Gravity.LEFT;
        tv4.setLayoutParams(paramsForTv4);
        tv4.setText(getResources().getString(R.string.app_search_drawer_inquiry));
        if (this.activity.hasRemoteData) {
            // With remote data this second row is the privacy policy, mirroring the swap above.
            tv4.setText(getResources().getString(R.string.ofuro_search_drawer_privacy_policy));
        }
        tv4.setPadding(unit * 20, unit * 15, 0, unit * 15);
        tv4.setBackgroundColor(-1);
        tv4.setTextSize((int) (this.activity.getScrollY() * 14.0f));
        tv4.setTextColor(Color.rgb(34, 34, 34));
        tv4.setOnClickListener(this.activity.hasRemoteData ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!OmiseSearchTopFragment.this.busy) {
                    OmiseSearchTopFragment.this.drawerLayout.closeDrawer(3);
                    OmiseSearchTopFragment.this.activity.openOmiseSearchWeb(RootActivityImpl.appSettings2.privacyPolicyUrl);
                }
            }
        } : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!OmiseSearchTopFragment.this.busy) {
                    OmiseSearchTopFragment.this.busy = true;
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_APP_OMISE_SEARCH", true);
                    OmiseSearchTopFragment.this.activity.navigateTo(OmiseSearchTopFragment.this.fragmentTag, "move_contact", bundle);
                    OmiseSearchTopFragment.this.drawerLayout.closeDrawer(3);
                    OmiseSearchTopFragment.this.busy = false;
                }
            }
        });
        scrollMenu.addView(tv4);
        TextView rectangle3Copy2222 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsRectangle3Copy22222222b = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 1);
        rectangle3Copy2222.setBackgroundColor(Color.rgb(228, 228, 228));
        rectangle3Copy2222.setLayoutParams(paramsRectangle3Copy22222222b);
        rectangle3Copy2222.setText("");
        scrollMenu.addView(rectangle3Copy2222);
        TextView textHeader2 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsTextHeader2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textHeader2.setLayoutParams(paramsTextHeader2);
        textHeader2.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The settings section is added in both modes, always using the ofuro string resource.
        textHeader2.setText(getResources().getString(R.string.ofuro_search_drawer_setting));
        textHeader2.setPadding(0, unit * 30, 0, unit * 10);
        textHeader2.setTextSize(13.0f);
        textHeader2.setTextColor(Color.rgb(34, 34, 34));
        textHeader2.setTypeface(null, Typeface.BOLD);
        scrollMenu.addView(textHeader2);
        TextView rectangle3Copy222222222 = new TextView(getActivity());
        LinearLayout.LayoutParams paramsRectangle3Copy222222222 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 1);
        rectangle3Copy222222222.setBackgroundColor(Color.rgb(228, 228, 228));
        rectangle3Copy222222222.setLayoutParams(paramsRectangle3Copy222222222);
        rectangle3Copy222222222.setText("");
        scrollMenu.addView(rectangle3Copy222222222);
        TextView sendMail = new TextView(getActivity());
        LinearLayout.LayoutParams paramsSendMail = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsSendMail.gravity = Gravity.LEFT;
        sendMail.setLayoutParams(paramsSendMail);
        sendMail.setText(getResources().getString(R.string.ofuro_search_drawer_send_mail_setting));
        sendMail.setPadding(unit * 20, unit * 15, 0, unit * 15);
        sendMail.setBackgroundColor(-1);
        sendMail.setTextSize(14.0f);
        sendMail.setTextColor(Color.rgb(34, 34, 34));
        sendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!OmiseSearchTopFragment.this.busy) {
                    OmiseSearchTopFragment.this.busy = true;
                    OmiseSearchTopFragment.this.activity.navigateTo(OmiseSearchTopFragment.this.fragmentTag, "send_code_omise_search", null);
                    OmiseSearchTopFragment.this.drawerLayout.closeDrawer(3);
                    // busy is released at once, as in the contact handlers.
                    OmiseSearchTopFragment.this.busy = false;
                }
            }
        });
        scrollMenu.addView(sendMail);
        TextView rectangleSendMail = new TextView(getActivity());
        LinearLayout.LayoutParams paramsRectangleSendMail = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 1);
        rectangleSendMail.setBackgroundColor(Color.rgb(228, 228, 228));
        rectangleSendMail.setLayoutParams(paramsRectangleSendMail);
        rectangleSendMail.setText("");
        scrollMenu.addView(rectangleSendMail);
        FrameLayout rlVersionApp = new FrameLayout(getActivity());
        // An empty 80-unit frame that adds space at the bottom of the menu.
        LinearLayout.LayoutParams paramsVersionApp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit * 80);
        rlVersionApp.setLayoutParams(paramsVersionApp);
        scrollMenu.addView(rlVersionApp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * activity and displayMetrics are assigned only when there is no saved state, and every later
     * method reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentTag = "OmiseSearchTopFragment";
        if (savedInstanceState == null) {
            this.activity = (RootActivityImpl) getActivity();
            this.displayMetrics = getActivity().getResources().getDisplayMetrics();
        }
        if (this.refreshOnCreate) {
            // Copies the session's app name into preferences on every creation while
            // refreshOnCreate is true.
            AppPreferences.getInstance(getActivity()).setAppNameOfuro(RootActivityImpl.appSession.getAppName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built.
        if (container == null) {
            return null;
        }
        RelativeLayout relativeLayout = this.rootLayout;
        if (relativeLayout != null) {
            // A view can have only one parent, so the cached layout is detached from its old
            // parent before it is returned for reuse.
            ViewGroup parent = (ViewGroup) relativeLayout.getParent();
            if (parent != null) {
                parent.removeView(this.rootLayout);
            }
            return this.rootLayout;
        }
        // The layout is built only when there is no saved state; with saved state and no cached
        // layout, rootLayout stays null and null is returned.
        if (savedInstanceState == null) {
            this.rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_top_omise_search, (ViewGroup) null);
            this.rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));
            this.imageLoader = new PalletImageCallbacks(getActivity());
            this.imageLoader.setListener(this);
            // The loading dialog stays up until the posted setup in run() hides it.
            this.activity.showLoadingDialog(true);
            // The thread runs this object's run(), which waits, updates the location and then
            // posts the UI build back to the main thread.
            Thread thread = new Thread(this);
            thread.start();
        }
        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        RelativeLayout relativeLayout = this.rootLayout;
        if (relativeLayout != null) {
            // Dropping the reference makes a later onCreateView inflate and build a fresh layout
            // instead of reusing this one.
            this.rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cleared whenever the view goes away; onResume sets it again when isFirstLaunch3 is
        // false.
        this.activity.canFinishOnBack = false;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Main release point for busy after returning from any screen this fragment opened.
        this.busy = false;
        RootActivityImpl rootActivityImpl = this.activity;
        if (rootActivityImpl != null) {
            getActivity().getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + this.activity.appId, Context.MODE_PRIVATE);
            // Resets several activity-level flags and restarts the activity's background task each
            // time the screen returns.
            rootActivityImpl.isInstallCancelled = false;
            rootActivityImpl.clearPendingFlag();
            this.activity.syncOrderState();
            this.activity.topScreenShown = true;
            this.activity.callAttempts = 0;
            this.activity.startBackgroundTask(false);
            // The navigation icons are set only when the activity has fragmentV2.
            if (this.activity.fragmentV2 != null) {
                String arrayShop = AppPreferences.getInstance(this.activity.getApplicationContext()).getArrayShop();
                // An empty string or the text "null" skips the scan and leaves isFirstLaunch3
                // unchanged; "[]" is scanned as an empty list.
                if (!arrayShop.equals("null") && arrayShop.length() != 0) {
                    ArrayList<OmiseShopRecord> shop_list = (ArrayList) new Gson().fromJson(arrayShop, new TypeToken<List<OmiseShopRecord>>() {
                    }.getType());
                    int i = 0;
                    while (true) {
                        if (i >= shop_list.size()) {
                            break;
                        }
                        OmiseShopRecord shopRecord = shop_list.get(i);
                        int j = shopRecord.getAppId();
                        // The int app id is compared as a string with activity.appId. Example:
                        // appId "42" with stored ids 7 and 42 stops at index 1, below the size 2,
                        // so the flag is kept. With only id 7, or an empty list, the loop ends at
                        // size and the flag is cleared.
                        if (!String.valueOf(j).equals(this.activity.appId)) {
                            i++;
                        } else {
                            break;
                        }
                    }
                    // The current app is no longer among the favourite shops
                    if (i == shop_list.size()) {
                        this.activity.isFirstLaunch3 = false;
                    }
                }
                // The flag picks the right icon and click action. The remote data icon replaces
                // the first choice only when the flag is true.
                boolean from_top = this.activity.isFirstLaunch3;
                this.activity.fragmentV2.setLeftNavIcon(3);
                if (!from_top) {
                    this.activity.fragmentV2.setRightNavIcon(4);
                } else {
                    this.activity.fragmentV2.setRightNavIcon(5);
                    if (this.activity.hasRemoteData) {
                        this.activity.fragmentV2.setRightNavIcon(12);
                    }
                }
                if (!from_top) {
                    this.activity.fragmentV2.setRightClickListener(4);
                } else {
                    this.activity.fragmentV2.setRightClickListener(5);
                }
            }
            this.activity.isSubPageOpen = false;
            RootActivityImpl rootActivityImpl2 = this.activity;
            rootActivityImpl2.forceReload = false;
            if (rootActivityImpl2.mainFragment != null) {
                this.activity.setFragmentVisible(false);
            }
            // Back can finish the activity only while isFirstLaunch3 is false.
            if (!this.activity.isFirstLaunch3) {
                this.activity.canFinishOnBack = true;
            }
            // Permission handling below runs only once after a request made from a search dialog.
            if (!this.locationRequested) {
                return;
            }
            this.locationRequested = false;
            // The flag is cleared before the replay, so the onConfirm call below may start a new
            // request only if permission is still missing.
            boolean result = RootActivityImpl.hasAllPermissions(this.activity, "android.permission.ACCESS_FINE_LOCATION");
            if (result) {
                if (this.grantedCallback != null) {
                    this.permissionResult = 1;
                    // When permission is now granted, the stored dialog listener's onConfirm runs
                    // again; since the permission check there now passes, it starts the search
                    // without coordinates.
                    this.grantedCallback.onConfirm();
                    return;
                }
                return;
            }
            // On denial the stored cancel listener, if any, sends the search with the default
            // coordinates.
            ConfirmDialog.ConfirmListener confirmListener = this.deniedCallback;
            if (confirmListener != null) {
                this.permissionResult = 0;
                confirmListener.onCancel();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resends the favourite shop codes each time the fragment becomes visible.
        loadShopCodes();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Refreshes the favourites from preferences after they change. It does nothing while the
     * static list is null. Gson returns null for "null" or an empty string, and the loop's null
     * test then leaves the list empty. A new adapter is set each time, and with remote data the
     * edit button and the empty-list text swap visibility by count. It needs setupNavigation to
     * have set favouriteList.
     */
    public void refreshFavourites() {
        ArrayList<OmiseShopRecord> arrayList = favouriteShops;
        if (arrayList == null) {
            return;
        }
        // Clears the shared list in place, so the same static instance stays referenced.
        arrayList.clear();
        String favourite_list = AppPreferences.getInstance(getContext()).getArrayShop();
        ArrayList<OmiseShopRecord> shop_list = (ArrayList) new Gson().fromJson(favourite_list, new TypeToken<List<OmiseShopRecord>>() {
        }.getType());
        for (int i = 0; shop_list != null && i < shop_list.size(); i++) {
            favouriteShops.add(shop_list.get(i));
        }
        rebuildAdapter();
        this.favouriteList.setAdapter(this.favouriteAdapter);
        if (this.activity.hasRemoteData) {
            if (favouriteShops.size() > 0) {
                this.editButton.setVisibility(View.VISIBLE);
                this.noShopText.setVisibility(View.GONE);
            } else {
                this.editButton.setVisibility(View.GONE);
                this.noShopText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String url) {
        // A null bitmap from the loader is ignored, leaving the logo empty.
        if (bitmap != null) {
            // Fits the logo inside a square of side zoom × 0.44, truncated, keeping its aspect
            // ratio by taking the smaller factor. Example: zoom 1000 gives 440. An 880 by 220
            // image has factors 0.5 and 2.0, so 0.5 gives 440 by 110. Smaller images are scaled up
            // the same way.
            float target = (int) (this.activity.getZoomLevel() * 0.44d);
            float scaleWidth = target / bitmap.getWidth();
            float scaleHeight = target / bitmap.getHeight();
            float smaller = Math.min(scaleWidth, scaleHeight);
            float width = bitmap.getWidth() * smaller;
            float height = bitmap.getHeight() * smaller;
            Bitmap scaledBitmap = CommonMethod.scaleBitmap(bitmap, width, height);
            this.centerImage.setImageBitmap(scaledBitmap);
            // The scaled logo is also cached in fragmentV2 under its URL.
            this.activity.fragmentV2.cacheBitmap(scaledBitmap, url);
        }
    }

    /**
     * Multiplies both sides by the getScrollY factor. Example: 200 by 100 at 1.5 becomes 300 by
     * 150. A factor of exactly 1.0 returns the same bitmap without copying.
     */
    public Bitmap scaleBitmap(Bitmap source) {
        if (this.activity.getScrollY() == 1.0f) {
            return source;
        }
        float width = source.getWidth() * this.activity.getScrollY();
        float height = source.getHeight() * this.activity.getScrollY();
        return CommonMethod.scaleBitmap(source, width, height);
    }

    public void rebuildAdapter() {
        // Each call makes a new adapter over the shared static list; callers must set it on
        // favouriteList for it to show.
        this.favouriteAdapter = new FavouriteShopAdapter2(favouriteShops);
    }

    @Override
    public void run() {
        try {
            // Waits 700 ms on the background thread before asking the activity to update the
            // location on this same thread.
            Thread.sleep(700L);
            this.activity.updateLocation();
            // UI work must happen on the main thread, so the build is posted to the main looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached during the wait; then nothing is built
                    // and the posted work ends.
                    if (OmiseSearchTopFragment.this.getActivity() == null) {
                        return;
                    }
                    // setupNavigation runs first because it assigns drawerLayout, which
                    // buildDrawerMenu reads.
                    OmiseSearchTopFragment.this.setupNavigation();
                    OmiseSearchTopFragment.this.buildDrawerMenu();
                    OmiseSearchTopFragment.this.activity.showLoadingDialog(false);
                    if (OmiseSearchTopFragment.this.activity != null && OmiseSearchTopFragment.this.activity.fragmentV2 != null) {
                        OmiseSearchTopFragment.this.activity.startBackgroundTask(false);
                    }
                    // With exactly one favourite shop, open it directly
                    if (OmiseSearchTopFragment.this.activity != null && !OmiseSearchTopFragment.this.activity.isFirstLaunch3 && OmiseSearchTopFragment.favouriteShops != null && OmiseSearchTopFragment.favouriteShops.size() == 1) {
                        OmiseShopRecord shopRecord = OmiseSearchTopFragment.favouriteShops.get(0);
                        if (shopRecord != null) {
                            OmiseSearchTopFragment.this.activity.storeCartEntry(shopRecord.getId(), String.valueOf(shopRecord.getShopCode()));
                            OmiseSearchTopFragment.this.activity.shopLoadCount++;
                            Bundle bundleShop = new Bundle();
                            bundleShop.putInt("SHOP_ID", shopRecord.getAppId());
                            OmiseSearchTopFragment.this.activity.onAppEvent("FavouriteShopOmiseSearchAdapter", "load_app_omise", bundleShop);
                        }
                    }
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter is shown as the message under a fixed error title. The dialog cannot be
     * cancelled, so only its close button dismisses it, and that button clears busy.
     */
    public void showErrorDialog(String title) {
        String postitle = getResources().getString(R.string.error_title);
        String poslabel = getResources().getString(R.string.dialog_button_close);
        new AlertDialog.Builder(getActivity()).setTitle(postitle).setMessage(title).setPositiveButton(poslabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                OmiseSearchTopFragment.this.busy = false;
            }
        }).show().setCancelable(false);
    }
}
