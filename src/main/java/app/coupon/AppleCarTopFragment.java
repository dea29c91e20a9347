/*
 * Builds and runs a top screen with a search box, map and list search buttons, a favourite-shop
 * list and a side drawer menu. All of these are made in code inside an inflated shell.
 * onCreateView inflates the shell, shows a loading dialog and starts a worker thread. run waits
 * 700 ms and then, on the main thread, calls buildLayout and buildDrawerMenu, so rootLayout,
 * rootActivity, displayMetrics and imageLoader must be set by then. Saved shops come from a JSON
 * string in AppPreferences, which Gson parses into the static shopList. Most click paths share the
 * busy flag to drop repeat taps, and permissionRequested lets onResume finish a
 * location-permission request after the system prompt returns.
 */
package app.coupon;

import app.model.AppConfig;
import app.model.ShopRecord;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.Gravity;
import android.view.KeyEvent;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.api.PalletImageCallbacks;
import app.shopedit.FavouriteShopAdapter;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.ConfirmDialog;

public class AppleCarTopFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener, Runnable {
    /**
     * Host activity, assigned in onCreate only when there is no saved state; the loading dialog,
     * scale factors, file paths, navigation and most flags read in this class go through it.
     */
    RootActivityImpl rootActivity;
    /**
     * Rebuilt each time the list is shown, both in buildLayout and in refreshShopList, always
     * wrapping the static shopList.
     */
    private FavouriteShopAdapter shopAdapter;

    /**
     * Found inside the inflated scroll view by buildLayout, and only when a shop list was parsed;
     * refreshShopList uses it to swap adapters.
     */
    private RecyclerView shopListView;

    /**
     * Used by both layout builders to convert 1 dp to pixels before dividing by
     * rootActivity.scale.
     */
    DisplayMetrics displayMetrics;
    /**
     * The inflated root view, kept for the life of the fragment so later onCreateView calls reuse
     * it; onDestroy clears it, and the delayed builder in run checks for that.
     */
    RelativeLayout rootLayout;
    DrawerLayout drawerLayout;

    private LinearLayout menuLayout;

    /**
     * Centre image of the navigation bar; it starts empty and is filled by onImageLoaded once the
     * requested header image arrives.
     */
    ImageView headerImage;
    /**
     * Edit-favourites button in the favourites title bar; it is visible only while the shop list
     * has at least one entry.
     */
    public ImageView editButton;
    PalletImageCallbacks imageLoader;
    /**
     * Shared tap guard: handlers return early while it is true. The synchronous drawer actions
     * clear it themselves, the error dialog clears it on close, and onResume resets it for paths
     * that leave the screen with it still set.
     */
    public boolean busy = false;
    public TextView emptyText;

    /**
     * Set just before a location permission request is sent; onResume reads it once on return and
     * clears it so the result is handled only once.
     */
    private boolean permissionRequested = false;
    /**
     * Outcome recorded by onResume after a permission request: 1 when the location permission is
     * held, 0 when it is not, and -1 before any request has been handled.
     */
    private int permissionResult = -1;
    /**
     * The dialog listener that asked for permission; when onResume finds the permission granted it
     * calls onConfirm on this, which re-runs its check and now starts the search.
     */
    private ConfirmDialog.ConfirmListener grantCallback = null;
    /**
     * When onResume finds the permission still missing, it calls onCancel on this listener if it
     * is set.
     */
    private ConfirmDialog.ConfirmListener denyCallback = null;
    /**
     * Created on the first location prompt and reused by both openListSearch and openMapSearch.
     */
    private ConfirmDialog locationDialog = null;
    /**
     * Shop codes of every saved shop, rebuilt by loadSelectedShopCodes each time the fragment
     * starts.
     */
    public ArrayList<String> shopCodes;
    /**
     * Static, so every instance shares it; buildLayout replaces it with a freshly parsed list,
     * while refreshShopList clears and refills the same list object.
     */
    public static ArrayList<ShopRecord> shopList;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Used as the source name for every tracker and navigation event sent from this screen.
        screenName = "AppleCarTopFragment";

        // Activity and metrics are captured only on a fresh creation; after a restore these fields
        // stay unset.
        if(savedInstanceState == null){
            rootActivity = (RootActivityImpl)getActivity();
            displayMetrics = getActivity().getResources().getDisplayMetrics();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // With no container the fragment has no place in a view hierarchy, so no view is created.
        if(container == null){
            return null;
        }
        // A view can have only one parent, so the cached layout is detached from its old parent
        // first; adding it to the new container while still attached would throw
        // IllegalStateException.
        if(rootLayout != null){
            ViewGroup bg = (ViewGroup)rootLayout.getParent();
            if(bg != null){
                bg.removeView(rootLayout);
            }
            return rootLayout;
        }
        // On a restore with no cached layout nothing is inflated, and the null rootLayout is what
        // gets returned.
        if(savedInstanceState == null){
            rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_app_search_apple_car, null);
            rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));
            imageLoader = new PalletImageCallbacks(getActivity());
            // Registers this fragment so that header images requested in buildLayout come back
            // through onImageLoaded.
            imageLoader.setListener(this);

            // The loading dialog shown here is hidden by the main-thread step in run, including
            // the case where the layout was destroyed before that step ran.
            rootActivity.showLoadingDialog(true);
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the saved shop codes are reported again each time the screen
        // comes back into view.
        loadSelectedShopCodes();
    }

    @Override
    public void onDestroyView(){
        // Clears the back-key finish permission that onResume may have granted, so a later screen
        // does not inherit it.
        rootActivity.canFinishOnBack = false;
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();
        getActivity().getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + rootActivity.appId, Context.MODE_PRIVATE);
        // Releases any tap guard left set by a handler that navigated away, such as the edit
        // button or a search, so taps work again on return.
        busy = false;

        if (rootActivity != null) {
            rootActivity.isInstallCancelled = false;

            rootActivity.clearPendingFlag();

            rootActivity.syncOrderState();

            rootActivity.isTopScreenActive = true;
            rootActivity.callAttempts = 0;

            rootActivity.startBackgroundTask(false);

            // Only when the navigation-bar fragment exists: the app id is looked up among the
            // saved shops, and the right-hand icon is chosen afterwards.
            if (rootActivity.fragmentV2 != null) {
                String strShop = AppPreferences.getInstance(rootActivity.getApplicationContext()).getArrayShop();
                // Skips parsing when the stored text is empty or is the literal text null.
                if (!strShop.equals("null") && strShop.length() != 0) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ShopRecord>>() {
                    }.getType();
                    List<ShopRecord> shopList = gson.fromJson(strShop, type);

                    int i = 0;
                    // The saved app id is an int, so it is turned into a String before comparing
                    // it with rootActivity.appId. For example, with saved ids 5 and 7 and appId
                    // "9", the loop ends with i equal to 2.
                    while (i < shopList.size() && !String.valueOf(shopList.get(i).getAppId()).equals(rootActivity.appId)) {
                        i++;
                    }

                    // Reaching the end of the list means the current app id is not among the saved
                    // shops, so the first-launch flag is cleared before the icons are chosen.
                    if (i == shopList.size()) {
                        rootActivity.isFirstLaunch3 = false;
                    }
                }

                boolean mFirst = rootActivity.isFirstLaunch3;

                rootActivity.fragmentV2.setLeftNavIcon(3);

                // The first-launch flag picks one pair of right icon and click listener; otherwise
                // a different pair is set.
                if (mFirst) {
                    rootActivity.fragmentV2.setRightNavIcon(11);
                    rootActivity.fragmentV2.setRightClickListener(5);
                } else {
                    rootActivity.fragmentV2.setRightNavIcon(4);
                    rootActivity.fragmentV2.setRightClickListener(4);
                }
            }

            rootActivity.subScreenShown = false;
            rootActivity.forceReload = false;
            if (rootActivity.mainFragment != null) {
                rootActivity.setFragmentVisible(false);
            }

            // Back may finish the activity from this screen only after the first launch;
            // onDestroyView turns this off again.
            if (!rootActivity.isFirstLaunch3) {
                rootActivity.canFinishOnBack = true;
            }

            // Returning from the system permission prompt lands here. The stored grant or deny
            // listener is run exactly once, because the flag is cleared before either branch.
            if (permissionRequested) {
                permissionRequested = false;
                // The grant callback re-checks the permission itself, so calling onConfirm here
                // starts the search that the prompt interrupted.
                if (RootActivityImpl.hasAllPermissions(rootActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    permissionResult = 1;
                    ConfirmDialog.ConfirmListener cc = grantCallback;
                    if (cc != null) {
                        cc.onConfirm();
                    }
                } else {
                    permissionResult = 0;
                    ConfirmDialog.ConfirmListener cc = denyCallback;
                    if (cc != null) {
                        cc.onCancel();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the root view lets the delayed main-thread step in run see that the fragment is
        // gone and skip building.
        if (rootLayout != null) {
            rootLayout = null;
        }

        rootActivity.isTopScreenActive = false;

        super.onDestroy();
    }


    /**
     * Builds the main content: nav bar background, header image and menu button, explanation text,
     * search box, map and list buttons, favourites title with edit button, empty-state text and
     * the shop list. It must run on the main thread, after rootLayout and imageLoader exist, and
     * once per root layout, since it appends to the content container.
     */
    private void buildLayout() {
        FrameLayout nav=(FrameLayout)rootLayout.findViewById(R.id.navigation);
        drawerLayout=(DrawerLayout)rootLayout.findViewById(R.id.drawer);

        menuLayout=(LinearLayout)drawerLayout.findViewById(R.id.left_omise_menu);

        NestedScrollView scroll=drawerLayout.findViewById(R.id.scroll);
        LinearLayout content=(LinearLayout)scroll.findViewById(R.id.content);

        // em is the pixel size of 1 dp; dividing by rootActivity.scale and truncating gives
        // emScale. For example, density 3.0 and scale 1.5 give emScale 2; any ratio under 1 gives
        // 0, which collapses every margin built from it.
        float em = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,displayMetrics);
        int emScale = (int)(em/rootActivity.scale);
        String shopListString = AppPreferences.getInstance(getContext()).getArrayShop();
        Gson gson = new Gson();
        Type type = new TypeToken<List<ShopRecord>>(){}.getType();
        // Replaces the shared list. When parsing gives null, the list-view block at the end is
        // skipped and the edit button stays hidden.
        shopList = gson.fromJson(shopListString, type);
        if(drawerLayout.isDrawerOpen(menuLayout)){
            // Closes the drawer without animation so the screen always starts with the menu shut.
            drawerLayout.closeDrawer(menuLayout, false);
        }
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener(){

            @Override
            public void onDrawerOpened(@NonNull View arg0){}
            @Override
            public void onDrawerClosed(@NonNull View arg0){}
            @Override
            public void onDrawerStateChanged(int arg0){}
            @Override
            public void onDrawerSlide(@NonNull View arg0, float arg1){}

        });

        // Every image in this method is read from a file path under the activity's common
        // directory or cache, then passed through scaleBitmap.
        String path= rootActivity.getCommonDirPath() + "omiseapp/nav_bar_bg.png";
        Bitmap output = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
        output = scaleBitmap(output);
        nav.setBackground(new BitmapDrawable(getResources(),output));

        headerImage= new ImageView(getActivity());
        headerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The header image is sized from the zoom level. For example, zoom 1080 and scale 1 give a
        // 594 by 108 pixel box, centred in the nav bar.
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams((int)(rootActivity.getZoomLevel()*0.55*rootActivity.scale),(int)(rootActivity.getZoomLevel()*0.10*rootActivity.scale));
        params.gravity=Gravity.CENTER;
        headerImage.setLayoutParams(params);
        String imagePrefId = AppPreferences.getInstance(getContext()).getImageOmise();
        int imageId = 0;
        // The stored image id is parsed only to test that it is positive; the original string is
        // sent as both the image id and the tag. Non-numeric text would make parseInt throw.
        if (imagePrefId != null && !imagePrefId.equals("")) {
            imageId = Integer.parseInt(imagePrefId);
        }
        if (imageId > 0) {
            imageLoader.requestImage(getActivity(), imagePrefId, imagePrefId);
        }

        nav.addView(headerImage);

        AppleCarTopFragment tempFragment;
        tempFragment = this;

        // Posted to the nav bar's queue so the navigation lock is released only after the work
        // already queued on the main thread has run.
        nav.post(() -> tempFragment.unlockNavigation());

        path= rootActivity.getCommonDirPath() + "omiseapp/nav_icon_menu.png";
        output = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
        output = scaleBitmap(output);
        ImageView menuIcon=new ImageView(getActivity());
        params=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity= Gravity.LEFT|Gravity.CENTER_VERTICAL;
        menuIcon.setLayoutParams(params);
        menuIcon.setImageBitmap(output);
        // The busy flag is set and cleared inside this same call, so it only blocks the toggle
        // while another handler is holding the flag.
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(busy) {
                    return;
                }
                busy = true;
                if(drawerLayout.isDrawerOpen(menuLayout)){
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(menuLayout);
                }
                busy = false;
            }
        });
        nav.addView(menuIcon);

        LinearLayout lay=new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lay.setLayoutParams(lp);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setBackgroundColor(Color.rgb(255,255,255));

        TextView text=new TextView(getActivity());
        // One padding value drives the explanation text padding and the side margins of the blocks
        // below. For example, emScale 2 gives 30 pixels.
        int paddingValue=emScale*15;
        text.setPadding(paddingValue,paddingValue,paddingValue,paddingValue);
        text.setBackgroundColor(Color.rgb(245,245,245));

        // Text sizes here are a base size multiplied by rootActivity.getScrollY(), so one factor
        // scales all of this screen's text.
        text.setTextSize(rootActivity.getScrollY()*(12));
        text.setTextColor(Color.rgb(95, 95, 95));
        float fontSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        text.setLineSpacing(fontSpace, 1);
        text.setText(R.string.apple_car_expain);
        lay.addView(text);

        text= new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.leftMargin=paddingValue;
        lp.topMargin=emScale*20;
        text.setLayoutParams(lp);
        text.setTextSize(rootActivity.getScrollY()*(15));
        text.setTextColor(Color.rgb(34, 34, 34));
        text.setTypeface(null, Typeface.BOLD);
        text.setText(getResources().getString(R.string.apple_car_search_title));
        lay.addView(text);


        FrameLayout container=new FrameLayout(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin=emScale*12;
        lp.leftMargin=paddingValue;
        lp.rightMargin=paddingValue;
        container.setLayoutParams(lp);
        // The search box background image also fixes the size of the input field placed inside it.
        path=  rootActivity.getCommonDirPath() + "omiseapp/" + "top_input_code_ver3.png";
        Bitmap bkgBitmap = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
        bkgBitmap = scaleBitmap(bkgBitmap);
        container.setBackground(new BitmapDrawable(getResources(), bkgBitmap));

        EditText searchInput = new EditText(getActivity());
        searchInput.setBackground(null);
        searchInput.bringToFront();
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setTextSize(14 * rootActivity.getScrollY());
        searchInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchInput.setHint(getResources().getString(R.string.app_search_placeholder));
        searchInput.setHintTextColor(Color.rgb(198, 198, 198));
        searchInput.setEnabled(true);
        searchInput.setEllipsize(TextUtils.TruncateAt.END);
        searchInput.setSingleLine();
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setImeActionLabel(getResources().getString(R.string.keyboard_button_text_search), EditorInfo.IME_ACTION_SEARCH);
        searchInput.setPadding(paddingValue, 0, 0, 0);
        InputFilter[] FilterArray = new InputFilter[1];
        // Limits the search text to at most 15 characters.
        FilterArray[0] = new InputFilter.LengthFilter(15);
        searchInput.setFilters(FilterArray);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typed text shows at size 20 times the factor in a dark colour; an empty field
                // goes back to size 14 so the hint fits.
                if (!searchInput.getText().toString().equals("")) {
                    searchInput.setTextSize(20 * rootActivity.getScrollY());
                    searchInput.setTextColor(Color.rgb(34, 34, 34));
                } else {
                    searchInput.setTextSize(14 * rootActivity.getScrollY());
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // The action id is tested first, so the key event is read only when the action is
                // not the search action.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    String keyword = ((SpannableStringBuilder) searchInput.getText()).toString();
                    // Text made only of spaces counts as empty and brings up the error dialog
                    // instead of a search.
                    if (!keyword.trim().equals("")) {
                        // The search sets busy and shows the loading dialog, and neither is
                        // cleared in this handler; busy is reset when onResume runs.
                        if (!busy) {
                            busy = true;
                            rootActivity.showLoadingDialog(true);
                            Bundle param = new Bundle();
                            param.putString("SEARCH_WORD", keyword);
                            // Without the location permission, fixed coordinates are added to the
                            // event parameters in place of the device location.
                            if (!CommonMethod.hasLocationPermission(rootActivity)) {
                                param.putDouble("GMO_Latitude", 35.65654754638672);
                                param.putDouble("GMO_Longitude", 139.6995849609375);
                            }
                            tracker.track(screenName,"search_app_apple_car",param);
                        }

                    } else {
                        String errorMessage = getResources().getString(R.string.app_search_no_input_2);
                        showErrorDialog(errorMessage);
                    }
                    // Returning true marks the key or action as handled, so the keyboard does not
                    // also act on it.
                    return true;
                }
                return false;
            }

        });

        // The input is narrower than its background by 80 emScale. For example, a 900-pixel-wide
        // image with emScale 2 gives a 740-pixel field.
        searchInput.setLayoutParams(new FrameLayout.LayoutParams(bkgBitmap.getWidth() - 80 * emScale, bkgBitmap.getHeight()));
        container.addView(searchInput);

        // Tapping the box area outside the text field also submits the search. Here the empty-text
        // error also claims busy, so more taps are ignored until the dialog's close button clears
        // it.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (searchInput.getText().toString().trim() != null && !searchInput.getText().toString().trim().equals("")) {
                    if (!busy) {
                        busy = true;
                        rootActivity.showLoadingDialog(true);
                        Bundle param = new Bundle();
                        param.putString("SEARCH_WORD", String.valueOf(searchInput.getText()));
                        if (!CommonMethod.hasLocationPermission(rootActivity)) {
                            param.putDouble("GMO_Latitude", 35.65654754638672);
                            param.putDouble("GMO_Longitude", 139.6995849609375);
                        }
                        tracker.track(screenName,"search_app_apple_car",param);
                    }
                } else {
                    if (!busy) {
                        busy = true;
                        String errorMessage = getResources().getString(R.string.app_search_no_input_2);
                        showErrorDialog(errorMessage);
                    }

                }
            }
        });
        lay.addView(container);

        LinearLayout mSearchButtonGroup=new LinearLayout(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin=paddingValue;
        lp.bottomMargin=emScale*20;
        mSearchButtonGroup.setLayoutParams(lp);
        mSearchButtonGroup.setOrientation(LinearLayout.HORIZONTAL);

        // The map, list, favourites-title and edit-button images come from the common cache path,
        // not the common directory used above.
        path= rootActivity.getCommonCachePath() + "omiseapp/" + "top_searchbtn_map.png";
        output = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
        output = scaleBitmap(output);
        ImageView mSearchButtonGroup_mapSearch = new ImageView(getActivity());
        mSearchButtonGroup_mapSearch.setImageBitmap(output);
        // Both buttons have weight 1, so they split the row equally.
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = paddingValue;
        lp.rightMargin = emScale * 5;
        // The 5 emScale right margin of the map button is reused as the left margin of the list
        // button, giving a gap of 10 emScale between them.
        int px = lp.rightMargin;
        mSearchButtonGroup_mapSearch.setLayoutParams(lp);
        mSearchButtonGroup_mapSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing false tells openMapSearch that the tap did not come from the drawer, so
                // it has no drawer to close.
                openMapSearch(false);
            }
        });


        path= rootActivity.getCommonCachePath() + "omiseapp/" + "top_searchbtn_list.png";
        output = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
        output = scaleBitmap(output);
        ImageView mSearchButtonGroup_listSearch = new ImageView(getActivity());
        mSearchButtonGroup_listSearch.setImageBitmap(output);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.rightMargin = paddingValue;
        lp.leftMargin = px;
        mSearchButtonGroup_listSearch.setLayoutParams(lp);
        mSearchButtonGroup_listSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openListSearch(false);
            }
        });

        mSearchButtonGroup.addView(mSearchButtonGroup_mapSearch);
        mSearchButtonGroup.addView(mSearchButtonGroup_listSearch);
        lay.addView(mSearchButtonGroup);

        path= rootActivity.getCommonCachePath() + "omiseapp/" + "top_title_favorite.png";
        output = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
        output = scaleBitmap(output);
        FrameLayout mFavoriteTitle = new FrameLayout(getActivity());
        mFavoriteTitle.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mFavoriteTitle.setBackground(new BitmapDrawable(getResources(), output));

        path= rootActivity.getCommonCachePath() + "omiseapp/" + "btn-edit.png";
        Bitmap editImage = DensityImageLoader.loadBitmap(new File(path).getAbsolutePath());
        editImage = scaleBitmap(editImage);
        editButton = new ImageView(getActivity());
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.rightMargin = emScale * 10;
        editButton.setLayoutParams(params);
        editButton.setBackground(new BitmapDrawable(getResources(), editImage));
        // Hidden until the shop list is known to contain at least one entry.
        editButton.setVisibility(View.GONE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // busy stays set after navigating to the edit screen, which blocks further taps
                // until onResume clears it.
                if (busy) {
                    return;
                }
                busy = true;

                Bundle bundle = new Bundle();
                bundle.putString("TYPE_CALL", "ASF");
                rootActivity.navigateTo(screenName, "move_edit_shop_apple_car", bundle);
            }

        });

        mFavoriteTitle.addView(editButton);
        lay.addView(mFavoriteTitle);

        emptyText = new TextView(getActivity());
        emptyText.setText(R.string.apple_car_search_noshop_title);
        emptyText.setTextSize(14 * rootActivity.getScrollY());
        emptyText.setTextColor(Color.rgb(162, 162, 162));
        // This 60-pixel top padding is raw pixels and is not multiplied by emScale.
        emptyText.setPadding(0, 60, 0, 0);
        FrameLayout mEmpty_layout = new FrameLayout(getActivity());
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Adds extra space above the empty message only when there are no shops and the zoom level
        // is at least 1080. For example, zoom 1080 gives a margin of 43 pixels (43.2 truncated).
        if ((shopList == null || shopList.size() == 0) && rootActivity.getZoomLevel() >= 1080f) {
            lp.topMargin = (int) (0.04 * rootActivity.getZoomLevel());
        }

        lp.gravity = Gravity.CENTER_HORIZONTAL;
        mEmpty_layout.setLayoutParams(lp);
        mEmpty_layout.addView(emptyText);
        lay.addView(mEmpty_layout);

        // With a null list no adapter is attached, the edit button stays gone and the empty text
        // keeps its default visible state.
        if (shopList != null) {
            shopListView = (RecyclerView)scroll.findViewById(R.id.favourite_shop_list);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            shopListView.setLayoutManager(layoutManager);
            // Nested scrolling is turned off so the list scrolls together with the enclosing
            // NestedScrollView instead of on its own.
            shopListView.setNestedScrollingEnabled(false);
            shopAdapter = new FavouriteShopAdapter(shopList);
            shopListView.setAdapter(shopAdapter);
            if (shopList.size() > 0) {
                editButton.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
            } else {
                editButton.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        }

        // The finished column is appended to the content container, so a second call would add a
        // second copy.
        content.addView(lay);
    }

    private void unlockNavigation() {
        // Runs from the post in buildLayout and releases the activity's navigation lock once the
        // nav bar has been built.
        rootActivity.navigationLocked = false;
    }

    /**
     * Starts a list search right away when location permission is held. Otherwise it shows the
     * location prompt, whose listener finishes the search or asks for permission. isMenu says the
     * call came from the drawer, which is then closed.
     */
    private void openListSearch(boolean isMenu) {
        if (CommonMethod.hasLocationPermission(rootActivity)) {
            if (!busy) {
                busy = true;

                if (isMenu) {
                    drawerLayout.closeDrawers();
                }

                tracker.track(screenName,"search_all_app_apple_car",null);
                rootActivity.showLoadingDialog(true);
            }
        } else {
            // The prompt dialog is created once and reused by both search entry points.
            if (locationDialog == null) {
                locationDialog = new ConfirmDialog(getContext());
            }

            String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
            String body = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
            String yesBtn = getActivity().getResources().getString(R.string.dialog_button_yes);
            String noBtn = getActivity().getResources().getString(R.string.dialog_button_no);

            locationDialog.show(title, body, yesBtn, noBtn, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel() {
                    // This cancel path searches, with fixed coordinates, only if the permission
                    // has been granted in the meantime; openMapSearch's cancel path searches even
                    // without it.
                    if (CommonMethod.hasLocationPermission(rootActivity)) {
                        if (!busy) {
                            busy = true;

                            if (isMenu) {
                                drawerLayout.closeDrawers();
                            }
                            Bundle param = new Bundle();
                            param.putDouble("GMO_Latitude", 35.65654754638672);
                            param.putDouble("GMO_Longitude", 139.6995849609375);

                            tracker.track(screenName,"search_all_app_apple_car",param);
                            rootActivity.showLoadingDialog(true);
                        }
                    }
                }

                @Override
                public void onConfirm() {
                    if (CommonMethod.hasLocationPermission(rootActivity)) {
                        if (!busy) {
                            busy = true;

                            tracker.track(screenName,"search_all_app_apple_car",null);
                            rootActivity.showLoadingDialog(true);
                        }
                    } else {
                        // Asks for the permission at most once per pending request and stores this
                        // listener, so onResume can call onConfirm again after the prompt and run
                        // the search.
                        if (!permissionRequested) {
                            permissionRequested = true;
                            grantCallback = this;
                            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                            ActivityCompat.requestPermissions(getActivity(), permissions, 1003);
                        }

                        // The drawer is closed whether or not a new request was just sent.
                        if (isMenu) {
                            drawerLayout.closeDrawers();
                        }
                    }
                }
            });
        }
    }

    /**
     * Same flow as openListSearch, with the map event name. On the cancel path the search is
     * tracked with fixed coordinates and no permission check.
     */
    private void openMapSearch(boolean isMenu) {
        if (CommonMethod.hasLocationPermission(rootActivity)) {
            if (!busy) {
                busy = true;

                if (isMenu) {
                    drawerLayout.closeDrawers();
                }

                tracker.track(screenName,"search_all_app_apple_car_map",null);
                rootActivity.showLoadingDialog(true);
            }
        } else {
            if (locationDialog == null) {
                locationDialog = new ConfirmDialog(getContext());
            }

            String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
            String body = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
            String yesBtn = getActivity().getResources().getString(R.string.dialog_button_yes);
            String noBtn = getActivity().getResources().getString(R.string.dialog_button_no);

            locationDialog.show(title, body, yesBtn, noBtn, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel() {
                    // This path checks only busy, so choosing cancel still starts a map search
                    // without a location.
                    if (!busy) {
                        busy = true;

                        if (isMenu) {
                            drawerLayout.closeDrawers();
                        }
                        Bundle param = new Bundle();
                        param.putDouble("GMO_Latitude", 35.65654754638672);
                        param.putDouble("GMO_Longitude", 139.6995849609375);

                        tracker.track(screenName,"search_all_app_apple_car_map",param);
                        rootActivity.showLoadingDialog(true);
                    }
                }

                @Override
                public void onConfirm() {
                    if (CommonMethod.hasLocationPermission(rootActivity)) {
                        if (!busy) {
                            busy = true;

                            tracker.track(screenName,"search_all_app_apple_car_map",null);
                            rootActivity.showLoadingDialog(true);
                        }
                    } else {
                        if (!permissionRequested) {
                            permissionRequested = true;
                            // onResume calls back into this listener with onConfirm once the
                            // permission is seen as granted.
                            grantCallback = this;
                            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                            ActivityCompat.requestPermissions(getActivity(), permissions, 1003);
                        }

                        if (isMenu) {
                            drawerLayout.closeDrawers();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the drawer's scroll menu from top to bottom: section headers, thin separators and
     * tappable rows. Each row closes the drawer and either opens a web page, raises an app event
     * or navigates. It needs drawerLayout, so buildLayout must run first.
     */
    private void buildDrawerMenu(){
        LinearLayout left_omise_menu=(LinearLayout)drawerLayout.findViewById(R.id.left_omise_menu);
        ScrollView scrollView1=(ScrollView)left_omise_menu.findViewById(R.id.scrollView1);
        LinearLayout scrollMenu=(LinearLayout)scrollView1.findViewById(R.id.scrollMenu);

        left_omise_menu.setBackgroundColor(Color.rgb(242, 246, 248));
        // Setting a click listener, even a null one, makes the panel clickable, so taps on empty
        // menu space are not passed to the content behind it.
        left_omise_menu.setOnClickListener(null);


        float em= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        // Unlike buildLayout, this emScale also includes the text factor. For example, em 3,
        // factor 1.2 and scale 1.5 give 2.4, truncated to 2.
        int emScale=(int)(em*rootActivity.getScrollY()/rootActivity.scale);

        LinearLayout.LayoutParams lp;
        TextView textView= new TextView(getActivity());
        // The first header's width applies the factor a second time. For example, emScale 2 and
        // factor 1.2 give 290 × 2 × 1.2 = 696 pixels.
        lp=new LinearLayout.LayoutParams((int)(290*emScale*rootActivity.getScrollY()), ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        textView.setText(R.string.apple_car_drawer_title_find);
        textView.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        textView.setPadding(0, 30*emScale, 0,10*emScale);
        textView.setTextSize(rootActivity.getScrollY()*13);
        textView.setTextColor(Color.rgb(34, 34, 34));
        textView.setTypeface(null, Typeface.BOLD);
        scrollMenu.addView(textView);

        TextView line=new TextView(getActivity());
        // Separators are 1 emScale tall, so they are invisible when emScale truncates to 0.
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);

        TextView scrollText=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.LEFT;
        scrollText.setLayoutParams(lp);
        scrollText.setText(getResources().getString(R.string.app_search_drawer_search_map));
        scrollText.setPadding(emScale*20, emScale*15, 0,emScale*15);
        scrollText.setBackgroundColor(Color.rgb(255, 255, 255));
        scrollText.setTextSize(rootActivity.getScrollY()*14);
        scrollText.setTextColor(Color.rgb(34, 34, 34));
        scrollText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true makes openMapSearch close the drawer once a search or permission
                // request starts.
                openMapSearch(true);
            }
        });
        scrollMenu.addView(scrollText);

        line=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);

        scrollText=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.LEFT;
        scrollText.setLayoutParams(lp);
        scrollText.setText(getResources().getString(R.string.app_search_drawer_search_list));
        scrollText.setPadding(emScale*20, emScale*15, 0,emScale*15);
        scrollText.setBackgroundColor(Color.rgb(255, 255, 255));
        scrollText.setTextSize(rootActivity.getScrollY()*14);
        scrollText.setTextColor(Color.rgb(34, 34, 34));
        scrollText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openListSearch(true);
            }
        });
        scrollMenu.addView(scrollText);

        line=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);

        textView= new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        textView.setText(R.string.apple_car_information);
        textView.setPadding(0, 30*emScale, 0,10*emScale);
        textView.setTextSize(rootActivity.getScrollY()*13);
        textView.setTextColor(Color.rgb(34, 34, 34));
        textView.setTypeface(null, Typeface.BOLD);
        scrollMenu.addView(textView);

        line=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);

        scrollText=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.LEFT;
        scrollText.setLayoutParams(lp);
        scrollText.setText(R.string.apple_car_inspection_list);
        scrollText.setPadding(emScale*20, emScale*15, 0,emScale*15);
        scrollText.setBackgroundColor(Color.rgb(255, 255, 255));
        scrollText.setTextSize(rootActivity.getScrollY()*14);
        scrollText.setTextColor(Color.rgb(34, 34, 34));
        scrollText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web-page rows set busy and clear it in the same call, so a second tap is
                // blocked only while this call is running.
                if (busy) {
                    return;
                }
                busy = true;

                drawerLayout.closeDrawer(Gravity.LEFT);
                String url = getResources().getString(R.string.apple_car_drawer_charge);

                rootActivity.openWebPage(url);
                busy = false;
            }
        });
        scrollMenu.addView(scrollText);

        line=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);

        scrollText=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.LEFT;
        scrollText.setLayoutParams(lp);
        scrollText.setText(R.string.apple_car_inspection_vehicle);
        scrollText.setPadding(emScale*20, emScale*15, 0,emScale*15);
        scrollText.setBackgroundColor(Color.rgb(255, 255, 255));
        scrollText.setTextSize(rootActivity.getScrollY()*14);
        scrollText.setTextColor(Color.rgb(34, 34, 34));
        scrollText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                busy = true;

                drawerLayout.closeDrawer(Gravity.LEFT);
                String url = getResources().getString(R.string.apple_car_drawer_knowledge);
                rootActivity.openWebPage(url);
                busy = false;
            }
        });
        scrollMenu.addView(scrollText);

        line=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);

        scrollText=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.LEFT;
        scrollText.setLayoutParams(lp);
        scrollText.setText(R.string.apple_car_custmer_voice);
        scrollText.setPadding(emScale*20, emScale*15, 0,emScale*15);
        scrollText.setBackgroundColor(Color.rgb(255, 255, 255));
        scrollText.setTextSize(rootActivity.getScrollY()*14);
        scrollText.setTextColor(Color.rgb(34, 34, 34));
        scrollText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                busy = true;

                drawerLayout.closeDrawer(Gravity.LEFT);
                String url = getResources().getString(R.string.apple_car_drawer_voice);
                rootActivity.openWebPage(url);
                busy = false;
            }
        });
        scrollMenu.addView(scrollText);

        line=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);


        textView= new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        textView.setText(getResources().getString(R.string.app_search_drawer_info));
        textView.setPadding(0, 30*emScale, 0,10*emScale);
        textView.setTextSize(rootActivity.getScrollY()*13);
        textView.setTextColor(Color.rgb(34, 34, 34));
        textView.setTypeface(null, Typeface.BOLD);
        scrollMenu.addView(textView);

        line=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);

        scrollText=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.LEFT;
        scrollText.setLayoutParams(lp);
        scrollText.setText(getResources().getString(R.string.app_search_drawer_how_to_use));
        scrollText.setPadding(emScale*20, emScale*15, 0,emScale*15);
        scrollText.setBackgroundColor(Color.rgb(255, 255, 255));
        scrollText.setTextSize(rootActivity.getScrollY()*14);
        scrollText.setTextColor(Color.rgb(34, 34, 34));
        scrollText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                busy = true;

                rootActivity.onAppEvent(screenName,"move_guide_apple_car_fragment", null);
                drawerLayout.closeDrawer(Gravity.LEFT);
                busy = false;
            }
        });
        scrollMenu.addView(scrollText);

        line=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);

        scrollText=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.LEFT;
        scrollText.setLayoutParams(lp);
        scrollText.setText(getResources().getString(R.string.app_search_drawer_question));
        scrollText.setPadding(emScale*20, emScale*15, 0,emScale*15);
        scrollText.setBackgroundColor(Color.rgb(255, 255, 255));
        scrollText.setTextSize(rootActivity.getScrollY()*14);
        scrollText.setTextColor(Color.rgb(34, 34, 34));
        scrollText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row closes the drawer before the busy check, so the drawer shuts even when
                // the tap is ignored.
                drawerLayout.closeDrawer(Gravity.LEFT);
                if (busy) {
                    return;
                }
                busy = true;

                drawerLayout.closeDrawer(Gravity.LEFT);
                String url = getResources().getString(R.string.apple_car_drawer_faq);
                rootActivity.openWebPage(url);
                busy = false;
            }
        });
        scrollMenu.addView(scrollText);

        line=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);

        scrollText=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.LEFT;
        scrollText.setLayoutParams(lp);
        scrollText.setText(getResources().getString(R.string.app_search_drawer_inquiry));
        scrollText.setPadding(emScale*20, emScale*15, 0,emScale*15);
        scrollText.setBackgroundColor(Color.rgb(255, 255, 255));
        scrollText.setTextSize(rootActivity.getScrollY()*14);
        scrollText.setTextColor(Color.rgb(34, 34, 34));
        scrollText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy){
                    return;
                }
                busy = true;

                rootActivity.navigateTo(screenName,"move_contact", null);
                drawerLayout.closeDrawer(Gravity.LEFT);
                busy = false;
            }
        });
        scrollMenu.addView(scrollText);

        line=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);

        scrollText=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.LEFT;
        scrollText.setLayoutParams(lp);
        scrollText.setText(R.string.apple_car_privacy_policy);
        scrollText.setPadding(emScale*20, emScale*15, 0,emScale*15);
        scrollText.setBackgroundColor(Color.rgb(255, 255, 255));
        scrollText.setTextSize(rootActivity.getScrollY()*14);
        scrollText.setTextColor(Color.rgb(34, 34, 34));
        scrollText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                busy = true;

                drawerLayout.closeDrawer(Gravity.LEFT);
                // The privacy page address comes from the activity's static settings object, not
                // from string resources.
                String url=RootActivityImpl.appSettings2.privacyPolicyUrl;
                rootActivity.openWebPage(url);
                busy = false;
            }
        });
        scrollMenu.addView(scrollText);

        line=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);

        //FrameLayout

        FrameLayout frameLayout = new FrameLayout(getActivity());
        // An empty spacer with wrap-content size and no children, added between the last separator
        // and the settings header.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollMenu.addView(frameLayout);

        textView= new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        textView.setText(getResources().getString(R.string.ofuro_search_drawer_setting));
        textView.setPadding(0, 30*emScale, 0,10*emScale);
        // The settings header and its row use fixed sizes 13 and 14, not multiplied by the text
        // factor like the other rows.
        textView.setTextSize(13);
        textView.setTextColor(Color.rgb(34, 34, 34));
        textView.setTypeface(null, Typeface.BOLD);
        scrollMenu.addView(textView);

        line=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);

        scrollText=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.LEFT;
        scrollText.setLayoutParams(lp);
        scrollText.setText(getResources().getString(R.string.ofuro_search_drawer_send_mail_setting));
        scrollText.setPadding(emScale*20, emScale*15, 0,emScale*15);
        scrollText.setBackgroundColor(Color.rgb(255, 255, 255));
        scrollText.setTextSize(14);
        scrollText.setTextColor(Color.rgb(34, 34, 34));
        scrollText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy){
                    return;
                }
                busy = true;

                rootActivity.navigateTo(screenName,"send_code_omise_search", null);
                drawerLayout.closeDrawer(Gravity.LEFT);
                busy = false;
            }
        });
        scrollMenu.addView(scrollText);

        line=new TextView(getActivity());
        lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*emScale);
        line.setBackgroundColor(Color.rgb(228, 228, 228));
        line.setLayoutParams(lp);
        line.setText("");
        scrollMenu.addView(line);

        frameLayout = new FrameLayout(getActivity());
        // Adds 80 emScale of empty space after the last separator at the bottom of the menu.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80*emScale));
        scrollMenu.addView(frameLayout);
    }

    /**
     * Scales both sides of a bitmap by rootActivity.getScrollY(). For example, a 200 by 50 image
     * with factor 1.5 becomes 300 by 75; with a factor of exactly 1 the same bitmap is returned
     * unchanged.
     */
    private Bitmap scaleBitmap(Bitmap src){
        if(rootActivity.getScrollY() != 1){
            src = CommonMethod.scaleBitmap(src, src.getWidth()*rootActivity.getScrollY(), src.getHeight()*rootActivity.getScrollY());
        }
        return src;
    }

    /**
     * Fits the loaded header image inside a square with sides of 44% of the zoom level, keeping
     * its aspect ratio. For example, zoom 1080 gives a 475-pixel square, and a 950 by 190 image
     * scales by min(0.5, 2.5) = 0.5 to 475 by 95. A null bitmap leaves the header unchanged.
     */
    @Override
    public void onImageLoaded(Bitmap bmp, String tag) {
        if(bmp != null){
            float max = (int)(0.44*rootActivity.getZoomLevel());
            float scale = Math.min((float)max/bmp.getWidth(), (float)max/bmp.getHeight());
            Bitmap output = CommonMethod.scaleBitmap(bmp, bmp.getWidth()*scale, bmp.getHeight()*scale);
            headerImage.setImageBitmap(output);
        }
    }
    /**
     * Lets callers tell whether a location permission request from this screen is still waiting to
     * be handled by onResume.
     */
    public boolean isPermissionRequested() {
        return permissionRequested;
    }
    /**
     * Parses the saved shops, collects each shop code in list order and sends them in a single
     * tracking event. Empty or literal null text sends nothing and leaves shopCodes as it was.
     */
    public void loadSelectedShopCodes() {
        String arrayShop = AppPreferences.getInstance(getContext()).getArrayShop();
        if (!arrayShop.equals("") && !arrayShop.equals("null")) {
            ArrayList<ShopRecord> arrayShops;
            Gson gson = new Gson();

            Type type = new TypeToken<List<ShopRecord>>() {
            }.getType();
            // Gson builds an ArrayList for a List type token, which this raw cast relies on.
            arrayShops = (ArrayList)gson.fromJson(arrayShop, type);
            shopCodes = new ArrayList();
            for (int i = 0; i < arrayShops.size(); i++) {
                ShopRecord shopRecord = arrayShops.get(i);
                shopCodes.add(shopRecord.getShopCode());
            }
            Bundle param= new Bundle();
            param.putStringArrayList("shop_code", shopCodes);
            tracker.track(screenName,"select_ids_apple_car", param);
        }
    }

    /**
     * Rebuilds the favourites list from preferences without rebuilding the screen. It does nothing
     * until shopList has been set, and it needs shopListView, editButton and emptyText from
     * buildLayout.
     */
    public void refreshShopList(){
        if (shopList != null) {
            // Refills the same static list object in place. If the new text parses to null, the
            // list stays empty and the empty-state text is shown.
            shopList.clear();
            String arrayShop = AppPreferences.getInstance(getContext()).getArrayShop();

            Gson gson = new Gson();
            Type type = new TypeToken<List<ShopRecord>>() {
            }.getType();
            ArrayList<ShopRecord> newShopList = (ArrayList)gson.fromJson(arrayShop, type);
            for (int i = 0; newShopList != null && i < newShopList.size(); i++) {
                shopList.add(newShopList.get(i));
            }
            shopAdapter = new FavouriteShopAdapter(shopList);
            shopListView.setAdapter(shopAdapter);
            if (shopList.size() > 0) {
                editButton.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
            } else {
                editButton.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the worker thread started by onCreateView. After a 700 ms sleep it posts the build
     * to the main looper, because views may only be changed on the main thread.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(700);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The fragment was destroyed during the wait, so only the loading dialog is
                    // hidden and nothing is built.
                    if (rootLayout == null) {
                        rootActivity.showLoadingDialog(false);
                        return;
                    }
                    // The drawer menu is built second because it relies on the drawerLayout field
                    // that buildLayout sets.
                    buildLayout();
                    buildDrawerMenu();
                    rootActivity.showLoadingDialog(false);

                    if (rootActivity != null && rootActivity.fragmentV2 != null) {
                        rootActivity.startBackgroundTask(false);
                    }

                    // After the first launch, if exactly one shop is saved, that shop is passed
                    // straight to the activity: its order entry is stored, the load counter is
                    // incremented and a load event is raised with its app id.
                    if (rootActivity != null && !rootActivity.isFirstLaunch3 && shopList != null && shopList.size() == 1) {
                        ShopRecord shopRecord = shopList.get(0);
                        if (shopRecord != null) {
                            rootActivity.storeOrderEntry(shopRecord.getId(), String.valueOf(shopRecord.getShopCode()));
                            rootActivity.shopLoadCount++;

                            Bundle param= new Bundle();
                            param.putInt("SHOP_ID", shopRecord.getAppId());
                            rootActivity.onAppEvent("FavouriteShopAppleCarAdapter","load_app_omise", param);

                        }
                    }
                }
            });
        } catch (InterruptedException e) {
            // If the sleep is interrupted nothing is posted, so the layout is not built and this
            // thread does not hide the loading dialog.
            e.printStackTrace();
        }
    }
    /**
     * Shows a modal error with a single close button, and that button is the only place this
     * dialog clears busy.
     */
    public void showErrorDialog(String mContent) {
        String title = getResources().getString(R.string.error_title);
        String ok_button = getResources().getString(R.string.dialog_button_close);
        AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(title).setMessage(mContent)
                .setPositiveButton(ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        busy = false;
                    }
                })
                .show();
        // Turning off cancel means back or an outside tap cannot dismiss the dialog, so it can
        // only be closed with the button, which also clears busy.
        alert.setCancelable(false);
    }
}
