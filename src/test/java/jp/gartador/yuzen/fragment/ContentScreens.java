package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import server.StandInServer;

/** Starts the app against the stand-in server and finds and taps what the content screens show. */
public abstract class ContentScreens {

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startForTests();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** AppPreferences keeps the first context of the process: each test starts as a new install. */
    @Before
    public void newInstall() throws Exception {
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static RootActivityImpl launch() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class, launcher).setup().get();
        waitFor(() -> activity.isResourceReady);
        return activity;
    }

    public interface Check { boolean ok(); }

    /** Runs the main looper (network and the screens' build threads run meanwhile) until the check holds. */
    public static void waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 1200 && !check.ok(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", check.ok());
    }

    public static Fragment screen(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_content);
    }

    public static void texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The text view of the current screen showing exactly text, or null. */
    public static TextView text(RootActivityImpl activity, String text) {
        List<TextView> all = new ArrayList<>();
        View root = screen(activity).getView();
        if (root != null) texts(root, all);
        for (TextView t : all) if (text.contentEquals(t.getText())) return t;
        return null;
    }

    /** The button of the move type in the view's tree, or null. */
    public static app.ui.NavigationButton button(View v, app.ui.NavigationButton.MoveType type) {
        if (v instanceof app.ui.NavigationButton && ((app.ui.NavigationButton) v).moveType == type) return (app.ui.NavigationButton) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            app.ui.NavigationButton b = button(((ViewGroup) v).getChildAt(i), type);
            if (b != null) return b;
        }
        return null;
    }

    /** Taps the home screen's button of the move type, as the user does. */
    public static void tapHome(RootActivityImpl activity, app.ui.NavigationButton.MoveType type) throws InterruptedException {
        waitFor(() -> screen(activity) instanceof TopFragment && button(screen(activity).getView(), type) != null);
        button(screen(activity).getView(), type).performClick();
    }

    /** Taps the row that holds the text. */
    public static void tapRow(RootActivityImpl activity, String text) {
        View v = text(activity, text);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

}
