/*
 * Robolectric tests that drive the my-car log-in and car-card screens through the running app,
 * using the ContentScreens and VehicleTestSupport helpers to start it, press buttons and await
 * conditions. Each test goes through logIn, which opens the log-in form and submits a car number
 * and phone, and then checks three things: which fragment shows, the static
 * RootActivityImpl.carListStore, and the event strings the test server records. Saved preferences
 * are checked as well. dialogButtons and dialogShown find the delete dialog and its image buttons.
 * answerToAuth calls the web view client's Basic auth callback directly with a stub handler and
 * reports what it answered.
 */
package app.mycar;

import static app.fragment.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;
import jp.gartador.yuzen.omiseapp.viewmodel.ApiResult;
import jp.gartador.yuzen.omiseapp.viewmodel.external.GNoteViewModel;

/** My car (GNote) log-in with car number and phone, the car cards, deleting a car, the account's cancel. */
@RunWith(RobolectricTestRunner.class)
public class MyCarJobTest extends ContentScreens {

    /**
     * The steps must run in this order: the two input fields exist only once MycarLoginFragment
     * shows. The first field takes the car number, the second the phone, and the submit button is
     * the one found near the phone field. logIn does not wait for the answer, so each caller
     * awaits its own outcome.
     */
    static void logIn(RootActivityImpl activity, String carNo, String phone) {
        press(activity, "MYCARDATA,");
        await(() -> shown(activity) instanceof MycarLoginFragment);
        List<EditText> inputs = fields(activity, 2);
        inputs.get(0).setText(carNo);
        inputs.get(1).setText(phone);
        buttonNear(inputs.get(1)).performClick();
    }

    @Test
    public void carNumberAndPhoneShowTheCarCards() {
        RootActivityImpl activity = startApp();
        logIn(activity, "1234", "09011112222");
        await(() -> shown(activity) instanceof MyCarDataFragment);
        // The server's data gives this user two cars, and the first card's inspection year is
        // "2027".
        assertEquals(2, RootActivityImpl.carListStore.getCarList().size());
        assertEquals("2027", RootActivityImpl.carListStore.getCarList().get(0).getInspectionYear());
        // The saved my-car preference holds the car number after a successful log-in; the second
        // press depends on it.
        assertTrue(AppPreferences.getInstance(activity).getUserMycar().contains("1234"));
        // the next press of the button logs in again with the stored numbers
        press(activity, "MYCARDATA,");
        // Exactly two log-in events for this user id: the one from the form plus the one the
        // second press makes on its own.
        await(() -> server.state().events().stream().filter(e -> e.startsWith("gnote login users_id=" + RootActivityImpl.memberInfo.getUserId())).count() == 2);
    }

    @Test
    public void backAtOnceFromTheCarCardsLeavesTheAppRunning() throws Exception {
        RootActivityImpl activity = startApp();
        logIn(activity, "1234", "09011112222");
        await(() -> shown(activity) instanceof MyCarDataFragment);
        activity.onBackPressed(); // before the cards are built (0.4 s)
        await(() -> !(shown(activity) instanceof MyCarDataFragment));
        // Lets the app's delayed work run, so that the loading overlay is checked only after the
        // card building would have finished.
        finishBackgroundWork();
        // The root loading overlay must end up hidden even though the card screen was left before
        // its cards were built.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.root_loading).getVisibility());
    }

    @Test
    public void unknownPhoneIsRefused() {
        RootActivityImpl activity = startApp();
        logIn(activity, "1234", "09099990000");
        await(() -> activity.getString(R.string.text_mycar_login_error_1).equals(dialogMessage()));
        assertTrue(shown(activity) instanceof MycarLoginFragment);
        // A refused log-in saves nothing: the stored value stays "{}".
        assertEquals("{}", AppPreferences.getInstance(activity).getUserMycar());
    }

    @Test
    public void phoneWithSpacesIsCaughtBeforeAnyRequest() {
        RootActivityImpl activity = startApp();
        // Snapshot of the server's event count, so that an unchanged count later shows that no
        // request was sent.
        int events = server.state().events().size();
        logIn(activity, "1234", "090 1111 22");
        await(() -> true);
        // The count is unchanged, so the spaced phone was rejected before any request reached the
        // server.
        assertEquals(events, server.state().events().size());
        assertTrue(shown(activity) instanceof MycarLoginFragment);
    }

    @Test
    public void deletedCarLeavesTheCardsAndStaysDeleted() {
        RootActivityImpl activity = startApp();
        // the phone as printed, with hyphens: the field keeps the 11 digits the code expects, so the car isn't found
        logIn(activity, "1234", "090-1111-2222");
        await(() -> activity.getString(R.string.text_mycar_login_error_1).equals(dialogMessage()));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        List<EditText> inputs = fields(activity, 2);
        // Traced: "090-1111-2222" has 13 characters and the field keeps the first 11, which leaves
        // "090-1111-22".
        assertEquals("090-1111-22", inputs.get(1).getText().toString());
        inputs.get(1).setText("09011112222");
        buttonNear(inputs.get(1)).performClick();
        // The cards are built after the fragment appears, so the test waits until the pager and a
        // card's close button exist.
        await(() -> shown(activity) instanceof MyCarDataFragment && activity.carScreen.pager != null
                && activity.carScreen.pager.findViewById(R.id.img_button_close) != null);
        assertEquals(2, RootActivityImpl.carListStore.getCarList().size());

        // a card's option button, then the dialog's yes
        activity.carScreen.pager.findViewById(R.id.img_button_close).performClick();
        // Index 1 is the yes button, in the no, yes, close order that dialogButtons returns.
        dialogButtons(activity).get(1).performClick();
        await(() -> ((MyCarDataFragment) shown(activity)).cards.size() == 1);
        // Whichever car remains, the delete event must name the other car's id, and "cars=1" gives
        // the count left on the server.
        String left = RootActivityImpl.carListStore.getCarList().get(0).getCarId();
        assertTrue(server.state().events().contains("gnote car/delete users_id=" + RootActivityImpl.memberInfo.getUserId() + " car_id="
                + (left.equals("UC1") ? "GC-502" : "GC-501") + " cars=1"));
        // the next press of the button logs in again: the server keeps the car deleted
        long logins = server.state().events().stream().filter(e -> e.startsWith("gnote login ")).count();
        press(activity, "MYCARDATA,");
        await(() -> server.state().events().stream().filter(e -> e.startsWith("gnote login ")).count() == logins + 1);
        // The reloaded list still has a single car, which shows that the deletion persisted on the
        // server and not only on screen.
        await(() -> RootActivityImpl.carListStore.getCarList().size() == 1);
        assertEquals(left, RootActivityImpl.carListStore.getCarList().get(0).getCarId());
    }

    @Test
    public void noInTheDeleteDialogKeepsTheCarAndTheButtonOpensItAgain() {
        RootActivityImpl activity = startApp();
        logIn(activity, "1234", "09011112222");
        await(() -> shown(activity) instanceof MyCarDataFragment && activity.carScreen.pager != null
                && activity.carScreen.pager.findViewById(R.id.img_button_close) != null);
        // Runs twice to prove that after a no the same button opens the dialog again.
        for (int i = 0; i < 2; i++) { // the option button, then the dialog's no, twice
            activity.carScreen.pager.findViewById(R.id.img_button_close).performClick();
            dialogButtons(activity).get(0).performClick();
            // Waits until no MyCarDialogFragment holds a dialog, so the next click is not absorbed
            // by the closing one.
            await(() -> dialogShown(activity) == null);
        }
        assertEquals(2, ((MyCarDataFragment) shown(activity)).cards.size());
    }

    /** What the web view's client answers to a Basic auth request: the user and password sent, or "cancel". */
    static String answerToAuth(android.webkit.WebView view, String host) {
        // A one-element array lets the anonymous handler write its answer back. If the client
        // calls neither proceed nor cancel during the call, null is returned.
        String[] answer = {null};
        org.robolectric.Shadows.shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new android.webkit.HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answer[0] = user + ":" + password; }
            @Override public void cancel() { answer[0] = "cancel"; }
        }, host, "realm");
        return answer[0];
    }

    @Test
    public void reservationPageSendsTheBasicAuthOnlyToItsOwnHost() {
        RootActivityImpl activity = startApp();
        logIn(activity, "1234", "09011112222");
        await(() -> shown(activity) instanceof MyCarDataFragment && activity.carScreen.pager != null
                && activity.carScreen.pager.findViewById(R.id.img_button_reservation) != null);
        activity.carScreen.pager.findViewById(R.id.img_button_reservation).performClick();
        await(() -> shown(activity) instanceof MyCarWebFragment && shown(activity).getView() != null
                && org.robolectric.Shadows.shadowOf((android.webkit.WebView) shown(activity).getView().findViewById(R.id.webView1)).getWebViewClient() != null);
        android.webkit.WebView view = shown(activity).getView().findViewById(R.id.webView1);
        // The reservation page is loaded from the local test server with a members query.
        assertTrue(org.robolectric.Shadows.shadowOf(view).getLastLoadedUrl().startsWith("https://localhost:18443/web/mycar/reserve.html?members="));
        assertEquals("zuttoride-user:zuttoride-pass", answerToAuth(view, "localhost"));
        // a page of another site that the user reaches from it asks too: it gets no credentials
        assertEquals("cancel", answerToAuth(view, "other.example"));
    }

    /** The delete dialog's no, yes and close buttons, once it shows. */
    static List<android.view.View> dialogButtons(RootActivityImpl activity) {
        // Waits for the dialog, then collects the clickable ImageViews of its window in traversal
        // order.
        await(() -> dialogShown(activity) != null);
        List<android.view.View> buttons = new java.util.ArrayList<>();
        for (android.view.View v : clickables(dialogShown(activity).getDialog().getWindow().getDecorView())) {
            if (v instanceof android.widget.ImageView) buttons.add(v);
        }
        return buttons;
    }

    static androidx.fragment.app.DialogFragment dialogShown(RootActivityImpl activity) {
        // Returns the first MyCarDialogFragment whose dialog exists, or null; callers use null to
        // mean that the dialog has closed.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyCarDialogFragment && ((MyCarDialogFragment) f).getDialog() != null) return (MyCarDialogFragment) f;
        }
        return null;
    }

    @Test
    public void accountCancelEmptiesTheCarList() {
        RootActivityImpl activity = startApp();
        logIn(activity, "1234", "09011112222");
        await(() -> shown(activity) instanceof MyCarDataFragment);
        // A fresh view model drives the cancel request outside any screen.
        GNoteViewModel model = new GNoteViewModel(activity);
        model.requestCancel(activity.appId, RootActivityImpl.memberInfo.getUserId());
        // Waits for either final state, so that an Error fails the assertion below at once instead
        // of timing out.
        await(() -> model.getUiState().getValue() instanceof ApiResult.Empty || model.getUiState().getValue() instanceof ApiResult.Error);
        assertTrue(model.getUiState().getValue() instanceof ApiResult.Empty);
        // Cancelling the account also empties the app-wide car list.
        assertTrue(RootActivityImpl.carListStore.getCarList().isEmpty());
        assertTrue(server.state().events().contains("gnote cancel users_id=" + RootActivityImpl.memberInfo.getUserId()));
    }
}
