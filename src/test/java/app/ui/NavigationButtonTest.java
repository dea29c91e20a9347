/*
 * Unit tests of how NavigationButton.configure turns a comma-separated act string into a move,
 * badge, link and side buttons, and of how the app's settings and preferences replace the move.
 * The activity is built but never created, and the static fields of RootActivityImpl are filled by
 * hand before each test. settings parses an XML body into a new ShellSettings, so a test can swap
 * the app's configuration between buttons.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.ShellSettings;
import app.model.ThemeButtonParser;
import app.ui.NavigationButton.BadgeType;
import app.ui.NavigationButton.ButtonType;
import app.ui.NavigationButton.MoveType;
import app.ui.NavigationButton.NavigationStyle;
import app.util.AppPreferences;
import jp.gartador.yuzen.RootActivityImpl;

/** The act string of a button and the substitutions that the app's settings make. */
@RunWith(RobolectricTestRunner.class)
public class NavigationButtonTest {

    private RootActivityImpl activity;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // an activity that is attached but not created: no start-up requests
        activity = Robolectric.buildActivity(RootActivityImpl.class).get();
        // The per-app preference flags in the tests are set under this same id, 1001.
        activity.appId = "1001";
        prefs = AppPreferences.getInstance(activity);
        // Buttons read these statics in configure, so they must be set before any button is made.
        RootActivityImpl.baseRequest = new ThemeButtonParser();
        settings("");
    }

    /** The app's settings as the APPS response gives them. */
    private void settings(String values) throws Exception {
        ShellSettings s = new ShellSettings();
        // Both button_id elements are always present; any extra elements go inside the same root.
        s.parse("<root><button_id1>1</button_id1><button_id2>2</button_id2>" + values + "</root>");
        RootActivityImpl.appConfig = s;
        // One ShellSettings serves as both appConfig and locationHelper.
        RootActivityImpl.locationHelper = s;
    }

    private NavigationButton button(String act) {
        NavigationButton b = new NavigationButton(activity);
        b.configure(act, NavigationStyle.NAVIGATION_NONE);
        return b;
    }

    @Test
    public void actStringGivesMoveLinkAndSideButtons() {
        // The first field picks the move and, for news, the news badge; the second is the link;
        // the fifth and sixth give the left and right buttons.
        NavigationButton b = button("news,https://localhost/n,,,BACK,7");
        assertEquals(MoveType.MOVE_NEWS, b.moveType);
        assertEquals(BadgeType.BADGE_NEWS, b.badgeType);
        assertEquals("https://localhost/n", b.linkUrl);
        assertEquals(ButtonType.NAVIGATION_BUTTON_BACK, b.leftButtonType);
        assertEquals(ButtonType.NAVIGATION_BUTTON_DONE, b.rightButtonType);

        // without side buttons the move picks them: home gets the member card, mail none on the left
        assertEquals(ButtonType.NAVIGATION_BUTTON_MEMBER, button("HOME,").rightButtonType);
        assertEquals(ButtonType.NAVIGATION_BUTTON_NONE, button("MAIL,").leftButtonType);
    }

    @Test
    public void numbersUnknownWordsAndNone() {
        // A bare number picks a move even with no trailing comma; an unknown word falls back to
        // home.
        assertEquals(MoveType.MOVE_COUPON, button("7").moveType);
        assertEquals(MoveType.MOVE_APPLE_CAR, button("109,").moveType);
        assertEquals(MoveType.MOVE_HOME, button("SOMETHING,").moveType);
        // the road service keyword only matches with its prefix
        assertEquals(MoveType.MOVE_HOME, button("ROADSERVICE").moveType);
        // NONE gives MOVE_NONE and also disables the button.
        NavigationButton none = button("NONE,");
        assertEquals(MoveType.MOVE_NONE, none.moveType);
        assertFalse(none.isEnabled());
    }

    @Test
    public void settingsSubstituteTheMove() throws Exception {
        // With the point system on, a stamp button becomes the point move and loses its badge;
        // with tickets on, history becomes the ticket move.
        prefs.setPointSystem("1001", true);
        prefs.setTicket("1001", true);
        NavigationButton stamp = button("STAMP,");
        assertEquals(MoveType.MOVE_POINT, stamp.moveType);
        assertEquals(BadgeType.BADGE_NONE, stamp.badgeType);
        assertEquals(MoveType.MOVE_TICKET, button("HISTORY,").moveType);

        prefs.setPointSystem("1001", false);
        // With the point system off and SolvaRen on, the stamp button goes to SolvaRen instead.
        prefs.setSolvaRen("1001", true);
        assertEquals(MoveType.MOVE_SOLVAREN, button("STAMP,").moveType);

        // Each call to settings replaces the whole configuration, so the extras of the earlier
        // call no longer apply.
        settings("<search_mode>1</search_mode><search_link>https://localhost/search</search_link>");
        assertEquals(MoveType.MOVE_SEARCH, button("ACCESS,").moveType);

        // With masking on, a web button becomes a phone call whose link is the masking number.
        settings("<masking_on>1</masking_on><masking_tel>0120111222</masking_tel>");
        NavigationButton web = button("WEB,");
        assertEquals(MoveType.MOVE_TEL, web.moveType);
        assertEquals("0120111222", web.linkUrl);

        // This flag is a field of the activity, not part of the settings.
        activity.meacaEnabled = true;
        assertEquals(MoveType.MOVE_MEACA, button("MEMBER,").moveType);
    }

    @Test
    public void lockKeepsTheMoveAndLink() throws Exception {
        prefs.setPointSystem("1001", true);
        // The point system is on, so an unlocked STAMP would become MOVE_POINT; the lock keeps
        // MOVE_STAMP.
        settings("<homepage_url>https://localhost/shop</homepage_url>");
        // any fourth field locks the button
        assertEquals(MoveType.MOVE_STAMP, button("STAMP,,,1").moveType);
        // The locked web button keeps a null link instead of taking the homepage URL.
        assertNull(button("WEB,,,1").linkUrl);
        // unlocked, a web button without a link opens the shop's homepage
        assertEquals("https://localhost/shop", button("WEB,").linkUrl);
    }
}
