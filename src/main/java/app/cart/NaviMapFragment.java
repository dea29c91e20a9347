/*
 * Shows a map limited to a configured rectangle, with tiles drawn from a URL template, numbered
 * markers for each configured spot, a slide-in category list and a footer of link buttons.
 * onCreateView builds the spot and menu data, asks for the map asynchronously and wires the
 * footer; onMapReady then sets bounds, tiles and padding and only afterwards starts location
 * tracking. The first location result either centres the map on the user or shows an out-of-range
 * alert, sets locationReady and stops tracking. Footer link buttons do nothing until that first
 * result has arrived. Sizes and positions that depend on the laid-out footer are applied from
 * one-shot global layout listeners.
 */
package app.cart;

import app.model.ShopListItem;
import app.model.ShopMapMarker;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

import app.ui.OutlineTextView;

public class NaviMapFragment extends AbstractCommonFragment implements
        OnMapReadyCallback,
        GoogleMap.OnGroundOverlayClickListener,
        GoogleMap.OnMapClickListener,
        LocationTracker.LocationListener {

    /**
     * Created once per view build and stopped after the first result; onPause and onResume stop
     * and restart it.
     */
    private LocationTracker locationTracker;
    /**
     * Written from each location result; read only within onLocationResult.
     */
    private Location lastLocation;
    private Animation menuAnimation;
    private DisplayMetrics displayMetrics;

    /**
     * Footer top in pixels captured when the menu frame is first sized; the arrow button's resize
     * path reads footer.getTop() afresh instead.
     */
    private int footerTop;

    private RootActivityImpl activity;
    private Resources resources;

    private RelativeLayout rootLayout;
    private GoogleMap googleMap;
    /**
     * Filled by loadSpots before loadMenuItems runs, because the menu groups these spots by
     * category index.
     */
    private List<ShopMapMarker> spots;
    /**
     * Assigned in onMapReady; isInBounds reads it, which is why location updates start only after
     * it is set.
     */
    private LatLngBounds bounds;
    private TileOverlay tileOverlay;

    private ImageButton menuButton;
    private FrameLayout menuFrame;
    private LinearLayout footer;
    private LinearLayout footerBottom;

    private ImageButton arrowButton;
    private SupportMapFragment mapFragment;

    private RecyclerView menuList;
    private RecyclerView.LayoutManager menuLayoutManager;
    private MenuAdapter menuAdapter;
    private List<ShopListItem> menuItems;

    /**
     * Tracks whether footerBottom is shown; starts true, and each arrow click flips it.
     */
    private boolean menuOpen = true;
    /**
     * Becomes true after the first location result, whether inside or outside the bounds; it gates
     * openMoveUrl and stops onResume from restarting tracking.
     */
    private boolean locationReady = false;

    /**
     * Every palette color shares alpha 242; colorForCategory picks one per category index, and
     * colorLightGray marks spot rows in the menu.
     */
    private final int colorGray = Color.argb(242, 94, 93, 92);
    private final int colorPurple = Color.argb(242, 137, 29, 73);
    private final int colorOrange = Color.argb(242, 221, 85, 27);
    private final int colorBlue = Color.argb(242, 27, 42, 117);
    private final int colorRed = Color.argb(242, 184, 27, 38);
    private final int colorLightGray = Color.argb(242, 225, 225, 225);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passed as the source name when openMoveUrl asks fragmentCallback for a transition.
        fragmentName = "NaviFragment";

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views and location tracking are set up on a fresh start or when this instance has no
        // view yet. When state is restored into an instance that already holds rootLayout, that
        // view is kept.
        if (savedInstanceState == null || rootLayout == null) {
            // Inflated with a null parent, so no parent layout params are applied; the root view
            // is returned as-is below.
            rootLayout = (RelativeLayout) getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.fragment_doggys_navi, null);

            // Left on until onLocationResult receives its first non-null result.
            activity.showLoadingDialog(true);

            locationTracker = new LocationTracker(activity, this);

            // Order matters: loadMenuItems walks the spots list, so loadSpots must fill it first.
            loadSpots();
            loadMenuItems();

            // onMapReady, reached through this callback, reads footer and locationTracker, both of
            // which this block assigns.
            mapFragment = (SupportMapFragment) getFragmentManager()
                    .findFragmentById(R.id.map);

            mapFragment.getMapAsync(this);

            initViews();
        }

        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Uses commitAllowingStateLoss so the removal still goes through when the activity has
        // already saved its state, where a plain commit would throw.
        if (mapFragment != null) {
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(mapFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Adds one marker per spot, with a numbered icon and the spot name as title; markers are added
     * for every spot, including those whose category has no entry in the menu.
     */
    private void addMarkers() {
        for (final ShopMapMarker item : spots) {
            LatLng pos = new LatLng(item.getLatitude(), item.getLongitude());

            googleMap.addMarker(new MarkerOptions()
                    .position(pos)
                    .icon(createMarkerIcon(item))
                    .title(item.getName())
            );
        }
    }

    /**
     * Edges are inclusive: a fix at latitude exactly equal to the northeast latitude passes, and
     * only strictly greater values fail. Example: with bounds from 35.621 to 35.625, a latitude of
     * 35.626 returns false at the first check.
     */
    private boolean isInBounds(Location location) {
        if (location.getLatitude() > bounds.northeast.latitude) {
            return false;
        }

        if (location.getLatitude() < bounds.southwest.latitude) {
            return false;
        }

        if (location.getLongitude() > bounds.northeast.longitude) {
            return false;
        }

        return !(location.getLongitude() < bounds.southwest.longitude);
    }

    private void initFooter() {
        footer = rootLayout.findViewById(R.id.navi_footer);

        footerBottom = rootLayout.findViewById(R.id.navi_footer_bottom);

        // footer.getTop() is only meaningful after layout, so the menu frame and attribution are
        // built in the first layout pass; the listener removes itself first so they are added only
        // once.
        footer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                footer.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);

                int navH = footer.getTop();

                addMenuFrame(navH);
                addAttribution(navH);

            }
        });

        // Footer images come from the common image directory, while the menu button and marker
        // icons use getImageDirectory.
        final String path = AppPreferences.getInstance(activity.getApplicationContext()).getCommonImageDir();

        arrowButton = rootLayout.findViewById(R.id.arrowButton);

        String fileName = path + "doggys_island/map_arrow.png";
        // Every image in this method is loaded through loadScaledBitmap with activity.getScrollY()
        // as the second argument.
        BitmapDrawable buttonImage = new BitmapDrawable(resources,
                CommonMethod.loadScaledBitmap(fileName, activity.getScrollY()));

        // Given a single enabled-state entry, so the arrow shows the same image whether pressed or
        // not; rotation is what signals its state.
        StateListDrawable buttonStateList = new StateListDrawable();
        buttonStateList.addState(new int[]{android.R.attr.state_enabled}, buttonImage);
        arrowButton.setImageDrawable(buttonStateList);

        ImageButton btn;

        // メンバーシップ
        btn = rootLayout.findViewById(R.id.imageButton1);
        fileName = path + "doggys_island/map_footer_icon_member.png";
        BitmapDrawable drawableStart = new BitmapDrawable(resources,
                CommonMethod.loadScaledBitmap(fileName, activity.getScrollY()));

        fileName = path + "doggys_island/map_footer_icon_member_select.png";
        BitmapDrawable drawableEnd = new BitmapDrawable(resources,
                CommonMethod.loadScaledBitmap(fileName, activity.getScrollY()));

        StateListDrawable drawableList = createStateDrawable(drawableStart, drawableEnd);
        btn.setImageDrawable(drawableList);

        // ドッグ
        btn = rootLayout.findViewById(R.id.imageButton2);
        fileName = path + "doggys_island/map_footer_icon_dog.png";
        drawableStart = new BitmapDrawable(resources,
                CommonMethod.loadScaledBitmap(fileName, activity.getScrollY()));

        fileName = path + "doggys_island/map_footer_icon_dog_select.png";
        drawableEnd = new BitmapDrawable(resources,
                CommonMethod.loadScaledBitmap(fileName, activity.getScrollY()));

        drawableList = createStateDrawable(drawableStart, drawableEnd);
        btn.setImageDrawable(drawableList);

        // ホテル
        btn = rootLayout.findViewById(R.id.imageButton3);
        fileName = path + "doggys_island/map_footer_icon_hotel.png";
        drawableStart = new BitmapDrawable(resources,
                CommonMethod.loadScaledBitmap(fileName, activity.getScrollY()));

        fileName = path + "doggys_island/map_footer_icon_hotel_select.png";
        drawableEnd = new BitmapDrawable(resources,
                CommonMethod.loadScaledBitmap(fileName, activity.getScrollY()));

        drawableList = createStateDrawable(drawableStart, drawableEnd);
        btn.setImageDrawable(drawableList);

        // ごはん
        btn = rootLayout.findViewById(R.id.imageButton4);
        fileName = path + "doggys_island/map_footer_icon_meal.png";
        drawableStart = new BitmapDrawable(resources,
                CommonMethod.loadScaledBitmap(fileName, activity.getScrollY()));

        fileName = path + "doggys_island/map_footer_icon_meal_select.png";
        drawableEnd = new BitmapDrawable(resources,
                CommonMethod.loadScaledBitmap(fileName, activity.getScrollY()));

        drawableList = createStateDrawable(drawableStart, drawableEnd);
        btn.setImageDrawable(drawableList);

        // ショップ
        btn = rootLayout.findViewById(R.id.imageButton5);
        fileName = path + "doggys_island/map_footer_icon_shop.png";
        drawableStart = new BitmapDrawable(resources,
                CommonMethod.loadScaledBitmap(fileName, activity.getScrollY()));

        fileName = path + "doggys_island/map_footer_icon_shop_select.png";
        drawableEnd = new BitmapDrawable(resources,
                CommonMethod.loadScaledBitmap(fileName, activity.getScrollY()));

        drawableList = createStateDrawable(drawableStart, drawableEnd);
        btn.setImageDrawable(drawableList);

        // Listeners are attached only after all five footer buttons and the arrow button have been
        // looked up above.
        setupListeners();
    }

    /**
     * Places the map-use text at the given top margin, 6dp from the left edge, with text size and
     * outline width scaled by activity.getScrollY(). Example: a factor of 1.5 gives text size 15
     * and outline 18.
     */
    private void addAttribution(int top) {
        String googleMapUse = resources.getString(R.string.doggys_google_map_use);

        OutlineTextView attribution = new OutlineTextView(getActivity());
        attribution.outlineColor = Color.argb(128, 255, 255, 255);
        attribution.outlineWidth = 12.0f * activity.getScrollY();
        attribution.setTextColor(Color.rgb(0, 0, 0));
        // The cast truncates, so a factor of 1.25 yields text size 12, not 12.5.
        attribution.setTextSize((int) (10.0f * activity.getScrollY()));
        attribution.setText(googleMapUse);

        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearParams.topMargin = top;
        linearParams.leftMargin = right;

        attribution.setLayoutParams(linearParams);

        rootLayout.addView(attribution);

        // The attribution is added after the menu frame, so it would cover it; these calls restore
        // the menu and then the footer as the topmost children, with the footer last so it ends on
        // top.
        menuFrame.bringToFront();
        footer.bringToFront();
    }

    /**
     * Unpressed buttons show the first drawable and pressed ones the second; the negative
     * attribute means "state_pressed is false".
     */
    private StateListDrawable createStateDrawable(Drawable drawableStart, Drawable drawableEnd) {
        StateListDrawable drawableList = new StateListDrawable();
        drawableList.addState(new int[]{-android.R.attr.state_pressed}, drawableStart);
        drawableList.addState(new int[]{android.R.attr.state_pressed}, drawableEnd);
        return drawableList;
    }

    /**
     * Builds the translucent side menu with a width of half of activity.getZoomLevel() in pixels,
     * truncated, and a height of navH, so it ends where the footer begins. It starts INVISIBLE,
     * which is the state toggleMenu tests before showing it.
     */
    private void addMenuFrame(int navH) {
        menuFrame = new FrameLayout(activity);

        menuFrame.setBackgroundColor(Color.argb(130, 255, 255, 255));

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                (int) (activity.getZoomLevel() * 0.5),
                navH
        );

        menuFrame.setLayoutParams(frameParams);
        menuFrame.setVisibility(View.INVISIBLE);

        rootLayout.addView(menuFrame);

        // Swallow touches so they do not reach the map below the menu
        menuFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Needs menuItems, which loadMenuItems filled earlier in onCreateView.
        initMenuList();

        footerTop = navH;
    }

    private void initMenuButton() {
        String path = AppPreferences.getInstance(activity.getApplicationContext()).getImageDirectory();

        String fileName = path + "doggys_island/map_btn_list.png";
        menuButton = rootLayout.findViewById(R.id.button_show_menu);

        menuButton.setImageBitmap(
                CommonMethod.loadScaledBitmap(fileName, activity.getScrollY())
        );

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only opens the menu; closing happens through map or ground-overlay clicks.
                toggleMenu(true);
            }
        });
    }

    private void initViews() {
        initFooter();
        initMenuButton();
    }

    /**
     * Either fine or coarse permission is enough to turn on the my-location layer; with neither
     * granted, the layer stays off without any prompt.
     */
    private void enableMyLocation() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {

            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Maps a category index to its header color. Indexes 0 to 3 get purple, orange, blue and red;
     * any other index, including negatives, gets gray.
     */
    private int colorForCategory(int id) {
        switch (id) {
            case 0:
                return colorPurple;
            case 1:
                return colorOrange;
            case 2:
                return colorBlue;
            case 3:
                return colorRed;
            default:
                return colorGray;
        }
    }

    /**
     * Loads the icon named map_number_<label>.png and scales it by activity.getScrollY() unless
     * the factor is exactly 1.0. Example: a 40x40 image with factor 1.5 becomes 60x60.
     */
    private BitmapDescriptor createMarkerIcon(ShopMapMarker item) {
        String path = AppPreferences.getInstance(activity.getApplicationContext()).getImageDirectory();
        String fileName = String.format("doggys_island/map_number_%s.png", item.getLabel());
        File file = new File(path + fileName);
        Bitmap bitmap  = DensityImageLoader.loadBitmap(file.getAbsolutePath());

        if (activity.getScrollY() != 1.0f) {
            bitmap = CommonMethod.resizeBitmap(bitmap,
                    bitmap.getWidth() * activity.getScrollY(),
                    bitmap.getHeight() * activity.getScrollY()
            );
        }

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Builds spots from the configured array, taking category, label, name and string-encoded
     * coordinates from each entry. A JSONException ends the loop and keeps the spots parsed before
     * the failing entry; a null array leaves the list empty.
     */
    private void loadSpots() {
        spots = new ArrayList<>();

        JSONArray locations = null;

        try {
            if (RootActivityImpl.mapConfig.getSpots() != null) {
                locations = RootActivityImpl.mapConfig.getSpots();

                int length = locations.length();

                for (int i = 0; i < length; i++) {
                    JSONObject location = locations.getJSONObject(i);

                    ShopMapMarker item = new ShopMapMarker();
                    item.setId(location.getInt("category"));
                    item.setLabel(location.getString("label"));
                    item.setName(location.getString("name"));
                    item.setLatitude(Double.parseDouble(location.getString("latitude")));
                    item.setLongitude(Double.parseDouble(location.getString("longitude")));

                    spots.add(item);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Produces a flat list for the adapter: for each category index i, a header row colored by
     * colorForCategory(i), followed by every spot whose category equals i. Example: with
     * categories ["A","B"], a spot with category 1 appears under B, and a spot with category 5
     * appears in no group.
     */
    private void loadMenuItems() {
        String structure = "doggys_island/map_menu_number_%s.png";

        String path = AppPreferences.getInstance(activity.getApplicationContext()).getImageDirectory();

        menuItems = new ArrayList<>();

        try {
            for (int i = 0; i < RootActivityImpl.mapConfig.getCategories().length(); ++i) {
                String category = RootActivityImpl.mapConfig.getCategories().getString(i);

                ShopListItem header = new ShopListItem();
                header.setKind(ShopListItem.ItemKind.CATEGORY);
                header.setTitle(category);
                // The id field carries a color here, not an identifier; content rows carry
                // colorLightGray the same way.
                header.setId(colorForCategory(i));

                menuItems.add(header);

                for (ShopMapMarker item : spots) {
                    if (item.getId() == i) {
                        ShopListItem content = new ShopListItem();

                        content.setKind(ShopListItem.ItemKind.CONTENT);

                        String fileName = String.format(structure, item.getLabel());
                        // Each content row holds the full path of its numbered menu icon, built
                        // with the same label that createMarkerIcon uses for map markers.
                        fileName = path + fileName;

                        content.setUrl(fileName);
                        content.setTitle(item.getName());
                        content.setId(colorLightGray);

                        menuItems.add(content);
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Fills the menu frame with a vertical list that uses a custom divider drawable;
     * requireNonNull makes a missing drawable fail here rather than later inside the decoration.
     */
    private void initMenuList() {
        menuList = new RecyclerView(activity);

        menuList.setHasFixedSize(true);

        menuLayoutManager = new LinearLayoutManager(activity);
        menuList.setLayoutManager(menuLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                menuList.getContext(),
                new LinearLayoutManager(getActivity()).getOrientation()
        );

        Drawable drawable = Objects.requireNonNull(
                androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.doggys_memu_divider)
        );

        dividerItemDecoration.setDrawable(drawable);
        menuList.addItemDecoration(dividerItemDecoration);

        menuAdapter = new MenuAdapter(activity, menuItems);
        menuList.setAdapter(menuAdapter);

        menuFrame.addView(menuList);
    }

    /**
     * Moves the map's zoom controls to the top end corner, 60dp from the top and 12dp from the
     * end, by walking the map fragment's own view tree. Any failure along that path is printed and
     * the controls keep their default place.
     */
    private void adjustZoomControls() {
        try {
            int googleMapID = 1;
            ViewGroup googleMap = (ViewGroup) mapFragment.getView().findViewById(googleMapID).getParent();

            View zoomControls = googleMap.getChildAt(4);

            RelativeLayout.LayoutParams zoomLayout = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
            zoomLayout.addRule(RelativeLayout.ALIGN_PARENT_END);
            zoomLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Passing 0 removes the start-alignment rule so that it does not compete with the end
            // rule.
            zoomLayout.addRule(RelativeLayout.ALIGN_PARENT_START, 0);

            int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, resources.getDisplayMetrics());
            zoomLayout.setMargins(0, marginTop, 0, 0);

            int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics());
            zoomLayout.setMarginEnd(marginRight);

            zoomControls.setLayoutParams(zoomLayout);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ignored until the first location result has set locationReady; after that it asks the host
     * to open the move_web screen with the URL and an ACCESS flag of "1".
     */
    private void openMoveUrl(String url) {
        if (!locationReady) { return; }

        Bundle params = new Bundle();
        params.putString("MOVE_URL", url);
        params.putString("ACCESS", "1");
        fragmentCallback.requestTransition(fragmentName, "move_web", params);
    }

    private void setupListeners() {
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow button shows or hides the lower footer row; menuOpen mirrors its
                // visibility.
                menuOpen = !menuOpen;

                int visibility = menuOpen ? View.VISIBLE : View.GONE;
                footerBottom.setVisibility(visibility);

                // Decides the target from the current rotation: exactly 180 turns back to 0, and
                // anything else, including a value caught mid-animation such as 90, goes to 180.
                float endAngle = (arrowButton.getRotation() == 180f) ? 0f : 180f;

                arrowButton.animate()
                        .rotation(endAngle)
                        .setInterpolator(new AccelerateDecelerateInterpolator());

                // After the footer changes size, the menu height is reset to the footer's new top.
                // This listener removes itself after its first callback.
                footerBottom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        footerBottom.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        int navH = footer.getTop();
                        setMenuHeight(navH);
                    }
                });
            }
        });

        ImageButton btn;

        btn = rootLayout.findViewById(R.id.imageButton1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Footer button n opens link URL n-1; the length check makes a button do nothing
                // when the configured list is shorter than its index.
                if (0 < RootActivityImpl.mapConfig.getLinkUrls().length()) {
                    try {
                        String moveUrl = RootActivityImpl.mapConfig.getLinkUrls().getString(0);
                        openMoveUrl(moveUrl);
                    } catch (JSONException e) {
                    }
                }
            }
        });

        btn = rootLayout.findViewById(R.id.imageButton2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (1 < RootActivityImpl.mapConfig.getLinkUrls().length()) {
                    try {
                        String moveUrl = RootActivityImpl.mapConfig.getLinkUrls().getString(1);
                        openMoveUrl(moveUrl);
                    } catch (JSONException e) {
                    }
                }
            }
        });

        btn = rootLayout.findViewById(R.id.imageButton3);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (2 < RootActivityImpl.mapConfig.getLinkUrls().length()) {
                    try {
                        String moveUrl = RootActivityImpl.mapConfig.getLinkUrls().getString(2);
                        openMoveUrl(moveUrl);
                    } catch (JSONException e) {
                    }
                }
            }
        });

        btn = rootLayout.findViewById(R.id.imageButton4);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (3 < RootActivityImpl.mapConfig.getLinkUrls().length()) {
                    try {
                        String moveUrl = RootActivityImpl.mapConfig.getLinkUrls().getString(3);
                        openMoveUrl(moveUrl);
                    } catch (JSONException e) {
                    }
                }
            }
        });

        btn = rootLayout.findViewById(R.id.imageButton5);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (4 < RootActivityImpl.mapConfig.getLinkUrls().length()) {
                    try {
                        String moveUrl = RootActivityImpl.mapConfig.getLinkUrls().getString(4);
                        openMoveUrl(moveUrl);
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }

    /**
     * Shows or hides the menu frame with a slide animation. Show returns early if the frame is
     * already VISIBLE and sets visibility when the animation starts; hide returns early if it is
     * already INVISIBLE and sets visibility when the animation ends. While an exit animation runs,
     * the frame is still VISIBLE, so a show request at that moment is ignored.
     */
    private void toggleMenu(boolean isShow) {
        if (isShow) {
            if (menuFrame.getVisibility() == View.VISIBLE) { return; }

            menuAnimation = AnimationUtils.loadAnimation(activity, R.anim.doggys_menu_slide_left_enter);

            menuAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    menuFrame.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            if (menuFrame.getVisibility() == View.INVISIBLE) { return; }

            menuAnimation = AnimationUtils.loadAnimation(activity, R.anim.doggys_menu_slide_left_exit);

            menuAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuFrame.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        menuFrame.startAnimation(menuAnimation);
    }

    /**
     * Keeps the current width and replaces only the height, so the menu's bottom follows the
     * footer top after the footer row is shown or hidden.
     */
    private void setMenuHeight(int navH) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                menuFrame.getWidth(),
                navH
        );

        menuFrame.setLayoutParams(layoutParams);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        // Zoom is limited to the range 18 to 20; the initial camera below uses 19, inside that
        // range.
        googleMap.setMinZoomPreference(18.0f);
        googleMap.setMaxZoomPreference(20.0f);

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // With MAP_TYPE_NONE no base map is drawn, so the tile overlay added below is the only
        // background.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

        googleMap.setOnGroundOverlayClickListener(this);
        googleMap.setOnMapClickListener(this);

        addMarkers();

        // Default corners used when the config lookup throws; each value is read in turn, so if
        // the southwest latitude succeeds and a later read throws, that one latitude comes from
        // config and the rest keep these defaults.
        double swLat = 35.62114334106445f;
        double swLng = 140.27197265625f;
        double neLat = 35.62477111816406f;
        double neLng = 140.27638244628906f;

        try {
            swLat = RootActivityImpl.mapConfig.getSouthwest().getDouble(0);
            swLng = RootActivityImpl.mapConfig.getSouthwest().getDouble(1);

            neLat = RootActivityImpl.mapConfig.getNortheast().getDouble(0);
            neLng = RootActivityImpl.mapConfig.getNortheast().getDouble(1);
        } catch (JSONException e) {
        }

        LatLng swLatLng = new LatLng(swLat, swLng);
        LatLng neLatLng = new LatLng(neLat, neLng);

        // Fixed starting centre for the camera before any location fix;
        // setLatLngBoundsForCameraTarget keeps later camera targets inside bounds.
        LatLng centerPosition = new LatLng(35.62303161621094f, 140.27334594726562f);
        bounds = new LatLngBounds(swLatLng, neLatLng);
        googleMap.setLatLngBoundsForCameraTarget(bounds);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                centerPosition, 19.0f
        ));

        // Builds each 256x256 tile URL by substituting {zoom}, {x} and {y} in the configured
        // template. Example: "tiles/{zoom}/{x}/{y}.png" at zoom 19, x 3, y 5 becomes
        // "tiles/19/3/5.png".
        UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {

            @Override
            public synchronized URL getTileUrl(int x, int y, int zoom) {
                String url = RootActivityImpl.mapConfig
                        .getTileUrlTemplate()
                        .replace("{zoom}", String.valueOf(zoom))
                        .replace("{x}", String.valueOf(x))
                        .replace("{y}", String.valueOf(y));

                try {
                    return new URL(url);
                } catch (MalformedURLException e) {
                    // A template that does not form a valid URL ends the tile request with an
                    // AssertionError instead of returning null.
                    throw new AssertionError(e);
                }
            }
        };

        tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(tileProvider));

        adjustZoomControls();

        // Bottom padding equal to the footer height shifts the map's controls and its visual
        // centre above the footer.
        int navH = footer.getHeight();
        googleMap.setPadding(0, 0, 0, navH);

        // a fix is checked against the bounds and moves the map, both set here
        locationTracker.startLocationUpdates();
    }

    @Override
    public void onGroundOverlayClick(GroundOverlay groundOverlay) {
        // Tapping the map or a ground overlay closes the side menu if it is open.
        toggleMenu(false);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        toggleMenu(false);
    }

    /**
     * Stops location updates while paused. onResume restarts them if no fix has arrived yet.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (locationTracker != null) {
            locationTracker.stopLocationUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.clearPendingFlag();
        activity.setFragmentVisible(false);
        // googleMap must be set so that bounds exist before a fix is checked; until onMapReady has
        // run, it starts the updates itself.
        if (locationTracker != null && googleMap != null && !locationReady) {
            locationTracker.startLocationUpdates();
        }
        if (activity.fragmentV2 != null) {
            activity.fragmentV2.setLeftNavIcon(0);
            activity.fragmentV2.setLeftClickListener(0);
            activity.fragmentV2.setRightNavIcon(2);
            activity.fragmentV2.setRightClickListener(2);
        }
    }

    @Override
    public void onLocationResult(LocationResult result) {
        // A null result leaves the loading dialog on and tracking running, so only a non-null
        // result ends the wait.
        if (result == null) { return; }

        activity.showLoadingDialog(false);

        lastLocation = result.getLastLocation();

        // A fix inside the configured rectangle turns on the my-location layer and centres the
        // camera on it at zoom 19; a fix outside leaves the camera alone and shows the
        // out-of-range alert with an empty title.
        final boolean isInsideGround = isInBounds(lastLocation);

        if (isInsideGround) {
            enableMyLocation();

            LatLng pos = new LatLng(
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude());

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 19.0f));
        } else {
            String message = resources.getString(R.string.doggys_out_of_range_error);
            String title = resources.getString(R.string.dialog_button_ok);

            CommonMethod.showAlertDialog(activity, "", message, title);
        }
        // Reached on both branches, so a single non-null result unlocks the footer links and ends
        // tracking, wherever the user is.
        locationReady = true;
        locationTracker.stopLocationUpdates();
    }
}
