/*
 * Builds a road-service screen where the user picks a position on a Google map and types a short
 * description, then hands both to the next screen. onCreate loads the last known location into the
 * shared latitude and longitude fields, and setupViews uses them to show either the map or an
 * error banner. Map taps overwrite those fields and move the marker, and the guide button sends
 * whatever they hold at click time. If both location providers are off, a dialog offers the system
 * settings. On return, onResume retries the location after a delay and rebuilds the views through
 * mapReadyCallback.
 */
package roadservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.LastLocationProvider;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * getMapAsync(this) in setupViews delivers the map to onMapReady below, while the retry after the
 * settings screen uses the separate mapReadyCallback field instead.
 */
public class RoadServiceMapFragment extends AbstractCommonFragment implements OnMapReadyCallback {

	RelativeLayout rootView; // ルートView
	RootActivityImpl activity;
	Resources resources;
	MapView mapView;
	GoogleMap googleMap;
	FrameLayout contentFrame; //コンテントフレーム
	Geocoder geocoder;
	/**
	 * Holds the result of the most recent geocoder lookup; each map tap or map-ready pass
	 * overwrites it.
	 */
	List<Address> addresses;
	private LastLocationProvider locationProvider;
	private Location lastLocation;
	/**
	 * Zero in either field is read as "no location". loadLastLocation and map taps write these
	 * fields, and the guide button reads them.
	 */
	public double latitude = 0, longitude = 0;
	Bundle arguments;
	ImageView errorImage;
	/**
	 * Set when the user opens the location settings from the dialog, and cleared the next time
	 * onResume sees it, so the delayed retry runs once per visit.
	 */
	boolean returnedFromSettings = false;

	/**
	 * 現在地を再取得する
	 */
	public void loadLastLocation() {
		// A new provider is created on every call. When it has no last fix, both coordinates fall
		// back to 0.
		locationProvider = new LastLocationProvider(getContext());
		lastLocation = locationProvider.getLastLocation();

		if (lastLocation != null) {
			latitude = lastLocation.getLatitude();
			longitude = lastLocation.getLongitude();
		} else {
			latitude = 0;
			longitude = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenName = "RoadServiceMapCommonFragment";
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		arguments = getArguments();
		// The loading dialog shown here is hidden at the end of onCreateView, once its views are
		// built.
		activity.showLoadingDialog(true);
		geocoder = new Geocoder(getActivity(), Locale.getDefault());
		// Loaded before onCreateView so that setupViews already knows whether to show the map or
		// the error banner.
		loadLastLocation();
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are built when there is no saved state, or on a restore when this instance has no
        // view yet. Otherwise rootView and mapView keep whatever this instance already held.
        if(savedInstanceState == null || rootView == null){
			rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_road_service_map, null);
			rootView.setBackgroundColor(Color.WHITE);
			ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
			contentFrame = (FrameLayout)scrollView.findViewById(R.id.road_service_frame); //コンテントフレーム
			mapView = (MapView) rootView.findViewById(R.id.mapview);
			setupViews();
			// Runs after the views exist, so the settings dialog appears over a screen already
			// showing the map or the banner.
			checkLocationEnabled();
			activity.showLoadingDialog(false);
        }
		// MapView needs the host lifecycle forwarded to it, so this runs even when the existing
		// views are reused.
		mapView.onCreate(savedInstanceState);
        return rootView;
    }

    /**
     * 画面構築
     */
    public void setupViews(){

		//FrameLayoutを生成
		FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentFrame.setLayoutParams(layoutparams);

        // アラートバー部分
        Bitmap header = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_bar.png").getAbsolutePath());

        //画像のサイズを変更
        if(activity.getScrollY() != 1){
            // Scaling is skipped when the factor from getScrollY() is exactly 1. For example, a
            // 100×40 bitmap with a factor of 2 becomes 200×80.
            header = CommonMethod.scaleBitmap(header, header.getWidth()  * activity.getScrollY(), header.getHeight()  * activity.getScrollY());
        }

        ImageView navi = new ImageView(getActivity());
        navi.setImageBitmap(header);

        // The width comes from getZoomLevel() truncated to int, and the height is the scaled
        // bitmap's height, so the bar keeps its scaled height but is stretched or shrunk
        // horizontally.
        FrameLayout.LayoutParams paramsH = new FrameLayout.LayoutParams((int)activity.getZoomLevel(),header.getHeight());
        paramsH.gravity = Gravity.CENTER_HORIZONTAL;
        navi.setLayoutParams(paramsH);
        contentFrame.addView(navi);

        // テキストのバナー
        TextView text = new TextView(getActivity());
        text.setText(R.string.title_road_service);
		// The base size of 16 is multiplied by the same factor used for the bitmaps, e.g. 32 at a
		// factor of 2.
		text.setTextSize(16 * activity.getScrollY());
		text.setTextColor(Color.rgb(47, 47, 47));
        text.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams paramsT = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsT.gravity = Gravity.CENTER_HORIZONTAL;
        // Children of contentFrame are stacked only by top margins, each a fraction of
        // getZoomLevel(). With 1080, the title sits at 140, the map or banner at 237, the search
        // bar at 1155 and the guide button at 1339.
        paramsT.topMargin = (int)(activity.getZoomLevel() *0.13);
        text.setLayoutParams(paramsT);
        contentFrame.addView(text);

        // エラーバナー
        Bitmap errorBanner = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_error.png").getAbsolutePath());

        //画像のサイズを変更
        if(activity.getScrollY() != 1){
            errorBanner = CommonMethod.scaleBitmap(errorBanner, errorBanner.getWidth()  * activity.getScrollY(), errorBanner.getHeight()  * activity.getScrollY());
        }
        // The map gets the error banner's scaled height and the same top margin, so the two share
        // one slot and only one is visible at a time.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, errorBanner.getHeight());
        layout.topMargin = (int) (activity.getZoomLevel() * 0.22);
		mapView.setLayoutParams(layout);

		errorImage = new ImageView(getActivity());
		errorImage.setImageBitmap(errorBanner);
		FrameLayout.LayoutParams errorLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		errorLayout.topMargin = (int) (activity.getZoomLevel() * 0.22);
		errorImage.setLayoutParams(errorLayout);
		contentFrame.addView(errorImage);

		// A fix with either coordinate exactly 0 counts as missing. Only when both are nonzero is
		// the map requested; onMapReady then places the marker.
		if(latitude != 0 && longitude != 0) {
			mapView.getMapAsync(this);
			mapView.setVisibility(View.VISIBLE);
			errorImage.setVisibility(View.GONE);
		} else {
			errorImage.setVisibility(View.VISIBLE);
			mapView.setVisibility(View.GONE);
		}

		//FrameLayoutを生成
        FrameLayout frameLayout = new FrameLayout(getActivity());
		FrameLayout.LayoutParams headerLayoutparams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		frameLayout.setLayoutParams(headerLayoutparams);

		//検索窓のレイアウト
        FrameLayout linearLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams mapSearch = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mapSearch.topMargin = (int) (activity.getZoomLevel() * 1.07);
        mapSearch.gravity = Gravity.CENTER_HORIZONTAL;
        linearLayout.setLayoutParams(mapSearch);

        // 検索窓
        Bitmap search = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommonCommon() + "roadservice/roadservice_input.png").getAbsolutePath());

        //画像のサイズを変更
        if(activity.getScrollY() != 1){
            search = CommonMethod.scaleBitmap(search, search.getWidth()  * activity.getScrollY(), search.getHeight()  * activity.getScrollY());
        }

        ImageView searchBar = new ImageView(getActivity());
        searchBar.setImageBitmap(search);
        FrameLayout.LayoutParams searchLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        searchBar.setLayoutParams(searchLayout);
		linearLayout.addView(searchBar);

        final EditText e = new EditText(getActivity());
        e.setInputType(InputType.TYPE_CLASS_TEXT);
		e.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        e.setLines(1);
        e.setBackground(null);
        e.setHint(R.string.road_service_input);
        // Input stops at 40 characters. Typing or pasting beyond that is cut off by the filter.
        e.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)}); //最大限界の文字数を設定
        e.setTextSize(14 * activity.getScrollY());
        e.setHintTextColor(Color.rgb(151, 151, 151));
        e.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter on key-down is consumed: it darkens the hint and hides the keyboard.
                // Every other key returns false, so the EditText handles it normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        e.setHintTextColor(Color.rgb(34, 34, 34));
                        //キーボードを隠す処理
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        SpannableStringBuilder sps = (SpannableStringBuilder)e.getText();
                        String text = e.getText().toString();
                        e.setText(text);
                        return true;
                    }
                }
                return false;
            }
        });

		// The field is 0.9 of getZoomLevel() wide and inset by 0.035 of it, placing it over the
		// search bar image.
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)(activity.getZoomLevel() * 0.9), LayoutParams.WRAP_CONTENT);
		fl.gravity = Gravity.CENTER_VERTICAL;
        fl.leftMargin = (int)(activity.getZoomLevel() * 0.035);
		e.setLayoutParams(fl);
        linearLayout.addView(e);

		//検索バーを追加
		frameLayout.addView(linearLayout);

		//マップ案内ボタン

        Bitmap mapGuide = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "roadservice/roadservice_map_btn_next.png").getAbsolutePath());

        //画像のサイズを変更
        if(activity.getScrollY() != 1){
            mapGuide = CommonMethod.scaleBitmap(mapGuide, mapGuide.getWidth()  * activity.getScrollY(), mapGuide.getHeight()  * activity.getScrollY());
        }

        //案内ボタン
        final ImageView mapGuideButton = new ImageView(getActivity());
        mapGuideButton.setImageBitmap(mapGuide);
        FrameLayout.LayoutParams gLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        gLayout.gravity = Gravity.CENTER_HORIZONTAL;
        gLayout.topMargin = (int) (activity.getZoomLevel() * 1.24);
        gLayout.bottomMargin = (int) (activity.getZoomLevel() * 0.1);

        //画面サイズの問題で下にマージンを設定する
        if(activity.getZoomLevel() == 768 || activity.getZoomLevel() == 480){
            gLayout.bottomMargin = (int) (activity.getZoomLevel() * 0.16);
        }

        mapGuideButton.setLayoutParams(gLayout);
        mapGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are read at click time, so they reflect the last map tap if there
                // was one. A tap at 35.5, 139.25 gives POSITION "35.5,139.25".
                arguments.putString("ADDRESS_DESCRIPTION", e.getText().toString());
                arguments.putString("POSITION", latitude + "," + longitude);
                activity.navigateTo(screenName, "move_road_service_input_common", arguments);
            }
        });
		frameLayout.addView(mapGuideButton);

		//コンテントフレームにフレームを追加
		contentFrame.addView(frameLayout);
    }

	/**
	 * Fragmentが破棄された際に呼び出される
	 */
	@Override
	public void onDestroy() {
		// Clearing rootView here is what the delayed settings-return task checks, so that task
		// does not touch views of a destroyed fragment.
		if(rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Forwards the start event to the MapView, matching the onCreate and onResume forwarding.
		mapView.onStart();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		MapsInitializer.initialize(getContext());
		// A one-element array lets the tap listener write the address. It is shared by all taps on
		// this map, so if a lookup fails or finds nothing, the marker keeps the previous address,
		// or null before any success.
		final String [] location = {null};
		this.googleMap = googleMap;

		// マップの表示タイプを通常の地図に
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Each tap clears every marker, stores the tapped point in latitude and longitude,
		// geocodes it, and re-centres the camera on it.
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				//マーカー一旦消去
				RoadServiceMapFragment.this.googleMap.clear();
				//マップタップした場所の経度、緯度を取得し緯度経度から住所を取得
				try {
					latitude = latLng.latitude; // 緯度
					longitude = latLng.longitude; // 経度
					// Asks for at most one address. An IOException is only printed, and the marker
					// is still added afterwards.
					addresses = geocoder.getFromLocation(latitude, longitude, 1);

					if(addresses.size() > 0) {
						location[0] = addresses.get(0).getAddressLine(0);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				//マーカーを追加
				RoadServiceMapFragment.this.googleMap.addMarker(new MarkerOptions()
						.position(latLng)
						.title("Location")
						.snippet(location[0]));
				//マップの中心をマーカーの位置にセット
				CameraPosition cameraPosition =
						CameraPosition.builder()
								.target(latLng)
								.zoom(15)
								.bearing(0)
								.build();
				// Jumps straight to zoom 15 with bearing 0 centred on the tap, without animation.
				RoadServiceMapFragment.this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		});
		try {
			// The first lookup uses the coordinates from loadLastLocation, so the initial marker
			// snippet is that position's first address line.
			addresses = geocoder.getFromLocation(latitude, longitude, 1);

			if(addresses.size() > 0) {
				location[0] = addresses.get(0).getAddressLine(0);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		googleMap.addMarker(new MarkerOptions()
				.position(new LatLng(latitude, longitude))
				.title("Location")
				.snippet(location[0]));


		// カメラズームを飛ばさず動かしたい場合はこれを指定
		CameraPosition cameraPosition =
				CameraPosition.builder()
						.target(new LatLng(latitude, longitude))
						.zoom(15)
						.bearing(0)
						.build();

		// Centres on the loaded location at zoom 15 without animation, so the map opens on the
		// marker.
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		if(activity != null) {
			// Runs on every resume, together with resetting callAttempts to 7, before the
			// navigation icons are set.
			activity.clearPendingFlag();
			activity.callAttempts = 7;
			if (activity.fragmentV2 != null) {
				// A non-negative leftNavIndex or rightNavIndex selects that icon and listener for
				// slot 0 or 1. Otherwise the default left (1) or right (2) icon is used.
				if (leftNavIndex >= 0) {
					activity.fragmentV2.setNavIcon(leftNavIndex, 0);
					activity.fragmentV2.setNavClickListener(leftNavIndex, 0);
				} else {
					activity.fragmentV2.setLeftNavIcon(1);
					activity.fragmentV2.setLeftClickListener(1);
				}
				if (rightNavIndex >= 0) {
					activity.fragmentV2.setNavIcon(rightNavIndex, 1);
					activity.fragmentV2.setNavClickListener(rightNavIndex, 1);
				} else {
					activity.fragmentV2.setRightNavIcon(2);
					activity.fragmentV2.setRightClickListener(2);
				}
			}
			if(activity.mainFragment != null) {
				activity.setFragmentVisible(true);
			}

			// 位置情報設定画面から帰ってきた場合
			if(returnedFromSettings) {
				returnedFromSettings = false;
				// The loading dialog covers the wait of 7 × 1000 = 7000 ms before the location is
				// read again, giving the newly enabled provider time to produce a fix.
				activity.showLoadingDialog(true);
				new Handler().postDelayed(new Runnable() {
					public void run () {
						// Returns early if onDestroy already ran during the wait, hiding the
						// dialog so it is not left on screen.
						if (rootView == null) {
							activity.showLoadingDialog(false);
							return;
						}
						loadLastLocation();
						if(latitude != 0 && longitude != 0) {
							mapView.setVisibility(View.VISIBLE);
							errorImage.setVisibility(View.GONE);
							// Uses mapReadyCallback rather than this, so that after placing the
							// marker the views are rebuilt with the new location.
							mapView.getMapAsync(mapReadyCallback);
						} else {
							mapView.setVisibility(View.GONE);
							errorImage.setVisibility(View.VISIBLE);
						}
						activity.showLoadingDialog(false);
					}
				}, 7*1000);
			}

			if (activity != null && activity.fragmentV2 != null) {
				// The background task starts only when fragmentV2 exists.
				activity.startBackgroundTask(true);
			}
		}
	}

	/**
	 * Does the same map setup, tap handling and initial marker as onMapReady, then rebuilds the
	 * content views.
	 */
	OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
		@Override
		public void onMapReady(final GoogleMap googleMap) {

			MapsInitializer.initialize(getContext());
			final String [] location = {null};
			RoadServiceMapFragment.this.googleMap = googleMap;

			// マップの表示タイプを通常の地図に
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					//マーカー一旦消去
					RoadServiceMapFragment.this.googleMap.clear();

					//マップタップした場所の経度、緯度を取得し緯度経度から住所を取得
					try {
						latitude = latLng.latitude; // 緯度
						longitude = latLng.longitude; // 経度
						addresses = geocoder.getFromLocation(latitude, longitude, 1);

						if(addresses.size() > 0) {
							location[0] = addresses.get(0).getAddressLine(0);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					//マーカーを追加
					RoadServiceMapFragment.this.googleMap.addMarker(new MarkerOptions()
							.position(latLng)
							.title("Location")
							.snippet(location[0]));
					//マップの中心をマーカーの位置にセット
					CameraPosition cameraPosition =
							CameraPosition.builder()
									.target(latLng)
									.zoom(15)
									.bearing(0)
									.build();
					RoadServiceMapFragment.this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
			});
			try {
				addresses = geocoder.getFromLocation(latitude, longitude, 1);

				if(addresses.size() > 0) {
					location[0] = addresses.get(0).getAddressLine(0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			googleMap.addMarker(new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.title("Location")
					.snippet(location[0]));


			// カメラズームを飛ばさず動かしたい場合はこれを指定
			CameraPosition cameraPosition =
					CameraPosition.builder()
							.target(new LatLng(latitude, longitude))
							.zoom(15)
							.bearing(0)
							.build();

			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			// setupViews runs after the marker and camera are set, and uses the latitude and
			// longitude already loaded. The views of the earlier build go first; the layout's map
			// view (the frame's first child) stays.
			contentFrame.removeViews(1, contentFrame.getChildCount() - 1);
			// When a location exists, setupViews again calls getMapAsync(this), so onMapReady then
			// runs on the same map, setting the tap listener and marker once more.
			setupViews();
		}
	};

	/**
	 *  gpsの有効化をチェックする
	 */
	public void checkLocationEnabled() {
		// Each provider check sits in its own try block. If a check throws, its flag stays false,
		// which counts the same as a disabled provider.
		LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

		// GPSプロバイダーの情報を取得
		boolean isGpsEnabled = false;
		try {
			isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception e) {

		}

		// ネットワークプロバイダーの情報を取得
		boolean isNetworkEnabled = false;
		try {
			isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception e) {

		}

		// The dialog appears only when both GPS and network providers are off. If either is on,
		// nothing is shown.
		if(!isGpsEnabled && !isNetworkEnabled) {
			// GPSが無効の場合
			String title = resources.getString(R.string.dialog_confirm);
			String message = resources.getString(R.string.zuttoride_enable_location);
			String positive = resources.getString(R.string.button_location_on);
			String negative = resources.getString(R.string.button_location_off);

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(message);
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					getContext().startActivity(intent);
					// The flag is set after the settings activity starts, so the next onResume, on
					// returning from settings, runs the delayed location retry.
					returnedFromSettings = true;
				}
			});
			// Declining only closes the dialog, leaving the screen in whatever map or banner state
			// setupViews chose.
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.show();
		}
	}
}
