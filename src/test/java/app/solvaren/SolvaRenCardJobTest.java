/*
 * Robolectric tests of the SolvaRen card screens against the card server. One opens a registered
 * card's detail page and checks its balance, points, rank and history rows. One checks that a card
 * the server rejects brings up the server-error dialog. One walks the whole registration from the
 * home button: a refused PIN, registration, activation, the barcode dialog and the history. The
 * data arrive asynchronously, so every step waits on the shown fragment's type and a field it
 * fills, and the registration test also checks the events the server recorded.
 */
package app.solvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.fragment.ContentScreens;

/** The SolvaRen prepaid card's balance, points and rank, and its history, from the card server. */
@RunWith(RobolectricTestRunner.class)
public class SolvaRenCardJobTest extends ContentScreens {

    /** Starts the app with the member's registered card and opens the card's page, as the registration does. */
    static RootActivityImpl openCard(String cardNo) throws InterruptedException {
        // launch comes from ContentScreens; the card number goes on the static userInfo before
        // navigating, so the detail page finds it when it opens.
        RootActivityImpl activity = launch();
        RootActivityImpl.userInfo.setCardNumber(cardNo);
        activity.navigateTo("SolvaRenRegistFragment", "move_solvaren_detail", null);
        return activity;
    }

    /**
     * A depth-first search for a TextView whose text equals the string exactly; contentEquals
     * compares against any CharSequence, including styled text.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void cardShowsBalancesFromItsDealsThenTheHistory() throws Exception {
        RootActivityImpl activity = openCard("1234567890123456");
        // Waits for the formatted balance itself, since a check on the fragment type alone would
        // race the server reply: 5000 - 1200 = 3800, plus 550 = 4350, minus 100 = 4250, shown as
        // "4,250".
        waitFor(() -> screen(activity) instanceof SolvaRenDetailFragment && ((SolvaRenDetailFragment) screen(activity)).moneyText != null
                && "4,250".contentEquals(((SolvaRenDetailFragment) screen(activity)).moneyText.getText()));
        SolvaRenDetailFragment detail = (SolvaRenDetailFragment) screen(activity);
        // 5000 charged - 1200 spent + 550 bonus - 100 bonus spent; 50 points; the card's rank
        assertEquals("50", detail.pointText.getText().toString());
        assertEquals("Gold", detail.rankNameText.getText().toString());

        detail.historyButton.performClick();
        waitFor(() -> screen(activity) instanceof SolvaRenHistoryFragment && ((SolvaRenHistoryFragment) screen(activity)).items != null);
        SolvaRenHistoryFragment history = (SolvaRenHistoryFragment) screen(activity);
        // the three deals, each after a row of its date
        assertEquals(6, history.items.size());
        // Position 1 is the first deal, because position 0 is its date row; getView builds the row
        // afresh, with no view to reuse.
        View first = history.historyList.getAdapter().getView(1, null, history.historyList);
        assertTrue(shows(first, "電子マネーチャージ"));
    }

    @Test
    public void cardNotYetActivatedGetsTheServerErrorDialog() throws Exception {
        // The server answers this card number with an error, and the app shows it as the message
        // of the latest AlertDialog.
        RootActivityImpl activity = openCard("9999000033334444");
        waitFor(() -> {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            return dialog != null && activity.getString(R.string.future_pay_regist_server_error)
                    .contentEquals(((TextView) dialog.findViewById(android.R.id.message)).getText());
        });
    }

    /** A new card's number and PIN typed on the form of the home button: a wrong PIN is refused; the right one registers the card with the app, activates it and opens it: balance, barcode, history. */
    @Test
    public void cardRegisteredFromTheHomeButtonShowsBalanceBarcodeAndHistory() throws Exception {
        RootActivityImpl activity = launch();
        tapHome(activity, app.ui.NavigationButton.MoveType.MOVE_SOLVAREN);
        waitFor(() -> screen(activity) instanceof SolvaRenRegistFragment && ((SolvaRenRegistFragment) screen(activity)).registerButton != null);
        SolvaRenRegistFragment form = (SolvaRenRegistFragment) screen(activity);
        // The first PIN is wrong: the app shows the user-error dialog, which is dismissed before
        // the retry with the right PIN.
        form.cardNumberBox.getEditBox().setText("9999000011112222");
        form.pinBox.getEditBox().setText("1111");
        form.registerButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && activity.getString(R.string.future_pay_regist_user_error)
                .contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
        ShadowDialog.getLatestDialog().dismiss();
        form.pinBox.getEditBox().setText("8765");
        form.registerButton.performClick();
        // The member's user id, together with app 1001 and the card number, makes up the
        // registration event the server must record.
        String user = RootActivityImpl.memberInfo.getUserId();
        waitFor(() -> server.state().events().contains("solvaren regist app=1001 users_id=" + user + " card_no=9999000011112222"));
        // the registration page: its button activates the card
        waitFor(() -> screen(activity) instanceof SolvaRenRegistFragment && screen(activity) != form && ((SolvaRenRegistFragment) screen(activity)).registerButton != null);
        ((SolvaRenRegistFragment) screen(activity)).registerButton.performClick();
        // Activation must be recorded before the detail page is expected to show the first charge
        // of 3,000.
        waitFor(() -> server.state().events().contains("solvaren activation card_no=9999000011112222"));
        // the card's first charge
        waitFor(() -> screen(activity) instanceof SolvaRenDetailFragment && ((SolvaRenDetailFragment) screen(activity)).moneyText != null
                && "3,000".contentEquals(((SolvaRenDetailFragment) screen(activity)).moneyText.getText()));
        SolvaRenDetailFragment detail = (SolvaRenDetailFragment) screen(activity);
        // the barcode (above the history button) opens the card's barcode
        ViewGroup column = (ViewGroup) detail.historyButton.getParent();
        // The barcode view is found by position, as the sibling just before the history button in
        // the same parent.
        column.getChildAt(column.indexOfChild(detail.historyButton) - 1).performClick();
        // The barcode dialog fragment is found by the tag "Tag"; the wait also needs its window to
        // show the card number.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof SolvarenBarcodeDialog
                && shows(((SolvarenBarcodeDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog().getWindow().getDecorView(), "9999000011112222"));
        ((SolvarenBarcodeDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag")).dismiss();
        detail.historyButton.performClick();
        waitFor(() -> screen(activity) instanceof SolvaRenHistoryFragment && ((SolvaRenHistoryFragment) screen(activity)).items != null);
        // A new card has only its first charge, so there are two rows: one date row and one deal.
        assertEquals(2, ((SolvaRenHistoryFragment) screen(activity)).items.size());
    }
}
