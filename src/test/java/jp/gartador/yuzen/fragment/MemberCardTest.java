package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.util.AppPreferences;
import jp.gartador.yuzen.RootActivityImpl;

/** Job 25 (number fields): the member card keeps the number typed into it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MemberCardTest extends ContentScreens {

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

    static EditText openCard(RootActivityImpl activity) throws InterruptedException {
        activity.navigateTo("test", "move_member", null);
        waitFor(() -> screen(activity) instanceof MemberCardFragment && field(screen(activity).getView()) != null);
        return field(screen(activity).getView());
    }

    static void enter(EditText field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void numberEnteredIsKeptAndSent() throws Exception {
        RootActivityImpl activity = launch();
        EditText field = openCard(activity);

        field.setText("12345678");
        enter(field);

        String appId = activity.appId;
        assertEquals("12345678", AppPreferences.getInstance(activity).getCardNumber(appId));
        // the server numbers its users; the app keeps the id zero-padded
        int userId = Integer.parseInt(RootActivityImpl.userInfo.getUserId());
        waitFor(() -> server.state().events().contains("user_update user=" + userId + " USER_CARD_NUMBER=12345678"));

    }

    @Test
    public void emptyEntryKeepsTheStoredNumber() throws Exception {
        RootActivityImpl activity = launch();
        AppPreferences.getInstance(activity).setCardNumber(activity.appId, "555");
        EditText field = openCard(activity);
        int before = server.state().events().size();

        field.setText("");
        enter(field);

        assertEquals("555", field.getText().toString());
        assertEquals("555", AppPreferences.getInstance(activity).getCardNumber(activity.appId));
        for (String e : server.state().events().subList(before, server.state().events().size())) {
            assertTrue(e, !e.contains("USER_CARD_NUMBER"));
        }
    }
}
