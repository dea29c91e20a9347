/*
 * Checks that start-up still completes when the app's stored token has been expired by the server.
 * The test adds a user to the server's state and writes that user's id, transfer code and token
 * into AppPreferences under app 1001, as an installed app would hold them. Only then does it
 * expire the token. After launch, the settings must have arrived, and the stored token must be a
 * new one that the server accepts.
 */
package jp.gartador.yuzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.util.AppPreferences;
import jp.gartador.yuzen.fragment.ContentScreens;
import server.State;

/** The app starts with a stored token that the stand-in server has expired. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TokenRenewalTest extends ContentScreens {

    @Test
    public void anExpiredTokenIsRenewedAndTheStartUpFinishes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        State.User user = server.state().addUser("1001");
        AppPreferences prefs = AppPreferences.getInstance(context);
        // The id is stored zero-padded to seven digits, so id 42 becomes "0000042".
        prefs.setUserId("1001", String.format("%07d", user.id));
        prefs.setTransperCode("1001", user.transferCode);
        prefs.setAppToken("1001", user.token);
        // Kept before expireToken runs, so the comparison below is against the token the app
        // started with, whatever expireToken does to user.
        String oldToken = user.token;
        server.state().expireToken(user);

        // launch() waits until the home screen is built
        launch();

        // the settings came with the new token, and the app keeps that token
        assertEquals("Yuzen Shop", RootActivityImpl.appSession.getAppName());
        // Read back from AppPreferences, where the renewed token has to have been written.
        String token = AppPreferences.getInstance(context).getAppToken("1001");
        assertNotEquals(oldToken, token);
        // tokenValid takes the unpadded id, so id 42 is passed as "42", not the padded form stored
        // earlier.
        assertTrue(server.state().tokenValid(String.valueOf(user.id), token));
    }
}
