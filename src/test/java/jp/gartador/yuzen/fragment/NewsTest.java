/*
 * Exercises the news screens end to end against the test server, and checks ShopNewsParser
 * directly. Each UI test launches the activity and opens the list through the home screen's view
 * tagged button4. Because loading is asynchronous, each test waits for the screen type and a known
 * title before acting. Reads are confirmed in two places: the server's event log, whose lines join
 * the user id parsed as an int with the news id, and the cart manager's per-user list of unread
 * news ids. The static holders on RootActivityImpl (memberInfo, cartManager, newsRepository) are
 * shared state that the tests read and, in one case, replace.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.model.MemberProfile;
import app.model.ShopNewsParser;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/** The news list from the home screen's news button, and a news item opened (and read) from it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NewsTest extends ContentScreens {

    @Test
    public void homeNewsButtonListsNewsAndOpensAnItemThatTheServerMarksRead() throws Exception {
        RootActivityImpl activity = launch();
        screen(activity).getView().findViewWithTag("button4").performClick();
        waitFor(() -> screen(activity) instanceof NewsFragment && text(activity, "春の新メニュー") != null);
        assertTrue(text(activity, "臨時休業のお知らせ") != null);
        // deleted news are not sent; favourite-shop news are kept apart
        assertNull(text(activity, "終了したお知らせ"));
        assertEquals(1, RootActivityImpl.newsRepository.getFavoriteItems().size());

        tapRow(activity, "春の新メニュー");
        waitFor(() -> screen(activity) instanceof NewsDetailFragment && text(activity, "季節のケーキが始まりました。") != null);
        // Parsing the user id as an int drops any leading zeros, so the expected event matches the
        // number form the server records. The trailing 1 is the id of the tapped item, the same id
        // later removed from the unread list.
        String read = "news_read " + Integer.parseInt(RootActivityImpl.memberInfo.getUserId()) + " 1";
        waitFor(() -> server.state().events().contains(read));
    }

    @Test
    public void theStartLoadsTheUnreadNewsOfTheBadgesAndReadingOneRefreshesThem() throws Exception {
        RootActivityImpl activity = launch();
        // All three flags must be set before the unread ids are read; otherwise the badge data may
        // still be loading.
        waitFor(() -> activity.isBadgeDataLoaded && activity.badgeDataReady && activity.isB5Ready);
        String userId = RootActivityImpl.memberInfo.getUserId();
        // user_unread: the news not deleted that the user has not read yet
        assertEquals(3, RootActivityImpl.cartManager.findByUserId(userId).newsIds.size());
        assertTrue(RootActivityImpl.userInfo.isUnread(1));
        // the header's badge shows the count over its menu button (the window drawn: its red, not the button's colour)
        android.widget.TextView badge = activity.findViewById(R.id.navi_badge);
        // Idling the main looper for a second lets pending layout and badge updates run, since
        // Robolectric's clock does not advance on its own.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(badge.isShown() && "3".contentEquals(badge.getText()));
        View window = activity.getWindow().getDecorView();
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(drawn));
        int[] at = new int[2];
        badge.getLocationInWindow(at);
        // The sampled pixel sits one pixel in from the badge's left edge and two above its bottom,
        // inside the drawn badge background.
        assertEquals(0xFFD03030, drawn.getPixel(at[0] + 1, at[1] + badge.getHeight() - 2));

        screen(activity).getView().findViewWithTag("button4").performClick();
        waitFor(() -> screen(activity) instanceof NewsFragment && text(activity, "春の新メニュー") != null);
        tapRow(activity, "春の新メニュー");
        // Reading the item refreshes the unread ids, so the count falls from 3 to 2, and id 1 is
        // the one gone.
        waitFor(() -> RootActivityImpl.cartManager.findByUserId(userId).newsIds.size() == 2);
        assertTrue(!RootActivityImpl.cartManager.findByUserId(userId).newsIds.contains("1"));
    }

    /** The list's read button (tapped at its centre: the next-page button lies beside it) asks first; its yes marks every news read on the server and says so. */
    @Test
    public void readButtonMarksEveryNewsRead() throws Exception {
        RootActivityImpl activity = launch();
        waitFor(() -> activity.isBadgeDataLoaded && activity.badgeDataReady && activity.isB5Ready);
        screen(activity).getView().findViewWithTag("button4").performClick();
        waitFor(() -> screen(activity) instanceof NewsFragment && text(activity, "春の新メニュー") != null);
        tapAt(((NewsFragment) screen(activity)).readAllButton);
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.Button yes = ask.findViewById(R.id.btn_dialog_yes);
        // the button says what it does; the toast after it says what was done
        assertEquals(activity.getString(R.string.news_read_all_yes), yes.getText().toString());
        yes.performClick();
        String read = "news_read " + Integer.parseInt(RootActivityImpl.memberInfo.getUserId()) + " ";
        // The prefix ends with a space, so the two checks match this user's read events for
        // exactly ids 1 and 2.
        waitFor(() -> server.state().events().contains(read + "1") && server.state().events().contains(read + "2"));
        View toast = org.robolectric.shadows.ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.title_button_yes), ((android.widget.TextView) toast.findViewById(R.id.tv_title_toast)).getText().toString());
    }

    /** Back within the list's 400 ms build delay: the closed list builds nothing and the home screen stays. */
    @Test
    public void backBeforeTheListIsBuiltLeavesTheHomeScreen() throws Exception {
        RootActivityImpl activity = launch();
        Object home = screen(activity);
        screen(activity).getView().findViewWithTag("button4").performClick();
        waitFor(() -> screen(activity) instanceof NewsFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> screen(activity) == home);
        // Lets the delayed build and any pending loads finish, so the checks below see the state
        // after the list would have been built.
        finishBackgroundWork();
        assertSame(home, screen(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    @Test
    public void newsOfAnUnknownUserAreRefusedAndTheHomeScreenStays() throws Exception {
        RootActivityImpl activity = launch();
        Object home = screen(activity);
        // Replacing the static member profile with an id the server does not know makes the news
        // request fail.
        RootActivityImpl.memberInfo = new MemberProfile("9999999");
        activity.navigateTo("TopFragment", "move_news", null);
        View loading = activity.findViewById(R.id.root_loading);
        // The loading overlay going away marks the end of the failed request; only then is the
        // unchanged screen checked.
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertSame(home, screen(activity));
    }

    @Test
    public void newsAreSortedNewestFirstAndEveryElementDoesNotStartAnItem() throws Exception {
        ShopNewsParser parser = new ShopNewsParser();
        parser.parse("<list><root><id>1</id><title>old</title><reserve_date>2026-01-02 08:00:00</reserve_date></root>"
                + "<root><id>2</id><title>new</title><reserve_date>2026-02-01 08:00:00</reserve_date></root></list>");
        parser.formatDisplayTexts();
        // formatDisplayTexts runs before sortItems. After sorting, the item with the later
        // reserve_date comes first, and its month is exposed as a two-digit string.
        parser.sortItems();
        assertEquals(2, parser.getItems().size());
        assertEquals("new", parser.getItems().get(0).getTitle());
        assertEquals("02", parser.getItems().get(0).getReserveMonth());
    }
}
