/*
 * Shows shops from the activity's shop list as pins on a Google map, with a swipeable banner pager
 * along the bottom for the shops in view. Once the map is ready, setupMap copies the shop list and
 * centres the camera. Each time the camera goes idle, refreshVisibleShops keeps the shops inside
 * the visible bounds and, if that set changed or is empty, loadMarkers starts LoadMarkersTask. The
 * task downloads or reuses shop icons in the background and builds shadowed pin bitmaps; then, on
 * the main thread, it adds markers and rebuilds the pager 300 ms later. Marker taps and page
 * changes keep one marker at 100 percent and the rest at 80 percent, sharing markerItems, markers,
 * scaledIcons, selectedItem and currentPage.
 */
package app.coupon;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import app.map.MapMarkerHelper;
import app.model.AppConfig;
import app.model.ShopRecord;
import app.shopedit.ShopBannerAdapter;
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.google.android.gms.maps.model.VisibleRegion;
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
 * onMapReady registers this fragment as the map's marker click listener; the my-location callbacks
 * are implemented here with default or empty bodies.
 */
public class AppleCarMapFragment extends AbstractCommonFragment
        implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener {

    /************************************************************************
     * Variable declaration
     ************************************************************************/
    /** Top Layout */
    RelativeLayout rootLayout;

    /** Activity */
    RootActivityImpl activity;

    /** Display Metrics */
    DisplayMetrics displayMetrics;

    /************************************************************************
     * Private variable declaration
     ************************************************************************/
    /** Map view */
    private MapView mapView;

    /** GoogleMaps Instance */
    private GoogleMap googleMap;

    /** Pin for marker */
    private Bitmap pinBitmap;

    /** No image icon */
    Bitmap noImageBitmap;

    /** View pager */
    private ViewPager viewPager;

    /** Banner adapter */
    private ShopBannerAdapter adapter;

    /** Text view for display message when no shop found */
    private TextView noShopText;

    /** Map settings */
    private MapMarkerHelper settings = MapMarkerHelper.getInstance();

    /** Whether the search all screen was requested */
    public boolean searchAllStarted= false;

    /**
     * Loop counter for onPostExecute, which starts it at -1 and increments it before each use.
     */
    int markerIndex=0;

    /** Whether the location settings configuration was opened  **/
    boolean locationSettingsOpened = false;

    /** Holds current page number */
    private int currentPage = 0;

    /** Whether anything on the map was tapped */
    private boolean markerTapped = false;

    /** Whether markers are being loaded */
    private boolean loadingMarkers = false;

    /** Whether the pager was touched since the last page open */
    private boolean pagerTouched = false;

    /** Shop list */
    private ArrayList<ShopRecord> allShops = new ArrayList<>();
    /**
     * Shops from allShops whose position lies inside the last visible bounds, in allShops order.
     * LoadMarkersTask builds one MarkerItem per shop in this order, so pager page i,
     * markerItems[i] and markers[i] all refer to the same shop.
     */
    private ArrayList<ShopRecord> visibleShops = new ArrayList<>();

    /** Marker items */
    private List<MarkerItem> markerItems = new ArrayList<>();

    /** Markers */
    private List<Marker> markers = new ArrayList<>();

    /** Downloaded icons */
    private HashMap<String, Bitmap> downloadedIcons  = new HashMap<>();

    /** Scaled icons */
    private HashMap<String, Bitmap> scaledIcons  = new HashMap<>();

    /** Selected marker item */
    private MarkerItem selectedItem = null;

    /************************************************************************
     * Listeners
     ************************************************************************/
    /** Camera move */
    GoogleMap.OnCameraMoveListener cameraMoveListener = new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {

        }
    };

    /** Camera idle */
    GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        // Fires after every pan or zoom, and after the first moveCamera in setupMap, so it also
        // drives the first marker load.
        @Override
        public void onCameraIdle() {
            refreshVisibleShops();
        }
    };

    /** View pager */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // With a single shop the pager cannot change page, so a scroll that follows a touch
            // opens that shop's details directly. pagerTouched is cleared first so one drag opens
            // the shop only once.
            if (visibleShops.size() == 1 && pagerTouched){
                pagerTouched = false;
                openShopDetails(visibleShops.get(0));
            }
        }

        @Override
        public void onPageSelected(int position) {

            // With one page there is no marker to switch. When a marker tap caused the change,
            // onMarkerClick has already resized the icons, so only the page is recorded. While
            // markers are being rebuilt, pager resets are ignored. A touch on the pager clears
            // both flags.
            if (visibleShops.size() > 1){

                if (!markerTapped){

                    if (!loadingMarkers){
                        selectMarker(position);
                    }

                }else{
                    currentPage = position;
                }

            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /************************************************************************
     * Override Function
     ************************************************************************/

    /**
     * Overriding on Create
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used as the event source name in the click handlers below.
        screenName = "AppleCarMapFragment";
        // activity and displayMetrics are set once here; the later callbacks assume they are
        // non-null.
        if (activity == null) {

            this.activity = (RootActivityImpl) getActivity();
            //get Density
            displayMetrics =
                    getActivity().getResources().getDisplayMetrics();
        }
    }

    /**
     * Overriding on Create View
     * */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }

        // The inflated layout is kept across view recreation so the same map, pager and bitmaps
        // are reused. A view can have only one parent, so it is detached from the old one before
        // being returned again. This path returns before mapView.onCreate and getMapAsync.
        if (rootLayout != null) {

            ViewGroup parent = (ViewGroup) rootLayout.getParent();

            if (parent != null) {
                parent.removeView(rootLayout);
            }

            return rootLayout;
        }

        if (rootLayout == null) {

            // layout Inflate
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_omise_search_map, null);

            rootLayout.setBackgroundColor(Color.rgb(255,255,255));

            // 1px in display metrics
            int onePx = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.density);

            //nav bar
            FrameLayout frameLayout = (FrameLayout) rootLayout.findViewById(R.id.navigation);

            //nav bar bg
            String path = activity.getCommonDirPath() + "omiseapp/nav_bar_bg.png";
            // Navigation images are read from files under the activity's common directory and
            // scaled by scaleForDensity.
            File dir = new File(path);
            Bitmap tmpBitmap = scaleForDensity(DensityImageLoader.loadBitmap(dir.getAbsolutePath()));
            frameLayout.setBackground(new BitmapDrawable(getResources(), tmpBitmap));

            TextView headerText = new TextView(getActivity());
            headerText.setTextColor(Color.rgb(255, 255, 255));
            // Fixed header title, shown centred in the navigation bar.
            headerText.setText("地図から探す");
            headerText.setTypeface(null, Typeface.BOLD);

            FrameLayout.LayoutParams headerTextParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            headerTextParams.gravity = Gravity.CENTER;
            headerText.setLayoutParams(headerTextParams);

            frameLayout.addView(headerText);

            //nav back icon
            String btnBackPath = activity.getCommonDirPath() + "omiseapp/nav_icon_back.png";
            File btnBackDir = new File(btnBackPath);
            Bitmap btnBackTmpBitmap = scaleForDensity(DensityImageLoader.loadBitmap(btnBackDir.getAbsolutePath()));

            FrameLayout.LayoutParams btnBackParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            btnBackParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            // Margins are multiples of onePx, the dp-to-pixel value divided by activity.density.
            btnBackParams.leftMargin = onePx * 4;

            ImageView navBackIcon = new ImageView(getActivity());
            navBackIcon.setImageBitmap(btnBackTmpBitmap);
            navBackIcon.setLayoutParams(btnBackParams);
            navBackIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back tap is forwarded to the activity as a page_back event.
                    activity.onAppEvent(screenName, "page_back", null);
                }
            });

            frameLayout.addView(navBackIcon);

            //nav list icon
            String btnListPath = activity.getCommonDirPath() + "omiseapp/nav_icon_list.png";
            File btnListDir = new File(btnListPath);
            Bitmap btnListTmpBitmap = scaleForDensity(DensityImageLoader.loadBitmap(btnListDir.getAbsolutePath()));

            FrameLayout.LayoutParams btnListParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            btnListParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            btnListParams.rightMargin = onePx * 4;

            ImageView navListIcon = new ImageView(getActivity());
            navListIcon.setImageBitmap(btnListTmpBitmap);
            navListIcon.setLayoutParams(btnListParams);
            navListIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Trigger loading fragment and open search all activity
                    if(!searchAllStarted){

                        // The flag is set first, so repeated taps send the analytics event and
                        // show the loading dialog only once; nothing in this class clears it.
                        searchAllStarted= true;
                        Bundle searchBundle = null;
                        analyticsHelper.sendEvent(screenName, "search_all_app_apple_car", searchBundle);

                        activity.showLoadingDialog(true);

                    }
                }
            });

            frameLayout.addView(navListIcon);

            //view pager
            viewPager = (ViewPager) rootLayout.findViewById(R.id.viewpager);

            // The pager's height is 20 percent of activity.getZoomLevel(), for example 1000 gives
            // 200 px. Its bottom margin is 30 onePx.
            FrameLayout.LayoutParams paramsvp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(activity.getZoomLevel() * 0.2));
            paramsvp.gravity = Gravity.BOTTOM;
            paramsvp.bottomMargin = onePx * 30;

            viewPager.setLayoutParams(paramsvp);
            viewPager.setPageMargin(onePx * 5);
            viewPager.setOnTouchListener(new View.OnTouchListener() {

                // Drag threshold in raw screen pixels; startX and startY hold the position of the
                // last ACTION_DOWN.
                int touchSlop = 30;
                int startX, startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Any touch on the pager ends marker-tap mode and loading mode, so the next
                    // page change selects the matching marker through selectMarker.
                    markerTapped = false;
                    loadingMarkers = false;

                    int action = event.getAction();

                    switch (action) {

                        case MotionEvent.ACTION_DOWN:

                            pagerTouched = true;
                            startX = (int) event.getRawX();
                            startY = (int) event.getRawY();

                            break;

                        case MotionEvent.ACTION_MOVE:

                            int distanceX = Math.abs((int) event.getRawX() - startX);
                            int distanceY = Math.abs((int) event.getRawY() - startY);

                            // A mostly vertical drag past 30 px lets the parent intercept. A
                            // mostly horizontal one keeps the events in the pager. For example, dx
                            // 40 and dy 10 counts as horizontal and sets disallow to true.
                            if (distanceY > distanceX && distanceY > touchSlop) {
                                viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                                return false;

                            } else if (distanceX > distanceY && distanceX > touchSlop) {
                                viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                                return false;
                            }

                            break;

                        case MotionEvent.ACTION_UP:

                            // On release, the parent may intercept touches again.
                            viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }

                    // Returning false lets the ViewPager still handle the event for its own
                    // paging.
                    return false;
                }
            });

            viewPager.setOnPageChangeListener(pageChangeListener);

            noShopText = (TextView) rootLayout.findViewById(R.id.text_no_shop_found);

            // The no-shop text takes the same height and bottom position as the pager, centred
            // horizontally.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, (int)(activity.getZoomLevel() * 0.2));
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            noShopText.setLayoutParams(params);
            // Font size 14, multiplied by activity.getScrollY().
            noShopText.setTextSize(14 * activity.getScrollY());
            noShopText.setTextColor(Color.rgb(34,34,34));
            noShopText.setText(getResources().getString(R.string.app_search_map_not_found_shop));
            noShopText.setVisibility(View.GONE);

            //pin
            String pin = activity.getCommonDirPath() + "omiseapp/map_pin.png";
            dir = new File(pin);
            pinBitmap = DensityImageLoader.loadBitmap(dir.getAbsolutePath());

            // The pin is rescaled only when the factor is not 1; otherwise the loaded bitmap is
            // used as is.
            if(activity.getScrollY() != 1){
                pinBitmap = CommonMethod.scaleBitmap(pinBitmap, pinBitmap.getWidth() * activity.getScrollY(), pinBitmap.getHeight() * activity.getScrollY());
            }

            //noimg
            String noImg = activity.getCommonDirPath() + "news/news_list_no_img.png";
            dir = new File(noImg);
            noImageBitmap = DensityImageLoader.loadBitmap(dir.getAbsolutePath());
            // The no-image bitmap is squared to 80 percent of the pin width, so a 100 px pin gives
            // 80x80. The pin must therefore be loaded before this line.
            noImageBitmap = resizeBitmap(noImageBitmap, (int)(pinBitmap.getWidth() * 0.8), (int)(pinBitmap.getWidth() * 0.8));

            // map
            this.mapView = (MapView) rootLayout.findViewById(R.id.map_view);

        }

        // Reached only when the layout was just inflated. getMapAsync later calls onMapReady on
        // this fragment.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        return rootLayout;
    }

    /**
     *  Overriding on Destroy
     * */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // Clearing rootLayout makes the delayed pager update posted by onPostExecute return
        // without touching views.
        if (rootLayout != null) {
            rootLayout = null;
        }

        // MapView must receive each lifecycle call from its host, as in the other overrides here.
        mapView.onDestroy();
    }

    /**
     *  Overriding on Destroy View
     * */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     *  Overriding on Low Memory
     * */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Overriding on Map Ready
     * @param map - GoogleMap object
     * */
    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap map) {

        this.googleMap = map;

        // The my-location layer is enabled only when permission is held; the button setting is
        // applied either way.
        if (CommonMethod.hasLocationPermission(activity)){
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setOnMarkerClickListener(this);
        // Keeps the camera from zooming out past level 1.
        googleMap.setMinZoomPreference(1.0F);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        // setupMap needs googleMap, so it runs only after the map is assigned.
        setupMap();
    }

    /**
     * Overriding on Marker Click
     * @param marker - GoogleMap Marker object
     * */
    @Override
    public boolean onMarkerClick(Marker marker) {

        // markers is built in the same order as markerItems and the pager pages, so this index
        // serves for all three.
        int index = markers.indexOf(marker);
        // Set before moveToItem, so the resulting onPageSelected only records currentPage instead
        // of selecting again.
        markerTapped = true;

        float onePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        onePx = (int)(onePx / activity.density);

        settings.clearMarkers();
        viewPager.moveToItem(index, true);

        // The previous selection is shrunk back to 80 percent of its cached base icon. It is
        // anchored bottom-centre so the pin tip stays on the shop's location.
        if (selectedItem != null){

            //reset selected
            Bitmap tmpBitmap = scaledIcons.get(selectedItem.getCode());
            tmpBitmap = scaleBitmap(tmpBitmap, 80);

            Marker tmpMarker = selectedItem.getMarker();
            tmpMarker.setAnchor(0.5f, 1);
            tmpMarker.setIcon(BitmapDescriptorFactory.fromBitmap(tmpBitmap));

        }

        //set selected
        MarkerItem markerItem = markerItems.get(index);
        // The base icon in scaledIcons is scaled by 100 percent, giving a full-size copy for the
        // selected marker.
        Bitmap tmpBitmap = scaledIcons.get(markerItem.getCode());
        tmpBitmap = scaleBitmap(tmpBitmap, 100);

        markerItem.setIcon(tmpBitmap);

        marker = markerItem.getMarker();
        marker.setAnchor(0.5f, 1);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(tmpBitmap));

        selectedItem = markerItem;

        // Returning true consumes the tap, so the map skips its default camera move and info
        // window.
        return true;
    }

    /**
     * Overriding on My Location Button Click
     * */
    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false keeps the map's default behaviour of moving to the user's location.
        return false;
    }

    /**
     * Overriding on My Location Click
     * @param location - Location object
     * */
    @Override
    public void onMyLocationClick(Location location) {

    }

    /**
     *  Overriding on Pause
     * */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     *  Overriding on Resume
     * */
    @Override
    public void onResume() {
        super.onResume();

        mapView.onResume();

        // On every resume, several activity-level flags and counters are reset before the
        // navigation icons are set.
        if(activity != null){

            activity.isInstallCancelled = false;
            activity.clearPendingFlag();
            activity.callAttempts = 0;

            // Passes the fixed codes 3 and 4 to the left and right navigation setters.
            if(activity.fragmentV2 != null) {
                activity.fragmentV2.setLeftNavIcon(3);
                activity.fragmentV2.setLeftClickListener(3);
                activity.fragmentV2.setRightNavIcon(4);
                activity.fragmentV2.setRightClickListener(4);
            }

            if(activity.mainFragment != null){
                activity.setFragmentVisible(false);
            }


            //move to location if enabled
            if (locationSettingsOpened){

                // Set by the positive button in checkLocationEnabled. After the user returns from
                // location settings, the code waits 7000 ms for a location fix, then re-centres
                // the map.
                activity.showLoadingDialog(true);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        activity.updateLocation();

                        // A latitude or longitude of exactly 0.0 is treated as no fix; the camera
                        // is then left where it is.
                        if ((activity.latitude != 0.0d) && (activity.longitude != 0.0d)){
                            LatLng center = new LatLng(activity.latitude, activity.longitude);
                            googleMap.moveCamera(CameraUpdateFactory.newLatLng(center));
                            activity.showLoadingDialog(false);
                        }
                    }

                }, 7000);

            }

            // Runs right after the delayed task is posted, before that task executes.
            activity.showLoadingDialog(false);
        }
    }

    /**
     *  Overriding on Save Instance State
     * @param outState - Bundle object
     * */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded so the MapView can store its own state in the same bundle.
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Overriding on On Start
     * */
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    /************************************************************************
     * Methods
     ************************************************************************/
    /**
     * Add map marker
     * @param position - LatLng object
     * @param icon - Icon for marker
     * @param title - Marker title
     * @return Marker - GoogleMap Marker object
     * */
    private Marker addMarker(LatLng position, Bitmap icon, String title) {

        MarkerOptions markerOptions = new MarkerOptions();

        markerOptions.draggable(true);
        markerOptions.position(position);
        markerOptions.title(title);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));

        Marker marker = googleMap.addMarker(markerOptions);
        // Every marker is registered with the MapMarkerHelper singleton, which updateMarker and
        // clearMarkers later act on.
        settings.registerMarker(marker, googleMap);

        return marker;

    }

    /**
     * Create custom marker icon
     * @param mapIcon - Map icon
     * @return Bitmap object
     * */
    private Bitmap createMarkerIcon(Bitmap mapIcon){

        // Inflates the custom_marker layout offscreen: the pin image as background, with the shop
        // icon inside it.
        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker, null);

        FrameLayout pinLayout = (FrameLayout) view.findViewById(R.id.map_pin);
        pinLayout.setBackground(new BitmapDrawable(getResources(), pinBitmap));

        ImageView shopIcon = (ImageView) view.findViewById(R.id.shop_icon);
        shopIcon.setImageBitmap(mapIcon);

        // The view is measured with UNSPECIFIED specs and laid out at its measured size; it must
        // be laid out before it can be drawn into a bitmap.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();

        // ARGB_8888 keeps the transparent area around the pin.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable drawable = view.getBackground();

        // The background is drawn first when present, then the whole view tree on top.
        if (drawable != null) {
            drawable.draw(canvas);
        }

        view.draw(canvas);

        return returnedBitmap;
    }

    /**
     * Scale bitmap for density
     * @param inputBitmap - Input bitmap
     * @return Bitmap object
     * */
    private Bitmap scaleForDensity(Bitmap inputBitmap){

        // Both sides are multiplied by activity.getScrollY(). With a factor of 1 the same bitmap
        // object is returned. A factor of 1.5 turns 40x20 into 60x30.
        float scroll = activity.getScrollY();
        Bitmap returnBitmap = inputBitmap;

        if ( scroll != 1 ){

            float width = returnBitmap.getWidth() * scroll;
            float height = returnBitmap.getHeight() * scroll;
            returnBitmap = CommonMethod.scaleBitmap(returnBitmap, width, height);
        }

        return returnBitmap;
    }

    /**
     * Resize icon
     * @param inputBitmap - Input bitmap
     * @param width - Desired width
     * @param height - Desired height
     * @return Bitmap object
     * */
    private Bitmap resizeBitmap(Bitmap inputBitmap, int width, int height){

        int sourceWidth = inputBitmap.getWidth();
        int sourceHeight = inputBitmap.getHeight();

        Bitmap resized;
        Matrix matrix = new Matrix();

        // Each axis is scaled independently, so the aspect ratio can change. For example, 200x100
        // resized to 80x80 uses scales of 0.4 and 0.8.
        float scaleWidth = ((float) width) / sourceWidth;
        float scaleHeight = ((float) height) / sourceHeight;

        matrix.postScale(scaleWidth, scaleHeight);

        resized = Bitmap.createBitmap(inputBitmap, 0, 0, sourceWidth, sourceHeight, matrix, false);

        return resized;
    }

    /**
     * Select marker
     * @param index - New index
     * */
    private void selectMarker(int index){

        // With no marker items, nothing is changed and currentPage keeps its value.
        if (markerItems.size() > 0) {

            // The marker for the current page is shrunk to 80 percent and re-anchored at
            // bottom-centre before the new page is taken.
            if (currentPage != -1) {

                MarkerItem markerItem = markerItems.get(currentPage);
                Bitmap tmpBitmap = scaledIcons.get(markerItem.getCode());
                tmpBitmap = scaleBitmap(tmpBitmap, 80);

                markerItem.setIcon(tmpBitmap);

                Marker tmpMarker = markerItem.getMarker();
                tmpMarker.setIcon(BitmapDescriptorFactory.fromBitmap(tmpBitmap));
                tmpMarker.setAnchor(0.5f, 1);

                // The helper is told about each icon change.
                settings.updateMarker(tmpMarker);
            }

            // currentPage is updated before the new page's marker is enlarged to full size, so the
            // next call shrinks this one.
            currentPage = index;

            MarkerItem markerItem = markerItems.get(index);
            Bitmap tmpBitmap = scaledIcons.get(markerItem.getCode());
            tmpBitmap = scaleBitmap(tmpBitmap, 100);

            markerItem.setIcon(tmpBitmap);

            Marker tmpMarker = markerItem.getMarker();
            tmpMarker.setIcon(BitmapDescriptorFactory.fromBitmap(tmpBitmap));

            settings.updateMarker(tmpMarker);

            selectedItem = markerItem;
        }
    }

    /**
     * Scale bitmap
     * @param bitmap - Input bitmap
     * @param percent - Scale size
     * @return Bitmap object
     * */
    private Bitmap scaleBitmap(Bitmap bitmap, float percent){

        // Both sides are multiplied by percent/100 and truncated to int. For example, 80 percent
        // of 100x120 gives 80x96.
        float newWidth = ((float)percent / 100) * bitmap.getWidth();
        float newHeight = ((float)percent / 100) * bitmap.getHeight();

        bitmap = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);

        return bitmap;
    }

    /**
     * Setup map initially
     * */
    private void setupMap(){

        // The dialog does not block, so setup continues even while it is shown.
        checkLocationEnabled();

        allShops.clear();
        // A snapshot of the activity's shop list is taken when the map becomes ready; later
        // filtering uses only this copy.
        allShops.addAll(activity.appleCarShopList.getAppleCarShops());

        activity.updateLocation();

        // The camera is centred at zoom 12 on the activity's last location, which is refreshed
        // just before.
        LatLng center = new LatLng(activity.latitude, activity.longitude);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 12));
        googleMap.setOnCameraMoveListener(cameraMoveListener);
        // The idle listener is set after the move; the move's idle event starts the first refresh.
        googleMap.setOnCameraIdleListener(cameraIdleListener);

        // Calls mapView.onResume again once the map is set up.
        mapView.onResume();
    }

    /**
     * Move to shop details screen
     * @param shopRecord - Shop record
     * */
    private void openShopDetails(ShopRecord shopRecord){

        Bundle bundle;

        //Check if the shop has a shop code, if it doesn't, move to the not registered shop detail screen
        if(!shopRecord.getShopCode().equals("")){

            // A shop with a code gets REGISTER false, unless the same code appears in the shop
            // list saved in AppPreferences.
            bundle = new Bundle();
            bundle.putBoolean("REGISTER", false);
            bundle.putSerializable("SHOP", shopRecord);
            bundle.putString("SHOP_CODE", String.valueOf(shopRecord.getShopCode()));
            bundle.putInt("APP_ID", shopRecord.getAppId());

            AppPreferences appPreferences = AppPreferences.getInstance(activity.getApplicationContext());
            String arrayShop = appPreferences.getArrayShop();
            // Gson returns null for empty JSON, which the null check below covers.
            List<ShopRecord> arrayShopConvert = new Gson().fromJson(arrayShop, new TypeToken<List<ShopRecord>>(){}.getType());

            if(arrayShopConvert != null && !arrayShopConvert.equals("")){
                for(int i = 0; i < arrayShopConvert.size(); i++){
                    if(shopRecord.getShopCode().equals(arrayShopConvert.get(i).getShopCode())){
                        bundle.putBoolean("REGISTER", true);
                    }
                }
            }
            // Both branches send the event with the name ShopBannerAppleCarAdapter as source.
            activity.onAppEvent("ShopBannerAppleCarAdapter", "move_shop_details_apple_car", bundle);

        }else{

            // A shop without a code goes to the not-registered details screen with only the SHOP
            // entry.
            bundle = new Bundle();
            bundle.putSerializable("SHOP", shopRecord);

            activity.onAppEvent("ShopBannerAppleCarAdapter", "move_shop_details_not_registered_apple_car", bundle);
        }
    }

    /**
     * Load markers
     * */
    private void loadMarkers(){

        // Removes every marker from the map. markers itself is rebuilt in onPostExecute; selection
        // state restarts at page 0.
        googleMap.clear();
        markerItems.clear();
        selectedItem = null;
        currentPage = 0;
        // While loadingMarkers is true, page changes from the pager reset do not select markers,
        // until the pager is touched.
        loadingMarkers = true;
        pagerTouched = false;

        // The task gets a copy, so a later camera idle that refills visibleShops does not change
        // the list being processed.
        new LoadMarkersTask().execute(new ArrayList<ShopRecord>(visibleShops));
    }

    /**
     * Refresh visible shops
     * */
    private void refreshVisibleShops(){

        // Refreshes the activity's location on every camera idle.
        activity.updateLocation();

        //get new shops
        VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
        LatLngBounds latLngBounds = visibleRegion.latLngBounds;

        ShopRecord shopRecord;
        LatLng shopLatLng;

        int count = allShops.size();

        ArrayList<ShopRecord> temp = new ArrayList<>();
        // Keeps the previous set so it can be compared. ArrayList.equals checks the same
        // ShopRecords, by their equals method, in the same order.
        temp.addAll(visibleShops);

        visibleShops.clear();

        for (int i = 0; i < count; i++) {

            shopRecord = allShops.get(i);
            shopLatLng = new LatLng(shopRecord.getLatitude(), shopRecord.getLongitude());

            if (latLngBounds.contains(shopLatLng)) {
                visibleShops.add(shopRecord);
            }
        }

        //reload only when the visible shops changed or none are visible
        if (!temp.equals(visibleShops) || visibleShops.size() == 0){

            // An empty result always reloads, so updatePager can show the no-shop text. An
            // unchanged, non-empty set keeps the current markers and selection.
            Log.d("Number of shop", String.valueOf(visibleShops.size()));

            // The pager stays hidden until the delayed runnable in onPostExecute shows it again.
            if (viewPager != null){
                viewPager.setVisibility(View.GONE);
            }

            noShopText.setVisibility(View.GONE);
            loadMarkers();
            // The helper's markers are cleared after the rebuild has been started.
            settings.clearMarkers();
        }
    }


    /**
     * Create shadow bitmap
     */
    public Bitmap createShadowBitmap(Bitmap srcBitmap, int shadowHeight, int shadowWidth, int shadowColor, int shadowSize, float dx, float dy){
        // The source is fitted, centred, into the output size minus dx and dy, which leaves room
        // for the offset. With dx 0 and dy 5, a 60x80 source fits into 60x75.
        Bitmap shadowBitmap = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ALPHA_8);

        Matrix shadowMatrix = new Matrix();
        shadowMatrix.setRectToRect(new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()), new RectF(0,0, shadowWidth -dx, shadowHeight -dy), Matrix.ScaleToFit.CENTER);
        Matrix shadowOffsetMatrix = new Matrix(shadowMatrix);
        // The second matrix is the same fit, shifted by dx and dy.
        shadowOffsetMatrix.postTranslate(dx, dy);

        Canvas shadow = new Canvas(shadowBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Drawing the shifted copy with SRC_OUT over the original keeps only the part of the
        // shifted shape outside the original: the band below and right of it.
        shadow.drawBitmap(srcBitmap, shadowMatrix, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        shadow.drawBitmap(srcBitmap, shadowOffsetMatrix, paint);
        // shadowSize is the blur radius applied to that band.
        BlurMaskFilter blurFilter = new BlurMaskFilter(shadowSize, BlurMaskFilter.Blur.NORMAL);

        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(shadowColor);
        paint.setMaskFilter(blurFilter);
        paint.setFilterBitmap(true);

        Bitmap result = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ARGB_8888);

        Canvas finalCanvas = new Canvas(result);
        // An ALPHA_8 bitmap drawn with this paint takes the shadow colour, blurred. The source is
        // then drawn unblurred on top with the unshifted matrix.
        finalCanvas.drawBitmap(shadowBitmap, 0, 0, paint);
        finalCanvas.drawBitmap(srcBitmap, shadowMatrix, null);

        // The intermediate mask is recycled; only the result is returned.
        shadowBitmap.recycle();

        return result;
    }

    /**
     * Update view pager
     * */
    private void updatePager(){

        // Old pages are removed before the new adapter is set.
        viewPager.removeAllViews();

        if (visibleShops.size() > 0) {

            noShopText.setVisibility(View.GONE);

            // The adapter receives the same visibleShops list and the markerItems list that
            // onPostExecute has just replaced.
            adapter = new ShopBannerAdapter(getContext(), visibleShops, markerItems);

            viewPager.setAdapter(adapter);
            viewPager.setOffscreenPageLimit(1);
            viewPager.reset();
            // Starts on page 0, matching the marker that onPostExecute drew at full size.
            viewPager.setCurrentItemInCenter(0);
            viewPager.setBackground(null);

        }else{

            // When no shops are visible, the pager area turns white and the no-shop text slides
            // in.
            viewPager.setBackgroundColor(Color.rgb(255,255,255));
            noShopText.setVisibility(View.VISIBLE);
            noShopText.setAnimation(AnimationUtils.loadAnimation(mapView.getContext(),  R.anim.fragment_slide_left_enter));

        }
    }

    /**
     * Check if location is enabled
     * */
    public void checkLocationEnabled(){

        // Each provider is checked in its own try, so a failure in one leaves only that flag
        // false.
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}

        // The dialog appears only when both the GPS and the network provider are off.
        if(!gps_enabled && !network_enabled) {

            String title = getResources().getString(R.string.dialog_confirm);
            String message = getResources().getString(R.string.app_search_enable_location);
            String appName = getResources().getString(R.string.app_name);
            String positiveLabel = getResources().getString(R.string.button_location_on);
            String negativeLabel = getResources().getString(R.string.button_location_off);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            // The message is the app name in full-width quotes followed by the localized text.
            builder.setMessage("＂" + appName + "＂" + message);
            builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system location settings. The flag set here makes onResume
                    // re-centre the map after the user returns.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(intent);
                    // Used to move the getCurrentLocation when location settings are activated
                    locationSettingsOpened = true;

                }
            });

            // The negative button only closes the dialog; the map keeps its current centre.
            builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();
        }
    }

    /***********************************************************************
     * Private class
     ************************************************************************/
    /**
     * Marker item
     * */
    public class MarkerItem{

        /**
         * image holds the position, image2 the source logo, and icon the scaled bitmap currently
         * on the marker. code is the key into scaledIcons: the icon URL, or SHOP_NO_ICON.
         */
        private LatLng image;
        private Bitmap image2;
        private String title;
        private Bitmap icon;
        private Marker marker;
        private String code;

        /**
         * marker and icon stay null until onPostExecute adds the marker and sets its scaled
         * bitmap.
         */
        MarkerItem(LatLng image, Bitmap image2, String title, String code){

            this.image = image;
            this.image2 = image2;
            this.title = title;
            this.code = code;
        }

        /**
         * Returns the unscaled logo passed to the constructor, not the scaled marker icon.
         */
        public Bitmap getImage(){
            return image2;
        }

        public String getCode(){
            return code;
        }

        public Marker getMarker(){
            return marker;
        }

        public Bitmap getIcon(){
            return icon;
        }

        public LatLng getPosition(){
            return image;
        }

        public String getTitle(){
            return title;
        }

        public void setMarker(Marker marker){
            this.marker = marker;
        }

        public void setIcon(Bitmap icon){
            this.icon = icon;
        }
    }

    /**
     *  Load all marker items
     * */
    class LoadMarkersTask extends AsyncTask<List<ShopRecord>, Void, List<MarkerItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading dialog is shown on the main thread before the background work starts;
            // onPostExecute hides it.
            activity.showLoadingDialog(true);
        }

        @Override
        protected List<MarkerItem> doInBackground(List<ShopRecord>[] params) {

            // params[0] is the copy of visibleShops passed by loadMarkers.
            List<ShopRecord> shopRecords = params[0];
            List<MarkerItem> markerItems = new ArrayList<>();

            // A null list, or an empty one in the else below, gives null; onPostExecute treats
            // that as no items.
            if (shopRecords != null){

                InputStream is = null;

                try {

                    int count = shopRecords.size();

                    if (count > 0){

                        ShopRecord shopRecord;
                        Bitmap logo;
                        MarkerItem markerItem;
                        URL url;
                        HttpURLConnection conn;

                        for (int i = 0; i < shopRecords.size(); i++) {

                            shopRecord = shopRecords.get(i);

                            // A shop with an empty icon URL uses the no-image bitmap under the
                            // shared key SHOP_NO_ICON, which is rebuilt and replaced each time.
                            if (shopRecord.getAppIcon().equals("")){

                                markerItem = new MarkerItem(new LatLng(shopRecord.getLatitude(), shopRecord.getLongitude()), noImageBitmap, shopRecord.getShopName(), "SHOP_NO_ICON");

                                // The image is squared to 88 percent of the pin width, so a 100 px
                                // pin gives 88x88. It is composed into the pin and given a grey
                                // shadow with blur 5, shifted 5 px down.
                                Bitmap scaled = createMarkerIcon(resizeBitmap(noImageBitmap, (int)(pinBitmap.getWidth() * 0.88), (int)(pinBitmap.getWidth() * 0.88)));
                                scaled = createShadowBitmap(scaled, scaled.getHeight(), scaled.getWidth(), Color.rgb(127, 127, 127), 5, 0, 5);

                                scaledIcons.put("SHOP_NO_ICON", scaled);
                                markerItems.add(markerItem);

                                continue;
                            }

                            // downloadedIcons is keyed by icon URL and lives as long as the
                            // fragment. A failed download stores null, which this check treats as
                            // missing, so it is tried again on the next load.
                            if (downloadedIcons.get(shopRecord.getAppIcon()) == null){

                                //Load auth info from config
                                String username = AppConfig.getInstance().getUserId();
                                // The Authorization header carries the Base64 of user:password
                                // from AppConfig; NO_WRAP keeps it on one line.
                                String password = AppConfig.getInstance().getUserPass();

                                // Load URL
                                String iconUrl = shopRecord.getAppIcon();
                                try {
                                url = new URL(iconUrl);

                                conn = (HttpURLConnection) url.openConnection();
                                conn.setRequestMethod("GET");
                                conn.setRequestProperty ("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));

                                // Timeout time
                                conn.setConnectTimeout(30000);
                                // Connecting and reading each time out after 30 seconds.
                                conn.setReadTimeout(30000);
                                conn.setDoInput(true);
                                conn.setDoOutput(false);

                                is = (InputStream) conn.getContent();
                                // decodeStream returns null for data it cannot decode, which leads
                                // to the no-image branch below.
                                logo = BitmapFactory.decodeStream(is);
                                } catch (IOException ex) {
                                    // A network failure is handled like an undecodable image: the
                                    // shop falls back to the no-image pin.
                                    logo = null;
                                }

                                downloadedIcons.put(shopRecord.getAppIcon(), logo);

                            }else{
                                logo = downloadedIcons.get(shopRecord.getAppIcon());
                            }

                            // A decoded logo is cached in scaledIcons under its URL, so shops
                            // sharing a URL share one pin bitmap.
                            if (logo != null){
                                markerItem = new MarkerItem(new LatLng(shopRecord.getLatitude(), shopRecord.getLongitude()), logo, shopRecord.getShopName(), shopRecord.getAppIcon());

                                Bitmap scaled = createMarkerIcon(resizeBitmap(markerItem.getImage(), (int)(pinBitmap.getWidth() * 0.88), (int)(pinBitmap.getWidth() * 0.88)));
                                scaled = createShadowBitmap(scaled, scaled.getHeight(), scaled.getWidth(), Color.rgb(127, 127, 127), 5, 0, 5);

                                scaledIcons.put(shopRecord.getAppIcon(), scaled);

                            }else{

                                // Without a logo, the shop still gets an item with the no-image
                                // pin, so the list stays one item per shop.
                                markerItem = new MarkerItem(new LatLng(shopRecord.getLatitude(), shopRecord.getLongitude()), noImageBitmap, shopRecord.getShopName(), "SHOP_NO_ICON");

                                Bitmap scaled = createMarkerIcon(resizeBitmap(noImageBitmap, (int)(pinBitmap.getWidth() * 0.88), (int)(pinBitmap.getWidth() * 0.88)));
                                scaled = createShadowBitmap(scaled, scaled.getHeight(), scaled.getWidth(), Color.rgb(127, 127, 127), 5, 0, 5);

                                scaledIcons.put("SHOP_NO_ICON", scaled);

                            }

                            // Exactly one item is added per shop, in order, keeping indices
                            // aligned with visibleShops.
                            markerItems.add(markerItem);
                        }

                    }else{

                        return null;
                    }

                }finally {

                    // Closes the stream that was opened most recently.
                    if (is != null){

                        try {
                            is.close();

                        }catch (IOException e) {

                            e.printStackTrace();
                        }
                    }
                }

                return markerItems;

            }else{

                return null;

            }
        }

        @Override
        protected void onPostExecute(List<MarkerItem> markerItems) {
            super.onPostExecute(markerItems);

            // The field is replaced rather than the task's own list; null becomes an empty list.
            if(markerItems != null){
                AppleCarMapFragment.this.markerItems = new ArrayList<>(markerItems);
            } else {
                AppleCarMapFragment.this.markerItems = new ArrayList<>();
            }

            MarkerItem markerItem;
            Bitmap bitmap;

            // markers is rebuilt in the same order as markerItems.
            markers.clear();
            markerIndex = -1;

            if (AppleCarMapFragment.this.markerItems.size() > 0){

                // markerIndex starts at -1 and is incremented before use. With 2 items it takes
                // the values 0 and 1, each adding a marker, then 2, which the inner check skips,
                // and the loop ends.
                while (markerIndex < AppleCarMapFragment.this.markerItems.size()) {

                    markerIndex++;

                    if (markerIndex < AppleCarMapFragment.this.markerItems.size()){

                        markerItem = AppleCarMapFragment.this.markerItems.get(markerIndex);

                        bitmap = scaledIcons.get(markerItem.getCode());
                        // The first marker is drawn at full size to match page 0; all others at 80
                        // percent.
                        bitmap = scaleBitmap(bitmap, markerIndex == 0 ? 100 : 80);

                        markerItem.setIcon(bitmap);

                        // addMarker also registers each marker with the helper.
                        Marker marker = addMarker(markerItem.getPosition(), markerItem.getIcon(), markerItem.getTitle());
                        markerItem.setMarker(marker);

                        markers.add(markerItem.getMarker());
                    }
                }
            }

            activity.showLoadingDialog(false);

            // onPostExecute runs on the main thread, so this Handler posts to the main looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The fragment was destroyed and its layout released, so there are no views to
                    // update.
                    if (rootLayout == null) {
                        return;
                    }

                    updatePager();

                    // The pager content is always rebuilt, but the pager is shown and animated
                    // only while the fragment is visible.
                    if (viewPager != null && isVisible()){

                        viewPager.setVisibility(View.VISIBLE);
                        viewPager.startAnimation(AnimationUtils.loadAnimation(getContext(),  R.anim.fragment_slide_left_enter));
                    }
                }
            }, 300);
        }
    }
}
