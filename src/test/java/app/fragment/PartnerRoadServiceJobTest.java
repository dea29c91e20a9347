/*
 * Exercises partner member log-in, member cards, road service requests and the bike-shop and
 * loyalty screens against a test server reached through server.state(). That server's event log
 * lets tests prove whether a request was sent. Each test starts the app, then presses a home
 * button key or navigates by fragment name. It polls with await or waitFor until the expected
 * fragment is shown, then fills that fragment's EditText fields and clicks. Member cards live in
 * the static RootActivityImpl.appState.members, which all screens read, so tests that need no
 * cards clear it first. The map tests drive the shadow LocationManager and the fragment lifecycle
 * by hand.
 */
package app.fragment;

import static app.fragment.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;

/** Partner member log-in and cards, the road service request, the bike-shop drawer. */
@RunWith(RobolectricTestRunner.class)
public class PartnerRoadServiceJobTest extends ContentScreens {

    /**
     * Fills the two-field log-in form (number first, name second) and clicks the button next to
     * the name field. It does not wait for the outcome, so callers await either the card list or
     * an error dialog.
     */
    static void logIn(RootActivityImpl activity, String number, String name) {
        press(activity, "MOVE_ZUTTORIDE,");
        await(() -> shown(activity) instanceof MemberLoginFragment);
        List<EditText> inputs = fields(activity, 2);
        inputs.get(0).setText(number);
        inputs.get(1).setText(name);
        buttonNear(inputs.get(1)).performClick();
    }

    @Test
    public void memberLogsInAndSeesItsCard() {
        RootActivityImpl activity = startApp();
        logIn(activity, "0901234", "ﾔﾏﾀﾞﾀﾛｳ");
        await(() -> shown(activity) instanceof ListMemberCardFragment);
        // The event log must hold the log-in with the number as typed. The stored card number
        // carries a ZR- prefix that is not on the form, so it comes from the log-in's response
        // rather than the input.
        assertTrue(server.state().events().contains("partner login zuttoride member=0901234"));
        assertEquals("ZR-0901234", RootActivityImpl.appState.members.get(0).getNumber());
        assertEquals("2030", RootActivityImpl.appState.members.get(0).getExpirationYear());
        // the card's rows lie on its picture, above its buttons
        await(() -> activity.findViewById(R.id.member_car_update) != null && activity.findViewById(R.id.member_car_update).getHeight() > 0);
        View card = activity.findViewById(R.id.backgound), last = activity.findViewById(R.id.txtNumberCar), renew = activity.findViewById(R.id.member_car_update);
        // The last text row must end above the renew button, and the button must end within the
        // card's bottom edge. getTop and getBottom are measured relative to each view's parent.
        assertTrue(last.getHeight() > 0 && last.getBottom() <= renew.getTop() && renew.getBottom() <= card.getBottom());
        // the card survives a restart of the app through the stored member data
        assertTrue(AppPreferences.getInstance(activity).getBikeServiceData().contains("0901234"));
    }

    @Test
    public void memberLogInLeftAtOnceLeavesNoLoadingDialog() throws Exception {
        RootActivityImpl activity = startApp();
        press(activity, "MOVE_ZUTTORIDE,");
        await(() -> shown(activity) instanceof MemberLoginFragment);
        activity.onBackPressed(); // the back key, before the form is built (0.7 s)
        await(() -> !(shown(activity) instanceof MemberLoginFragment));
        finishBackgroundWork();
        // root_loading must be GONE after background work is flushed, so leaving the form before
        // it was built must not leave the loading indicator showing.
        assertEquals(View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    @Test
    public void deleteOnTheSecondCardRemovesThatCard() {
        RootActivityImpl activity = startApp();
        logIn(activity, "0901234", "ﾔﾏﾀﾞﾀﾛｳ");
        await(() -> shown(activity) instanceof ListMemberCardFragment && activity.findViewById(R.id.member_car_other) != null);
        // a second card beside the first, the pager still on the first
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // The second card is a Gson round-trip copy of the first, with every occurrence of the
        // member number replaced. This gives a separate MemberInfo with the new number.
        // refreshMemberCards then rebuilds the pager from the list.
        RootActivityImpl.appState.members.add(gson.fromJson(gson.toJson(RootActivityImpl.appState.members.get(0)).replace("0901234", "0905678"),
                app.model.MemberInfoListParser.MemberInfo.class));
        activity.listMemberCardFragment.refreshMemberCards();
        await(() -> activity.listMemberCardFragment.viewPager.getChildCount() == 2);
        // Page order is not assumed. Each of the two pages is checked for the second number, and
        // only that page's delete button is clicked.
        for (int i = 0; i < 2; i++) {
            View page = activity.listMemberCardFragment.viewPager.getChildAt(i);
            if (((android.widget.TextView) page.findViewById(R.id.txtMobileMember)).getText().toString().equals("0905678"))
                page.findViewById(R.id.member_car_other).performClick();
        }
        // The dialog's negative button confirms the deletion. Exactly one member must remain, and
        // it must be the first number.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> RootActivityImpl.appState.members.size() == 1);
        assertEquals("0901234", RootActivityImpl.appState.members.get(0).getMember());
    }

    @Test
    public void wrongNameIsRefusedByThePartner() {
        RootActivityImpl activity = startApp();
        logIn(activity, "0901234", "ﾔﾏﾀﾞﾊﾅｺ");
        // A wrong name must produce the error dialog, add no card, and leave the stored partner
        // token for that number empty.
        await(() -> activity.getString(R.string.member_login_error).equals(dialogMessage()));
        assertTrue(RootActivityImpl.appState.members.isEmpty());
        assertEquals("", AppPreferences.getInstance(activity).getBikeServiceToken("0901234"));
    }

    @Test
    public void emptyNameIsCaughtBeforeAnyRequest() {
        RootActivityImpl activity = startApp();
        // The event count is taken before the log-in. The name is two spaces, so whitespace-only
        // input must be refused locally with no event logged.
        int events = server.state().events().size();
        logIn(activity, "0901234", "  ");
        await(() -> activity.getString(R.string.dialog_not_input_zuttoride).equals(dialogMessage()));
        assertEquals(events, server.state().events().size());
    }

    @Test
    public void umediaButtonShowsItsOwnLogInAndCardsBesideAZuttorideCard() {
        RootActivityImpl activity = startApp();
        logIn(activity, "0901234", "ﾔﾏﾀﾞﾀﾛｳ");
        await(() -> shown(activity) instanceof ListMemberCardFragment);

        // the Zuttoride card is not Umedia's: the Umedia button opens its log-in
        press(activity, "UMEDIA_LOGIN,");
        await(() -> shown(activity) instanceof MemberLoginFragment && fields(activity, 2).size() == 2);
        // All three flags must be set by the UMEDIA_LOGIN press before anything is typed.
        assertTrue(activity.isUmediaLogin && activity.isUmediaMemberLogin && activity.isPartnerMode);
        List<EditText> inputs = fields(activity, 2);
        inputs.get(0).setText("5550001");
        inputs.get(1).setText("secret2");
        buttonNear(inputs.get(1)).performClick();
        // The first password is refused with this form's own error message. After the dialog is
        // dismissed, the same input fields are reused with the second password.
        await(() -> activity.getString(R.string.member_login_error_umedia).equals(dialogMessage()));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        inputs.get(1).setText("secret1");
        buttonNear(inputs.get(1)).performClick();
        await(() -> shown(activity) instanceof ListMemberCardFragment);
        assertTrue(server.state().events().contains("partner login umedia member=5550001"));
        // The members list holds only the new card, so this log-in replaced the earlier card
        // rather than adding to it.
        assertEquals(1, RootActivityImpl.appState.members.size());
        assertEquals("UM-5550001", RootActivityImpl.appState.members.get(0).getNumber());

        // and back on the Zuttoride button, its own card again (asked of the Zuttoride server)
        press(activity, "MOVE_ZUTTORIDE,");
        // Pressing the first partner's button again must clear isUmediaLogin and reload that
        // partner's card as the list's only entry.
        await(() -> !activity.isUmediaLogin && RootActivityImpl.appState.members.size() == 1 && shown(activity) == activity.listMemberCardFragment);
        assertEquals("ZR-0901234", RootActivityImpl.appState.members.get(0).getNumber());
    }

    @Test
    public void myBikeRiderLogsInAsASuzukiWorldMember() {
        RootActivityImpl activity = startApp();
        press(activity, "MOVE_ZRMARKET,");
        await(() -> shown(activity) instanceof app.mybike.MybikeLoginFragment);
        List<EditText> inputs = fields(activity, 2);
        inputs.get(0).setText("rider01");
        inputs.get(1).setText("pass0101");
        buttonNear(inputs.get(1)).performClick();
        // Log-in on the my-bike screen comes first, so that the partner log-in opened next runs in
        // its my-bike variant.
        await(() -> shown(activity) instanceof app.mybike.MyCarDataFragment);

        press(activity, "MOVE_ZUTTORIDE,");
        await(() -> shown(activity) instanceof MemberLoginFragment && fields(activity, 2).size() == 2);
        // The partner log-in must receive IS_MY_BIKE_LOGIN in its arguments and show the
        // title_suzuki_world_login title.
        assertTrue(activity.isMyBikeLogin && shown(activity).getArguments().getBoolean("IS_MY_BIKE_LOGIN"));
        assertTrue(texts(shown(activity)).contains(activity.getString(R.string.title_suzuki_world_login)));
        inputs = fields(activity, 2);
        inputs.get(0).setText("7770001");
        inputs.get(1).setText("スズキハナコ");
        buttonNear(inputs.get(1)).performClick();
        await(() -> shown(activity) instanceof ListMemberCardFragment);
        assertTrue(server.state().events().contains("partner login suzuki_world member=7770001"));
        assertEquals("SW-7770001", RootActivityImpl.appState.members.get(0).getNumber());
    }

    /**
     * Collects the text of every TextView that views finds in the fragment's view tree. Callers
     * use only contains, so the order of the list does not matter.
     */
    static List<String> texts(androidx.fragment.app.Fragment screen) {
        List<String> found = new java.util.ArrayList<>();
        for (android.widget.TextView t : views(screen.getView(), android.widget.TextView.class)) found.add(t.getText().toString());
        return found;
    }

    /** The Zuttoride home's road service button (TopFragment): the member's cards, then the road service top. */
    static void openRoadService(RootActivityImpl activity) {
        // Members are cleared first. The member-info event and the road-service navigation are
        // then sent back to back with no wait between them.
        RootActivityImpl.appState.clearMembers();
        activity.onAppEvent("TopFragment", "get_zuttoride_member_info", null);
        activity.navigateTo("TopFragment", "move_loadservice", null);
    }

    @Test
    public void accidentRequestIsMailedWithTheTypedPhone() {
        RootActivityImpl activity = startApp();
        openRoadService(activity);
        // At least three clickables are required, because callers click index 0 (accident) or
        // index 1 (breakdown).
        await(() -> shown(activity) instanceof LoadServiceFragment && clickables(shown(activity).getView()).size() >= 3);
        clickables(shown(activity).getView()).get(0).performClick(); // accident
        await(() -> shown(activity) instanceof RoadServiceInputFragment);
        List<EditText> inputs = fields(activity, 2);
        ((RoadServiceInputFragment) shown(activity)).telInput.setText("090-5555-6666");
        java.util.List<android.view.View> buttons = clickables(shown(activity).getView());
        // The last clickable in the view tree is taken as the mail-and-call button, so this index
        // depends on the layout order.
        buttons.get(buttons.size() - 1).performClick(); // mail and call
        // The mailed event must carry its kind, the typed phone and the title. The dialog that
        // follows must show the number to call.
        await(() -> server.state().events().stream().anyMatch(e -> e.startsWith("road mail zuttoride") && e.contains("tel=090-5555-6666") && e.contains("title=事故")));
        assertEquals("0120-000-000", dialogMessage());
    }

    @Test
    public void requestWithoutPhoneIsRefusedByTheServer() {
        RootActivityImpl activity = startApp();
        openRoadService(activity);
        await(() -> shown(activity) instanceof LoadServiceFragment && clickables(shown(activity).getView()).size() >= 3);
        clickables(shown(activity).getView()).get(1).performClick(); // breakdown
        await(() -> shown(activity) instanceof RoadServiceInputFragment);
        fields(activity, 2);
        // The event count is taken before sending. With no phone typed, the required-input dialog
        // appears and the count is unchanged, so no request went out.
        int events = server.state().events().size();
        java.util.List<android.view.View> buttons = clickables(shown(activity).getView());
        buttons.get(buttons.size() - 1).performClick();
        await(() -> activity.getString(R.string.dialog_required_input).equals(dialogMessage()));
        assertEquals(events, server.state().events().size());
    }

    @Test
    public void appRoadServiceFormLeftAtOnceIsNotBuiltAfterwards() throws Exception {
        RootActivityImpl activity = startApp();
        activity.navigateTo("TopFragment", "move_road_service_input_common", null);
        await(() -> shown(activity) instanceof roadservice.RoadServiceInputFragment);
        activity.onBackPressed(); // before its build, posted 400 ms after it opens
        finishBackgroundWork();
        // Flushing the 400 ms delayed build after leaving must not bring the form back as the
        // screen shown.
        assertFalse(shown(activity) instanceof roadservice.RoadServiceInputFragment);
    }

    @Test
    public void appRoadServiceMailsTheFormWithThePlaceOfTheMap() {
        // The GPS provider is enabled and given a location through the application context before
        // startApp, so the map opened afterwards can read that place.
        android.location.LocationManager locations = (android.location.LocationManager) activity().getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(36.6513);
        here.setLongitude(138.1810);
        here.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        org.robolectric.Shadows.shadowOf(locations).simulateLocation(here);
        RootActivityImpl activity = startApp();
        press(activity, "MOVE_ROADSERVICE,");
        await(() -> shown(activity) instanceof roadservice.RoadServiceMapFragment);
        // The map screen has a single input, the address, which is later required in the mailed
        // event.
        fields(activity, 1).get(0).setText("長野市南県町 1-1");
        List<android.view.View> buttons = clickables(shown(activity).getView());
        buttons.get(buttons.size() - 1).performClick(); // next
        await(() -> shown(activity) instanceof roadservice.RoadServiceInputFragment);
        // The input form is awaited with three fields: index 0 takes the name and index 1 the
        // phone.
        List<EditText> form = fields(activity, 3);
        int events = server.state().events().size();
        form.get(1).setText("090-5555-6666");
        java.util.List<android.view.View> send = clickables(shown(activity).getView());
        send.get(0).performClick(); // mail and call, without the name
        await(() -> activity.getString(R.string.dialog_required_input).equals(dialogMessage()));
        // The refusal for a missing name must happen before any request, so the event count is
        // unchanged.
        assertEquals(events, server.state().events().size());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        form.get(0).setText("山田 太郎");
        send.get(0).performClick();
        // The event must carry the name, phone, typed address and simulated position. The
        // longitude set as 138.1810 appears as 138.181 because a double prints without trailing
        // zeros.
        await(() -> server.state().events().stream().anyMatch(e -> e.startsWith("road mail load_service") && e.contains("name=山田 太郎")
                && e.contains("tel=090-5555-6666") && e.contains("address=長野市南県町 1-1") && e.contains("position=36.6513,138.181")));
        assertEquals("0120-345-678", dialogMessage());
    }

    /** Location off at first: the user turns it on in the settings and comes back; the map shows once, its views not added again. */
    @Test
    public void roadServiceMapBackFromTheLocationSettingsKeepsOneSetOfViews() {
        // built is the frame's child count before the delayed reload. The same count afterwards
        // shows that the map's views were not added a second time.
        RootActivityImpl activity = roadServiceMapBackFromTheLocationSettings();
        androidx.fragment.app.Fragment map = shown(activity);
        android.view.ViewGroup frame = map.getView().findViewById(R.id.road_service_frame);
        int built = frame.getChildCount();
        android.location.LocationManager locations = (android.location.LocationManager) activity().getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(36.6513);
        here.setLongitude(138.1810);
        here.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        org.robolectric.Shadows.shadowOf(locations).simulateLocation(here);
        // the screen reloads the place 7 s after its return
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
        // The 8 s idle passes the 7 s reload, after which the map view must become VISIBLE.
        await(() -> map.getView().findViewById(R.id.mapview).getVisibility() == View.VISIBLE);
        assertEquals(built, frame.getChildCount());
    }

    /** The road service map, the location off, back from the location settings that its dialog opened. */
    private RootActivityImpl roadServiceMapBackFromTheLocationSettings() {
        // Both providers are disabled before start, so the map shows the enable-location dialog,
        // and its positive button is pressed.
        android.location.LocationManager locations = (android.location.LocationManager) activity().getSystemService(android.content.Context.LOCATION_SERVICE);
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        RootActivityImpl activity = startApp();
        press(activity, "MOVE_ROADSERVICE,");
        await(() -> shown(activity) instanceof roadservice.RoadServiceMapFragment && activity.getString(R.string.zuttoride_enable_location).equals(dialogMessage()));
        androidx.fragment.app.Fragment map = shown(activity);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Capping the lifecycle at STARTED and then RESUMED, each with commitNow, runs the
        // fragment's pause and resume synchronously. This simulates the return from the settings
        // screen.
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(map, androidx.lifecycle.Lifecycle.State.STARTED).commitNow();
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(map, androidx.lifecycle.Lifecycle.State.RESUMED).commitNow();
        return activity;
    }

    /** Back from the location settings with the location still off: the error banner stays, and the loading goes once the place is read again. */
    @Test
    public void roadServiceMapBackFromTheLocationSettingsHidesTheLoading() {
        RootActivityImpl activity = roadServiceMapBackFromTheLocationSettings();
        androidx.fragment.app.Fragment map = shown(activity);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
        // With location still off after the 8 s reload, the map view stays GONE while the loading
        // indicator is also GONE.
        assertEquals(View.GONE, map.getView().findViewById(R.id.mapview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    /** Back from the location settings once; the map left for another app and resumed later shows no loading again. */
    @Test
    public void roadServiceMapResumedAgainAfterTheLocationSettingsShowsNoLoading() {
        RootActivityImpl activity = roadServiceMapBackFromTheLocationSettings();
        androidx.fragment.app.Fragment map = shown(activity);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
        // A second pause-and-resume cycle, after the return has been handled, must not show the
        // loading again.
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(map, androidx.lifecycle.Lifecycle.State.STARTED).commitNow();
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(map, androidx.lifecycle.Lifecycle.State.RESUMED).commitNow();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    /** Back from the location settings, then back out of the map before its place is read again: the app runs on, the loading gone. */
    @Test
    public void roadServiceMapLeftSoonAfterTheLocationSettingsLeavesTheAppRunning() throws Exception {
        RootActivityImpl activity = roadServiceMapBackFromTheLocationSettings();
        // The back press lands before the 7 s reload, so that reload fires after the map has
        // already been left.
        activity.onBackPressed(); // before the place is read again, 7 s after the return
        await(() -> !(shown(activity) instanceof roadservice.RoadServiceMapFragment));
        // Idling 8 s lets the 7 s delayed reload run with the map gone. The flush and the assert
        // then require the loading to end GONE.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
        finishBackgroundWork();
        assertEquals(View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    /**
     * Returns the application context, which is usable before startApp. The location tests reach
     * the LocationManager through it before any activity exists.
     */
    static android.content.Context activity() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }


    /** Taps a row of the bike-shop search top's drawer: the app's drawer's search row opens the top, its menu button the drawer. */
    static void tapBikeShopDrawerRow(RootActivityImpl activity, int label) throws InterruptedException {
        // Opens the app's drawer search row and waits for the bike-shop top. It then waits until a
        // clickable TextView carries the label's text, so the findFirst().get() below finds a row.
        // Only after that does it click the menu button, the first clickable under navigation, and
        // then that row.
        tapDrawer(activity, app.ui.NavigationButton.MoveType.MOVE_OMISE_SEARCH);
        waitFor(() -> shown(activity) instanceof app.stamp.DrawerMenuFragment && activity.isBikeShopTopActive);
        android.view.View top = shown(activity).getView();
        String row = activity.getString(label);
        waitFor(() -> views(top, android.widget.TextView.class).stream().anyMatch(t -> row.contentEquals(t.getText()) && t.hasOnClickListeners()));
        clickables(top.findViewById(R.id.navigation)).get(0).performClick(); // the menu button
        views(top, android.widget.TextView.class).stream().filter(t -> row.contentEquals(t.getText()) && t.hasOnClickListeners()).findFirst().get().performClick();
    }

    /** The bike shop's road service top, from its search top's drawer. */
    static void openBikeShopRoadService(RootActivityImpl activity) throws InterruptedException {
        // Reuses the drawer-row helper with the road-service label. It then waits for the same
        // three-clickable road service top that the Zuttoride tests wait for.
        tapBikeShopDrawerRow(activity, R.string.bikeshop_drawer_zt_loadservices);
        waitFor(() -> shown(activity) instanceof LoadServiceFragment && clickables(shown(activity).getView()).size() >= 3);
    }

    @Test
    public void bikeShopAppsSearchTopOpensItsRoadService() throws Exception {
        // Members are cleared before launch so the bike shop's road service starts with no cards
        // in the static list.
        RootActivityImpl.appState.clearMembers();
        RootActivityImpl activity = launch();
        app.shopedit.ShopAppTestSupport.openCatalogueApp(activity, "Cycle", "2051");
        assertTrue(activity.hasCachedTab);

        // its drawer's search row opens the bike-shop search top, whose own drawer has the road service
        openBikeShopRoadService(activity);
        // isBikeshopMode must be set on this road service. The member test below checks that it is
        // cleared on the return to the search top.
        assertTrue(activity.isBikeshopMode);
        clickables(shown(activity).getView()).get(0).performClick(); // accident
        waitFor(() -> shown(activity) instanceof app.stamp.NavBarPageFragment);
        fields(activity, 2);

        // the phone left out is refused; typed, the request is mailed and the call offered
        int events = server.state().events().size();
        List<android.view.View> buttons = clickables(shown(activity).getView());
        buttons.get(buttons.size() - 1).performClick();
        waitFor(() -> activity.getString(R.string.dialog_required_input).equals(dialogMessage()));
        assertEquals(events, server.state().events().size());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        ((RoadServiceInputFragment) shown(activity)).telInput.setText("090-7777-8888");
        buttons.get(buttons.size() - 1).performClick();
        // The event must name apps_id 2051, the catalogue app opened above, so the request is tied
        // to that shop's app.
        waitFor(() -> server.state().events().stream().anyMatch(e -> e.startsWith("road mail zuttoride apps_id=2051") && e.contains("tel=090-7777-8888") && e.contains("title=事故")));
        assertEquals("0120-000-000", dialogMessage());
    }

    @Test
    public void bikeShopMemberLogsInFromItsRoadServiceAndGoesBackToTheSearchTop() throws Exception {
        RootActivityImpl.appState.clearMembers();
        RootActivityImpl activity = launch();
        app.shopedit.ShopAppTestSupport.openCatalogueApp(activity, "Cycle", "2051");
        openBikeShopRoadService(activity);
        clickables(shown(activity).getView()).get(1).performClick(); // breakdown
        waitFor(() -> shown(activity) instanceof app.stamp.NavBarPageFragment);
        fields(activity, 2);
        List<android.view.View> buttons = clickables(shown(activity).getView());
        // The second-to-last clickable is the member-request button, which opens the log-in
        // instead of sending.
        buttons.get(buttons.size() - 2).performClick(); // the member's request: its log-in
        waitFor(() -> shown(activity) instanceof app.stamp.NavBarFragment);
        List<EditText> inputs = fields(activity, 2);
        inputs.get(0).setText("0901234");
        inputs.get(1).setText("ﾔﾏﾀﾞﾊﾅｺ");
        buttonNear(inputs.get(1)).performClick();
        waitFor(() -> activity.getString(R.string.member_login_error).equals(dialogMessage()));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        inputs.get(1).setText("ﾔﾏﾀﾞﾀﾛｳ");
        buttonNear(inputs.get(1)).performClick();
        // The card list must show the logged-in number as text, and the static list's first card
        // must carry the prefixed number.
        waitFor(() -> shown(activity) instanceof ListMemberCardFragment && shown(activity).getView() != null
                && texts(shown(activity)).contains("0901234"));
        assertEquals("ZR-0901234", RootActivityImpl.appState.members.get(0).getNumber());

        // back on the form, the member's form has its back button, which goes back to the bike-shop search top
        activity.onBackPressed(); // the device's back key
        // The form must have two EditTexts with the first one disabled, which is how it looks
        // after log-in. Its last clickable is then the back button to the search top.
        waitFor(() -> shown(activity) instanceof app.stamp.NavBarPageFragment && shown(activity).getView() != null
                && views(shown(activity).getView(), EditText.class).size() == 2 && !views(shown(activity).getView(), EditText.class).get(0).isEnabled());
        buttons = clickables(shown(activity).getView());
        buttons.get(buttons.size() - 1).performClick();
        waitFor(() -> shown(activity) instanceof app.stamp.DrawerMenuFragment && activity.isBikeShopTopActive);
        // Returning to the search top must clear isBikeshopMode.
        assertFalse(activity.isBikeshopMode);
    }

    @Test
    public void bikeShopSearchRefinesTheShopListByItsOwnCategories() throws Exception {
        RootActivityImpl activity = launch();
        app.shopedit.ShopAppTestSupport.openCatalogueApp(activity, "Cycle", "2051");
        // the list row of the search top's drawer: the container's shops
        tapBikeShopDrawerRow(activity, R.string.app_search_drawer_search_list);
        // The search button must already have a click listener, otherwise the tap below would do
        // nothing.
        waitFor(() -> shown(activity) instanceof app.guide.OmiseSearchListFragment && shown(activity).getView() != null
                && shown(activity).getView().findViewById(R.id.img_search).hasOnClickListeners());

        // the refine search offers the bike shops' categories; none picked is refused
        shown(activity).getView().findViewById(R.id.img_search).performClick();
        waitFor(() -> shown(activity) instanceof app.guide.AdvancedSearchFragment && shown(activity).getView() != null
                && ((android.widget.GridView) shown(activity).getView().findViewById(R.id.grid_cate)).getChildCount() == 4);
        android.widget.GridView grid = shown(activity).getView().findViewById(R.id.grid_cate);
        assertEquals(activity.getResources().getStringArray(R.array.bikeshop_advanced_search_category)[2],
                ((android.widget.TextView) grid.getChildAt(2).findViewById(R.id.content_icon)).getText().toString());
        // The first search, with nothing picked, must be refused. performItemClick then selects
        // cell 2 (position 2, id 0) before the second search.
        shown(activity).getView().findViewById(R.id.search).performClick();
        waitFor(() -> activity.getString(R.string.app_search_no_selected).equals(dialogMessage()));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        shown(activity).getView().findViewById(R.id.search).performClick();
        waitFor(() -> shown(activity) instanceof app.guide.OmiseSearchListFragment && shown(activity).getView() != null);
        // The refined list in leftDrawerHelper must hold exactly one shop, Machi Shinjuku.
        assertEquals(1, RootActivityImpl.leftDrawerHelper.getOmiseShops().size());
        assertEquals("Machi Shinjuku", RootActivityImpl.leftDrawerHelper.getOmiseShops().get(0).getShopName());
    }
    /** The loyalty home's picture buttons, in their order: service, member, stamp, column, news. */
    static List<app.ui.NavigationButton> loyaltyButtons(RootActivityImpl activity) {
        // Waits for exactly five NavigationButtons under top_frame, then returns them in view-tree
        // order. Callers use indices 0 to 4, in the order the doc comment lists.
        await(() -> shown(activity) instanceof jp.gartador.yuzen.fragment.TopFragment && shown(activity).getView() != null
                && views(shown(activity).getView().findViewById(R.id.top_frame), app.ui.NavigationButton.class).size() == 5);
        return views(shown(activity).getView().findViewById(R.id.top_frame), app.ui.NavigationButton.class);
    }

    /** The footer's home tab, back to the bike club's home. */
    static void tapHomeTab(RootActivityImpl activity) throws InterruptedException {
        // button picks the footer's MOVE_HOME button. waitForApp then waits on app id 2101, so
        // this helper fits only the bike club opened in the loyalty test.
        button(activity.findViewById(R.id.footer), app.ui.NavigationButton.MoveType.MOVE_HOME).performClick();
        waitForApp(activity, "2101");
    }

    /** The bike club of the catalogue (its settings' loyalty_mode) opens on the loyalty home, whose buttons and drawer lead to its screens. */
    @Test
    public void loyaltyHomeLeadsToTheMemberLogInRoadServiceStampCardAndColumn() throws Exception {
        RootActivityImpl activity = startApp();
        app.shopedit.ShopAppTestSupport.openCatalogueApp(activity, "Rider", "2101");
        // isLoyaltyMode must be set once the catalogue app opens, since the loyalty home's buttons
        // are read next.
        assertTrue(activity.isLoyaltyMode);

        // member: the Zuttoride log-in refuses a wrong name, then shows the member's card
        loyaltyButtons(activity).get(1).performClick();
        List<EditText> inputs = fields(activity, 2);
        inputs.get(0).setText("0901234");
        inputs.get(1).setText("ﾔﾏﾀﾞﾊﾅｺ");
        buttonNear(inputs.get(1)).performClick();
        await(() -> activity.getString(R.string.member_login_error).equals(dialogMessage()));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        inputs.get(1).setText("ﾔﾏﾀﾞﾀﾛｳ");
        buttonNear(inputs.get(1)).performClick();
        await(() -> shown(activity) instanceof ListMemberCardFragment);
        tapHomeTab(activity);

        // service: the Zuttoride road service top; stamp: the stamp card, once built; column: the column page
        loyaltyButtons(activity).get(0).performClick();
        await(() -> shown(activity) instanceof LoadServiceFragment && clickables(shown(activity).getView()).size() >= 3);
        tapHomeTab(activity);
        loyaltyButtons(activity).get(2).performClick();
        // The stamp card counts as built once stamp_linear has more than two children.
        await(() -> activity.findViewById(R.id.stamp_linear) != null && ((android.view.ViewGroup) activity.findViewById(R.id.stamp_linear)).getChildCount() > 2);
        tapHomeTab(activity);
        loyaltyButtons(activity).get(3).performClick();
        // The column button must open the web page with zuttoride_column_url as its MOVE_URL
        // argument.
        await(() -> shown(activity) instanceof jp.gartador.yuzen.fragment.WebPageFragment
                && activity.getString(R.string.zuttoride_column_url).equals(shown(activity).getArguments().getString("MOVE_URL")));

        // the drawer's loyalty rows (loyalty_menu1..8): its news row
        tapDrawer(activity, app.ui.NavigationButton.MoveType.MOVE_M5M);
        // The drawer's MOVE_M5M row must lead to the news screen.
        await(() -> shown(activity) instanceof jp.gartador.yuzen.fragment.NewsFragment);
    }
}
