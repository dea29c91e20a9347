/*
 * Exercises push handling under Robolectric: new FCM tokens, incoming RemoteMessages handed to
 * FirebaseMessagingService.deliver, the notifications those pushes post from WorkManager worker
 * threads, the SleepAlertDialogActivity dialog, and NotificationReceiver. setUp clears the static
 * AppPreferences instance, RootActivityImpl.BatchInstallMode and the WorkManager delegate, so no
 * test inherits another's state, and finishWork drains background work after each test. message
 * builds RemoteMessages from key/value pairs. awaitNotification polls the shadow
 * NotificationManager while idling the main looper, because those notifications arrive from
 * another thread. Results are checked only through preferences, broadcast intents, started
 * activities and posted notifications.
 */
package jp.gartador.yuzen.network.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppPreferences;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;
import jp.gartador.yuzen.omiseapp.data.model.push.PushPayloadData;

/** Push: FCM token and messages through the Firebase stand-in, the workers and the alert dialog. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    /**
     * The Robolectric application for the current test; preferences, broadcasts, started
     * activities and notifications are all read through it.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AppPreferences keeps the first test's preferences in a static field.
        java.lang.reflect.Field prefs = AppPreferences.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        // Field.set with a null target writes the static field, so the next
        // AppPreferences.getInstance call starts with no instance in it.
        prefs.set(null, null);
        // A static flag, so a value set by one test would otherwise still hold in the next.
        RootActivityImpl.BatchInstallMode = false;
        // WorkManager keeps its instance in a static field; each test's app gets its own.
        WorkManagerImpl.setDelegate(null);
    }

    /** The workers that a push started end within the test. */
    @After
    public void finishWork() throws InterruptedException {
        ContentScreens.finishBackgroundWork();
    }

    /**
     * Reads keysAndValues in pairs, even index as key and odd index as value, so ("app_id",
     * "1001", "message", "m") gives two string extras; an odd count throws
     * ArrayIndexOutOfBoundsException at keysAndValues[i + 1].
     */
    private static RemoteMessage message(boolean notification, String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // With these gcm.n. keys, RemoteMessage carries a notification part; without them the
        // message is data-only, and the tests use this to choose which delivery path runs.
        if (notification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "title");
        }
        return new RemoteMessage(bundle);
    }

    /** Waits for the worker thread of WorkManager to post the notification with this id. */
    private Notification awaitNotification(int id) throws InterruptedException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Gives up after 100 rounds of 100 ms, about ten seconds, and returns null, so callers
        // must assertNotNull.
        for (int i = 0; i < 100; i++) {
            // Idling first runs anything the worker posted to the main thread before the
            // notification is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(manager).getNotification(id);
            if (n != null) {
                return n;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void newTokenIsStoredAndAnnounced() {
        FirebaseMessagingService.deliverNewToken(app, "token-42");

        assertEquals("token-42", AppPreferences.getInstance(app).getDeviceFcm());
        boolean announced = false;
        // Every broadcast is scanned because other intents may be sent as well; |= keeps the
        // result true once one matches.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            announced |= RootActivityImpl.newTokenAction.equals(sent.getAction());
        }
        assertTrue(announced);
    }

    @Test
    public void dataMessagePostsNotificationThatOpensTheApp() throws Exception {
        // A data-only push that uses the apps_id key rather than the app_id key used by
        // notification pushes.
        FirebaseMessagingService.deliver(app, message(false, "apps_id", "1001", "apps_name", "Yuzen Shop",
                "message", "Sale today", "news_id", "5"));

        // On this path the notification is looked up under the R.string.app_name resource id.
        Notification n = awaitNotification(jp.gartador.yuzen.R.string.app_name);
        assertNotNull(n);
        assertEquals("Sale today", n.extras.getString(Notification.EXTRA_TEXT));
        // contentIntent is a PendingIntent; the shadow returns the Intent it wraps, which is what
        // a tap would start.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("notification", open.getType());
        assertEquals("5", open.getStringExtra("news_id"));
        assertEquals(RootActivityImpl.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void notificationMessageOpensTheAppFirstThenNotifies() throws Exception {
        // Registers app id 1001, so the push's app_id matches; with app_id 2002, as in
        // pushesForOtherShopsOrAppsAreDropped, the push is dropped.
        AppPreferences.getInstance(app).setAppId("1001", "1001");
        RemoteMessage push = message(true, "app_id", "1001", "app_name", "Yuzen Shop", "title", "Hello",
                "message", "New coupon", "user_notification_id", "77", "notification_id", "9",
                "action", "{\"type\":\"url\",\"param\":\"https://localhost/a\"}");

        FirebaseMessagingService.deliver(app, push);
        // The first delivery starts an activity directly instead of posting a notification.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("push_notification_received", started.getType());
        PushPayloadData payload = started.getParcelableExtra("PUSH_PAYLOAD_DATA");
        assertEquals("New coupon", payload.getMessage());
        // The action JSON string arrives parsed into the payload's action, with type and param
        // fields.
        assertEquals("https://localhost/a", payload.getAction().getParam());

        // The dialog flag is now set, so the next push becomes a notification whose tap opens the payload's action.
        FirebaseMessagingService.deliver(app, push);
        // No second activity start: this time the push only notifies.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The notification id is the push's user_notification_id, 77.
        Notification n = awaitNotification(77);
        assertNotNull(n);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("notification_push_alert_access", tap.getType());
        PushPayloadData tapped = tap.getParcelableExtra("PUSH_PAYLOAD_DATA");
        assertEquals("url", tapped.getAction().getType());
    }

    @Test
    public void eachOfTwoNotificationsOpensItsOwnMessage() throws Exception {
        AppPreferences.getInstance(app).setAppId("1001", "1001");
        // Push 70 only opens the app and sets the dialog flag, so pushes 71 and 72 become
        // notifications.
        FirebaseMessagingService.deliver(app, message(true, "app_id", "1001", "message", "opens the app", "user_notification_id", "70"));
        FirebaseMessagingService.deliver(app, message(true, "app_id", "1001", "message", "first", "user_notification_id", "71"));
        Notification first = awaitNotification(71);
        FirebaseMessagingService.deliver(app, message(true, "app_id", "1001", "message", "second", "user_notification_id", "72"));
        assertNotNull(awaitNotification(72));

        // Checks that posting 72 did not replace the payload in 71's PendingIntent.
        PushPayloadData tapped = shadowOf(first.contentIntent).getSavedIntent().getParcelableExtra("PUSH_PAYLOAD_DATA");
        assertEquals("first", tapped.getMessage());
    }

    @Test
    public void pushesForOtherShopsOrAppsAreDropped() throws Exception {
        // The registered shops list only APP_ID 1002, so a data push for 1001 matches none.
        AppPreferences.getInstance(app).setArrayShop("[{\"APP_ID\":1002}]");
        FirebaseMessagingService.deliver(app, message(false, "apps_id", "1001", "message", "not ours"));
        AppPreferences.getInstance(app).setAppId("1001", "1001");
        // App id 1001 is registered, but this notification push names 2002.
        FirebaseMessagingService.deliver(app, message(true, "app_id", "2002", "title", "t", "message", "m"));

        // Drained before checking, because a notification that was posted would come from a
        // worker.
        ContentScreens.finishBackgroundWork();
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alertDialogOpensTheAppAndKeepsTheIds() {
        Intent intent = new Intent(app, SleepAlertDialogActivity.class).setType("notification")
                .putExtra("app_name", "Yuzen Shop").putExtra("app_id", "1001").putExtra("message", "Sale")
                .putExtra("coupons_id", "12").putExtra("push_notification_id", "3");
        SleepAlertDialogActivity activity = Robolectric.buildActivity(SleepAlertDialogActivity.class, intent).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog text is the app name in brackets, two spaces, then the message.
        assertEquals("[Yuzen Shop]  Sale", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click before its results are read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("notification_sleep_alert", started.getType());
        // A click saves coupons_id and push_notification_id in preferences, keyed by the intent's
        // app_id.
        assertEquals("12", AppPreferences.getInstance(app).getCouponId("1001"));
        assertEquals("3", AppPreferences.getInstance(app).getNotificationId("1001"));
    }

    @Test
    public void anEarlierAlertOpensWithItsOwnIds() {
        Intent first = new Intent(app, SleepAlertDialogActivity.class).setType("notification")
                .putExtra("app_name", "Yuzen Shop").putExtra("app_id", "1001").putExtra("message", "Sale").putExtra("coupons_id", "12");
        org.robolectric.android.controller.ActivityController<SleepAlertDialogActivity> alert =
                Robolectric.buildActivity(SleepAlertDialogActivity.class, first).setup();
        // Holds the first dialog before newIntent shows another one.
        AlertDialog firstDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.newIntent(new Intent(app, SleepAlertDialogActivity.class).setType("notification")
                .putExtra("app_name", "Yuzen Shop").putExtra("app_id", "1001").putExtra("message", "News").putExtra("coupons_id", "34"));

        // Clicking the first dialog must save its own coupon 12, not the 34 from the later intent.
        firstDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12", AppPreferences.getInstance(app).getCouponId("1001"));
    }

    @Test
    public void alertWithoutAnyIdOffersOnlyClose() {
        // No app_id and no coupon, news or push id, so there is nothing for the positive button to
        // open.
        Intent intent = new Intent(app, SleepAlertDialogActivity.class).setType("notification")
                .putExtra("app_name", "Yuzen Shop").putExtra("message", "Hello");
        Robolectric.buildActivity(SleepAlertDialogActivity.class, intent).setup();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void notificationReceiverActsOnlyOnItsMarker() {
        NotificationReceiver receiver = new NotificationReceiver();
        // The receiver acts only when the "reciever" extra equals "reciever"; the value "receiver"
        // starts nothing.
        receiver.onReceive(app, new Intent().putExtra("reciever", "receiver").putExtra("message", "typo"));
        assertNull(shadowOf(app).getNextStartedActivity());

        receiver.onReceive(app, new Intent().putExtra("reciever", "reciever").putExtra("message", "m")
                .putExtra("news_id", "4"));
        // A matching marker starts SleepAlertDialogActivity and forwards extras such as news_id.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SleepAlertDialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("4", started.getStringExtra("news_id"));
    }
}
