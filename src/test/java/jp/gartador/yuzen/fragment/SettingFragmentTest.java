/*
 * Exercises the legacy settings screen against the test server. Each test opens the screen with
 * openSettings, edits one profile item through its real views, then checks both the server's
 * recorded events and the static RootActivityImpl.memberInfo. Views are located by their hint text
 * through byHint rather than by id. Dialogs are driven by idling the main looper and then taking
 * ShadowDialog's latest dialog. Expected event strings are built by user(), which prefixes the
 * member's numeric id.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.shopedit.ShopAppTestSupport.press;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/** The legacy settings screen (profile edit, picture) and its birthday picker. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingFragmentTest extends ContentScreens {

    /**
     * The home screen's SETTING button: the legacy screen, as a build with -Duse.new.ui=0 opens it. The tests
     * run on the default build's resources (use_new_ui 1), so the switch is given the value that such a build reads.
     */
    static SettingFragment openSettings(RootActivityImpl activity) throws InterruptedException {
        // This must be set before the press, so that the SETTING button routes to SettingFragment
        // rather than by the resource value.
        activity.useNewUi = false;
        press(activity, "SETTING,");
        // A non-null genderDialog marks the fragment as built far enough to be driven by the
        // tests.
        waitFor(() -> screen(activity) instanceof SettingFragment && ((SettingFragment) screen(activity)).genderDialog != null);
        return (SettingFragment) screen(activity);
    }

    /** The first view of the given class whose hint is the given text. */
    static TextView byHint(View v, Class<?> type, String hint) {
        // A view matches if it is of the type asked for and its hint equals the text. When the
        // type is not EditText, EditTexts are excluded. So asking for TextView.class with the same
        // hint as the name field skips that field and finds the gender label.
        if (type.isInstance(v) && ((TextView) v).getHint() != null && hint.contentEquals(((TextView) v).getHint())
                && (type == EditText.class || !(v instanceof EditText))) {
            return (TextView) v;
        }
        // The search is depth-first over the children in order, so the first match in layout order
        // wins. It returns null when nothing matches.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = byHint(((ViewGroup) v).getChildAt(i), type, hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    String user(RootActivityImpl activity) {
        // The id goes through parseInt, so an id text of 0042 yields user=42, and a non-numeric id
        // throws NumberFormatException. The trailing space keeps user=4 from matching user=42.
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
        // The Enter key event is dispatched after setText to make the field submit the name that
        // the server event below carries.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        TextView gender = byHint(root, TextView.class, notChosen);
        gender.performClick();
        // Idling the looper lets the click's list dialog show before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 is chosen to match index 1 of array_gender_attr, which is read below. The row
        // view is taken from the adapter so that performItemClick has a view to report.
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
        // The section that opens the picker is the first child of the birthday label's parent, not
        // the label itself.
        View section = ((ViewGroup) birthday.getParent()).getChildAt(0);

        section.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so the 4 passed here appears as month 5 in the
        // expected text and event.
        picker.updateDate(1990, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the picker raises a second dialog. Its positive button is what leads to the
        // update awaited below.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        waitFor(() -> server.state().events().contains(user(activity) + "USER_BIRTHDAY=1990/5/12"));
        assertEquals("1990/5/12", RootActivityImpl.memberInfo.getBirthday());
        // Once confirmed, the birthday label is disabled, so a set birthday cannot be picked
        // again.
        assertTrue(!birthday.isEnabled());
    }

    @Test
    public void profilePictureIsPickedUploadedAndShownAgain() throws Exception {
        RootActivityImpl activity = launch();
        SettingFragment settings = openSettings(activity);
        int userId = Integer.parseInt(activity.user_data.getUser_ID());
        View picture = (View) settings.profileImage.getParent();

        // the wrong entry: the gallery closed without a photo sends nothing
        picture.performClick();
        // Each call takes the next pending request off the shadow's queue, so the second tap's
        // gallery request is read afresh further down.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The prefix includes the id and a space, so that a user 1 check is not matched by user
        // 12's events.
        assertTrue(server.state().events().stream().noneMatch(e -> e.startsWith("image_regist " + userId + " ")));

        picture.performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // A 40 by 40 PNG of a single colour is written to the cache dir, so the final pixel check
        // holds at any point of the shown picture.
        File photo = new File(activity.getCacheDir(), "me.png");
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.rgb(200, 0, 0));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // uploaded, then made the member's picture
        waitFor(() -> server.state().events().stream().anyMatch(e -> e.startsWith("image_request " + userId + " ")));

        // the screen opened again shows it
        activity.getSupportFragmentManager().popBackStack();
        waitFor(() -> screen(activity) instanceof TopFragment);
        SettingFragment again = openSettings(activity);
        waitFor(() -> again.profileImage.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) again.profileImage.getDrawable()).getBitmap();
        // Halving the width and height picks the centre pixel, so the check holds whatever size
        // the shown bitmap was scaled to.
        assertEquals(Color.rgb(200, 0, 0), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
