/*
 * Drives the bike log-in and bike screens end to end under Robolectric, each test starting the app
 * with startApp and most of them logging in through logIn, which opens the log-in screen with the
 * MOVE_ZRMARKET command. Results are read from the static lists on RootActivityImpl (vehicleList,
 * maintenanceStatus) and from AppPreferences, so each assertion comes after an await on the screen
 * that loads them. Several tests press back before a delayed build has run and then call
 * finishBackgroundWork, so the posted build meets a screen that is already gone and the app must
 * keep running.
 */
package app.mybike;

import static app.fragment.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;

/** My bike (Zuttoride Market) log-in, the bike cards, a bike's garage, hiding a bike. */
@RunWith(RobolectricTestRunner.class)
public class MyBikeJobTest extends ContentScreens {

    /**
     * Fills the first of the two text fields with the login and the second with the password, then
     * taps the button that buttonNear finds beside the password field. It returns right after the
     * tap, so callers await the screen that follows.
     */
    static void logIn(RootActivityImpl activity, String login, String password) {
        press(activity, "MOVE_ZRMARKET,");
        await(() -> shown(activity) instanceof MybikeLoginFragment);
        List<EditText> inputs = fields(activity, 2);
        inputs.get(0).setText(login);
        inputs.get(1).setText(password);
        buttonNear(inputs.get(1)).performClick();
    }

    @Test
    public void riderRefusedOnceLogsInAndABikesHistoryShowsThatBike() {
        RootActivityImpl activity = startApp();
        logIn(activity, "rider01", "nope");
        // The "nope" password keeps the log-in screen in place, and the wait holds until its error
        // view is shown.
        await(() -> shown(activity) instanceof MybikeLoginFragment && ((MybikeLoginFragment) shown(activity)).errorView.isShown());
        assertEquals(activity.getString(R.string.error_mybike_login), ((MybikeLoginFragment) shown(activity)).errorView.getText().toString());
        // the same button takes the next tap
        List<EditText> inputs = fields(activity, 2);
        inputs.get(1).setText("pass0101");
        buttonNear(inputs.get(1)).performClick();
        // Two history buttons mean both bike cards are built, which matches the two vehicles
        // asserted next.
        await(() -> shown(activity) instanceof MyCarDataFragment && views(shown(activity).getView(), android.view.View.class).stream()
                .filter(v -> v.getId() == R.id.img_button_history).count() == 2);
        assertEquals(2, RootActivityImpl.vehicleList.getVehicles().size());

        // the second bike's history button, tapped at its centre (the transfer banner lies below the cards): that bike's maintenance
        ((MyCarDataFragment) shown(activity)).viewPager.setCurrentItem(1, false);
        // Takes the second history button in view order with skip(1), after the pager has moved to
        // page 1 without animation.
        jp.gartador.yuzen.fragment.ContentScreens.tapAt(views(shown(activity).getView(), android.view.View.class).stream()
                .filter(v -> v.getId() == R.id.img_button_history).skip(1).findFirst().get());
        await(() -> shown(activity) instanceof MyGarageFragment);
        // The garage of the second bike holds exactly one maintenance record.
        assertEquals(1, RootActivityImpl.maintenanceStatus.getMaintenanceRecords().size());
        assertEquals("バッテリー交換", RootActivityImpl.maintenanceStatus.getMaintenanceRecords().get(0).getName());
    }

    @Test
    public void backAtOnceFromTheLogInLeavesTheAppRunning() throws Exception {
        RootActivityImpl activity = startApp();
        press(activity, "MOVE_ZRMARKET,");
        await(() -> shown(activity) instanceof MybikeLoginFragment);
        activity.onBackPressed(); // the device's back key, before the log-in's form is built
        await(() -> !(shown(activity) instanceof MybikeLoginFragment));
        // the form's build, posted after its 0.7 s wait, finds the screen gone
        finishBackgroundWork();
    }

    @Test
    public void backAtOnceFromTheBikeCardsLeavesTheAppRunning() throws Exception {
        RootActivityImpl activity = startApp();
        logIn(activity, "rider01", "pass0101");
        await(() -> shown(activity) instanceof MyCarDataFragment);
        activity.onBackPressed(); // before the cards are built (0.4 s)
        await(() -> !(shown(activity) instanceof MyCarDataFragment));
        finishBackgroundWork();
        // The loading view must end hidden even though the cancelled build never ran on a live
        // screen.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    @Test
    public void backAtOnceFromABikesGarageLeavesTheAppRunning() throws Exception {
        RootActivityImpl activity = startApp();
        logIn(activity, "rider01", "pass0101");
        await(() -> shown(activity) instanceof MyCarDataFragment && views(shown(activity).getView(), android.view.View.class).stream()
                .anyMatch(v -> v.getId() == R.id.img_button_history));
        jp.gartador.yuzen.fragment.ContentScreens.tapAt(views(shown(activity).getView(), android.view.View.class).stream()
                .filter(v -> v.getId() == R.id.img_button_history).findFirst().get());
        await(() -> shown(activity) instanceof MyGarageFragment);
        activity.onBackPressed(); // before the garage is built (0.7 s)
        await(() -> !(shown(activity) instanceof MyGarageFragment));
        finishBackgroundWork();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    @Test
    public void hiddenBikeLeavesTheCardsAndTheLastOneLogsOut() {
        RootActivityImpl activity = startApp();
        logIn(activity, "rider01", "pass0101");
        await(() -> shown(activity) instanceof MyCarDataFragment && activity.bikeScreen.myCarFragment.adapter != null);
        // Hiding B1 drops vehicleList to one bike and stores "B1" in the hidden-bikes preference.
        activity.bikeScreen.myCarFragment.selectCar("B1");
        await(() -> RootActivityImpl.vehicleList.getVehicles().size() == 1);
        assertEquals("B1", AppPreferences.getInstance(activity).getBikeMarketHiddenBikes());
        // Hiding the last shown bike logs out: the wait ends when the token stored under "token_"
        // plus appId is empty, and the hidden list is then reset to "".
        activity.bikeScreen.myCarFragment.selectCar("B2");
        await(() -> AppPreferences.getInstance(activity).getBikeMarketToken("token_" + activity.appId).isEmpty());
        assertEquals("", AppPreferences.getInstance(activity).getBikeMarketHiddenBikes());
    }

    @Test
    public void bothBikesHiddenBeforeTheCardsReloadLeaveTheEmptyCard() throws Exception {
        RootActivityImpl activity = startApp();
        logIn(activity, "rider01", "pass0101");
        await(() -> shown(activity) instanceof MyCarDataFragment && activity.bikeScreen.myCarFragment.adapter != null);
        activity.bikeScreen.myCarFragment.selectCar("B1");
        activity.bikeScreen.myCarFragment.selectCar("B2"); // before the first hide's list comes back
        // Runs both queued hides and their replies, so the list reload sees B1 and B2 hidden.
        finishBackgroundWork();
        assertEquals(0, RootActivityImpl.vehicleList.getVehicles().size());
        MyCarDataFragment cards = (MyCarDataFragment) shown(activity);
        // With no vehicles left, the pager still holds one card, a placeholder whose id is
        // "tempId__".
        assertEquals(1, cards.pagerAdapter.getCount());
        assertEquals("tempId__", cards.carList.get(0).getId());
    }
}
