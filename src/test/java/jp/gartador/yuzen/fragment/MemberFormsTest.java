/*
 * Robolectric tests that walk through registration and the member screens of the running app. The
 * CTC cases cover the favourite-shop form and the first-run flow, then check that the SHOPNEWS and
 * AD lists show the chosen shop. Other cases cover the transfer page, the attribute choices and
 * the old member card. Small helpers find views: first searches a view tree, tapTop clicks a
 * registration-top button by its label, user builds the server's event prefix for this user, and
 * onlyRow reads the single row of the CTC favourites list. Several tests reset the static
 * RootActivityImpl.appShops and adList to reproduce a new process and to keep favourites from
 * reaching other tests.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.registration.RegistrationFragment;
import app.registration.RegistrationTopFragment;
import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/** The registration's CTC form, and the old member screen's attributes and card pages. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MemberFormsTest extends ContentScreens {

    /**
     * A depth-first, pre-order search: the view itself is checked first, then each child in order.
     * It returns the first match, or null when there is none.
     */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the button of the label on the registration top that a new install opens. */
    static void tapTop(RootActivityImpl activity, int label) throws InterruptedException {
        waitFor(() -> screen(activity) instanceof RegistrationTopFragment && text(activity, activity.getString(label)) != null);
        View v = text(activity, activity.getString(label));
        while (!(v instanceof RegistrationTopFragment.RegistrationButton)) v = (View) v.getParent();
        v.performClick();
    }

    String user(RootActivityImpl activity) {
        // parseInt drops leading zeros, so a user id "00042" gives the prefix "user_update user=42
        // ".
        return "user_update user=" + Integer.parseInt(activity.user_data.getUser_ID()) + " ";
    }

    @Test
    public void ctcAppsFormRegistersTheFavouriteShop() throws Exception {
        RootActivityImpl activity = launch();
        app.shopedit.ShopAppTestSupport.addCatalogueApp(activity, "Co-op");
        String register = activity.getString(R.string.registration_register_btn_main);
        // Waits until resources are ready, the app id is "2053" and the registration top shows its
        // register button.
        waitFor(() -> activity.isResourceReady && "2053".equals(activity.appId) && screen(activity) instanceof RegistrationTopFragment
                && text(activity, register) != null);
        assertTrue(activity.isCtcApp);
        // "register" of a legacy build (-Duse.new.ui=0) opens the form; the tests run on the default build, so by its move
        activity.navigateTo("RegistrationTopFragment", "move_registration", null);
        waitFor(() -> screen(activity) instanceof RegistrationFragment && first(screen(activity).getView(), Button.class) != null);
        first(screen(activity).getView(), Button.class).performClick(); // add a shop: the app's categories
        waitFor(() -> screen(activity) instanceof CategoryFragment && text(activity, "店舗 (2)") != null);
        tapRow(activity, "店舗 (2)");
        waitFor(() -> screen(activity) instanceof ShopListFragment && text(activity, "Hinata 浦和店") != null);
        // a star on the wrong shop is taken back
        ShopAccessTest.stars(activity, "Hinata 大宮店").get(0).performClick();
        ShopAccessTest.stars(activity, "Hinata 浦和店").get(0).performClick();
        // The second tap on this shop's star takes its favourite back, so only the first shop
        // should remain on the form.
        ShopAccessTest.stars(activity, "Hinata 浦和店").get(0).performClick();
        activity.onBackPressed(); // the device's back key, to the categories and the form
        activity.onBackPressed();
        waitFor(() -> screen(activity) instanceof RegistrationFragment && text(activity, "Hinata 大宮店") != null);
        // The form lists the starred shop and not the one whose star was taken back.
        assertNull(text(activity, "Hinata 浦和店"));

        screen(activity).getView().findViewWithTag("Use").performClick(); // next: the agreement
        screen(activity).getView().findViewWithTag("Use").performClick(); // a second quick tap builds it once
        // Runs the main looper for one second, so any build the two taps scheduled completes
        // before counting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ViewGroup agree = screen(activity).getView().findViewById(R.id.ctcAgreeLayout);
        int registerButtons = 0;
        for (int i = 0; i < agree.getChildCount(); i++) if (agree.getChildAt(i) instanceof Button) registerButtons++;
        // Exactly one register button among the agreement layout's direct children proves the
        // second tap did not add another.
        assertEquals(1, registerButtons);
        first(screen(activity).getView().findViewById(R.id.ctcAgreeLayout), Button.class).performClick();
        waitFor(() -> server.state().events().contains(user(activity) + "shops_id[0]=1"));
        // The server got the one shop as shops_id[0]=1 and no second shop index.
        assertTrue(server.state().events().stream().noneMatch(e -> e.startsWith(user(activity) + "shops_id[1]")));
        waitFor(() -> activity.isInstallComplete() && screen(activity) instanceof TopFragment);
        // the form's shop is the user's favourite: SHOPNEWS lists it
        waitFor(() -> RootActivityImpl.adList.getFavoriteIds().contains(1));
        button(activity.findViewById(R.id.footer), app.ui.NavigationButton.MoveType.MOVE_SHOPNEWS).performClick();
        assertEquals("Hinata 大宮店", onlyRow(activity));
        RootActivityImpl.adList = new app.model.FavoriteIdList(); // the CTC user's favourites stay with its app
    }

    /** The shop name of the CTC favourites' list (SHOPNEWS / AD) once it shows its one row. */
    static String onlyRow(RootActivityImpl activity) throws InterruptedException {
        waitFor(() -> screen(activity) instanceof app.ctc.CtcFavoriteFragment && screen(activity).getView() != null
                && first(screen(activity).getView(), android.widget.ListView.class) != null
                && first(screen(activity).getView(), android.widget.ListView.class).getChildCount() == 1);
        return ((android.widget.TextView) first(screen(activity).getView(), android.widget.ListView.class)
                .getChildAt(0).findViewById(R.id.ctc_shop_name)).getText().toString();
    }

    /** The CTC app's first run in the default build keeps 大宮店; SHOPNEWS and AD list it with no shops loaded before, also after a new start. */
    @Test
    public void ctcAppsShopNewsAndAdListTheFirstRunsShopBeforeTheShopsAreLoaded() throws Exception {
        RootActivityImpl.appShops = new app.model.ShopCategoryData(); // as in a new process: no shops loaded
        RootActivityImpl activity = launch();
        app.shopedit.ShopAppTestSupport.addCatalogueApp(activity, "Co-op");
        tapTop(activity, R.string.registration_register_btn_main);
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.user.UserInfoEditFragment && screen(activity).getView() != null);
        screen(activity).getView().findViewById(R.id.skip_button).performClick();
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.user.UserRegisterFavoriteShopFragment && text(activity, "Hinata 大宮店") != null);
        tapAt(text(activity, "Hinata 大宮店"));
        screen(activity).getView().findViewById(R.id.next_button).performClick();
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.user.RegisterConfirmFragment && screen(activity).getView() != null);
        screen(activity).getView().findViewById(R.id.skip_button).performClick();
        // Waits both for the install to complete and for shop 1 to be among the favourites.
        waitFor(() -> activity.isInstallComplete() && RootActivityImpl.adList.getFavoriteIds().contains(1));

        tapHome(activity, app.ui.NavigationButton.MoveType.MOVE_SHOPNEWS);
        assertEquals("Hinata 大宮店", onlyRow(activity));
        androidx.fragment.app.Fragment news = screen(activity);
        button(activity.findViewById(R.id.footer), app.ui.NavigationButton.MoveType.MOVE_AD).performClick();
        // Waits for the screen to change first, so onlyRow reads the AD list and not the SHOPNEWS
        // list still showing.
        waitFor(() -> screen(activity) != news);
        assertEquals("Hinata 大宮店", onlyRow(activity));

        // a new start (a new process: nothing loaded), the app from the my list: its SHOPNEWS lists the shop
        activity.finish();
        RootActivityImpl.appShops = new app.model.ShopCategoryData();
        RootActivityImpl.adList = new app.model.FavoriteIdList();
        // A new install is launched after both static stores are cleared, so nothing from the
        // first run is loaded.
        RootActivityImpl next = launchNewInstall();
        tapHome(next, app.ui.NavigationButton.MoveType.MOVE_OMISEAPP);
        waitFor(() -> screen(next) instanceof app.mylist2.MyListShopFragment && screen(next).getView() != null
                && first(screen(next).getView(), androidx.recyclerview.widget.RecyclerView.class).getChildCount() == 1);
        first(screen(next).getView(), androidx.recyclerview.widget.RecyclerView.class).getChildAt(0).findViewById(R.id.list_shop_frame).performClick();
        // Shop 1 returns among the favourites only once the app is opened from the my list.
        waitFor(() -> RootActivityImpl.adList.getFavoriteIds().contains(1)); // asked for as the app starts
        tapHome(next, app.ui.NavigationButton.MoveType.MOVE_SHOPNEWS);
        assertEquals("Hinata 大宮店", onlyRow(next));
        RootActivityImpl.adList = new app.model.FavoriteIdList(); // the CTC user's favourites stay with its app
    }

    @Test
    public void transferPageWithoutCodeLeadsToTheAttributes() throws Exception {
        RootActivityImpl activity = launchNewInstall();
        String userId = activity.user_data.getUser_ID();
        tapTop(activity, R.string.registration_transfer_btn_main);
        waitFor(() -> screen(activity) instanceof MemberFragment && first(screen(activity).getView(), ImageButton.class) != null);
        MemberFragment transfer = (MemberFragment) screen(activity);
        // the page fits the window: its code field lies within it, above the next button
        View code = transfer.getView().findViewById(R.id.member_move_text);
        View next = first(transfer.getView(), ImageButton.class);
        waitFor(() -> code.getWidth() > 0);
        // The code field lies within the page's width and ends above the next button.
        assertTrue(code.getLeft() >= 0 && code.getRight() <= transfer.getView().getWidth() && code.getBottom() <= next.getTop());

        first(transfer.getView(), ImageButton.class).performClick(); // no code typed: "next"
        waitFor(() -> screen(activity) instanceof MemberFragment && screen(activity) != transfer
                && first(screen(activity).getView(), ImageButton.class) != null);
        assertNotNull(((MemberFragment) screen(activity)).genderText);

        first(screen(activity).getView(), ImageButton.class).performClick(); // "start"
        waitFor(() -> activity.isInstallComplete());
        // With no transfer code, the user id stays the one the new install created.
        assertEquals(userId, activity.user_data.getUser_ID());
    }

    @Test
    public void cardMembersWorkChoiceLeavesTheInterest() throws Exception {
        RootActivityImpl activity = launchNewInstall();
        activity.isCardMember = true;
        activity.useWorkAttribute = true;
        AppPreferences.getInstance(activity).setLanguage(activity.appId, "ja");
        tapTop(activity, R.string.registration_transfer_btn_main);
        waitFor(() -> screen(activity) instanceof MemberFragment && first(screen(activity).getView(), ImageButton.class) != null);
        first(screen(activity).getView(), ImageButton.class).performClick(); // no code typed: "next"
        waitFor(() -> screen(activity) instanceof MemberFragment && ((MemberFragment) screen(activity)).workText != null
                && ((MemberFragment) screen(activity)).interestText != null);
        MemberFragment attributes = (MemberFragment) screen(activity);

        attributes.workText.performClick(); // its list: "Student"
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Student", attributes.workText.getText().toString());
        // The interest stays "1" while the work preference takes the chosen value.
        assertEquals("1", AppPreferences.getInstance(activity).getInterest(activity.appId));
        assertEquals("Student", AppPreferences.getInstance(activity).getWork(activity.appId));
    }

    @Test
    public void oldMemberCardShowsTheMemberNumber() throws Exception {
        RootActivityImpl activity = launch();
        AppPreferences.getInstance(activity).setLanguage(activity.appId, "en");
        activity.navigateTo("test", "move_member", null);
        waitFor(() -> screen(activity) instanceof MemberCardFragment && first(screen(activity).getView(), ImageButton.class) != null);

        first(screen(activity).getView(), ImageButton.class).performClick(); // change the card number
        // The member number is zero-padded to 7 digits, so 42 becomes "0000042"; the wait passes
        // once that text shows on the member form.
        String number = String.format("%1$07d", RootActivityImpl.memberInfo.getMemberNumber());
        waitFor(() -> screen(activity) instanceof MemberFragment && text(activity, number) != null);
    }
}
