/*
 * Tests the ways a push reaches RootActivityImpl. These are an intent typed
 * "push_notification_received" carrying a PushPayloadData, a launcher intent with the push data as
 * extras (trayTap), and RemoteMessages delivered to the messaging service while the app runs. Each
 * test opens the activity with open(), which returns only once the home screen is built. It then
 * polls the main looper with await until a dialog, fragment or notification appears. recorded()
 * checks which calls reached the server, so each test ends by waiting for the matching report.
 */
package jp.gartador.yuzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.function.BooleanSupplier;

import app.util.AppPreferences;
import jp.gartador.yuzen.omiseapp.data.model.push.Action;
import jp.gartador.yuzen.omiseapp.data.model.push.PushPayloadData;
import messagedialog.MessageDialogFragment;
import server.StandInServer;

/** Push: the app opened from a push shows it, reports it and opens what it names. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushOpenJobTest extends jp.gartador.yuzen.fragment.ContentScreens {

    /**
     * Polls up to 600 times, idling the main looper and sleeping 25 ms each round, which is about
     * 15 s of sleep. A final idle and check fail with the message `what`, so a timeout names the
     * step that never happened.
     */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Waiting for isResourceReady means later waits start from a built home screen rather than
     * racing its set-up.
     */
    static RootActivityImpl open(Intent intent) throws InterruptedException {
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class, intent).setup().get();
        await("home screen built", () -> activity.isResourceReady);
        return activity;
    }

    /**
     * Matches a substring anywhere in a logged event, so a path and a user_notification_id can be
     * checked with separate calls.
     */
    private boolean recorded(String part) {
        return server.state().events().stream().anyMatch(e -> e.contains(part));
    }

    /** The launcher intent as FCM's own notification opens the app: the data keys as extras. */
    static Intent trayTap(String... keysAndValues) {
        // The base extras app_id, app_name and title come first. Arguments are then read in
        // key/value pairs, and a key given twice keeps its last value.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.putExtra("app_id", "1001").putExtra("app_name", "Yuzen Shop").putExtra("title", "Hello");
        // An odd number of arguments makes the last key's value index run past the end of the
        // array and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        return intent;
    }

    @Test
    public void receivedPushShowsItsDialogAndIsReported() throws Exception {
        // This payload is delivered already parsed, as the received-push intent carries it, rather
        // than as extras.
        PushPayloadData payload = new PushPayloadData("1001", "Yuzen Shop", "Hello", "New coupon", "", "9", "77",
                new Action("url", "https://localhost:18443/web/shop.html"), null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RootActivityImpl.class)
                .setType("push_notification_received").putExtra("PUSH_PAYLOAD_DATA", payload);
        // The dialog shows only while this preference is on. Its negative button is expected to
        // turn it off.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowPushMessageDialog(true);
        RootActivityImpl activity = open(intent);

        await("push dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("PushMessageDialog") != null);
        AlertDialog dialog = (AlertDialog) ((androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("PushMessageDialog")).getDialog();
        // The dialog text is the app name in brackets, two spaces, then the message.
        assertEquals("[Yuzen Shop]  New coupon", ((TextView) dialog.findViewById(R.id.message_textView)).getText().toString());
        await("opening reported", () -> recorded("/api/push_notification/open") && recorded("user_notification_id=77"));

        // The negative button is the one that clears the show-dialog preference.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.getInstance(activity).isShowPushMessageDialog());
    }

    @Test
    public void pushWithMessageShowsThatMessage() throws Exception {
        // A destination with is_message true opens the message dialog titled "Push only".
        // notification_id 9 is reported as message_id=9.
        RootActivityImpl activity = open(trayTap("message", "A message for you", "user_notification_id", "78",
                "notification_id", "9", "destination", "{\"is_message\":true}"));

        await("message dialog", () -> {
            // The message dialog is looked for by type over all fragments. Its title view can
            // still be null before the dialog is built, hence the null check.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof MessageDialogFragment && ((MessageDialogFragment) f).title != null
                        && "Push only".contentEquals(((MessageDialogFragment) f).title.getText())) return true;
            }
            return false;
        });
        await("access reported", () -> recorded("/api/push_notification/access") && recorded("user_notification_id=78"));
        await("message shown reported", () -> recorded("message_id=9"));
    }

    @Test
    public void pushWithAWebActionOpensThatPage() throws Exception {
        // A url action opens WebPageFragment in root_content, with the action's param passed as
        // MOVE_URL.
        RootActivityImpl activity = open(trayTap("message", "Our new shop page", "user_notification_id", "80",
                "action", "{\"type\":\"url\",\"param\":\"https://localhost:18443/web/shop.html\"}"));

        await("web page", () -> activity.getSupportFragmentManager().findFragmentById(R.id.root_content)
                instanceof jp.gartador.yuzen.fragment.WebPageFragment);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.root_content);
        assertEquals("https://localhost:18443/web/shop.html", page.getArguments().getString("MOVE_URL"));
        await("access reported", () -> recorded("user_notification_id=80"));
    }

    @Test
    public void pushWhileTheAppRunsShowsItsDialogThenANotificationWhoseTapOpensItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        RootActivityImpl activity = controller.get();
        await("home screen built", () -> activity.isResourceReady);

        // the first push opens its dialog in the running app; one that comes while it shows is a notification
        FirebaseMessagingService.deliver(app, linkPush("81", "Menu"));
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        await("push dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("PushMessageDialog") != null);
        // A push that arrives while a push dialog is showing becomes a notification instead. It is
        // posted under the number given as user_notification_id, 82 here.
        FirebaseMessagingService.deliver(app, linkPush("82", "Lunch menu"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        await("notification", () -> shadowOf(manager).getNotification(82) != null);
        Notification notification = shadowOf(manager).getNotification(82);
        assertEquals("Lunch menu", notification.extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent records an activity start. That start is handed to the
        // running activity just as a tray tap would be.
        notification.contentIntent.send();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        await("web page", () -> activity.getSupportFragmentManager().findFragmentById(R.id.root_content)
                instanceof jp.gartador.yuzen.fragment.WebPageFragment);
        assertEquals("https://localhost:18443/web/menu.html",
                activity.getSupportFragmentManager().findFragmentById(R.id.root_content).getArguments().getString("MOVE_URL"));
        await("access reported", () -> recorded("/api/push_notification/access") && recorded("user_notification_id=82"));
    }

    /** A push of the app as FCM hands it over: its notification block and its data, with a link. */
    static RemoteMessage linkPush(String userNotificationId, String title) {
        // Keys prefixed "gcm.n." form the notification block of the RemoteMessage. The rest are
        // the app's data keys, the same ones trayTap sets as extras.
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", title);
        data.putString("gcm.n.body", "Today's menu");
        data.putString("app_id", "1001");
        data.putString("app_name", "Yuzen Shop");
        data.putString("title", title);
        data.putString("message", "Today's menu");
        data.putString("user_notification_id", userNotificationId);
        data.putString("action", "{\"type\":\"url\",\"param\":\"https://localhost:18443/web/menu.html\"}");
        return new RemoteMessage(data);
    }

    @Test
    public void pushWithoutTextIsIgnored() throws Exception {
        // An empty message makes the app drop the push, so it is never reported.
        open(trayTap("message", "", "user_notification_id", "79", "action", "{\"type\":\"url\",\"param\":\"https://localhost:18443/web/shop.html\"}"));
        // The absence check means something only after all background work, including any report,
        // has finished.
        finishBackgroundWork();
        assertFalse(recorded("user_notification_id=79"));
    }
}
