/*
 * Drives the area navigation map from the home screen: find the DOGGYS_NAVI button, navigate
 * through it, and inspect the map fragment, its side menu, its zoom controls and its footer. A
 * fine-location permission and a mocked fused fix are set before the map opens, so the map can
 * turn on its location layer when it becomes ready. The GoogleMap is taken through getMapAsync
 * into a one-cell array, and every step waits with waitFor until the shown fragment or the map
 * reaches the state under test.
 */
package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.ui.NavigationButton;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;
import jp.gartador.yuzen.fragment.WebPageFragment;

/** The area navigation map of the home screen's DOGGYS_NAVI button: its spots, the user's position and the footer links. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NaviMapTest extends ContentScreens {

    /**
     * Depth-first search of the view tree: it returns the first NavigationButton whose moveType is
     * MOVE_DOGGYS_NAVI, or null when none is found under v.
     */
    static NavigationButton naviButton(View v) {
        if (v instanceof NavigationButton && ((NavigationButton) v).moveType == NavigationButton.MoveType.MOVE_DOGGYS_NAVI) return (NavigationButton) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NavigationButton b = naviButton(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void mapListsTheSpotsCentresOnTheUserAndOpensAFooterLink() throws Exception {
        RootActivityImpl activity = launch();
        // Granted before the map opens, so it is allowed to enable its my-location layer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the device has a fix inside the area before the map is open
        Location here = new Location("fused");
        here.setLatitude(35.6230);
        here.setLongitude(140.2735);
        LocationServices.getFusedLocationProviderClient(activity).setMockLocation(here);
        // The home view and its button are built asynchronously, so navigating earlier would find
        // no button.
        waitFor(() -> screen(activity).getView() != null && naviButton(screen(activity).getView()) != null);
        activity.navigate("TopFragment", naviButton(screen(activity).getView()));
        waitFor(() -> screen(activity) instanceof NaviMapFragment && text(activity, "Big dog run") != null);
        // A one-cell array lets the lambda below hand the map out, since a lambda cannot assign a
        // local variable.
        GoogleMap[] map = new GoogleMap[1];
        SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(m -> map[0] = m);
        // The test goes on only once the map is delivered and its type reads MAP_TYPE_NONE.
        waitFor(() -> map[0] != null && map[0].getMapType() == GoogleMap.MAP_TYPE_NONE);
        // the side menu: each category of map_config.json with its spots
        assertNotNull(text(activity, "Dog run"));
        assertNotNull(text(activity, "Island hotel"));
        // the map's zoom controls are moved to its top end corner
        android.widget.RelativeLayout.LayoutParams zoom = (android.widget.RelativeLayout.LayoutParams)
                ((ViewGroup) mapFragment.getView().findViewById(1).getParent()).getChildAt(4).getLayoutParams();
        assertTrue(zoom.getRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP) != 0);
        // The 60 dp top margin is converted to pixels and rounded, e.g. 120 px at density 2.0.
        assertEquals(Math.round(60 * activity.getResources().getDisplayMetrics().density), zoom.topMargin);

        // the fix, once the map is ready, turns the my-location layer on and centres on it
        waitFor(() -> map[0].isMyLocationEnabled());
        // The camera must be centred on the mocked fix, to within 1e-6 degrees of latitude.
        assertEquals(35.6230, map[0].getCameraPosition().target.latitude, 1e-6);

        // a footer button without a link URL does nothing; the first one opens its page
        screen(activity).getView().findViewById(R.id.imageButton3).performClick();
        // The screen staying on NaviMapFragment is the only sign that the unlinked button did
        // nothing.
        assertTrue(screen(activity) instanceof NaviMapFragment);
        screen(activity).getView().findViewById(R.id.imageButton1).performClick();
        waitFor(() -> screen(activity) instanceof WebPageFragment);
        // The first footer button passes its link URL to WebPageFragment under MOVE_URL.
        assertEquals("https://localhost:18443/web/shop.html", screen(activity).getArguments().getString("MOVE_URL"));
    }
}
