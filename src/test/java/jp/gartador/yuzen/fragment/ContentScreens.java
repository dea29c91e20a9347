/*
 * Shared base for the Robolectric screen tests. Each test class gets one server, AppPreferences is
 * reset before each test, and background work is drained after each. Tests start the app with
 * launch or launchNewInstall. They then drive it with waitFor, which pumps the main looper while
 * real threads run, together with finders that walk the view tree for texts and NavigationButtons
 * and helpers that tap them. Nearly every helper ends in a waitFor, so each step goes on only once
 * the screen it needs is built. A condition that never holds fails with "timed out" after about 30
 * s.
 */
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

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.ui.NavigationButton;
import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import server.StandInServer;

/** Starts the app against the stand-in server and finds and taps what the content screens show. */
public abstract class ContentScreens {

    /**
     * Static, so the class-level setup and teardown can reach it. All tests of one class share
     * this server and its state, so a test also sees the users and events left by earlier tests.
     */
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
        // Sets the private static field named instance to null by reflection, so the next
        // getInstance builds a new one for this test's context. If the field is renamed, this
        // throws NoSuchFieldException.
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** What a test started ends within it, while its artwork is there. */
    @After
    public void settle() throws InterruptedException {
        // When work is still left after the timeout, the test fails here with a report of what
        // remains.
        finishBackgroundWork();
    }

    /**
     * Runs the main looper until the app's background work is done: no other thread runs the app's
     * code (the screens build on threads that sleep up to 0.8 s and then post to the main looper;
     * loaders and coroutines, also while they post their result after the app's code has returned)
     * or an HTTP call, WorkManager has no work left, and nothing is due on the looper. The endless loops
     * of the beacon scanner and the Wi-Fi SDK's services are not waited for.
     */
    public static void finishBackgroundWork() throws InterruptedException {
        try {
            // All three conditions must hold in the same round, checked in this order. A thread
            // may post to the looper just before it ends, so the looper counts as idle only once
            // the threads are already gone.
            waitFor(() -> appThreads().isEmpty() && !workPending() && shadowOf(Looper.getMainLooper()).isIdle());
        } catch (AssertionError e) {
            // waitFor signals its timeout with an AssertionError. It is caught here so it can be
            // rethrown with the pending-work flag, each remaining thread's stack and the main
            // looper's queue.
            StringBuilder left = new StringBuilder("background work left: work pending " + workPending() + "\n");
            for (String thread : appThreads()) left.append(thread).append('\n');
            // Dumps the main looper's queued messages into the report, so a timeout shows what was
            // still due.
            Looper.getMainLooper().dump(new android.util.StringBuilderPrinter(left), "");
            throw new AssertionError(left.toString(), e);
        }
    }

    /** The other threads that run the app's code, each with its stack. */
    private static List<String> appThreads() {
        List<String> running = new ArrayList<>();
        // getAllStackTraces is a snapshot: a thread that starts right after it is only seen in
        // waitFor's next round.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The current thread is the test itself, which runs the app's code through the looper,
            // so it is left out.
            if (thread.getKey() != Thread.currentThread() && runsTheApp(thread.getValue())) {
                running.add(thread.getKey() + java.util.Arrays.toString(thread.getValue()));
            }
        }
        return running;
    }

    /**
     * A thread counts as the app's when any frame comes from one of the listed prefixes: app,
     * HTTP, loader, AsyncTask or coroutine classes.
     */
    private static boolean runsTheApp(StackTraceElement[] stack) {
        boolean app = false;
        for (StackTraceElement frame : stack) {
            String name = frame.getClassName();
            if (name.startsWith("jp.gartador.yuzen.beacon.service.iBeaconService$BeaconScanner") || name.startsWith("jp.co.ralnolor.")) {
                // An excluding frame wins at once, even if app frames were already seen higher in
                // the stack.
                return false;
            }
            // kotlinx.coroutines.DispatchedTask is matched exactly; every other name is matched as
            // a prefix.
            app |= name.startsWith("jp.gartador.") || name.startsWith("app.") || name.startsWith("messagedialog.")
                    || name.startsWith("com.nortadex.") || name.startsWith("http.") || name.startsWith("roadservice.") || name.startsWith("okhttp3.internal.connection.RealCall$AsyncCall")
                    || name.startsWith("androidx.loader.content.ModernAsyncTask") || name.startsWith("android.os.AsyncTask")
                    || name.equals("kotlinx.coroutines.DispatchedTask");
        }
        return app;
    }

    private static boolean workPending() {
        // getInstance can give null when no instance exists, and that counts as nothing pending.
        androidx.work.impl.WorkManagerImpl work = androidx.work.impl.WorkManagerImpl.getInstance();
        try {
            // Blocks on the future from getWorkInfos. Work that is enqueued, running or blocked
            // counts as pending; finished, failed or cancelled work does not.
            return work != null && !work.getWorkInfos(androidx.work.WorkQuery.fromStates(androidx.work.WorkInfo.State.ENQUEUED,
                    androidx.work.WorkInfo.State.RUNNING, androidx.work.WorkInfo.State.BLOCKED)).get().isEmpty();
        } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
            // This is not an AssertionError, so it passes through finishBackgroundWork's catch
            // without the report.
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app whose first run (the registration) has ended: it opens on the home screen. */
    public static RootActivityImpl launch() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Initialised first, because the app id and preference key below are read from it.
        app.model.AppConfig.init(context);
        String id = app.model.AppConfig.getInstance().getContainerAppId();
        // Marks the first run as done in the file named from the key and the id: key K and id X
        // give file K_X, holding INSTALL_TAG_X = INSTALL_END. commit writes synchronously, so the
        // flag is in place before the activity starts.
        context.getSharedPreferences(app.model.AppConfig.getInstance().getPrefKey() + "_" + id, Context.MODE_PRIVATE)
                .edit().putString("INSTALL_TAG_" + id, "INSTALL_END").commit();
        return launchNewInstall();
    }

    /** Starts the app from its launcher as a new install would. */
    public static RootActivityImpl launchNewInstall() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        installProviders(context);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class, launcher).setup().get();
        // Returns once isResourceReady is set. The screen shown may still be building, so callers
        // wait for their own screen.
        waitFor(() -> activity.isResourceReady);
        return activity;
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts (Robolectric leaves them out). */
    public static void installProviders(Context context) {
        try {
            for (android.content.pm.ProviderInfo p : context.getPackageManager().getPackageInfo(context.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS).providers) {
                // Each provider class listed in the package info is loaded by name and created
                // through Robolectric, which runs its onCreate.
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class)).create();
            }
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            // A class that cannot be loaded, or a package that cannot be found, stops the test
            // with an unchecked error.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The condition waitFor polls. It runs on the test thread between looper idles, so it may read
     * views directly.
     */
    public interface Check { boolean ok(); }

    /**
     * Runs the main looper (network and the screens' build threads run meanwhile) until the check holds, and then
     * once more; a timer that ticks on (a used coupon's countdown) may have posted again by then.
     */
    public static void waitFor(Check check) throws InterruptedException {
        // 1200 rounds with a 25 ms sleep each give about 30 s before the timeout, plus whatever
        // time the idles themselves take.
        for (int i = 0; i < 1200; i++) {
            if (check.ok()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            // Idles before sleeping, so the next check sees what the looper ran. The sleep gives
            // real threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle and check after the rounds run out, so a condition met during the final
        // sleep still passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", check.ok());
    }

    public static Fragment screen(RootActivityImpl activity) {
        // The fragment in R.id.root_content counts as the current screen. It is null while nothing
        // is attached there, which the instanceof checks in waits handle.
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_content);
    }

    /**
     * Collects every TextView depth first in child order, visible or not, unlike StartApp's
     * printTexts, which skips hidden views.
     */
    public static void texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The text view of the current screen showing exactly text, or null. */
    public static TextView text(RootActivityImpl activity, String text) {
        List<TextView> all = new ArrayList<>();
        // The screen's view is null before its view is created or after it is destroyed; the
        // search then finds nothing and returns null.
        View root = screen(activity).getView();
        if (root != null) texts(root, all);
        // contentEquals compares characters, so styled text matches on its plain characters. The
        // first match in depth-first order wins.
        for (TextView t : all) if (text.contentEquals(t.getText())) return t;
        return null;
    }

    /** The first button of the view tree (a screen, the drawer) that moves to the type, or null. */
    public static NavigationButton button(View v, NavigationButton.MoveType type) {
        // Depth first, with a view checked before its children. Of two buttons of one type, the
        // one earlier in the tree is returned.
        if (v instanceof NavigationButton && ((NavigationButton) v).moveType == type) return (NavigationButton) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NavigationButton b = button(((ViewGroup) v).getChildAt(i), type);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Taps the home screen's button of the type. */
    public static void tapHome(RootActivityImpl activity, NavigationButton.MoveType type) throws InterruptedException {
        // Waits for the home screen itself, not just any screen that has such a button.
        waitFor(() -> screen(activity) instanceof TopFragment && screen(activity).getView() != null
                && button(screen(activity).getView(), type) != null);
        // performClick calls the listener directly, without a touch, so a view lying over the
        // button does not stop it, unlike tapAt.
        button(screen(activity).getView(), type).performClick();
    }

    /** Opens the side drawer and taps its item of the type. */
    public static void tapDrawer(RootActivityImpl activity, NavigationButton.MoveType type) throws InterruptedException {
        // The click below does not wait for the drawer to finish opening, only for the button to
        // appear in the menu view.
        activity.drawerLayout.openDrawer(android.view.Gravity.LEFT);
        View menu = activity.findViewById(R.id.root_drawer_menu);
        waitFor(() -> button(menu, type) != null);
        button(menu, type).performClick();
    }

    /** Waits until the shell shows the home screen of the app. */
    public static void waitForApp(RootActivityImpl activity, String appId) throws InterruptedException {
        // The app id must match too, so a wait started while the shell still shows another app
        // holds until the switch.
        waitFor(() -> activity.isResourceReady && appId.equals(activity.appId)
                && screen(activity) instanceof TopFragment && screen(activity).getView() != null);
    }

    /**
     * Waits until the shell shows an app opened for the first time: its registration top, whose register button leads
     * (the new UI of the default build) to the questionnaire and the confirmation, whose skips end the first run on
     * the app's home screen, with no error dialog over it.
     */
    public static void passFirstRun(RootActivityImpl activity, String appId) throws InterruptedException {
        // The button is matched by its label, and tapRow then climbs from that text to its
        // clickable parent.
        String register = activity.getString(R.string.registration_register_btn_main);
        waitFor(() -> activity.isResourceReady && appId.equals(activity.appId)
                && screen(activity) instanceof app.registration.RegistrationTopFragment && text(activity, register) != null);
        tapRow(activity, register);
        // the favourite shops come between them where the app's settings ask for them
        for (Class<?> step : new Class<?>[] {jp.gartador.yuzen.fragment.user.UserInfoEditFragment.class,
                jp.gartador.yuzen.fragment.user.UserRegisterFavoriteShopFragment.class,
                jp.gartador.yuzen.fragment.user.RegisterConfirmFragment.class}) {
            // Each step also accepts the confirmation screen, so steps the app's settings leave
            // out are passed over. Once the confirmation shows, the earlier steps do nothing.
            waitFor(() -> (step.isInstance(screen(activity)) || screen(activity) instanceof jp.gartador.yuzen.fragment.user.RegisterConfirmFragment)
                    && screen(activity).getView() != null);
            // Skip is tapped only on the step's own screen; tapping it on the confirmation ends
            // the first run.
            if (step.isInstance(screen(activity))) screen(activity).getView().findViewById(R.id.skip_button).performClick();
        }
        waitForApp(activity, appId);
        // getLatestAlertDialog gives null when none has been shown; a dialog that was dismissed
        // passes as not showing.
        android.app.AlertDialog error = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error == null || !error.isShowing());
    }

    /** Opens a shop app of the catalogue from the start: the home's Omise search for the word, the row's add button, its first run. */
    public static RootActivityImpl openShopApp(String word, String appId) throws InterruptedException {
        RootActivityImpl.leftDrawerHelper.getOmiseShops().clear(); // the search top shows the results of a search before
        RootActivityImpl activity = launch();
        tapHome(activity, NavigationButton.MoveType.MOVE_OMISE_SEARCH);
        // The search top counts as built once an EditText is found in its tree.
        waitFor(() -> screen(activity) instanceof app.guide.OmiseSearchTopFragment && screen(activity).getView() != null
                && app.shopedit.ShopAppTestSupport.find(screen(activity).getView(), android.widget.EditText.class) != null);
        android.widget.EditText search = app.shopedit.ShopAppTestSupport.find(screen(activity).getView(), android.widget.EditText.class);
        search.setText(word);
        // IME_ACTION_SEARCH acts as the keyboard's search key, which submits the word.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // Exactly one result row is required, so the word must match a single shop. That row's
        // img_button is the add button clicked next.
        waitFor(() -> screen(activity) instanceof app.guide.OmiseSearchListFragment && screen(activity).getView() != null
                && app.shopedit.ShopAppTestSupport.find(screen(activity).getView(), androidx.recyclerview.widget.RecyclerView.class).getChildCount() == 1);
        app.shopedit.ShopAppTestSupport.find(screen(activity).getView(), androidx.recyclerview.widget.RecyclerView.class)
                .getChildAt(0).findViewById(R.id.img_button).performClick();
        // Adding the shop opens its first run, which passFirstRun takes through to the shop app's
        // home screen.
        passFirstRun(activity, appId);
        return activity;
    }

    /**
     * Taps the view as a finger does: scrolled into sight, a touch at its centre goes to the window,
     * where whatever lies on top of it takes the tap.
     */
    public static void tapAt(View v) {
        // Scrolls without animation, so the location read below is final; the idle then runs what
        // the scroll posted.
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Centre in window coordinates: a view at 100,200 that is 80 by 40 is touched at 140,220.
        touch(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    /** A finger's touch (down, up) of the window at x, y. */
    static void touch(View window, float x, float y) {
        // Both events share one down time, and the up comes 50 ms later, well under the long-press
        // timeout, so the pair reads as a tap.
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps an edit row's minus and, once the row has slid open, the strip it uncovered at its right
     * edge, where its delete shows: the confirmation it asks.
     */
    public static android.app.AlertDialog tapDelete(View row) throws InterruptedException {
        row.findViewById(R.id.img_icon_minus).performClick();
        View surface = row.findViewById(R.id.frame_row_edit_shop);
        // Each round moves the looper clock on by 50 ms so the slide advances. The wait ends when
        // the surface has moved left by exactly the width of liner_button.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); // the slide's frames
            return surface.getTranslationX() == -row.findViewById(R.id.liner_button).getWidth();
        });
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // x is the row's right edge plus half of the negative translation, which is the middle of
        // the uncovered strip. A row at x 0, 720 wide and slid by -160 is touched at 640.
        touch(row.getRootView(), at[0] + row.getWidth() + surface.getTranslationX() / 2, at[1] + row.getHeight() / 2f);
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must be showing right after the touch, with no wait.
        assertTrue("no confirmation", confirm != null && confirm.isShowing());
        return confirm;
    }

    /** Taps the row that holds the text. */
    public static void tapRow(RootActivityImpl activity, String text) {
        // Starts at the text view and climbs to the nearest ancestor with a click listener, which
        // is the row. A text that is not shown leaves v null.
        View v = text(activity, text);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

}
