/*
 * Exercises the member card screens against a test server whose recorded events the assertions
 * read. In single-card mode (MemberCardFragment), a number submitted with Enter is saved per app
 * id in AppPreferences and sent as a user update. An empty entry keeps the stored number and sends
 * nothing. Several-card mode is switched on by rewriting the server app's basis section before
 * launch, and the @After method puts it back through the shared static basis. In that mode the
 * tests add, show and delete a card, refuse an empty number, and require a shop for a chain app.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.util.AppPreferences;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import server.State;

/** The member card keeps the number typed into it; with several membership cards, a card is added, shown and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MemberCardTest extends ContentScreens {

    /**
     * Depth-first search in child order that returns the first EditText, counting v itself. It
     * returns null when the tree has none, or when v is null, since instanceof is then false.
     */
    static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = field(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Waits until the fragment's view holds an EditText, then returns that field for the test to
     * type into.
     */
    static EditText openCard(RootActivityImpl activity) throws InterruptedException {
        activity.navigateTo("test", "move_member", null);
        waitFor(() -> screen(activity) instanceof MemberCardFragment && field(screen(activity).getView()) != null);
        return field(screen(activity).getView());
    }

    /**
     * Only an ACTION_DOWN Enter event is sent; the tests rely on that alone submitting the field's
     * text.
     */
    static void enter(EditText field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void numberEnteredIsKeptAndSent() throws Exception {
        RootActivityImpl activity = launch();
        EditText field = openCard(activity);

        field.setText("12345678");
        enter(field);

        // Card numbers are stored per app id, so they are read back under the activity's current
        // appId.
        String appId = activity.appId;
        assertEquals("12345678", AppPreferences.getInstance(activity).getCardNumber(appId));
        // the server numbers its users; the app keeps the id zero-padded
        int userId = Integer.parseInt(RootActivityImpl.userInfo.getUserId());
        // Polled rather than checked once, because the event may be recorded after enter returns.
        waitFor(() -> server.state().events().contains("user_update user=" + userId + " USER_CARD_NUMBER=12345678"));

    }

    @Test
    public void emptyEntryKeepsTheStoredNumber() throws Exception {
        RootActivityImpl activity = launch();
        AppPreferences.getInstance(activity).setCardNumber(activity.appId, "555");
        EditText field = openCard(activity);
        // The event count is taken before the entry, so only the events that follow it are checked
        // below.
        int before = server.state().events().size();

        field.setText("");
        enter(field);

        // After an empty entry the field shows the stored number again, and the preference is
        // unchanged.
        assertEquals("555", field.getText().toString());
        assertEquals("555", AppPreferences.getInstance(activity).getCardNumber(activity.appId));
        // Every event after the entry must lack USER_CARD_NUMBER; the event text is the failure
        // message.
        for (String e : server.state().events().subList(before, server.state().events().size())) {
            assertTrue(e, !e.contains("USER_CARD_NUMBER"));
        }
    }

    /**
     * Holds the app's unmodified basis section while severalCards is in effect; null means there
     * is nothing to restore.
     */
    static String basis;

    /** The app's settings turn several membership cards on (member_cards) for one test. */
    static void severalCards() {
        State.App app = server.state().app("1001");
        // The original is saved before the edit so oneCard can put it back. The replace changes
        // nothing if the section lacks that exact zero tag.
        basis = app.section("basis");
        app.sections.put("basis", basis.replace("<member_cards>0</member_cards>", "<member_cards>1</member_cards>"));
    }

    @After
    public void oneCard() {
        // Runs after every test and returns at once when severalCards was not called. It clears
        // basis so that a later test does not restore the section again.
        if (basis == null) return;
        server.state().app("1001").sections.put("basis", basis);
        basis = null;
    }

    /**
     * Opens MemberCardFragment2, the several-cards list, and presses its scan button. It waits for
     * the add form's submit button and returns the form.
     */
    static MemberCardScanFragment openAddCard(RootActivityImpl activity) throws InterruptedException {
        activity.navigateTo("test", "move_member", null);
        // scanButton is checked for null because the wait must also cover the list's view being
        // built, not just the fragment being current.
        waitFor(() -> screen(activity) instanceof MemberCardFragment2 && ((MemberCardFragment2) screen(activity)).scanButton != null);
        ((MemberCardFragment2) screen(activity)).scanButton.performClick();
        waitFor(() -> screen(activity) instanceof MemberCardScanFragment && ((MemberCardScanFragment) screen(activity)).submitButton != null);
        return (MemberCardScanFragment) screen(activity);
    }

    @Test
    public void membershipCardIsAddedShownAndDeleted() throws Exception {
        severalCards();
        RootActivityImpl activity = launch();
        int userId = Integer.parseInt(RootActivityImpl.userInfo.getUserId());
        MemberCardScanFragment add = openAddCard(activity);
        // the number field shows its whole hint above the register button
        View field = (View) add.barcodeInput.getParent();
        // The hint, measured with the input's own paint, must be narrower than its parent. The
        // field's bottom must also sit at or above the register button's top.
        assertTrue(add.barcodeInput.getPaint().measureText(add.barcodeInput.getHint().toString()) < field.getWidth());
        assertTrue(field.getBottom() <= add.submitButton.getTop());
        add.barcodeInput.setText("A1234B");
        add.submitButton.performClick();

        // the server keeps the card; the list shows it before the member's own card
        waitFor(() -> server.state().events().contains("membership add user=" + userId + " A1234B"));
        // Waits for both cards and for the pager page tagged 0 to exist, since the barcode step
        // clicks inside that page.
        waitFor(() -> screen(activity) instanceof MemberCardFragment2 && ((MemberCardFragment2) screen(activity)).cards.size() == 2
                && ((MemberCardFragment2) screen(activity)).cardPager.findViewWithTag(0) != null);
        MemberCardFragment2 list = (MemberCardFragment2) screen(activity);
        // Index 0 is the added card, which shows that it is listed before the member's own card.
        assertEquals("A1234B", list.cards.get(0).getLabel());

        // its barcode dialog shows the card's number
        list.cardPager.findViewWithTag(0).findViewById(R.id.frame_barcode).performClick();
        // The barcode dialog is looked up under the fragment tag "Tag".
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof BarcodeDialogFragment);
        DialogFragment barcode = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        List<TextView> shown = new ArrayList<>();
        // texts collects the TextViews under the dialog window's decor view, so the card number
        // can be matched by content.
        texts(barcode.getDialog().getWindow().getDecorView(), shown);
        assertTrue(shown.stream().anyMatch(t -> "A1234B".contentEquals(t.getText())));
        // the barcode and its number lie on the popup picture (the layer's first child), clear of its close button (the last)
        ViewGroup layer = (ViewGroup) shown.stream().filter(t -> "A1234B".contentEquals(t.getText())).findFirst().get().getParent();
        // The layer's first four children are taken as popup picture, barcode, number and close
        // button, in that order.
        View popup = layer.getChildAt(0), code = layer.getChildAt(1), number = layer.getChildAt(2), close = layer.getChildAt(3);
        // The barcode's top must be at or below the popup's top, and the number's bottom at or
        // above the popup's bottom.
        assertTrue(code.getTop() >= popup.getTop() && number.getBottom() <= popup.getBottom());
        assertTrue(close.getBottom() <= code.getTop());
        barcode.dismiss();

        // deleting it leaves the member's own card
        list.im_delete.performClick();
        // The delete asks for confirmation; its positive button is pressed to go ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.state().events().contains("membership delete user=" + userId + " A1234B"));
        // list is the same fragment instance, so its cards shrink in place to the member's own
        // card.
        waitFor(() -> list.cards.size() == 1);
    }

    @Test
    public void emptyCardNumberIsRefused() throws Exception {
        severalCards();
        RootActivityImpl activity = launch();
        int before = server.state().events().size();
        // Submits with the number field left empty.
        openAddCard(activity).submitButton.performClick();

        // The latest dialog is cast to AlertDialog so its message can be compared with the
        // empty-number error string.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_member_number_empty_error), shadowOf(alert).getMessage().toString());
        assertTrue(screen(activity) instanceof MemberCardScanFragment);
        for (String e : server.state().events().subList(before, server.state().events().size())) {
            // No event may start with "membership", so nothing was added on the server.
            assertFalse(e, e.startsWith("membership"));
        }
    }
    /** A chain of the catalogue whose settings give a member card per shop (member_cards, member_card_shop): a new card needs its shop. */
    @Test
    public void newCardOfAChainNeedsTheShopThatTheMemberPicks() throws Exception {
        RootActivityImpl activity = launch();
        // Switches to the catalogue app with id 2103, whose settings give one card per shop,
        // before opening the member card.
        app.shopedit.ShopAppTestSupport.openCatalogueApp(activity, "Mart", "2103");
        int userId = Integer.parseInt(RootActivityImpl.userInfo.getUserId());
        tapHome(activity, app.ui.NavigationButton.MoveType.MOVE_MEMBER);
        waitFor(() -> screen(activity) instanceof MemberCardFragment2 && ((MemberCardFragment2) screen(activity)).scanButton != null);
        ((MemberCardFragment2) screen(activity)).scanButton.performClick();
        waitFor(() -> screen(activity) instanceof MemberCardScanFragment && ((MemberCardScanFragment) screen(activity)).submitButton != null);
        MemberCardScanFragment add = (MemberCardScanFragment) screen(activity);

        // without a shop the card is refused
        add.barcodeInput.setText("B7777");
        add.submitButton.performClick();
        // Submitting a number with no shop chosen shows the select-shop error instead of adding
        // the card.
        assertEquals(activity.getString(R.string.error_dialog_select_shop), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The error dialog is dismissed before the test goes on to the shop row.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // the shop row opens the app's categories (its shops asked for first); a category's shop is picked with its star
        tapRow(activity, activity.getString(R.string.member_shop_register));
        waitFor(() -> screen(activity) instanceof CategoryFragment && text(activity, "カフェ (2)") != null);
        tapRow(activity, "カフェ (2)");
        waitFor(() -> screen(activity) instanceof ShopMemberFragment && text(activity, "Yuzen 駅前店") != null);
        // The first star in the shop's row picks that shop.
        ShopAccessTest.stars(activity, "Yuzen 駅前店").get(0).performClick();
        // Two back presses return from the shop list to the categories and then to the add form,
        // which must now show the picked shop's name.
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> screen(activity) instanceof MemberCardScanFragment && text(activity, "Yuzen 駅前店") != null);

        // the card is kept with the shop's id and listed before the member's own card
        add = (MemberCardScanFragment) screen(activity);
        add.barcodeInput.setText("B7777");
        add.submitButton.performClick();
        waitFor(() -> server.state().events().contains("membership add user=" + userId + " B7777"));
        waitFor(() -> screen(activity) instanceof MemberCardFragment2 && ((MemberCardFragment2) screen(activity)).cards.size() == 2);
        // The new card's icon URL carries the picked shop's id, "2".
        assertEquals("2", ((MemberCardFragment2) screen(activity)).cards.get(0).getIconUrl());
    }
}
