/*
 * Helpers for the vehicle-screen tests that drive the whole app under Robolectric. startApp resets
 * shared preferences and the app's static member and car stores, then launches the app. press,
 * await and fields then step through screens: await keeps running the main looper until a
 * condition holds. shown, views, clickables and buttonNear find the current content fragment and
 * the views inside it. dialogMessage puts the text of the latest alert into timeout messages.
 */
package app.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ui.NavigationButton;
import app.util.AppPreferences;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;

/** Drives the vehicle screens for their tests; ContentScreens starts the stand-in server and the app. */
public final class VehicleTestSupport {

    /**
     * Not meant to be created; every helper is static.
     */
    private VehicleTestSupport() {
    }

    /** The app from its start, a new user whose partner, car and bike log-ins are cleared. */
    public static RootActivityImpl startApp() {
        // Preferences and the static stores outlive one test, so they are cleared before the
        // launch; otherwise a log-in saved by an earlier test would leak into this one.
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.clearAll();
        // Sets user id "1001" with an empty second value.
        prefs.setUserId("1001", "");
        RootActivityImpl.appState.clearMembers();
        RootActivityImpl.carListStore.APP_DATA_MYCAR_LIST.clear();
        try {
            return ContentScreens.launch();
        } catch (InterruptedException e) {
            // InterruptedException is rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static void await(BooleanSupplier condition) {
        // Polls at most 600 times, running queued main-thread work and then sleeping 25 ms each
        // time, which waits about 15 s of sleep in total; it stops early once the condition holds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last idle runs work posted during the final sleep before the condition is checked for
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // On timeout the message carries the showing alert's text, or "null" if there is none.
        assertTrue("timed out (dialog: " + dialogMessage() + ")", condition.getAsBoolean());
    }

    /** Presses a home-screen / drawer button of the act string. */
    public static void press(RootActivityImpl activity, String act) {
        NavigationButton button = new NavigationButton(activity);
        // The act string, such as "MYCARDATA,", picks the destination; NAVIGATION_NONE sets the
        // button's style.
        button.configure(act, NavigationButton.NavigationStyle.NAVIGATION_NONE);
        activity.navigate("TopFragment", button);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen in the content area. */
    public static Fragment shown(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(jp.gartador.yuzen.R.id.root_content);
    }

    /** The views of the type under root, depth first. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // The node is added before its children, so results come in depth-first pre-order with
        // ancestors ahead of descendants.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** The clickable views under root, depth first. */
    public static List<View> clickables(View root) {
        List<View> found = new ArrayList<>();
        // Only views with a click listener count; views that are merely clickable without a
        // listener are skipped.
        for (View v : views(root, View.class)) if (v.hasOnClickListeners()) found.add(v);
        return found;
    }

    /** The form's fields once the screen has built them (its layout is posted after a pause). */
    public static List<android.widget.EditText> fields(RootActivityImpl activity, int count) {
        // Waits until the fragment and its view exist and hold at least count EditTexts. The list
        // returned may hold more than count.
        await(() -> shown(activity) != null && shown(activity).getView() != null
                && views(shown(activity).getView(), android.widget.EditText.class).size() >= count);
        return views(shown(activity).getView(), android.widget.EditText.class);
    }

    /** The clickable image nearest to the field: the form's button. */
    public static View buttonNear(View field) {
        // Climbs one ancestor at a time and searches that ancestor's whole subtree, so the lowest
        // ancestor holding any clickable ImageView decides. Returns null once the top of the view
        // tree is reached without a match.
        for (View v = field; v.getParent() instanceof ViewGroup; ) {
            v = (View) v.getParent();
            for (View c : clickables(v)) if (c instanceof android.widget.ImageView) return c;
        }
        return null;
    }

    /** The message of the alert shown last, or null. */
    public static String dialogMessage() {
        // Returns null when the latest dialog is not an AlertDialog or is no longer showing.
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) return null;
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (!dialog.isShowing()) return null;
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }
}
