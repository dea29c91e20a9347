package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/** Jobs 27 and 26: the legacy settings screen (profile edit) and its birthday picker. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingFragmentTest extends ContentScreens {

    static SettingFragment openSettings(RootActivityImpl activity) throws InterruptedException {
        activity.navigateTo("test", "move_setting_old", null);
        waitFor(() -> screen(activity) instanceof SettingFragment && ((SettingFragment) screen(activity)).genderDialog != null);
        return (SettingFragment) screen(activity);
    }

    /** The first view of the given class whose hint is the given text. */
    static TextView byHint(View v, Class<?> type, String hint) {
        if (type.isInstance(v) && ((TextView) v).getHint() != null && hint.contentEquals(((TextView) v).getHint())
                && (type == EditText.class || !(v instanceof EditText))) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = byHint(((ViewGroup) v).getChildAt(i), type, hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    String user(RootActivityImpl activity) {
        return "user_update user=" + Integer.parseInt(activity.user_data.getUser_ID()) + " ";
    }

    @Test
    public void profileNameAndGenderAreSent() throws Exception {
        RootActivityImpl activity = launch();
        SettingFragment settings = openSettings(activity);
        View root = settings.getView();
        String notChosen = activity.getString(R.string.username_not_selected);

        EditText name = (EditText) byHint(root, EditText.class, notChosen);
        name.setText("Hanako");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        TextView gender = byHint(root, TextView.class, notChosen);
        gender.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        String female = activity.getResources().getStringArray(R.array.array_gender_attr)[1];
        assertEquals(female, gender.getText().toString());
        waitFor(() -> server.state().events().contains(user(activity) + "USER_NAME=Hanako"));
        waitFor(() -> server.state().events().contains(user(activity) + "USER_GENDER=" + female));
        assertEquals("Hanako", RootActivityImpl.memberInfo.getName());
    }

    @Test
    public void birthdayIsPickedConfirmedAndLocked() throws Exception {
        RootActivityImpl activity = launch();
        SettingFragment settings = openSettings(activity);
        TextView birthday = byHint(settings.getView(), TextView.class, activity.getString(R.string.birthday_hint));
        View section = ((ViewGroup) birthday.getParent()).getChildAt(0);

        section.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        waitFor(() -> server.state().events().contains(user(activity) + "USER_BIRTHDAY=1990/5/12"));
        assertEquals("1990/5/12", RootActivityImpl.memberInfo.getBirthday());
        assertTrue(!birthday.isEnabled());
    }
}
