/*
 * Runs a shop message through joining, fetching, notifying, showing and opening. joinShop2 makes
 * the SDK see shop 2's network. getMessage then posts a notification and starts
 * ShowDialogActivity, which the test builds from the started intent to reach the DialogFragment it
 * hosts. Clicking the show button leads to an ACTION_VIEW for the message's URL. The second test
 * checks that a repeat getMessage for the same shop posts and starts nothing.
 */
package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/** A shop's message: fetched for the joined Wi-Fi, notified, shown by ShowDialogActivity, opened. */
@RunWith(RobolectricTestRunner.class)
public class PopupMessageTest extends SdkTestSupport {

    private void joinShop2() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID keeps the surrounding quotes that WifiInfo reports.
        shadowOf(info).setSSID("\"YUZEN-FREE\"");
        shadowOf(info).setBSSID("aa:bb:cc:00:00:02");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aShopMessageIsShownAndOpensItsUrl() throws Exception {
        syncApids();
        joinShop2();
        NttO2oWifi.getMessage(app, Activity.class);
        await(() -> shadowOf(notifications()).size() == 1);
        assertEquals("本日のおすすめがあります",
                shadowOf(shadowOf(notifications()).getAllNotifications().get(0)).getContentText());

        // getNextStartedActivity takes the intent off the queue, so the later wait sees only newer
        // starts.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowDialogActivity.class.getName(), popup.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so the fragment and its dialog
        // exist.
        ShowDialogActivity activity = Robolectric.buildActivity(ShowDialogActivity.class, popup).setup().get();
        Fragment f = activity.getSupportFragmentManager().getFragments().get(0);
        Dialog dialog = ((DialogFragment) f).getDialog();
        // View ids are found by resource name.
        int message = app.getResources().getIdentifier("message", "id", app.getPackageName());
        assertEquals("本日のおすすめがあります", ((TextView) dialog.findViewById(message)).getText().toString());

        dialog.findViewById(app.getResources().getIdentifier("show", "id", app.getPackageName())).performClick();
        await(() -> {
            // peekNextStartedActivity leaves the intent queued, so the loop can look repeatedly
            // and the assertion below still receives it.
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        assertEquals("https://localhost/news/2", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aMessageIsFetchedOnceForAShop() throws Exception {
        syncApids();
        joinShop2();
        NttO2oWifi.getMessage(app, Activity.class);
        await(() -> shadowOf(notifications()).size() == 1);
        // Clearing the first round's activity and notification lets anything from a second round
        // be seen.
        shadowOf(app).clearNextStartedActivities();
        notifications().cancelAll();

        NttO2oWifi.getMessage(app, Activity.class);
        // Nothing should arrive, so a fixed sleep followed by idling the main looper gives any
        // background fetch the chance to post before checking.
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
