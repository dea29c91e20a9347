package app.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import server.StandInServer;

/** Job 23: the first-run registration top (register, transfer, introduce). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RegistrationTopTest {

    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startForTests();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void newInstall() throws Exception {
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    interface Check { boolean ok(); }

    static void waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 1200 && !check.ok(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", check.ok());
    }

    static Fragment screen(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_content);
    }

    /** Starts the app and opens the registration top; returns it once its buttons are built. */
    static RootActivityImpl openTop() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class, launcher).setup().get();
        waitFor(() -> activity.isResourceReady);
        activity.navigateTo("test", "move_registration_top", null);
        waitFor(() -> screen(activity) instanceof RegistrationTopFragment
                && ((RegistrationTopFragment) screen(activity)).registerButton != null);
        return activity;
    }

    static View button(RootActivityImpl activity, String label) {
        return find(screen(activity).getView(), label);
    }

    static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            while (!(v instanceof RegistrationTopFragment.RegistrationButton)) v = (View) v.getParent();
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps "introduced by a friend", types the number and sends it. */
    static void sendInvite(RootActivityImpl activity, String code) throws InterruptedException {
        button(activity, activity.getString(R.string.registration_introduce_btn_main)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RegistrationTopFragment) screen(activity)).inviteInput.setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void introducedUserSendsNumberAndFinishesRegistration() throws Exception {
        RootActivityImpl activity = openTop();
        // the settings turn transfer and introduce on; the log-in button is for the new UI only
        assertNotNull(button(activity, activity.getString(R.string.registration_transfer_btn_main)));
        assertNull(button(activity, activity.getString(R.string.registration_login_btn_main)));
        assertFalse(activity.isInstallComplete());

        sendInvite(activity, "1234567");

        waitFor(() -> !(screen(activity) instanceof RegistrationTopFragment));
        assertTrue(activity.isInstallComplete());
        int userId = Integer.parseInt(activity.user_data.getUser_ID());
        waitFor(() -> server.state().events().contains("user_update user=" + userId + " USER_INVITE=1234567"));
    }

    @Test
    public void emptyIntroducerNumberIsRefusedAndButtonsWorkAgain() throws Exception {
        RootActivityImpl activity = openTop();
        RegistrationTopFragment top = (RegistrationTopFragment) screen(activity);

        sendInvite(activity, "");

        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_member_number_empty_error), shadowOf(error).getMessage().toString());
        assertTrue(screen(activity) == top);
        assertFalse(activity.isInstallComplete());
        assertTrue(top.registerButton.isClickable());
        assertTrue(top.introduceButton.isClickable());
    }

    @Test
    public void registerButtonEndsRegistrationWithoutSendingAnything() throws Exception {
        RootActivityImpl activity = openTop();
        int before = server.state().events().size();

        button(activity, activity.getString(R.string.registration_register_btn_main)).performClick();

        waitFor(() -> !(screen(activity) instanceof RegistrationTopFragment));
        assertTrue(activity.isInstallComplete());
        for (String e : server.state().events().subList(before, server.state().events().size())) {
            assertFalse(e, e.contains("USER_INVITE"));
        }
    }
}
