/*
 * Robolectric tests of the first run from a new install. They cover the registration top's
 * register, log-in, introduce and transfer buttons; the questionnaire, favourite shop, guide and
 * confirmation screens; account sign-up and log-in; and the legacy attribute form. Helpers find
 * controls by their visible text or by the first ImageButton, and drive dialogs by idling the main
 * looper. Tests wait on the current screen's class and on the server's recorded events. Completion
 * is read from isInstallComplete and the user id in user_data, and several tests relaunch with
 * launchNewInstall to check that the next start opens the home.
 */
package app.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;

/** The first-run registration top (register, transfer, introduce). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RegistrationTopTest extends ContentScreens {

    /** Starts the app as a new install, which opens the registration top; returns it once its buttons are built. */
    static RootActivityImpl openTop() throws InterruptedException {
        // Waiting until registerButton is non-null ensures the top's buttons exist before any test
        // clicks them.
        RootActivityImpl activity = launchNewInstall();
        waitFor(() -> screen(activity) instanceof RegistrationTopFragment
                && ((RegistrationTopFragment) screen(activity)).registerButton != null);
        return activity;
    }

    static View button(RootActivityImpl activity, String label) {
        // Searches only from the current screen's root view, so a label inside a dialog or on
        // another screen is not found.
        return find(screen(activity).getView(), label);
    }

    static View find(View v, String label) {
        // contentEquals compares with any CharSequence, so styled text matches by its characters
        // alone.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            while (!(v instanceof RegistrationTopFragment.RegistrationButton)) v = (View) v.getParent();
            return v;
        }
        if (v instanceof ViewGroup) {
            // Searches depth-first in child order, and the first match wins; null means no button
            // on this screen carries the label.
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
        // Idling lets the introduce dialog show before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RegistrationTopFragment) screen(activity)).inviteInput.setText(code);
        // The positive button sends the number; the idle after it runs the click's posted work, so
        // callers see the result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void introducedUserSendsNumberAndFinishesRegistration() throws Exception {
        RootActivityImpl activity = openTop();
        // the settings turn transfer and introduce on
        assertNotNull(button(activity, activity.getString(R.string.registration_transfer_btn_main)));
        // The install is not complete before the number is sent, so the completion checked
        // afterwards follows from sending it.
        assertFalse(activity.isInstallComplete());

        sendInvite(activity, "1234567");

        waitFor(() -> !(screen(activity) instanceof RegistrationTopFragment));
        assertTrue(activity.isInstallComplete());
        // user_data holds the id as a string; it is parsed to an int so the expected event uses
        // the same number form as the server's log.
        int userId = Integer.parseInt(activity.user_data.getUser_ID());
        waitFor(() -> server.state().events().contains("user_update user=" + userId + " USER_INVITE=1234567"));

        // from now on the drawer's news row counts the three news the user has not read
        activity.findViewById(R.id.Button1).performClick();
        jp.gartador.yuzen.RootActivityImplTest.settle(activity);
        TextView badge = null;
        java.util.List<TextView> rows = new java.util.ArrayList<>();
        texts(activity.findViewById(R.id.root_drawer_menu), rows);
        // The news badge is the row whose textView1 shares a parent with a NavigationButton of
        // BADGE_NEWS. Rows are scanned to the end, so the last such row wins.
        for (TextView t : rows) {
            View button = ((View) t.getParent()).findViewWithTag("NavigationButton");
            if (t.getId() == R.id.textView1 && button != null && ((app.ui.NavigationButton) button).badgeType == app.ui.NavigationButton.BadgeType.BADGE_NEWS) badge = t;
        }
        assertTrue(badge.isShown());
        // Three unread news for a new user who has read none of them.
        assertEquals("3", badge.getText().toString());
    }

    /**
     * The default build's (new UI) first run by taps: the questionnaire (a required answer left empty is refused),
     * the favourite shops of the app's list, the introduction guide and the confirmation lead to the home, and the
     * server has the answers, the favourite and the registration; the next start opens the home.
     */
    @Test
    public void registerAnswersPicksAShopPassesTheGuideAndEndsOnTheHome() throws Exception {
        RootActivityImpl activity = openTop();
        button(activity, activity.getString(R.string.registration_register_btn_main)).performClick();
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.user.UserInfoEditFragment && text(activity, "Monthly") != null);
        View questionnaire = screen(activity).getView();
        // Next is pressed with the required question still unanswered.
        questionnaire.findViewById(R.id.next_button).performClick();
        finishBackgroundWork(); // a next that went on would have asked for the shops and opened their list by now
        // The same view object with the question still shown means the questionnaire did not move
        // on.
        assertTrue(screen(activity).getView() == questionnaire && text(activity, "How often do you visit?").isShown());
        toConfirmation(activity);
        // Skip ends the first run without the account sign-up that do_register_button starts in
        // the next test.
        screen(activity).getView().findViewById(R.id.skip_button).performClick();

        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.TopFragment && activity.isInstallComplete());
        // The trailing space keeps user 1 from also matching events for user 12.
        String user = Integer.parseInt(activity.user_data.getUser_ID()) + " ";
        waitFor(() -> server.state().events().contains("user_update user=" + user + "shops_id[0]=2")
                && server.state().events().contains("free_question user=" + user + "{\"2\":\"Monthly\"}"));
        // Badges for this app are now keyed by the registered user's id.
        assertEquals(activity.user_data.getUser_ID(), AppPreferences.getInstance(activity).getBadgeKey(activity.appId));
        assertNull(ShadowAlertDialog.getLatestDialog()); // no "log in again" on the way: a new install has no account

        activity.finish();
        RootActivityImpl next = launchNewInstall(); // the next start: the home, not the registration top
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(next) instanceof jp.gartador.yuzen.fragment.TopFragment);
    }

    /** From the questionnaire: "Monthly", the shop 駅前店 and the guide lead to the confirmation. */
    static void toConfirmation(RootActivityImpl activity) throws InterruptedException {
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.user.UserInfoEditFragment && text(activity, "Monthly") != null);
        // Answering Monthly fills the required question, so next moves on this time.
        tapRow(activity, "Monthly");
        screen(activity).getView().findViewById(R.id.next_button).performClick();

        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.user.UserRegisterFavoriteShopFragment && text(activity, "Yuzen 駅前店") != null);
        // Tapping the shop's text picks it as the favourite before next leaves the list.
        tapAt(text(activity, "Yuzen 駅前店"));
        screen(activity).getView().findViewById(R.id.next_button).performClick();

        // The guide's ImageButton appears inside guide_frame only after the guide is built, so the
        // screen, its view, the frame and the button are all checked before clicking.
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.GuideFragment && screen(activity).getView() != null
                && screen(activity).getView().findViewById(R.id.guide_frame) != null && imageButton(screen(activity).getView().findViewById(R.id.guide_frame)) != null);
        imageButton(screen(activity).getView().findViewById(R.id.guide_frame)).performClick();
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.user.RegisterConfirmFragment && screen(activity).getView() != null);
    }

    /** Types the text into the text field of the screen's layout. */
    static void type(RootActivityImpl activity, int layout, String text) {
        // Each input sits in its own layout, so the layout id chooses which EditText receives the
        // text.
        app.shopedit.ShopAppTestSupport.find(screen(activity).getView().findViewById(layout), EditText.class).setText(text);
    }

    /**
     * The confirmation's register: the sign-up, its mailed code and the log-in end the first run on the home; the
     * account's user, the app's from then on, has the shop picked in the first run as its favourite; the next start opens the home;
     * after a new install the top's log-in to the account makes its user, and its unread news, the app's again.
     */
    @Test
    public void confirmationsRegisterSignsUpLogsInAndEndsTheFirstRun() throws Exception {
        // a device has an ANDROID_ID, which the sign-up sends
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5a1f0e3c9b2d4e6f");
        RootActivityImpl activity = openTop();
        button(activity, activity.getString(R.string.registration_register_btn_main)).performClick();
        toConfirmation(activity);
        // Here register on the confirmation opens the account sign-up form instead of skipping it.
        screen(activity).getView().findViewById(R.id.do_register_button).performClick();
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.user.UserAccountRegistrationFragment && screen(activity).getView() != null);
        type(activity, R.id.email_input_linearLayout, "sakura.top@example.jp");
        type(activity, R.id.confirm_email_input_linearLayout, "sakura.top@example.jp");
        type(activity, R.id.confirm_password_input_linearLayout, "password1");
        screen(activity).getView().findViewById(R.id.male_radioButton).performClick();
        type(activity, R.id.zip_code_input_linearLayout, "1500001");
        screen(activity).getView().findViewById(R.id.register_terms_of_use_agree_checkBox).performClick();
        screen(activity).getView().findViewById(R.id.do_register_button).performClick();

        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.user.UserAccountAuthenticationFragment && screen(activity).getView() != null);
        // reduce keeps the last matching event, so the newest signup mail is used; get fails the
        // test if no such mail was recorded.
        String mail = server.state().events().stream().filter(e -> e.startsWith("mail sakura.top@example.jp signup ")).reduce((a, b) -> b).get();
        // The code is the text after the event's final space; for example, an event ending "
        // signup 4821" types 4821.
        type(activity, R.id.authentication_code_input_linearLayout, mail.substring(mail.lastIndexOf(' ') + 1));
        screen(activity).getView().findViewById(R.id.do_register_button).performClick();
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.user.UserAccountCompleteFragment && screen(activity).getView() != null);
        screen(activity).getView().findViewById(R.id.do_action_button).performClick();

        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.user.LoginFragment && screen(activity).getView() != null);
        type(activity, R.id.email_input_linearLayout, "sakura.top@example.jp");
        type(activity, R.id.password_input_linearLayout, "password1");
        screen(activity).getView().findViewById(R.id.login_button).performClick();
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.TopFragment && activity.isInstallComplete());
        // The server keys favourites as appId/userId, and the account's list holds shop 2, the
        // shop picked during the first run.
        assertEquals(java.util.Collections.singletonList(2), server.state().favorites(activity.appId + "/" + Integer.parseInt(activity.user_data.getUser_ID())));
        // the app goes on as the account's user at once: its badges, and its favourite shops asked with its id
        String account = activity.user_data.getUser_ID();
        assertEquals(account, AppPreferences.getInstance(activity).getBadgeKey(activity.appId));
        // The app's favourite list already follows the account's id, with no restart needed.
        waitFor(() -> RootActivityImpl.adList.getFavoriteIds().equals(java.util.Collections.singletonList(2)));
        // the account reads news 1 (of the three)
        screen(activity).getView().findViewWithTag("button4").performClick();
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.NewsFragment && text(activity, "春の新メニュー") != null);
        tapRow(activity, "春の新メニュー");
        // The server records news 1 as read for the account's numeric id.
        waitFor(() -> server.state().events().contains("news_read " + Integer.parseInt(account) + " 1"));

        activity.finish();
        RootActivityImpl next = launchNewInstall();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(next) instanceof jp.gartador.yuzen.fragment.TopFragment);

        // the app's data cleared, a new install (a user of its own, with no favourites) logs in to the account from the top
        AppPreferences.getInstance(next).clearAll();
        next.removeItemById(next.appId);
        next.finish();
        RootActivityImpl.cartManager.clearItems(); // a new install's process holds no unread ids of the account
        RootActivityImpl again = openTop();
        // The fresh install starts with no favourites, so the list becoming [2] after log-in shows
        // the account's data came back.
        waitFor(() -> RootActivityImpl.adList.getFavoriteIds().isEmpty());
        button(again, again.getString(R.string.registration_login_btn_main)).performClick();
        waitFor(() -> screen(again) instanceof jp.gartador.yuzen.fragment.user.LoginFragment && screen(again).getView() != null);
        type(again, R.id.email_input_linearLayout, "sakura.top@example.jp");
        type(again, R.id.password_input_linearLayout, "password1");
        screen(again).getView().findViewById(R.id.login_button).performClick();
        waitFor(() -> screen(again) instanceof jp.gartador.yuzen.fragment.TopFragment && again.isInstallComplete());
        assertEquals(account, AppPreferences.getInstance(again).getBadgeKey(again.appId));
        waitFor(() -> RootActivityImpl.adList.getFavoriteIds().equals(java.util.Collections.singletonList(2)));
        // and at once the account's unread news: news 1 unmarked in the news list, two on the header's badge
        finishBackgroundWork();
        // After background work finishes, news 1 no longer counts as unread in this process.
        assertFalse(RootActivityImpl.userInfo.isUnread(1));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Three news less the one read leaves 2 on the header badge; the one-second idle gives the
        // badge time to update.
        assertEquals("2", ((TextView) again.findViewById(R.id.navi_badge)).getText().toString());
    }

    @Test
    public void emptyIntroducerNumberIsRefusedAndButtonsWorkAgain() throws Exception {
        RootActivityImpl activity = openTop();
        RegistrationTopFragment top = (RegistrationTopFragment) screen(activity);

        // The empty number goes through the same dialog path as a real one.
        sendInvite(activity, "");

        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The empty-number error has become the latest dialog.
        assertEquals(activity.getString(R.string.dialog_member_number_empty_error), shadowOf(error).getMessage().toString());
        assertTrue(screen(activity) == top);
        assertFalse(activity.isInstallComplete());
        // Both buttons are clickable again after the refusal, so the top is not left locked.
        assertTrue(top.registerButton.isClickable());
        assertTrue(top.introduceButton.isClickable());

        // the log-in of the new UI (the default build's use_new_ui 1)
        button(activity, activity.getString(R.string.registration_login_btn_main)).performClick();
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.user.LoginFragment);
    }

    /**
     * The form that "register" opens in a legacy build (-Duse.new.ui=0), as the app asks for the member's
     * attributes first (users_property_require): the tests run on the default build, so they open it by
     * the move that the button makes there.
     */
    static RegistrationFragment2 openForm(RootActivityImpl activity) throws InterruptedException {
        activity.navigateTo("RegistrationTopFragment", "move_registration", null);
        // Waiting for attrNextButton ensures the form is built before tests touch its boxes.
        waitFor(() -> screen(activity) instanceof RegistrationFragment2
                && ((RegistrationFragment2) screen(activity)).attrNextButton != null);
        return (RegistrationFragment2) screen(activity);
    }

    /** Opens a box's list of choices and picks one. */
    static void choose(app.ui.RegistrationBox box, int index) {
        // Clicking the box's text opens an AlertDialog list; the idle lets it show before it is
        // read as the latest dialog.
        box.getTextBox().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so one is built from the adapter; the position and
        // the id are both the index.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The member registration form with attributes and a favourite shop picked from its shop button. */
    @Test
    public void registrationFormSendsAttributesAndFavouriteShop() throws Exception {
        RootActivityImpl activity = openTop();
        RegistrationFragment2 form = openForm(activity);

        // the shop button (the form's clickable picture) opens the app's shop categories; a shop's star keeps it, back on the form it is listed
        View shopButton = null;
        for (int i = 0; i < form.attrContainer.getChildCount(); i++) {
            View child = form.attrContainer.getChildAt(i);
            // The loop keeps the last clickable ImageView that is not an ImageButton and takes it
            // as shopButton.
            if (child instanceof android.widget.ImageView && !(child instanceof android.widget.ImageButton) && child.hasOnClickListeners()) shopButton = child;
        }
        shopButton.performClick();
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.CategoryFragment && text(activity, "カフェ (2)") != null);
        tapRow(activity, "カフェ (2)");
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.ShopListFragment && text(activity, "Yuzen 駅前店") != null);
        jp.gartador.yuzen.fragment.ShopAccessTest.stars(activity, "Yuzen 駅前店").get(0).performClick();
        // The star saves the shop id with a trailing comma, giving "2,".
        assertEquals("2,", AppPreferences.getInstance(activity).getShopId(activity.appId));
        // Two taps on Button1 step back from the shop list to the categories, then from the
        // categories to the form.
        activity.findViewById(R.id.Button1).performClick();
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.CategoryFragment);
        activity.findViewById(R.id.Button1).performClick();
        // screen == form checks that the very same fragment is back, so the choices made next land
        // on it.
        waitFor(() -> screen(activity) == form && text(activity, "Yuzen 駅前店") != null);

        choose(form.genderBox, 1);
        choose(form.ageBox, 2);
        choose(form.propertyBox1, 0);
        choose(form.propertyBox2, 1);
        form.attrNextButton.performClick();

        waitFor(() -> !(screen(activity) instanceof RegistrationFragment2));
        assertTrue(activity.isInstallComplete());
        String user = "user_update user=" + Integer.parseInt(activity.user_data.getUser_ID()) + " ";
        waitFor(() -> server.state().events().contains(user + "shops_id[0]=2"));
        java.util.List<String> events = server.state().events();
        // The event carries the array's string at the picked index, not the index itself.
        assertTrue(events.contains(user + "gender=" + activity.getResources().getStringArray(R.array.array_gender_attr)[1]));
        assertTrue(events.contains(user + "age=" + activity.getResources().getStringArray(R.array.array_age_attr)[2]));
        // Property choices 0 and 1 are expected to arrive as North and Regular.
        assertTrue(events.contains(user + "property_param1=North"));
        assertTrue(events.contains(user + "property_param2=Regular"));
    }

    /** An attribute left empty: the form says so and nothing is registered. */
    @Test
    public void emptyAttributeIsRefused() throws Exception {
        RootActivityImpl activity = openTop();
        // Shop 2 is stored as the favourite before the form opens; propertyBox2 is the one box
        // left unchosen.
        AppPreferences.getInstance(activity).setShopId(activity.appId, "2");
        RegistrationFragment2 form = openForm(activity);

        choose(form.genderBox, 0);
        choose(form.ageBox, 0);
        choose(form.propertyBox1, 0);
        form.attrNextButton.performClick();
        // Idling runs the click, so the alert is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_attr_alert), shadowOf(alert).getMessage().toString());
        assertTrue(screen(activity) == form);
        assertTrue(form.attrNextButton.isClickable());
        assertFalse(activity.isInstallComplete());
        // No event in the log starts a gender update for this user, so the refusal sent nothing.
        for (String e : server.state().events()) {
            assertFalse(e, e.startsWith("user_update user=" + Integer.parseInt(activity.user_data.getUser_ID()) + " gender="));
        }
    }

    /** Taps "transfer" and sends the code typed into the transfer page. */
    static void sendTransferCode(RootActivityImpl activity, String code) throws InterruptedException {
        button(activity, activity.getString(R.string.registration_transfer_btn_main)).performClick();
        // The first ImageButton found on the transfer page is taken as its send button.
        waitFor(() -> screen(activity) instanceof jp.gartador.yuzen.fragment.MemberFragment && imageButton(screen(activity).getView()) != null);
        ((EditText) screen(activity).getView().findViewById(R.id.member_move_text)).setText(code);
        imageButton(screen(activity).getView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View imageButton(View v) {
        // Searches depth-first and returns the first ImageButton in child order, or null if the
        // tree has none.
        if (v instanceof android.widget.ImageButton) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = imageButton(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Transfer: the member's code from the old phone brings that member to this one. */
    @Test
    public void transferCodeBringsBackTheMember() throws Exception {
        RootActivityImpl activity = openTop();
        // Creates a second user for this app on the server, with a transfer code of its own.
        server.State.User old = server.state().addUser(activity.appId);

        sendTransferCode(activity, old.transferCode);

        // The app takes over the old user's id, compared here as an integer.
        waitFor(() -> old.id == Integer.parseInt(activity.user_data.getUser_ID()));
        assertTrue(activity.isInstallComplete());
        // The transfer code is stored in the preferences under this appId, where getTransperCode
        // reads it.
        assertEquals(old.transferCode, AppPreferences.getInstance(activity).getTransperCode(activity.appId));
    }

    @Test
    public void unknownTransferCodeIsRefused() throws Exception {
        RootActivityImpl activity = openTop();
        String user = activity.user_data.getUser_ID();

        sendTransferCode(activity, "zzzzzz");

        String refused = activity.getString(R.string.dialog_transfer_error);
        waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && refused.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
        // The app keeps the user id it had before the refused transfer.
        assertEquals(user, activity.user_data.getUser_ID());
        assertFalse(activity.isInstallComplete());
    }
}
