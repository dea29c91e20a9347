package jp.gartador.yuzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.util.AppPreferences;
import server.StandInServer;
import server.State;

/** The app starts with a stored token that the stand-in server has expired. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TokenRenewalTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startForTests();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheStartUpFinishes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        State.User user = server.state().addUser("1001");
        AppPreferences prefs = AppPreferences.getInstance(context);
        prefs.setUserId("1001", String.format("%07d", user.id));
        prefs.setTransperCode("1001", user.transferCode);
        prefs.setAppToken("1001", user.token);
        String oldToken = user.token;
        server.state().expireToken(user);

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class, launcher).setup().get();
        for (int i = 0; i < 1200 && !activity.isResourceReady; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        // the settings came with the new token, and the app keeps that token
        assertTrue("home screen built", activity.isResourceReady);
        assertEquals("Yuzen Shop", RootActivityImpl.appSession.getAppName());
        String token = AppPreferences.getInstance(context).getAppToken("1001");
        assertNotEquals(oldToken, token);
        assertTrue(server.state().tokenValid(String.valueOf(user.id), token));
    }
}
