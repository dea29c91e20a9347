/*
 * Shows shops on a map with a swipeable banner pager under it, and the part of the map on screen
 * decides which shops get markers and pages. onCreateView builds the nav bar, pager, empty-result
 * text and the pin and placeholder bitmaps, then requests the map; onMapReady sets up the map and
 * initMap centres it on the current location and registers the camera listeners. Each time the
 * camera stops, onVisibleRegionChanged filters allShops into visibleShops and, if the set changed,
 * LoadMarkersTask fetches icons off the UI thread, adds markers and rebuilds the pager. Marker
 * taps and page changes keep one marker at full size and the rest at 80%, and shopMarkers, markers
 * and pager pages all share the same index order.
 */
package app.guide;

import app.map.MapMarkerHelper;
import app.model.AppConfig;
import app.model.OmiseShopRecord;
import app.shopedit.ShopBannerAdapter2;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.ViewPager;

/**
 * Acts as its own map, marker and my-location listener; googleMap is null until onMapReady runs,
 * so everything that touches the map depends on that callback having fired.
 */
public class OmiseSearchMapFragment extends AbstractCommonFragment implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener {

    /**
     * Captured once in onCreate and used everywhere for the loading dialog, location, scale
     * factors and event dispatch.
     */
    protected RootActivityImpl activity;
    protected MapView mapView;
    protected TextView searchLabel;
    /**
     * Cached layout; a non-null value tells onCreateView that the views and bitmaps are already
     * built and only need reattaching.
     */
    RelativeLayout rootView;

    private ViewPager viewPager;
    private ShopBannerAdapter2 pagerAdapter;

    private GoogleMap googleMap;
    private TextView noShopText;
    /**
     * Shared helper: every added marker is registered with it, and selection changes call
     * updateMarker or clearMarkers on it.
     */
    private MapMarkerHelper mapHelper = MapMarkerHelper.getInstance();
    /**
     * Set by the first tap on the list icon so the search event and loading dialog fire once; this
     * class never clears it.
     */
    public boolean searchAllLaunched = false;
    /**
     * Loop counter for onPostExecute, which starts it at -1 and increments before each use.
     */
    int markerIndex = 0;
    /**
     * Set when the user opens system location settings from the dialog; onResume then waits and
     * recentres the camera.
     */
    boolean returnFromSettings = false;
    /**
     * Index into shopMarkers of the enlarged marker; reset to 0 on every reload to match the first
     * marker being drawn at 100%.
     */
    private int selectedIndex = 0;

    /**
     * Set by onMarkerClick so the page change it causes only records the index instead of calling
     * selectShop again; cleared by any pager touch.
     */
    private boolean ignorePageSelect = false;
    /**
     * True from reloadShopMarkers until the next pager touch, blocking selectShop while markers
     * are being rebuilt.
     */
    private boolean loading = false;
    /**
     * Makes the single-shop case open the details screen once per load or touch gesture, not on
     * every scroll callback.
     */
    private boolean shopDetailsOpened = false;

    /**
     * Full shop list copied from the activity's drawer helper in initMap; filtered on every camera
     * stop.
     */
    private ArrayList<OmiseShopRecord> allShops = new ArrayList<>();

    /**
     * Shops whose position lies inside the current camera bounds, kept in allShops order; feeds
     * both the pager and LoadMarkersTask.
     */
    private ArrayList<OmiseShopRecord> visibleShops = new ArrayList<>();

    /**
     * One ShopMarker per visible shop in the same order, so a pager position or selectedIndex
     * indexes it directly.
     */
    private List<ShopMarker> shopMarkers = new ArrayList<>();

    /**
     * Map markers in the same order as shopMarkers; onMarkerClick maps a tapped marker back to its
     * page with indexOf.
     */
    private List<Marker> markers = new ArrayList<Marker>();

    /**
     * Downloaded icons keyed by icon URL; a failed download is stored as null, and a null lookup
     * counts as a miss, so it is fetched again on the next load.
     */
    private HashMap<String,Bitmap>imageCache = new HashMap<>();
    /**
     * Finished pin-plus-shadow icons at full size, keyed by icon URL or "SHOP_NO_ICON"; the 100%
     * and 80% versions are scaled from these on demand.
     */
    private HashMap<String,Bitmap>iconCache = new HashMap<>();

    /**
     * ShopMarker currently drawn at full size, or null after a reload until a marker is tapped or
     * a page selected.
     */
    private ShopMarker selectedMarker = null;

    DisplayMetrics displayMetrics = null;

    /**
     * Pin background; its width also sizes the shop photo (88%) and the placeholder (80%) drawn
     * inside it.
     */
    private Bitmap pinBitmap;

    /**
     * Placeholder picture used for shops with no icon URL or whose icon failed to download.
     */
    Bitmap noImageBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent as the sender name with the events passed to the activity.
        fragmentTag = "OmiseSearchMapFragment";

        activity = (RootActivityImpl)getActivity();
        // Used to convert 1 dp to pixels in onCreateView and onMarkerClick.
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If we pass empty viewgroup return
        if (container == null)
        {
            return null;
        }
        // If our layout was already loaded before, just reattach it to the parent and return
        if (rootView != null)
        {
            // Remove layout from parent (unattach)
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null)
            {
                parentViewGroup.removeView(rootView);
            }

            // Return previously loaded view
            return rootView;
        }
        // First build: everything below runs once per fragment until onDestroy drops rootView.
        if (rootView == null) {
            // The dialog is shown here and hidden by onResume or by the marker task's
            // onPostExecute.
            activity.showLoadingDialog(true);
            // Inflate the fragment's layout from the XML resource
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_omise_search_map, null);
            rootView.setBackgroundColor(Color.rgb(255, 255, 255));

            // Base spacing unit: one dp in pixels times activity.getScrollY() divided by
            // activity.densityRatio, truncated; e.g. 3 px per dp, factor 1.0, ratio 3 gives 1, so
            // the margins below become 4, 30 and 5 px.
            int zoomBase = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getScrollY() / activity.densityRatio);

            //- 上部ナビ
            FrameLayout navFrame = (FrameLayout)rootView.findViewById(R.id.navigation);
            // getNavBg picks the folder from hasRemoteData and scales the image by
            // activity.getScrollY().
            final Bitmap navBg = getNavBg("nav_bar_bg.png");
            Drawable navBgDrawable = new BitmapDrawable(getResources(),navBg);
            navFrame.setBackground(navBgDrawable);

            searchLabel = new TextView(getActivity());
            // Font size scales with the same factor and is truncated to int, e.g. 12 × 1.5 = 18,
            // 12 × 1.1 = 13.
            searchLabel.setTextSize((int)(12.f * activity.getScrollY()));
            searchLabel.setTextColor(Color.rgb(0x22, 0x22, 0x22));
            searchLabel.setText("地図から探す");
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            titleParams.gravity = Gravity.CENTER;
            searchLabel.setLayoutParams(titleParams);

            navFrame.addView(searchLabel);

            Bitmap backIcon = getNavBg("nav_icon_back.png");
            FrameLayout.LayoutParams lBackLeft = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lBackLeft.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            // Left inset of four base units.
            lBackLeft.leftMargin = zoomBase * 4;

            ImageView backLeft = new ImageView(getActivity());
            backLeft.setImageBitmap(backIcon);
            backLeft.setLayoutParams(lBackLeft);
            // The back icon hands the "page_back" event to the activity, tagged with this
            // fragment's name.
            backLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //- バック button
                    activity.onAppEvent(fragmentTag, "page_back", null);
                }
            });

            navFrame.addView(backLeft);

            Bitmap searchListIcon = getNavBg("nav_icon_list.png");
            FrameLayout.LayoutParams lSearchRight = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lSearchRight.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            lSearchRight.rightMargin = zoomBase * 4;

            ImageView searchRight = new ImageView(getActivity());
            searchRight.setImageBitmap(searchListIcon);
            searchRight.setLayoutParams(lSearchRight);
            searchRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first tap sends the event; later taps do nothing.
                    if (!searchAllLaunched) {
                        searchAllLaunched = true;
                        //- 検索 button
                        appListener.onAppEvent(fragmentTag, "search_all_app_omise_search", null);
                        activity.showLoadingDialog(true);
                    }
                }
            });

            navFrame.addView(searchRight);
            viewPager = (ViewPager)rootView.findViewById(R.id.viewpager);
            // Pager height is 20% of activity.getZoomLevel(), pinned to the bottom 30 base units
            // above the edge.
            FrameLayout.LayoutParams vroot = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(0.2 * activity.getZoomLevel()));
            vroot.gravity = Gravity.BOTTOM;
            vroot.bottomMargin = zoomBase * 30;
            viewPager.setLayoutParams(vroot);
            viewPager.setPageMargin(zoomBase * 5);
            // Decides per gesture whether the parent may steal touches, so horizontal swipes stay
            // with the pager and vertical drags go to the parent.
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                private int touchSlop = 30;
                private int startX, startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch means the user is driving the pager, so the next page change must
                    // select a shop rather than being ignored or blocked.
                    ignorePageSelect = false;
                    loading = false;
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // A new gesture allows the single-shop details screen to open again.
                            shopDetailsOpened = false;
                            startX = (int) event.getRawX();
                            startY = (int) event.getRawY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            int distanceX = Math.abs((int) event.getRawX() - startX);
                            int distanceY = Math.abs((int) event.getRawY() - startY);
                            // Mostly vertical motion beyond 30 px lets the parent intercept,
                            // mostly horizontal keeps it; e.g. dx 10, dy 40 goes to the parent.
                            if (distanceY > distanceX && distanceY > touchSlop) {
                                viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            else if (distanceX > distanceY && distanceX > touchSlop) {
                                viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            // Lifting the finger always restores normal interception for the next
                            // gesture.
                            viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // Returns false so the pager still handles the event itself.
                    return false;
                }
            });
            viewPager.setOnPageChangeListener(pageChangeListener);

            noShopText = (TextView)rootView.findViewById(R.id.text_no_shop_found);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int)(0.2 * activity.getZoomLevel()));
            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
            noShopText.setLayoutParams(params);
            noShopText.setTextSize((int)(14.f * activity.getScrollY()));
            noShopText.setTextColor(Color.rgb(0x22, 0x22, 0x22));
            noShopText.setText(getResources().getString(R.string.app_search_map_not_found_shop));
            // Hidden until a camera stop finds no shops in view.
            noShopText.setVisibility(View.GONE);
            // Pin image is read from local storage under the common URL root, in the "omiseapp"
            // folder.
            String mapPinLocalUrl = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp" + "/" + "map_pin.png";

            pinBitmap = DensityImageLoader.loadBitmap(new File(mapPinLocalUrl).getAbsolutePath());
            // Scaled only when the factor differs from 1.0, so the loaded bitmap is used as is
            // otherwise.
            if (activity.getScrollY() != 1.0f) {
                pinBitmap = CommonMethod.scaleBitmap(pinBitmap, pinBitmap.getWidth() * activity.getScrollY(), pinBitmap.getHeight() * activity.getScrollY());
            }

            String noImageUrl = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "news/news_list_no_img.png";

            noImageBitmap = DensityImageLoader.loadBitmap(new File(noImageUrl).getAbsolutePath());
            // Placeholder is squared to 80% of the pin width, e.g. a 100 px pin gives 80 × 80.
            noImageBitmap = scaleBitmap(noImageBitmap, (int)(pinBitmap.getWidth() * 0.8), (int)(pinBitmap.getWidth() * 0.8));

            mapView = (MapView)rootView.findViewById(R.id.map_view);
        }
        // Runs on every onCreateView, including reuse, so each call requests the map again and
        // onMapReady re-runs initMap.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The MapView needs each lifecycle event forwarded by hand; this and the next overrides do
        // that.
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the cached layout makes the next onCreateView rebuild everything.
        if (rootView != null)
        {
            rootView = null;
        }
        mapView.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView save its own camera and state into the same bundle.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded before the activity updates so the map is live when the delayed recentre runs.
        mapView.onResume();

        if (activity != null) {
            // Resets activity-level flags and counters each time this screen comes back.
            activity.isInstallCancelled = false;
            activity.clearPendingFlag();
            activity.callAttempts = 0;
            // Sets the activity's nav icons and their click handling with the codes this screen
            // uses.
            if (activity.fragmentV2 != null) {
                activity.fragmentV2.setLeftNavIcon(3);
                activity.fragmentV2.setLeftClickListener(3);
                activity.fragmentV2.setRightNavIcon(4);
                activity.fragmentV2.setRightClickListener(4);
            }
            if (activity.mainFragment != null) {
                // Hides the main fragment while the map is showing.
                activity.setFragmentVisible(false);
            }

            // After the location settings screen, waits 7000 ms for a fix and moves the camera
            // there; the flag stays set, so later resumes repeat this.
            if (returnFromSettings) {
                activity.showLoadingDialog(true);
                new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Move to the current position after 7s = 7000ms
                        activity.updateLocation();
                        // A coordinate of exactly 0.0 is treated as no fix, and the camera is left
                        // where it is.
                        if (activity.latitude != 0.0 && activity.longitude != 0.0) {
                            LatLng currentPosition = new LatLng(activity.latitude, activity.longitude);
                            googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentPosition));
                            activity.showLoadingDialog(false);

                        }
                    }
                }, 7000);
            }
            // Runs straight after posting, without waiting for the delayed task.
            activity.showLoadingDialog(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap map) {

        // Stored for all later marker and camera work; nothing map-related can run before this.
        googleMap = map;
        // The blue-dot layer is enabled only with location permission; the button setting below is
        // applied either way.
        if (CommonMethod.hasLocationPermission(activity))
        {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        // Marker taps go to onMarkerClick.
        googleMap.setOnMarkerClickListener(this);

        // Stops the user zooming out beyond level 1.
        googleMap.setMinZoomPreference(1.0f);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        // Loads shops and centres the camera now that the map exists.
        initMap();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The marker's index in markers equals its page and its shopMarkers index, because all
        // three are filled in the same order.
        int viewPagerItem = markers.indexOf(marker);
        // The page change triggered below will then only record selectedIndex, since the icons are
        // resized here directly.
        ignorePageSelect = true;
        int startPosition = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.densityRatio);

        mapHelper.clearMarkers();
        // Smooth-scrolls the pager to the shop's banner, which fires onPageSelected.
        viewPager.setCurrentItem(viewPagerItem, true);


        // Shrinks the previously selected marker back to 80% of its full icon.
        if (selectedMarker != null) {
            Bitmap selectedBitmap = scaleBitmapByPercent(iconCache.get(selectedMarker.getImageKey()), 80);
            Marker previousMarker = selectedMarker.getMarker();
            previousMarker.setAnchor(0.5f, 1.0f);
            previousMarker.setIcon(BitmapDescriptorFactory.fromBitmap(selectedBitmap));
        }
        // Enlarges the tapped marker to 100%; the bottom-centre anchor keeps the pin tip on the
        // shop's position as the size changes.
        ShopMarker newShopMarker = shopMarkers.get(viewPagerItem);
        Bitmap newBitmap = scaleBitmapByPercent(iconCache.get(newShopMarker.getImageKey()), 100);
        newShopMarker.setScaledBitmap(newBitmap);
        Marker newMarker = newShopMarker.getMarker();
        newMarker.setAnchor(0.5f, 1.0f);
        newMarker.setIcon(BitmapDescriptorFactory.fromBitmap(newBitmap));

        selectedMarker = newShopMarker;

        // Returning true consumes the tap, so the map skips its default centring and info window.
        return true;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map do its default move to the user's location.
        return false;
    }

    @Override
    public void onMyLocationClick(Location location) {

    }

    public void checkLocationServices() {
        // Asks the system whether the GPS or network location providers are turned on.
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // A provider that throws while being checked is treated as disabled.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) { }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) { }

        // The prompt appears only when both providers are off.
        if (!gps_enabled && !network_enabled) {
            String dialogConfirm = getResources().getString(R.string.dialog_confirm);
            String msgEnableLocation = getResources().getString(R.string.app_search_enable_location);
            String appName = getResources().getString(R.string.app_name);
            String btnLocationYes = getResources().getString(R.string.button_location_on);
            String btnLocationNo = getResources().getString(R.string.button_location_off);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Message is the app name wrapped in the escaped quote character, followed by the
            // localized prompt.
            builder.setMessage("\uff02" +appName+ "\uff02"+ msgEnableLocation);
            builder.setPositiveButton(btnLocationYes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens system location settings and marks the return so onResume recentres
                    // once a fix exists.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(intent);
                    returnFromSettings = true;
                }
            });
            // Declining just closes the dialog.
            builder.setNegativeButton(btnLocationNo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    protected void initMap()
    {
        // The dialog is non-blocking, so loading continues while it is on screen.
        checkLocationServices();
        // Replaces rather than appends, since initMap runs again whenever the map is re-requested.
        allShops.clear();
        allShops.addAll(activity.leftDrawerHelper.getOmiseShops());
        // Refreshes activity.latitude and activity.longitude before they are read below.
        activity.updateLocation();
        LatLng currentPosition = new LatLng(activity.latitude, activity.longitude);
        // Starts at zoom 12 over the current position.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 12.0f));
        googleMap.setOnCameraMoveListener(cameraMoveListener);
        // Each camera stop drives the shop filtering and marker reload through
        // onVisibleRegionChanged.
        googleMap.setOnCameraIdleListener(cameraIdleListener);
        // Forwarded again here so the map is resumed after setup.
        mapView.onResume();
    }

    /**
     * Registered, but takes no action on camera movement.
     */
    GoogleMap.OnCameraMoveListener cameraMoveListener = new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {

        }
    };

    /**
     * Reloading only when the camera stops avoids redoing the work on every frame of a pan or
     * zoom.
     */
    GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            onVisibleRegionChanged();
        }
    };

    /**
     * Connects pager movement to marker selection and to opening details when only one shop is
     * visible.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // With one page the selection can't change, so any scroll opens that shop's details,
            // once per load or touch.
            if (visibleShops.size() == 1 && !shopDetailsOpened) {
                shopDetailsOpened = true;
                openShopDetails(visibleShops.get(0));
            }
        }

        @Override
        public void onPageSelected(int position) {
            // With one or no pages there is no marker to switch to.
            if (visibleShops.size() > 1)
            {
                // Page changes from a swipe select the marker, unless markers are still being
                // rebuilt.
                if (!ignorePageSelect) {
                    if(!loading) {
                        selectShop(position);
                    }
                }
                else {
                    // Page change caused by a marker tap: the icons are already set, so only the
                    // index is recorded.
                    selectedIndex = position;
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Returns a targetWidth × targetHeight image with the bitmap drawn over a blurred copy of its
     * shape shifted by the offsets; note height is passed before width. Callers pass offsets 0 and
     * 5, so the image fits the top width × (height − 5) area and the shadow sits 5 px lower.
     */
    public Bitmap createShadowBitmap(Bitmap bitmap, int targetHeight, int targetWidth, int shadowColor, int shadowSize, float offset_x, float offset_y) {

        // Alpha-only mask; only coverage matters here, and the colour comes from the paint later.
        Bitmap shadow = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ALPHA_8);

        Matrix scaleMatrix = new Matrix();

        RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF dst = new RectF(0, 0, targetWidth - offset_x, targetHeight - offset_y);
        // Scales the source to fit the target minus the offsets, centred, leaving room for the
        // shifted copy.
        scaleMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        Matrix dropShadow = new Matrix(scaleMatrix);
        // Same placement moved by the offsets gives the shadow's position.
        dropShadow.postTranslate(offset_x, offset_y);

        Canvas maskCanvas = new Canvas(shadow);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Draws the image unshifted into the mask.
        maskCanvas.drawBitmap(bitmap, scaleMatrix, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // SRC_OUT keeps the shifted copy only where the unshifted image is not, leaving just the
        // sliver that peeks out from behind it.
        maskCanvas.drawBitmap(bitmap, dropShadow, paint);
        // Blur radius in pixels is shadowSize, which softens the shadow's edge.
        BlurMaskFilter blurFilter = new BlurMaskFilter(shadowSize, BlurMaskFilter.Blur.NORMAL);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(shadowColor);
        paint.setMaskFilter(blurFilter);
        paint.setFilterBitmap(true);

        Bitmap ret = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas retCanvas = new Canvas(ret);
        // The alpha mask is tinted by the paint colour and blurred, then the image is drawn on top
        // at the unshifted position.
        retCanvas.drawBitmap(shadow, 0, 0, paint);
        retCanvas.drawBitmap(bitmap, scaleMatrix, null);
        // The mask is no longer needed once drawn into the result.
        shadow.recycle();

        return ret;
    }

    /**
     * Adds a draggable marker with the given icon and title, and registers it with mapHelper so
     * later clears and updates reach it.
     */
    protected Marker addShopMarker(LatLng markerPosition, Bitmap bitmap, String title) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.draggable(true);
        markerOptions.position(markerPosition);
        markerOptions.title(title);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

        Marker marker = googleMap.addMarker(markerOptions);
        mapHelper.registerMarker(marker, googleMap);

        return marker;
    }

    /**
     * Builds ShopMarkers and icons off the UI thread, then places markers and rebuilds the pager
     * on it; takes a copy of visibleShops.
     */
    class LoadMarkersTask extends AsyncTask<List<OmiseShopRecord>, Void, List<ShopMarker>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown for the whole load; onPostExecute hides it.
            activity.showLoadingDialog(true);
        }

        @Override
        protected List<ShopMarker> doInBackground(List<OmiseShopRecord>... lists) {
            // This local list shadows the field of the same name and is the copy passed to
            // execute.
            List<OmiseShopRecord> allShops = lists[0];
            List<ShopMarker> result = new ArrayList<>();
            if (allShops != null) {
                InputStream in = null;
                try {
                    if (allShops.size() > 0) {
                        for (int i = 0; i < allShops.size(); i++) {
                            Bitmap bitmap = null;
                            OmiseShopRecord shop = allShops.get(i);
                            // Shops with an empty icon URL go straight to the placeholder branch
                            // at the end.
                            if (!shop.getAppIcon().equals("")) {
                                // Cache miss, or a cached null from a failed attempt: fetch with
                                // Basic auth built from the stored user id and password.
                                if (imageCache.get(shop.getAppIcon()) == null) {
                                    String userId = AppConfig.getInstance().getUserId();
                                    String userPwd = AppConfig.getInstance().getUserPass();
                                    URL url = new URL(shop.getAppIcon());
                                    HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
                                    httpConn.setRequestMethod("GET");
                                    httpConn.setRequestProperty("Authorization", "Basic "
                                            + Base64.encodeToString((userId + ":" + userPwd).getBytes(),
                                            Base64.NO_WRAP));
                                    // Waits at most 30 s to connect and 30 s per read.
                                    httpConn.setConnectTimeout(30000);
                                    httpConn.setReadTimeout(30000);
                                    httpConn.setDoInput(true);
                                    httpConn.setDoOutput(false);

                                    // 接続
                                    try {
                                        in = (InputStream) httpConn.getContent();
                                        bitmap = BitmapFactory.decodeStream(in);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // Cached under its URL even when null, so other shops with the
                                    // same URL don't start another request in this pass.
                                    imageCache.put(shop.getAppIcon(), bitmap);
                                }
                                else {
                                    bitmap = imageCache.get(shop.getAppIcon());
                                }
                                if (bitmap != null) {
                                    ShopMarker mark = new ShopMarker(
                                            new LatLng(shop.getLatitude(), shop.getLongitude()),
                                            bitmap,
                                            shop.getShopName(), shop.getAppIcon());

                                    // Photo is squared to 88% of the pin width, e.g. a 100 px pin
                                    // gives 88 × 88, before being framed inside the pin.
                                    Bitmap scaledBitmap = scaleBitmap(mark.getBitmap(), (int) (pinBitmap.getWidth() * 0.88), (int) (pinBitmap.getWidth() * 0.88));

                                    bitmap = createMarkerIcon(scaledBitmap);
                                    // Grey shadow, blur 5, shifted 5 px down, at the icon's own
                                    // size.
                                    bitmap = createShadowBitmap(bitmap, bitmap.getHeight(), bitmap.getWidth(), Color.rgb(0x7f, 0x7f, 0x7f), 5, 0, 5);

                                    // Keyed by URL, so shops sharing an icon URL share one
                                    // finished icon.
                                    iconCache.put(shop.getAppIcon(), bitmap);
                                    result.add(mark);
                                }
                                else {
                                    // Failed download: the shop still gets a marker, using the
                                    // placeholder under the shared "SHOP_NO_ICON" key.
                                    ShopMarker mark = new ShopMarker(
                                            new LatLng(shop.getLatitude(), shop.getLongitude()),
                                            noImageBitmap,
                                            shop.getShopName(), "SHOP_NO_ICON");

                                    bitmap = createMarkerIcon(scaleBitmap(noImageBitmap, (int) (pinBitmap.getWidth() * 0.88), (int) (pinBitmap.getWidth() * 0.88)));
                                    bitmap = createShadowBitmap(bitmap, bitmap.getHeight(), bitmap.getWidth(), Color.rgb(0x7f, 0x7f, 0x7f), 5, 0, 5);

                                    // Rebuilt for every such shop; each one overwrites the same
                                    // entry.
                                    iconCache.put("SHOP_NO_ICON", bitmap);

                                    result.add(mark);
                                }
                            }
                            else {
                                // No icon URL at all: same placeholder handling as a failed
                                // download.
                                ShopMarker mark = new ShopMarker(
                                        new LatLng(shop.getLatitude(), shop.getLongitude()),
                                        noImageBitmap,
                                        shop.getShopName(), "SHOP_NO_ICON");

                                Bitmap scaledBitmap = scaleBitmap(noImageBitmap, (int) (pinBitmap.getWidth() * 0.88), (int) (pinBitmap.getWidth() * 0.88));

                                bitmap = createMarkerIcon(scaledBitmap);
                                bitmap = createShadowBitmap(bitmap, bitmap.getHeight(), bitmap.getWidth(), Color.rgb(0x7f, 0x7f, 0x7f), 5, 0, 5);

                                iconCache.put("SHOP_NO_ICON", bitmap);

                                result.add(mark);

                            }
                        }
                        // Every shop produced exactly one marker, in input order.
                        return result;
                    } else {
                        // An empty input gives null, which onPostExecute treats like an empty
                        // list.
                        return null;
                    }
                } catch (IOException e) {
                    return null;
                }finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<ShopMarker> shopMarkers) {
            super.onPostExecute(shopMarkers);
            // A null result becomes an empty list, so the code below never sees null.
            if (shopMarkers != null) {
                OmiseSearchMapFragment.this.shopMarkers = new ArrayList<>(shopMarkers);
            }
            else {
                OmiseSearchMapFragment.this.shopMarkers = new ArrayList<>();
            }
            // The map was cleared in reloadShopMarkers; the marker list is rebuilt here to match.
            markers.clear();
            markerIndex = -1;
            if (OmiseSearchMapFragment.this.shopMarkers.size() > 0) {
                // markerIndex runs from 0 to size − 1; the inner check skips the final increment
                // that ends the loop.
                while (markerIndex < OmiseSearchMapFragment.this.shopMarkers.size()) {
                    markerIndex++;
                    if (markerIndex < OmiseSearchMapFragment.this.shopMarkers.size()) {
                        ShopMarker mark = OmiseSearchMapFragment.this.shopMarkers.get(markerIndex);
                        Bitmap bitmap = iconCache.get(mark.getImageKey());
                        // The first marker is drawn at 100% and the rest at 80%, matching
                        // selectedIndex being reset to 0.
                        mark.setScaledBitmap(scaleBitmapByPercent(bitmap, markerIndex == 0 ? 100 : 80));
                        // Adds the map marker and keeps it on the ShopMarker so selection changes
                        // can change its icon.
                        mark.setMarker(addShopMarker(mark.getPosition(), mark.getScaledBitmap(), mark.getTitle()));
                        markers.add(mark.getMarker());
                    }
                }
            }
            activity.showLoadingDialog(false);

            // After 300 ms the pager is rebuilt and slid in; it was hidden in
            // onVisibleRegionChanged.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    refreshShopPager();
                    // Skipped when the fragment is no longer visible, leaving the pager hidden.
                    if (viewPager != null && isVisible()) {
                        viewPager.setVisibility(View.VISIBLE);
                        viewPager.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_slide_left_enter));
                    }

                }
            }, 300);

        }

    };

    /**
     * Shrinks the marker at selectedIndex to 80% and enlarges the one at position to 100%;
     * position must index shopMarkers in pager order.
     */
    private void selectShop(int position) {
        if (shopMarkers.size() > 0) {
            if (selectedIndex != -1) {
                // Rescaled from the full-size cached icon so repeated toggling doesn't lose
                // quality.
                ShopMarker prevMarker = shopMarkers.get(selectedIndex);
                Bitmap newBitmap = scaleBitmapByPercent(iconCache.get(prevMarker.getImageKey()), 80);
                prevMarker.setScaledBitmap(newBitmap);
                Marker resetMarker = prevMarker.getMarker();
                // The anchor is reset as well so the pin tip stays on the shop's position.
                resetMarker.setIcon(BitmapDescriptorFactory.fromBitmap(newBitmap));
                resetMarker.setAnchor(0.5f, 1.0f);
                mapHelper.updateMarker(resetMarker);
            }
            // Recorded before the lookup so the next call shrinks this one.
            selectedIndex = position;
            ShopMarker marker = shopMarkers.get(position);
            Bitmap mainBitmap = scaleBitmapByPercent(iconCache.get(marker.getImageKey()), 100);
            marker.setScaledBitmap(mainBitmap);
            Marker mainMarker = marker.getMarker();
            mainMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mainBitmap));
            mapHelper.updateMarker(mainMarker);
            selectedMarker = marker;
        }
    }

    /**
     * Scales width and height independently without filtering; e.g. 50 × 40 to 40 × 40 uses
     * factors 0.8 and 1.0.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }

    /**
     * Keeps the aspect ratio and truncates; e.g. 80 on a 60 × 75 icon gives 48 × 60, with
     * filtering on.
     */
    private Bitmap scaleBitmapByPercent(Bitmap bitmap, float percent) {
        percent = percent / 100;
        int newWidth = (int) (bitmap.getWidth() * percent);
        int newHeight = (int) (bitmap.getHeight() * percent);

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        return resizedBitmap;
    }


    private void refreshShopPager() {
        // Skipped when the fragment is detached or hidden, because it needs a context and visible
        // views.
        if (getActivity() != null && isVisible()) {
            // Drops the old pages before the new adapter is set.
            viewPager.removeAllViews();
            if (visibleShops.size() > 0) {
                noShopText.setVisibility(View.GONE);
                // The adapter receives both lists, which stay in the same order.
                pagerAdapter = new ShopBannerAdapter2(getContext(), visibleShops, shopMarkers);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setOffscreenPageLimit(1);
                viewPager.resetScroll();
                // Starts on the first page, matching the first marker being drawn large.
                viewPager.setCurrentItemInCenter(0);
                viewPager.setBackground(null);
            }
            else {

                // No shops in view: blank pager background and the slide-in text.
                viewPager.setBackgroundColor(Color.rgb(255, 255, 255));
                noShopText.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fragment_slide_left_enter);
                noShopText.setAnimation(anim);
            }
        }
    }

    private void reloadShopMarkers() {
        // Removes every marker from the map; the selection state is reset to match the empty map.
        googleMap.clear();
        shopMarkers.clear();
        selectedMarker = null;
        selectedIndex = 0;
        // Blocks swipe-driven selection until the user next touches the pager.
        loading = true;
        shopDetailsOpened = false;
        // Passes a copy so the background task is unaffected when the next camera stop rewrites
        // visibleShops.
        new LoadMarkersTask().execute(new ArrayList<OmiseShopRecord>(visibleShops));
    }

    private void onVisibleRegionChanged() {
        activity.updateLocation();
        // Current bounds of the visible map area, used as the containment test.
        LatLngBounds northeastSouthwest = googleMap.getProjection().getVisibleRegion().latLngBounds;
        int shopCount = allShops.size();

        // Snapshot of the previous result so the change check below can compare.
        ArrayList<OmiseShopRecord> oldShops = new ArrayList<>();
        oldShops.addAll(visibleShops);
        visibleShops.clear();

        // Keeps allShops order, which fixes the marker and page order for the rest of the load.
        for (int i = 0; i < shopCount; i++) {
            OmiseShopRecord record = allShops.get(i);
            LatLng pos = new LatLng(record.getLatitude(), record.getLongitude());
            if (northeastSouthwest.contains(pos)) {
                visibleShops.add(record);
            }
        }
        // List equality is element by element and order sensitive; an empty result always reloads
        // so the no-shop text is shown again.
        if (!oldShops.equals(visibleShops) || visibleShops.size() == 0) {
            Log.d("Number of shop", String.valueOf(visibleShops.size()));
            if (viewPager != null) {
                // Hidden until onPostExecute's delayed refresh slides it back in.
                viewPager.setVisibility(View.GONE);
            }
            noShopText.setVisibility(View.GONE);
            reloadShopMarkers();
            // Also clears mapHelper's record of the markers removed from the map.
            mapHelper.clearMarkers();
        }
    }

    private void openShopDetails(OmiseShopRecord shop) {
        // Shops with a code go to the details screen; shops without one get the not-registered
        // event.
        if (!shop.getShopCode().equals("")) {

            Bundle bundle = new Bundle();
            bundle.putBoolean("REGISTER", false);
            bundle.putSerializable("SHOP", shop);
            bundle.putString("SHOP_CODE", String.valueOf(shop.getShopCode()));
            bundle.putInt("APP_ID", shop.getAppId());

            // Saved shop list is stored as JSON in preferences and read back with Gson.
            String shop_local = AppPreferences.getInstance(activity.getApplicationContext()).getArrayShop();
            List<OmiseShopRecord> list = new Gson().fromJson(shop_local, new TypeToken<List<OmiseShopRecord>>() {
            }.getType());
            // Guards a null parse result before looking for this shop's code in the saved list.
            if (list != null && !list.equals("")) {
                for (int i = 0; i < list.size(); i++) {
                    if (shop.getShopCode().equals(list.get(i).getShopCode())) {
                        // REGISTER becomes true when the shop's code appears in the saved list.
                        bundle.putBoolean("REGISTER", true);
                    }
                }
            }

            // Sent with the adapter's name as the sender.
            activity.onAppEvent("ShopBannerOmiseSearchAdapter", "move_shop_details", bundle);
        } else {
            Bundle bundle = new Bundle();
            // Only the shop itself is passed on this path.
            bundle.putSerializable("SHOP",shop);
            activity.onAppEvent("ShopBannerOmiseSearchAdapter", "move_shop_details_not_registered", bundle);
        }
    }

    /**
     * Per-shop marker state: position, title, raw picture, the key into iconCache, the live map
     * marker and its current scaled icon.
     */
    public class ShopMarker {
        private LatLng position;
        private Bitmap bitmap;
        private String title;
        /**
         * Set in onPostExecute after the marker is added to the map.
         */
        private Marker marker;
        /**
         * Icon URL, or "SHOP_NO_ICON" for shops using the placeholder.
         */
        private String imageKey;
        private Bitmap scaledBitmap;

        ShopMarker(LatLng position, Bitmap bitmap, String title, String key) {
            this.position = position;
            this.bitmap = bitmap;
            this.title = title;
            this.imageKey = key;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getImageKey() {
            return imageKey;
        }

        public Marker getMarker() {
            return marker;
        }

        public Bitmap getScaledBitmap() {
            return scaledBitmap;
        }

        public LatLng getPosition() {
            return position;
        }

        public String getTitle() {
            return title;
        }

        public void setMarker(Marker marker) {
            this.marker = marker;
        }

        public void setScaledBitmap(Bitmap scaledBitmap) {
            this.scaledBitmap = scaledBitmap;
        }
    }

    /**
     * Loads a nav image from the "ofurosearch" folder when hasRemoteData is set, otherwise from
     * "omiseapp", and scales it like the rest of the screen.
     */
    private Bitmap getNavBg(String bgFile){
        String navBgLocalUrl = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "omiseapp" + "/" + bgFile;
        if (activity.hasRemoteData) {
            navBgLocalUrl = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon() + "ofurosearch" + "/" + bgFile;
        }
        File navBgLocalFile = new File(navBgLocalUrl);
        Bitmap navBg = DensityImageLoader.loadBitmap(navBgLocalFile.getAbsolutePath());
        navBg = scaleToDensity(navBg);

        return navBg;
    }

    /**
     * Returns the input unchanged when activity.getScrollY() is exactly 1.0; otherwise both sides
     * are multiplied by that factor.
     */
    private Bitmap scaleToDensity(Bitmap origBmp) {

        Bitmap bmp = origBmp;
        if (activity.getScrollY() != 1.0f) {
            bmp = CommonMethod.scaleBitmap(origBmp, origBmp.getWidth() * activity.getScrollY(), origBmp.getHeight() * activity.getScrollY());
        }

        return bmp;
    }

    /**
     * Draws the custom_marker layout with the pin as its background and the given picture inside
     * it, and returns it as a bitmap for the marker icon.
     */
    private Bitmap createMarkerIcon(Bitmap bitmap) {
        LayoutInflater inflator = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.custom_marker, null);
        FrameLayout frame = view.findViewById(R.id.map_pin);
        Drawable background = new BitmapDrawable(getResources(), pinBitmap);
        frame.setBackground(background);
        ImageView photoView = view.findViewById(R.id.shop_icon);
        photoView.setImageBitmap(bitmap);

        // Unspecified measure lets the layout take the natural size of its pin and picture.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();

        // Output matches the measured size, so the icon is as large as the pin.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable drawable = view.getBackground();
        if (drawable != null) {
            drawable.draw(canvas);
        }
        // Draws the background and the inner picture onto the bitmap.
        view.draw(canvas);
        return returnedBitmap;
    }
}
