package app.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppPreferences;
import jp.gartador.yuzen.RootActivityImpl;
import server.StandInServer;
import server.State;

/**
 * Start-up requests through RequestLoader against the stand-in server (stubs/server). Conscrypt is
 * off: the JDK's TLS client cannot set up its EC groups with Conscrypt as the first provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartupRequestTest {

    private static StandInServer server;
    private RootActivityImpl activity;
    private final List<String[]> results = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startForTests();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws InterruptedException {
        // AppPreferences is one instance for the whole run: start logged out
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.setAppToken("1001", "");
        prefs.setUserId("1001", "");
        activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        // the activity's own start-up requests finish first
        for (int i = 0; i < 400 && activity.isFirstLaunch; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The home screen's build and the start-up requests end within the test. */
    @After
    public void finishWork() throws InterruptedException {
        jp.gartador.yuzen.fragment.ContentScreens.finishBackgroundWork();
    }

    private RequestLoader loader() {
        RequestLoader loader = new RequestLoader(activity);
        loader.setCallback((name, response, params) -> results.add(new String[] {name, response, params}));
        return loader;
    }

    /** Runs the main looper until count results have arrived. */
    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 400 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(count, results.size());
    }

    private void logIn(State.User user) {
        AppPreferences prefs = AppPreferences.getInstance(activity);
        prefs.setUserId("1001", String.format("%07d", user.id));
        prefs.setTransperCode("1001", user.transferCode);
        prefs.setAppToken("1001", user.token);
    }

    @Test
    public void aTokenRenewalWithAWrongTransferCodeIsRefused() throws Exception {
        State.User user = server.state().addUser("1001");
        logIn(user);
        AppPreferences.getInstance(activity).setTransperCode("1001", "not-the-code");
        server.state().expireToken(user);
        activity.isFirstLaunch = true;

        loader().startRequest("APPS_REQUEST", activity, "", null);
        for (int i = 0; i < 400 && activity.isFirstLaunch; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        // the server answers TokenNew with "invalid parameter": the loader ends the wait, reports
        // nothing and the token stays expired
        assertEquals(false, activity.isFirstLaunch);
        assertEquals(0, results.size());
        assertEquals(false, server.state().tokenValid(String.valueOf(user.id), user.token));
    }

    /** The update prompts shown so far. */
    private long updatePrompts() {
        String message = activity.getString(jp.gartador.yuzen.R.string.dialog_update_message);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.AlertDialog
                && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))).count();
    }

    /** Starts the app while the server names the newest version, and counts the update prompts it shows. */
    private long promptsWithLatestVersion(String latestVersion) throws InterruptedException {
        State.App app = server.state().app("1001");
        String version = app.section("version");
        app.sections.put("version", "<latest_version>" + latestVersion + "</latest_version><min_build_code>1</min_build_code>");
        try {
            long before = updatePrompts();
            Robolectric.buildActivity(RootActivityImpl.class).setup();
            jp.gartador.yuzen.fragment.ContentScreens.finishBackgroundWork();
            return updatePrompts() - before;
        } finally {
            app.sections.put("version", version);
        }
    }

    @Test
    public void aNewerVersionWithOneMoreNumberAsksForTheUpdate() throws Exception {
        // the installed version is 1.0.0 (build 1)
        assertEquals(1, promptsWithLatestVersion("1.0.0.1"));
        assertEquals(0, promptsWithLatestVersion("1.0"));
        assertEquals(0, promptsWithLatestVersion("1.0.0"));
        assertEquals(1, promptsWithLatestVersion("1.1"));
    }
}
