/*
 * Robolectric tests that drive the app's partner-membership screens end to end against the test
 * server: TeltaLor SMS phone verification, Fenledex log-in, point history and registration, the
 * CTC tutorial log-in and my-page, and a partner cafe's stamp card. Each test launches the
 * activity, opens a screen through a navigation button or a web-bridge message, fills fields found
 * by walking the view tree in child order, and then waits for the next screen, a dialog or an
 * event that the server records. The static helpers find fields, tappable views, showing dialogs
 * and the CTC page. Field positions in their lists therefore follow the layout order.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ctc.CtcMyPageFragment;
import app.fenledex.LoginFenledexFragment;
import app.fenledex.PointHistoryFenledexFragment;
import app.teltalor.SmsCodeFragment;
import app.teltalor.TeltaLorSmsTelFragment;
import app.ui.NavigationButton;
import app.util.AppPreferences;
import jp.gartador.yuzen.RootActivityImpl;

/** The partner memberships: TeltaLor phone verification, Fenledex log-in and points, CTC my-page. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PartnerMembershipTest extends ContentScreens {

    /**
     * Walks the tree depth-first, adding a parent before its children in child-index order, and
     * returns the same list it was given, so results come back in layout order.
     */
    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    /**
     * Index 0 is the first EditText in the layout, which is how the tests address each field by
     * position.
     */
    static List<EditText> fields(Fragment screen) {
        return views(screen.getView(), EditText.class, new ArrayList<>());
    }

    /** The dialog fragment shown now, or null. */
    static DialogFragment dialog(RootActivityImpl activity) {
        // Returns the first fragment in the manager's list whose dialog exists and is showing, so
        // a dismissed dialog fragment still held by the manager is skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) return (DialogFragment) f;
        }
        return null;
    }

    /**
     * Matches whole texts only: contentEquals compares the CharSequence exactly, so "Close" would
     * not match a label reading "Close now".
     */
    static boolean dialogShows(RootActivityImpl activity, String text) {
        DialogFragment d = dialog(activity);
        if (d == null) return false;
        for (TextView t : views(d.getDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (text.contentEquals(t.getText())) return true;
        }
        return false;
    }

    /** Lets the dialog's close animation run (the clock stands still otherwise). */
    static void tapDialogButton(RootActivityImpl activity, String label) throws InterruptedException {
        // Every TextView carrying the label is handled, because the loop does not stop after the
        // first match.
        DialogFragment d = dialog(activity);
        for (TextView t : views(d.getDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (label.contentEquals(t.getText())) {
                // The label's own TextView may not be clickable, so the code climbs through the
                // parents to the first view with a click listener and clicks that view.
                View v = t;
                while (!v.hasOnClickListeners()) v = (View) v.getParent();
                v.performClick();
            }
        }
        // Robolectric's paused main looper does not advance by itself, so one second of looper
        // time is run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void teltalorSmsCodeThatIsWrongShowsTheErrorAndKeepsTheCodeScreen() throws Exception {
        RootActivityImpl activity = launch();
        // the TeltaLor web page's bridge asks for the phone verification
        activity.navigateTo("WebFragment", "move_teltalor_sms_tel", null);
        // The phone number is typed in three parts, so the screen counts as ready once three
        // fields exist.
        waitFor(() -> screen(activity) instanceof TeltaLorSmsTelFragment && fields(screen(activity)).size() == 3);
        List<EditText> tel = fields(screen(activity));
        tel.get(0).setText("090");
        tel.get(1).setText("1234");
        tel.get(2).setText("5678");
        views(screen(activity).getView(), TeltaLorSmsTelFragment.SendButton.class, new ArrayList<>()).get(0).performClick();
        waitFor(() -> dialogShows(activity, "The code was sent by SMS."));
        String sms = null;
        // The server logs the SMS as "sms " plus the joined number plus the code; the loop keeps
        // the last matching event, which is the newest send.
        for (String e : server.state().events()) if (e.startsWith("sms 09012345678 ")) sms = e;
        assertNotNull(sms);
        tapDialogButton(activity, "Close");

        waitFor(() -> screen(activity) instanceof SmsCodeFragment && fields(screen(activity)).size() == 4);
        // The code is the event's last four characters: an event ending in "0427" gives 427.
        int sent = Integer.parseInt(sms.substring(sms.length() - 4));
        // Adding one and wrapping gives a code that cannot match: 427 gives "0428", and 9999 gives
        // 10000 % 10000 = 0, which formats as "0000".
        String wrong = String.format("%04d", (sent + 1) % 10000);
        List<EditText> digits = fields(screen(activity));
        // One digit goes into each box, in layout order.
        for (int i = 0; i < 4; i++) digits.get(i).setText(wrong.substring(i, i + 1));
        waitFor(() -> dialogShows(activity, "Verification failed"));
        // A failed check must not move on, so the code screen is still current.
        assertTrue(screen(activity) instanceof SmsCodeFragment);
    }

    @Test
    public void fenledexLogInShowsThePointHistoryAndAWrongPhoneShowsTheError() throws Exception {
        RootActivityImpl activity = launch();
        // Navigates as if a footer button of the Fenledex move type had been tapped.
        activity.navigate("FooterFragment", navigation(activity, NavigationButton.MoveType.MOVE_H2FENLEDEX));
        waitFor(() -> screen(activity) instanceof LoginFenledexFragment && fields(screen(activity)).size() == 2);
        List<EditText> login = fields(screen(activity));
        // Field 0 takes the member number and field 1 the phone; this first phone is one the
        // server rejects.
        login.get(0).setText("1000000001");
        login.get(1).setText("09099990000");
        // The first clickable ImageView in layout order acts as the log-in button.
        firstTappable(screen(activity), android.widget.ImageView.class).performClick();
        waitFor(() -> text(activity, "The member number or phone number is not correct.") != null
                && text(activity, "The member number or phone number is not correct.").isShown());

        // The same member number with the accepted phone now leads to the point history.
        login.get(1).setText("09011112222");
        firstTappable(screen(activity), android.widget.ImageView.class).performClick();
        // The screen counts as ready once the history's date text has appeared.
        waitFor(() -> screen(activity) instanceof PointHistoryFenledexFragment && text(activity, "2026/12/01") != null);
        android.widget.ListView rows = views(screen(activity).getView(), android.widget.ListView.class, new ArrayList<>()).get(0);
        // Runs a second of looper time so the list lays out its rows before they are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the list is as large as its box picture: all its rows show inside it
        assertEquals(3, RootActivityImpl.fenledexHistory.getEntries().size());
        // The list shows one child per history entry, three in all, and the third row's bottom is
        // not below the list's own height.
        assertEquals(3, rows.getChildCount());
        assertTrue(rows.getChildAt(2).isShown() && rows.getChildAt(2).getBottom() <= rows.getHeight());
        assertEquals("150", RootActivityImpl.fenledexSummary.getTotalPoint());
        // A successful log-in stores the member number under a key built from "fenledex_id_" and
        // the app id.
        assertEquals("1000000001", AppPreferences.getInstance(activity).getString("fenledex_id_" + activity.appId));
    }

    @Test
    public void fenledexPointHistoryLeftAtOnceLeavesTheAppRunning() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigate("FooterFragment", navigation(activity, NavigationButton.MoveType.MOVE_H2FENLEDEX));
        waitFor(() -> screen(activity) instanceof LoginFenledexFragment && fields(screen(activity)).size() == 2);
        fields(screen(activity)).get(0).setText("1000000001");
        fields(screen(activity)).get(1).setText("09011112222");
        firstTappable(screen(activity), android.widget.ImageView.class).performClick();
        waitFor(() -> screen(activity) instanceof PointHistoryFenledexFragment);
        // The back key is pressed as soon as the history screen is current, while its build is
        // still pending.
        activity.onBackPressed(); // the back key, before the history is built (0.4 s)
        waitFor(() -> !(screen(activity) instanceof PointHistoryFenledexFragment));
        // The pending work is run to its end after the screen has gone, and the root loading view
        // must then be hidden rather than left on screen.
        finishBackgroundWork();
        assertEquals(View.GONE, activity.findViewById(jp.gartador.yuzen.R.id.root_loading).getVisibility());
    }

    @Test
    public void fenledexRegisterFormLeftAtOnceLeavesTheAppRunning() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigate("FooterFragment", navigation(activity, NavigationButton.MoveType.MOVE_H2FENLEDEX));
        waitFor(() -> screen(activity) instanceof LoginFenledexFragment && fields(screen(activity)).size() == 2);
        List<android.widget.ImageView> buttons = tappables(screen(activity), android.widget.ImageView.class);
        // The last clickable ImageView in layout order is the new-entry button.
        buttons.get(buttons.size() - 1).performClick(); // new entry
        waitFor(() -> screen(activity) instanceof app.fenledex.RegisterFenledexFragment);
        activity.onBackPressed(); // the back key, before the form is built (0.4 s)
        waitFor(() -> !(screen(activity) instanceof app.fenledex.RegisterFenledexFragment));
        finishBackgroundWork();
        assertEquals(View.GONE, activity.findViewById(jp.gartador.yuzen.R.id.root_loading).getVisibility());
    }

    /** Taps the frame of the picker and the row of its list. */
    static void pick(RootActivityImpl activity, app.ui.SettingsSpinner picker, int row) throws InterruptedException {
        ((View) picker.getParent()).performClick();
        // Clicking the frame opens a list dialog; the helper waits until Robolectric's latest
        // dialog exists and is showing.
        waitFor(() -> android.app.Dialog.class.isInstance(org.robolectric.shadows.ShadowDialog.getLatestDialog())
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.widget.ListView rows = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        // Clicks the row, passing its position as both the position and the id.
        rows.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A new start after the CTC app (its shops loaded, left with the back key): the form lists the main app's own categories and shops. */
    @Test
    public void fenledexNewMemberRegistersFromTheLogInThenLogsInWithTheNewNumber() throws Exception {
        // Runs the CTC app's shop flow first, so that this launch starts after those shops were
        // loaded.
        RootActivityImpl ctc = ShopAccessTest.openCtcShops();
        // Three back presses return through the categories and the search to the top screen, and a
        // fourth finishes the activity.
        for (int i = 0; i < 3; i++) ctc.onBackPressed(); // the back key, to the categories, the search and the home
        waitFor(() -> screen(ctc) instanceof TopFragment);
        ctc.onBackPressed(); // and out of the app
        assertTrue(ctc.isFinishing());
        // A fresh activity is then launched, and it must show the main app's data.
        RootActivityImpl activity = launch();
        tapHome(activity, NavigationButton.MoveType.MOVE_H2FENLEDEX);
        waitFor(() -> screen(activity) instanceof LoginFenledexFragment && fields(screen(activity)).size() == 2);
        List<android.widget.ImageView> buttons = tappables(screen(activity), android.widget.ImageView.class);
        buttons.get(buttons.size() - 1).performClick(); // new entry
        // The form is ready once all eight fields exist.
        waitFor(() -> screen(activity) instanceof app.fenledex.RegisterFenledexFragment && fields(screen(activity)).size() == 8);
        List<EditText> form = fields(screen(activity));
        form.get(0).setText("山田 花子");
        form.get(1).setText("ヤマダ ハナコ");
        form.get(2).setText("3800836");
        form.get(3).setText("長野県長野市南県町");
        form.get(4).setText("1-2-3");
        form.get(6).setText("09055556666");
        // gender, prefecture (the app's categories) and the shop of that prefecture
        List<app.ui.SettingsSpinner> pickers = views(screen(activity).getView(), app.ui.SettingsSpinner.class, new ArrayList<>());
        // The prefecture picker must offer three rows.
        assertEquals(3, pickers.get(1).getAdapter().getCount());
        // Picks row 1 in the gender picker and row 1 in the prefecture picker; the prefecture
        // choice decides which shops the third picker lists.
        pick(activity, pickers.get(0), 1);
        pick(activity, pickers.get(1), 1);
        app.fenledex.RegisterFenledexFragment register = (app.fenledex.RegisterFenledexFragment) screen(activity);
        assertEquals("ベーカリー", register.prefectureText.getText().toString());
        // Picks the first shop for that prefecture.
        pick(activity, pickers.get(2), 0);
        assertEquals("Yuzen ベーカリー", register.shopText.getText().toString());

        // the terms are not agreed to: the form stays with its error
        buttons = tappables(screen(activity), android.widget.ImageView.class);
        // As on the log-in screen, the last clickable ImageView is the form's button.
        View confirm = buttons.get(buttons.size() - 1);
        confirm.performClick();
        assertTrue(text(activity, "利用規約同意をチェックしてください。").isShown());
        for (android.widget.ImageView box : views(screen(activity).getView(), android.widget.ImageView.class, new ArrayList<>())) {
            // An invisible ImageView whose parent takes clicks is an unticked box; clicking each
            // such parent ticks it, which agrees to the terms.
            if (box.getVisibility() == View.INVISIBLE && ((View) box.getParent()).hasOnClickListeners()) ((View) box.getParent()).performClick();
        }
        confirm.performClick();
        waitFor(() -> screen(activity) instanceof app.fenledex.ConfirmRegisterFenledexFragment && screen(activity).getView() != null
                && firstTappable(screen(activity), android.widget.ImageView.class) != null);
        // On the confirmation screen, the first clickable ImageView sends the registration.
        firstTappable(screen(activity), android.widget.ImageView.class).performClick(); // register
        waitFor(() -> screen(activity) instanceof LoginFenledexFragment && fields(screen(activity)).size() == 2
                && app.fragment.VehicleTestSupport.dialogMessage() != null);
        // After registering, the log-in screen comes back with the new member number already in
        // field 0, and the dialog's message must quote that same number.
        String number = fields(screen(activity)).get(0).getText().toString();
        assertEquals("You are registered. Your member number is " + number + ".", app.fragment.VehicleTestSupport.dialogMessage());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        // Logging in with the new number and the phone given at registration must succeed and set
        // the activity's Fenledex id.
        fields(screen(activity)).get(1).setText("09055556666");
        firstTappable(screen(activity), android.widget.ImageView.class).performClick();
        waitFor(() -> screen(activity) instanceof PointHistoryFenledexFragment);
        assertEquals(number, activity.fenledexId);
    }

    /** The form's mail address: one whose domain has digits, a hyphen or capitals passes; one with more text around it does not. */
    @Test
    public void fenledexRegisterFormTakesEachWellFormedMailAddressAndOnlyThat() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigate("FooterFragment", navigation(activity, NavigationButton.MoveType.MOVE_H2FENLEDEX));
        waitFor(() -> screen(activity) instanceof LoginFenledexFragment && fields(screen(activity)).size() == 2);
        List<android.widget.ImageView> buttons = tappables(screen(activity), android.widget.ImageView.class);
        buttons.get(buttons.size() - 1).performClick(); // new entry
        waitFor(() -> screen(activity) instanceof app.fenledex.RegisterFenledexFragment && fields(screen(activity)).size() == 8);
        EditText mail = null;
        // The mail field is found by its input type rather than by position; if several fields
        // matched, the last one would be kept.
        for (EditText field : fields(screen(activity))) {
            if (field.getInputType() == android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) mail = field;
        }
        buttons = tappables(screen(activity), android.widget.ImageView.class);
        View confirm = buttons.get(buttons.size() - 1);
        String error = "メールアドレスはメールの形式で入力してください。";
        // Each address is submitted on its own, and the test checks only whether the mail error is
        // shown, whatever other errors the half-filled form raises.
        for (String good : new String[]{"hanako@mail-2.example.jp", "Hanako.Yamada@Example.JP"}) {
            mail.setText(good);
            confirm.performClick();
            assertFalse(good, text(activity, error) != null && text(activity, error).isShown());
        }
        // A trailing dot, an empty label between two dots, and text after the address must each
        // bring the error back.
        for (String bad : new String[]{"hanako@example.jp.", "hanako@example..jp", "hanako@example.jp 様"}) {
            mail.setText(bad);
            confirm.performClick();
            assertTrue(bad, text(activity, error) != null && text(activity, error).isShown());
        }
    }

    @Test
    public void ctcLogInFromTheTutorialThenTheMyPageShowsTheMembersPoints() throws Exception {
        // what Android's runtime sets at start (the CTC calls' user agent)
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric Build/AP3A)");
        RootActivityImpl activity = launch();
        activity.navigate("FooterFragment", navigation(activity, NavigationButton.MoveType.MOVE_MYPAGE));
        // The tutorial's pager is looked up by a fixed view id; once it is there, the test jumps
        // straight to its third page with no animation.
        waitFor(() -> screen(activity) instanceof app.ctc.TutorialFragment && activity.findViewById(1000) != null);
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(1000)).setCurrentItem(2, false);
        // The log-in form sits inside the tutorial's pages as a child fragment, so it is found
        // through registration rather than through screen.
        waitFor(() -> registration(activity) != null && registration(activity).getView() != null && fields(registration(activity)).size() == 2);
        List<EditText> login = fields(registration(activity));
        login.get(0).setText("ctc0001");
        login.get(1).setText("pass0001");
        // The form's first Button submits the log-in, and a successful log-in returns to the top
        // screen.
        views(registration(activity).getView(), android.widget.Button.class, new ArrayList<>()).get(0).performClick();
        waitFor(() -> screen(activity) instanceof TopFragment);

        activity.navigate("FooterFragment", navigation(activity, NavigationButton.MoveType.MOVE_MYPAGE));
        // Opening the my-page again now shows the member's points and name from the server.
        waitFor(() -> screen(activity) instanceof CtcMyPageFragment && text(activity, "1,250") != null);
        assertNotNull(text(activity, "Sato Hanako"));

        // the delivery history: a row a month from the last one, a month without deliveries as 0
        screen(activity).getView().findViewWithTag("Delivery").performClick();
        waitFor(() -> dialog(activity) instanceof app.ctc.HistoryDialogFragment);
        View history = dialog(activity).getDialog().getWindow().getDecorView();
        // Month rows are counted back from the current month: tag 20020 must show the previous
        // month, so in March the three rows read 2月, 1月 and 12月, with the year wrapping through
        // minusMonths.
        java.time.YearMonth now = java.time.YearMonth.now();
        for (int i = 0; i < 3; i++) {
            assertEquals(now.minusMonths(i + 1).getMonthValue() + "月", ((TextView) history.findViewWithTag(String.valueOf(20020 + i))).getText().toString());
        }
        assertEquals("2 uses", ((TextView) history.findViewWithTag("20001")).getText().toString());
        // its six rows lie inside the popup's window
        View lastRow = history.findViewWithTag("20025");
        // The last row is measured only after layout has given it a height.
        waitFor(() -> lastRow.getHeight() > 0);
        int[] at = new int[2];
        lastRow.getLocationInWindow(at);
        // Its top in the window plus its height must not pass the bottom of the dialog's decor
        // view.
        assertTrue(at[1] + lastRow.getHeight() <= history.getHeight());
        assertEquals("0 uses", ((TextView) history.findViewWithTag("20002")).getText().toString());
    }

    /** What CtcService hands to its screen. */
    static class CtcAnswers implements app.ctc.CtcService.CtcCallback {
        /**
         * Each callback adds its kind and result in the order of arrival, so tests wait on the
         * list's size and then read by index.
         */
        final List<String> got = new ArrayList<>();
        public void onRegisterResult(String r) { got.add("register " + r); }
        public void onLoginResult(String r) { got.add("login " + r); }
        public void onFetchDetails(String r) { got.add("details " + r); }
        public void onFetchSummary(String r) { got.add("summary " + r); }
        public void onCardCheckResult(String r) { got.add("card " + r); }
        public void onMemberInfo(String r) { got.add("member " + r); }
    }

    @Test
    public void ctcDigestAnswersUseTheAppAccountBeforeLogInAndTheMembersPairAfterItWithAGrowingNonceCount() throws Exception {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric Build/AP3A)");
        RootActivityImpl activity = launch();
        // CTC state is kept in a preferences file whose name joins the config's key and the
        // container app id.
        android.content.SharedPreferences ctc = activity.getSharedPreferences(
                app.model.AppConfig.getInstance().getPrefKey() + "_" + app.model.AppConfig.getInstance().getContainerAppId(), 0);
        CtcAnswers answers = new CtcAnswers();
        app.ctc.CtcService service = new app.ctc.CtcService(activity, answers);

        service.login("ctc0001", "wrong");
        waitFor(() -> answers.got.size() == 1);
        // A wrong password comes back through onLoginResult as a 401 status, sent under the app
        // account, and the session stays logged out.
        assertEquals("login STATUS_CODE:401", answers.got.get(0));
        assertTrue(server.state().events().contains("ctc POST members_auth as yuzenapp"));
        assertFalse(service.isLoggedIn());
        // The stored nonce count is kept as eight zero-padded digits.
        assertEquals("00000002", ctc.getString("CTC_NC", ""));

        service.login("ctc0001", "pass0001");
        waitFor(() -> answers.got.size() == 2);
        // Once logged in, the card-list request is made as the member and returns the member's
        // details.
        assertTrue(service.isLoggedIn());
        service.requestCardList();
        waitFor(() -> answers.got.size() == 3);
        assertTrue(answers.got.get(2).startsWith("details {\"memberName\":\"Sato Hanako\""));
        assertTrue(server.state().events().contains("ctc POST amount as 5001"));
        // The count has risen by two across the successful log-in and the card-list call.
        assertEquals("00000004", ctc.getString("CTC_NC", ""));
    }

    static CtcMyPageFragment registration(RootActivityImpl activity) {
        // Looks at the top-level fragments and one level of their children, which is where the
        // tutorial keeps its pages.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CtcMyPageFragment) return (CtcMyPageFragment) f;
            // the tutorial's pages are its own (child) fragments
            for (Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page instanceof CtcMyPageFragment) return (CtcMyPageFragment) page;
            }
        }
        return null;
    }

    /**
     * Keeps the views of that type that have a click listener, in layout order.
     */
    static <T extends View> List<T> tappables(Fragment screen, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (T v : views(screen.getView(), type, new ArrayList<>())) if (v.hasOnClickListeners()) found.add(v);
        return found;
    }

    /**
     * Returns the first such view, or null, so waitFor can poll until a button appears.
     */
    static <T extends View> T firstTappable(Fragment screen, Class<T> type) {
        for (T v : views(screen.getView(), type, new ArrayList<>())) if (v.hasOnClickListeners()) return v;
        return null;
    }

    /**
     * Builds a detached button that carries only a move type, so activity.navigate can be driven
     * as if that button had been tapped.
     */
    static NavigationButton navigation(RootActivityImpl activity, NavigationButton.MoveType type) {
        NavigationButton button = new NavigationButton(activity);
        button.moveType = type;
        return button;
    }
    /**
     * A partner cafe of the catalogue (settings partner_stamp): its member verifies the phone from the partner page (a
     * wrong code first); a card filled by one QR code is then counted by the TeltaLor API before it is completed.
     */
    @Test
    public void partnerCafesFullStampCardIsCountedByThePartnerFirst() throws Exception {
        RootActivityImpl activity = launch();
        // Opens the catalogue app with the partner API enabled; its member's user id and member
        // number identify the member in the server's events.
        app.shopedit.ShopAppTestSupport.openCatalogueApp(activity, "Denwa", "2102");
        assertTrue(activity.isPartnerApiEnabled);
        // The member number is zero-padded to seven digits: 42 becomes "0000042", which is the
        // form the TeltaLor stamp event records.
        String user = RootActivityImpl.memberInfo.getUserId(), mobile = String.format("%07d", RootActivityImpl.memberInfo.getMemberNumber());

        // the partner page's button asks the app for the phone verification
        tapHome(activity, NavigationButton.MoveType.MOVE_WEB);
        waitFor(() -> screen(activity) instanceof WebPageFragment && WebPageTest.webView(activity) != null
                && shadowOf(WebPageTest.webView(activity)).getLastLoadedUrl() != null);
        assertEquals("https://localhost:18443/web/partner.html", shadowOf(WebPageTest.webView(activity)).getLastLoadedUrl());
        // Posts the partner page's "sms" message to the bridge, which opens the phone screen.
        WebPageTest.postMessage(WebPageTest.webView(activity), "sms", "1");
        waitFor(() -> screen(activity) instanceof TeltaLorSmsTelFragment && fields(screen(activity)).size() == 3);
        List<EditText> tel = fields(screen(activity));
        tel.get(0).setText("080");
        tel.get(1).setText("2222");
        tel.get(2).setText("3333");
        views(screen(activity).getView(), TeltaLorSmsTelFragment.SendButton.class, new ArrayList<>()).get(0).performClick();
        waitFor(() -> dialogShows(activity, "The code was sent by SMS."));
        String sms = null;
        for (String e : server.state().events()) if (e.startsWith("sms 08022223333 ")) sms = e;
        tapDialogButton(activity, "Close");
        waitFor(() -> screen(activity) instanceof SmsCodeFragment && fields(screen(activity)).size() == 4);
        // The wrong code is built as in the first test: the sent code plus one, wrapped to four
        // digits.
        String code = sms.substring(sms.length() - 4), wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        List<EditText> digits = fields(screen(activity));
        for (int i = 0; i < 4; i++) digits.get(i).setText(wrong.substring(i, i + 1));
        waitFor(() -> dialogShows(activity, "Verification failed"));
        tapDialogButton(activity, "OK");
        // Clears the boxes from the last to the first before typing the right code, one digit per
        // box.
        for (int i = 3; i >= 0; i--) digits.get(i).setText(""); // deleted from the last, then typed again
        for (int i = 0; i < 4; i++) digits.get(i).setText(code.substring(i, i + 1));
        waitFor(() -> dialogShows(activity, "Your phone number is verified."));
        tapDialogButton(activity, "Close");
        // A verified phone leads back to a web page whose MOVE_URL argument is the TeltaLor
        // my-page.
        waitFor(() -> screen(activity) instanceof WebPageFragment && "https://localhost:18443/teltalor/mypage".equals(screen(activity).getArguments().getString("MOVE_URL")));

        // home, the stamp card, its QR button: one code fills the card, which the partner counts, then it is completed
        button(activity.findViewById(jp.gartador.yuzen.R.id.footer), NavigationButton.MoveType.MOVE_HOME).performClick();
        tapHome(activity, NavigationButton.MoveType.MOVE_STAMP);
        waitFor(() -> activity.findViewById(jp.gartador.yuzen.R.id.stamp_linear) != null
                && ((ViewGroup) activity.findViewById(jp.gartador.yuzen.R.id.stamp_linear)).getChildCount() > 2);
        ((ViewGroup) activity.findViewById(jp.gartador.yuzen.R.id.stamp_linear)).getChildAt(2).performClick();
        android.graphics.Bitmap picture = app.qrcode.QrStampJobTest.qr("2102.1");
        // A one-element array lets the lambda keep the read result between polls; once it is set,
        // the || stops the picture from being shown again.
        boolean[] read = {false};
        waitFor(() -> read[0] || activity.findViewById(jp.gartador.yuzen.R.id.zxing_barcode_scanner) != null
                && (read[0] = app.qrcode.QrStampJobTest.show(activity.findViewById(jp.gartador.yuzen.R.id.zxing_barcode_scanner), picture)));
        // Each poll runs half a second of looper time and ends when the server logs the coupon for
        // this user.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return server.state().events().contains("stamp coupon app=2102 users_id=" + user + " coupons_id=504 rank=regular");
        });
        // Checks that the TeltaLor API also recorded the stamp card under the member's padded
        // number.
        assertTrue(server.state().events().contains("teltalor stamp card " + mobile));
    }
}
