/*
 * Helpers that boot the root activity with preset preferences and then drive it as a user would.
 * startApp sets the preferences, builds the activity and waits out its first launch; await pumps
 * the main looper until a condition holds. press, shown and the two depth-first view searches let
 * tests tap buttons and inspect the current content fragment. addCatalogueApp chains these across
 * four screens, waiting each time for the next fragment and its widget before clicking, and
 * openCatalogueApp then hands over to ContentScreens.passFirstRun.
 */
package app.shopedit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.ui.NavigationButton;
import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;

/** Starts the app against the stand-in server and drives the shop-app container's screens. */
public final class ShopAppTestSupport {

    private ShopAppTestSupport() {
    }

    /** The app from its launcher, a new user, its home screen built. */
    public static RootActivityImpl startApp() {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // These values are written before the activity is built, so its setup reads them and not
        // values left behind by an earlier test.
        prefs.setUserId("1001", "");
        prefs.setArrayShop("");
        prefs.setVersionCsvOmiseSearch("");
        // setup() runs the create, start and resume steps; the test gets the activity only after
        // isFirstLaunch has turned false.
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        await(() -> !activity.isFirstLaunch);
        return activity;
    }

    /** Runs the main looper (and lets the loaders' threads work) until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // At most 1200 rounds of one idle and a 25 ms sleep, about 30 seconds; the sleep gives
        // background threads time to post their results to the main looper before the next idle.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        // One last idle and check after the loop: a condition met during the final sleep still
        // passes, and a real timeout fails the test with "timed out" instead of returning quietly.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Presses a button of the home screen / drawer as its act string makes it. */
    public static void press(RootActivityImpl activity, String act) {
        // The act string is parsed by a button built on the spot with no navigation style, exactly
        // as a real button parses it; the idle then runs the fragment work that navigate queued.
        NavigationButton button = new NavigationButton(activity);
        button.configure(act, NavigationButton.NavigationStyle.NAVIGATION_NONE);
        activity.navigate("TopFragment", button);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen shown in the content area now. */
    public static Fragment shown(RootActivityImpl activity) {
        // Returns null while no screen is attached to root_content.
        return activity.getSupportFragmentManager().findFragmentById(jp.gartador.yuzen.R.id.root_content);
    }

    /** The first view of the type under root (depth first), or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked first, so a matching root is returned as is; children are
        // searched in index order and the first hit wins.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
    /**
     * Opens a shop app of the catalogue from the home screen as a user does: the my list (OMISEAPP), its edit button,
     * the edit screen's top button (the word search), the word, the one result's add button; then passes the app's first run.
     */
    public static void openCatalogueApp(RootActivityImpl activity, String word, String appId) throws InterruptedException {
        // The app must be added before passFirstRun can walk its first-run screens.
        addCatalogueApp(activity, word);
        ContentScreens.passFirstRun(activity, appId);
    }

    /** The same taps up to the result's add button: the app's first run starts. */
    public static void addCatalogueApp(RootActivityImpl activity, String word) throws InterruptedException {
        ContentScreens.tapHome(activity, NavigationButton.MoveType.MOVE_OMISEAPP);
        // Each wait needs both the expected fragment class and its view or widget, because a
        // fragment is attached before its view exists and clicking a missing view would throw.
        ContentScreens.waitFor(() -> shown(activity) instanceof app.mylist2.MyListShopFragment && shown(activity).getView() != null);
        shown(activity).getView().findViewById(R.id.img_edit).performClick();
        ContentScreens.waitFor(() -> shown(activity) instanceof app.mylist2.EditShopFragment && tappableImage(shown(activity).getView()) != null);
        // The edit screen's search entry is found as the first clickable ImageView, not by id.
        tappableImage(shown(activity).getView()).performClick();
        ContentScreens.waitFor(() -> shown(activity) instanceof app.mylist2.AppSearchFragment && shown(activity).getView() != null
                && find(shown(activity).getView(), EditText.class) != null);
        EditText box = find(shown(activity).getView(), EditText.class);
        // Typing the word and clicking the box's parent submits the search. The next wait needs
        // exactly one row in the result list, so a word matching no app or several apps times out.
        box.setText(word);
        ((View) box.getParent()).performClick();
        ContentScreens.waitFor(() -> shown(activity) instanceof app.mylist2.ShopListFragment && shown(activity).getView() != null
                && find(shown(activity).getView(), RecyclerView.class).getChildCount() == 1);
        // The add button of that single row starts the app's first run.
        find(shown(activity).getView(), RecyclerView.class).getChildAt(0).findViewById(R.id.img_button).performClick();
    }

    /** The first picture under root that takes a tap (depth first), or null. */
    static ImageView tappableImage(View root) {
        // Only ImageViews with a click listener count, so pictures that take no tap are skipped.
        if (root instanceof ImageView && root.hasOnClickListeners()) return (ImageView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ImageView found = tappableImage(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
