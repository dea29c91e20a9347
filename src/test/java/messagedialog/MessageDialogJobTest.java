package messagedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.util.AppPreferences;
import entity.Message2;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.omiseapp.OmiseAppApplication;
import server.StandInServer;

/** In-app messages (job 47): fetched at start, shown on their trigger, a link tap opens and is reported. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessageDialogJobTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startForTests();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshPreferences() throws Exception {
        java.lang.reflect.Field prefs = AppPreferences.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, done.getAsBoolean());
    }

    static RootActivityImpl launch() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class, launcher).setup().get();
        await("home screen built", () -> activity.isResourceReady);
        return activity;
    }

    /** Room refuses the main thread, which is the test's. */
    static <T> T inBackground(java.util.concurrent.Callable<T> query) {
        try {
            return java.util.concurrent.Executors.newSingleThreadExecutor().submit(query).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static List<Integer> storedIds() {
        List<Integer> ids = new ArrayList<>();
        for (Message2 m : inBackground(() -> OmiseAppApplication.database.messageListDao().getAll())) ids.add(m.getId());
        return ids;
    }

    static MessageDialogFragment dialogTitled(RootActivityImpl activity, String title) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageDialogFragment && ((MessageDialogFragment) f).title != null
                    && title.contentEquals(((MessageDialogFragment) f).title.getText())) {
                return (MessageDialogFragment) f;
            }
        }
        return null;
    }

    static int dialogCount(RootActivityImpl activity) {
        int n = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof MessageDialogFragment) n++;
        return n;
    }

    private boolean recorded(String part) {
        for (String e : server.state().events()) if (e.contains(part)) return true;
        return false;
    }

    @Test
    public void triggeredMessageShowsAndItsLinkIsReported() throws Exception {
        RootActivityImpl activity = launch();
        await("messages stored", () -> storedIds().contains(502));
        assertTrue(activity.hasNotices);

        // a trigger as the screens send it (the news list sends "4", the coupon list "8")
        ((AbstractCommonFragment) activity.getCurrentFragment()).showMessageDialog(activity, List.of("5"));
        await("dialog shown", () -> dialogTitled(activity, "New menu") != null);
        MessageDialogFragment dialog = dialogTitled(activity, "New menu");
        assertEquals("Our autumn menu is here.", dialog.content.getText().toString());
        await("show reported", () -> recorded("message_id=502"));
        await("shown message kept", () -> inBackground(() -> OmiseAppApplication.database.messageShowDao().getByMessageId(502)) != null);

        // its one button is a web link (destination type 3): the tap is reported with the user_message_id
        assertEquals(1, dialog.buttonLayout.getChildCount());
        assertEquals("Open page", ((TextView) dialog.buttonLayout.getChildAt(0)).getText().toString());
        dialog.buttonLayout.getChildAt(0).performClick();
        await("click reported", () -> recorded("message click app=1001"));
        // the list fetched after the show leaves the shown message out
        await("shown message left out", () -> !storedIds().contains(502) && storedIds().contains(503));
    }

    @Test
    public void aTriggerWithoutMessageShowsNoDialog() throws Exception {
        RootActivityImpl activity = launch();
        await("messages stored", () -> storedIds().contains(503));

        int before = dialogCount(activity);
        activity.showTriggeredMessages(List.of("9"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, dialogCount(activity));
        assertNull(dialogTitled(activity, "New menu"));
    }
}
