/*
 * Tests RootActivityImpl launched from the launcher and its moves between screens. launch() and
 * screen() come from ContentScreens. awaitScreen and settle drive the main looper and its clock
 * until the wanted screen is built or animations have run. tab finds a footer tab's button. The
 * tests check the home screen's fragments, buttons, footer tabs, drawer list, banner files and
 * stored user ID, then move through tabs and home buttons and back, header and footer visibility,
 * the drawer toggle, push delivery and the share buttons' placement.
 */
package jp.gartador.yuzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.model.ShopSettings;
import app.ui.NavigationButton;
import app.ui.NavigationButton.MoveType;
import jp.gartador.yuzen.fragment.ContentScreens;
import jp.gartador.yuzen.fragment.FooterFragment;
import jp.gartador.yuzen.fragment.NavigationFragment;
import jp.gartador.yuzen.fragment.TopFragment;

/** The app starts from its launcher against the stand-in server and moves between its screens. */
@RunWith(RobolectricTestRunner.class)
// the JDK's own TLS talks to the stand-in server; Robolectric's Conscrypt provider breaks its EC set-up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RootActivityImplTest extends ContentScreens {

    /**
     * Runs the main looper (and its clock, for the buttons' animation) until the screen shown is
     * named so and has been built (the loading indicator is gone).
     */
    static void awaitScreen(RootActivityImpl activity, String name) throws InterruptedException {
        // Runs up to 400 rounds of 50 ms of looper time plus a 25 ms sleep. The loop ends when the
        // name matches and the loading view is no longer visible. Only the name is asserted
        // afterwards, so a loading view still visible after the last round does not fail the test.
        View loading = activity.findViewById(R.id.root_loading);
        for (int i = 0; i < 400 && (!name.equals(screen(activity).getClass().getSimpleName())
                || loading.getVisibility() == View.VISIBLE); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertEquals(name, screen(activity).getClass().getSimpleName());
    }

    /** The button in a footer tab's frame. */
    static NavigationButton tab(RootActivityImpl activity, int frameId) {
        // Only direct children of the frame are searched, and the first NavigationButton found
        // wins.
        ViewGroup frame = activity.findViewById(frameId);
        for (int i = 0; i < frame.getChildCount(); i++) {
            View v = frame.getChildAt(i);
            if (v instanceof NavigationButton) return (NavigationButton) v;
        }
        throw new AssertionError("no button in the tab");
    }

    @Test
    public void launcherShowsTheHomeScreenWithTheServersButtons() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent must resolve to RootActivityImpl, which is what launch() starts.
        assertEquals(RootActivityImpl.class.getName(), launcher.getComponent().getClassName());
        RootActivityImpl activity = launch();

        assertTrue(screen(activity) instanceof TopFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.header) instanceof NavigationFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.footer) instanceof FooterFragment);

        // the home screen's buttons are those of the template's layout.json, in its order
        View home = screen(activity).getView();
        assertEquals(MoveType.MOVE_MEMBER, ((NavigationButton) home.findViewWithTag("button1")).moveType);
        assertEquals(MoveType.MOVE_STAMP, ((NavigationButton) home.findViewWithTag("button2")).moveType);
        assertEquals(MoveType.MOVE_NEWS, ((NavigationButton) home.findViewWithTag("button4")).moveType);

        // the footer tabs are those of the app's settings (footer_home .. footer_setting)
        assertEquals(MoveType.MOVE_HOME, tab(activity, R.id.home_frame).moveType);
        assertEquals(MoveType.MOVE_COUPON, tab(activity, R.id.coupon_frame).moveType);
        assertEquals(MoveType.MOVE_SETTING, tab(activity, R.id.setting_frame).moveType);

        // the drawer lists the tabs too, and the banners of the settings were fetched
        assertTrue(activity.drawerController.getmSlideMenuContents().contains("COUPON,"));
        ShopSettings.TopImage banner = (ShopSettings.TopImage) RootActivityImpl.appSession.getTopImages().get(0);
        // The banner counts as fetched only when its image exists as a file at the stored path.
        assertTrue(new java.io.File(banner.getImagePath()).isFile());

        // the user the server registered is kept
        assertNotNull(RootActivityImpl.memberInfo.getUserId());
        // The stored user ID must be exactly seven digits.
        assertTrue(RootActivityImpl.memberInfo.getUserId().matches("\\d{7}"));
    }

    @Test
    public void footerTabAndHomeButtonOpenTheirScreenAndBackReturns() throws Exception {
        RootActivityImpl activity = launch();

        // the MENU tab: the menu's categories, after the server's menu has arrived
        tab(activity, R.id.menu_frame).performClick();
        // The MENU tab opens NewsFragment2, built only after the server's menu arrives.
        awaitScreen(activity, "NewsFragment2");
        // Back goes through the dispatcher, as a system back press would.
        activity.getOnBackPressedDispatcher().onBackPressed();
        awaitScreen(activity, "TopFragment");

        // the home screen's NEWS button: the news list
        NavigationButton news = screen(activity).getView().findViewWithTag("button4");
        news.performClick();
        awaitScreen(activity, "NewsFragment");
        activity.getOnBackPressedDispatcher().onBackPressed();
        awaitScreen(activity, "TopFragment");
    }

    /** Runs the main looper and its clock for a while (posted work, network answers), drawing the window as it goes (animations). */
    public static void settle(RootActivityImpl activity) throws InterruptedException {
        View window = activity.getWindow().getDecorView();
        // The bitmap is sized to the laid-out window, so a window of zero width or height makes
        // createBitmap throw.
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // Twenty rounds advance the looper clock by 2 s in total. Drawing each round lets
        // animations advance.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            window.draw(new android.graphics.Canvas(frame));
            Thread.sleep(25);
        }
    }

    @Test
    public void headerAndFooterShowOnHomeAndOnTheScreensThatSetThem() throws Exception {
        RootActivityImpl activity = launch();
        View menu = activity.findViewById(R.id.Button1);
        assertTrue(activity.findViewById(R.id.header).isShown() && menu.isShown());
        assertTrue(activity.findViewById(R.id.home_frame).isShown());

        // the news list sets a close button and selects no tab: both bars show, the list ends above the footer
        ((NavigationButton) screen(activity).getView().findViewWithTag("button4")).performClick();
        awaitScreen(activity, "NewsFragment");
        settle(activity);
        View close = activity.findViewById(R.id.Button2);
        assertTrue(close.isShown() && activity.findViewById(R.id.coupon_frame).isShown());
        // The drawer layout must end at or above the footer's top, so no list content sits under
        // the footer.
        assertTrue(activity.drawerLayout.getBottom() <= activity.findViewById(R.id.footer).getTop());
        close.performClick();
        awaitScreen(activity, "TopFragment");
    }

    @Test
    public void headerMenuButtonOpensTheDrawer() throws Exception {
        RootActivityImpl activity = launch();
        activity.findViewById(R.id.Button1).performClick();
        settle(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        activity.findViewById(R.id.Button1).performClick();
        settle(activity);
        assertTrue(!activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void notificationPushOfTheAppIsShown() throws Exception {
        launch();
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Hello");
        data.putString("app_id", "1001");
        data.putString("app_name", "Yuzen Shop");
        data.putString("title", "Hello");
        data.putString("message", "New coupon");
        FirebaseMessagingService.deliver(RuntimeEnvironment.getApplication(), new RemoteMessage(data));
        Intent shown = null;
        // Activities started by the push are drained and the last one kept. That one must be typed
        // as a received push.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) shown = i;
        assertEquals("push_notification_received", shown.getType());
    }

    @Test
    public void introducePageKeepsItsShareButtonsOnThePage() throws Exception {
        RootActivityImpl activity = launch();
        ((NavigationButton) screen(activity).getView().findViewWithTag("button6")).performClick();
        awaitScreen(activity, "IntroduceFragment");
        settle(activity);
        List<ImageButton> shares = new ArrayList<>();
        collect(screen(activity).getView(), shares);
        // The introduce page is expected to hold exactly three ImageButtons, all of them share
        // buttons.
        assertEquals(3, shares.size());
        View window = activity.getWindow().getDecorView();
        for (ImageButton share : shares) {
            assertTrue(share.getLeft() >= 0 && share.getRight() <= window.getWidth());
            // The page scrolls, so a bottom edge up to one window height below the first screen
            // still counts as on the page.
            assertTrue(share.getBottom() <= 2 * window.getHeight());
        }
    }

    static void collect(View v, List<ImageButton> out) {
        // Same walk as views() in ReminderJobTest, but fixed to ImageButton. It is pre-order and
        // depth first, and the root itself is included.
        if (v instanceof ImageButton) out.add((ImageButton) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
