package app.fragment;

import static app.fragment.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;

/** Jobs 43, 44 and 45: partner member log-in and cards, the road service request, the bike-shop drawer. */
@RunWith(RobolectricTestRunner.class)
public class PartnerRoadServiceJobTest extends ContentScreens {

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
        assertTrue(server.state().events().contains("partner login zuttoride member=0901234"));
        assertEquals("ZR-0901234", RootActivityImpl.appState.members.get(0).getNumber());
        assertEquals("2030", RootActivityImpl.appState.members.get(0).getExpirationYear());
        // the card survives a restart of the app through the stored member data
        assertTrue(AppPreferences.getInstance(activity).getBikeServiceData().contains("0901234"));
    }

    @Test
    public void wrongNameIsRefusedByThePartner() {
        RootActivityImpl activity = startApp();
        logIn(activity, "0901234", "ﾔﾏﾀﾞﾊﾅｺ");
        await(() -> activity.getString(R.string.text_mycar_login_error_1).equals(dialogMessage()));
        assertTrue(RootActivityImpl.appState.members.isEmpty());
        assertEquals("", AppPreferences.getInstance(activity).getBikeServiceToken("0901234"));
    }

    @Test
    public void emptyNameIsCaughtBeforeAnyRequest() {
        RootActivityImpl activity = startApp();
        int events = server.state().events().size();
        logIn(activity, "0901234", "  ");
        await(() -> activity.getString(R.string.dialog_not_input_zuttoride).equals(dialogMessage()));
        assertEquals(events, server.state().events().size());
    }

    @Test
    public void umediaMemberLogsInWithItsPassword() {
        RootActivityImpl activity = startApp();
        press(activity, "UMEDIA_LOGIN,");
        await(() -> shown(activity) instanceof MemberLoginFragment);
        assertTrue(activity.isUmediaLogin && activity.isS5Ready && activity.isPartnerMode);
        List<EditText> inputs = fields(activity, 2);
        inputs.get(0).setText("5550001");
        inputs.get(1).setText("secret1");
        buttonNear(inputs.get(1)).performClick();
        await(() -> shown(activity) instanceof ListMemberCardFragment);
        assertTrue(server.state().events().contains("partner login umedia member=5550001"));
    }

    @Test
    public void accidentRequestIsMailedWithTheTypedPhone() {
        RootActivityImpl activity = startApp();
        press(activity, "MOVE_ROADSERVICE,");
        await(() -> shown(activity) instanceof LoadServiceFragment && clickables(shown(activity).getView()).size() >= 3);
        clickables(shown(activity).getView()).get(0).performClick(); // accident
        await(() -> shown(activity) instanceof RoadServiceInputFragment);
        List<EditText> inputs = fields(activity, 2);
        ((RoadServiceInputFragment) shown(activity)).telInput.setText("090-5555-6666");
        java.util.List<android.view.View> buttons = clickables(shown(activity).getView());
        buttons.get(buttons.size() - 1).performClick(); // mail and call
        await(() -> server.state().events().stream().anyMatch(e -> e.startsWith("road mail zuttoride") && e.contains("tel=090-5555-6666") && e.contains("title=事故")));
        assertEquals("0120-000-000", dialogMessage());
    }

    @Test
    public void requestWithoutPhoneIsRefusedByTheServer() {
        RootActivityImpl activity = startApp();
        press(activity, "MOVE_ROADSERVICE,");
        await(() -> shown(activity) instanceof LoadServiceFragment && clickables(shown(activity).getView()).size() >= 3);
        clickables(shown(activity).getView()).get(1).performClick(); // breakdown
        await(() -> shown(activity) instanceof RoadServiceInputFragment);
        fields(activity, 2);
        int events = server.state().events().size();
        java.util.List<android.view.View> buttons = clickables(shown(activity).getView());
        buttons.get(buttons.size() - 1).performClick();
        await(() -> activity.getString(R.string.dialog_required_input).equals(dialogMessage()));
        assertEquals(events, server.state().events().size());
    }

    @Test
    public void bikeShopDrawerOpensTheRoadService() {
        RootActivityImpl activity = startApp();
        activity.navigateTo("TopFragment", "move_bikeshop", null);
        await(() -> shown(activity) instanceof app.stamp.DrawerMenuFragment && activity.isBikeShopTopActive);
        // the drawer's road service row
        activity.navigateTo("DrawerMenuFragment", "move_loadservice_bikeshop", null);
        await(() -> shown(activity) instanceof LoadServiceFragment);
        assertTrue(activity.isBikeshopMode);
    }
}
