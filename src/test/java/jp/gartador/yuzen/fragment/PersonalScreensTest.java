/*
 * Robolectric tests that drive the app's root activity through the timeline screens and the
 * friend-introduction page, using the `launch`, `screen`, `waitFor` and `finishBackgroundWork`
 * helpers of `ContentScreens`. Each step sends `navigateTo` with a sender name, an action and an
 * argument, then polls until the expected fragment is on screen and the static
 * `RootActivityImpl.settingsHolder` holds the expected items. `views` walks a view tree, and
 * `waitForTimeline` and `editRow` build on it to find rows, text fields and buttons. The timeline
 * tests expect the server to start with one entry.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.TimelineParser;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

/** The member's own pages: the timeline (view, write an entry with a photo, remove it) and introducing a friend. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PersonalScreensTest extends ContentScreens {

    /**
     * Depth-first and pre-order, so `out` lists matches in tree order and `get(0)` is the topmost
     * match. Visibility is checked on each node alone, so a visible child of a hidden group is
     * still collected. `root` itself is included when it matches.
     */
    static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    /** The timeline as the server gave it last, and its list built with one row per entry. */
    static void waitForTimeline(RootActivityImpl activity, int entries) throws InterruptedException {
        // All three conditions must hold together: the server's entry count in `settingsHolder`,
        // and as many row views laid out in the grid. For example, after a save `entries` is 2,
        // and the wait lasts until both rows exist.
        waitFor(() -> screen(activity) instanceof TimelineDetailFragment && RootActivityImpl.settingsHolder.getItems().size() == entries
                && ((GridView) screen(activity).getView().findViewById(R.id.gridView1)).getChildCount() == entries);
    }

    /** Taps the pencil of the timeline's row. */
    static void editRow(RootActivityImpl activity, int row) throws InterruptedException {
        // Row indices are grid child positions, so the row must already be laid out, which
        // `waitForTimeline` ensures.
        View item = ((GridView) screen(activity).getView().findViewById(R.id.gridView1)).getChildAt(row);
        List<ImageButton> pencils = views(item, ImageButton.class, new ArrayList<ImageButton>());
        // Only the first button with a listener is clicked; if the row has none, nothing is tapped
        // and the wait that follows cannot be met.
        for (ImageButton b : pencils) if (b.hasOnClickListeners()) { b.performClick(); break; }
        waitFor(() -> screen(activity) instanceof TimelineEditFragment && screen(activity).getView() != null);
    }

    @Test
    public void entryWithAPhotoIsWrittenShownAndRemoved() throws Exception {
        RootActivityImpl activity = launch();
        // Granted before the photo slot is tapped, so reading the picked image needs no prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.navigateTo("FooterFragment", "move_timeline", null);
        waitForTimeline(activity, 1);
        // The single starting entry carries the install text.
        assertEquals(activity.getString(R.string.timeline_install_txt), RootActivityImpl.settingsHolder.getItems().get(0).getContent());

        // the header's right button writes a new entry
        activity.navigateTo("NavigationFragment", "navigation_right", 0);
        waitFor(() -> screen(activity) instanceof TimelineEditFragment && screen(activity).getView() != null);
        TimelineEditFragment edit = (TimelineEditFragment) screen(activity);
        // The first text field in tree order is the entry's body.
        views(edit.getView(), EditText.class, new ArrayList<EditText>()).get(0).setText("Walked to the shop");

        // the first photo slot: the explanation's agree button, then the gallery's answer
        edit.addButton1.performClick();
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the agree choice on this dialog; idling the main looper
        // afterwards lets the posted gallery request start.
        why.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow records the started request, so the gallery's answer can be fed back for the
        // same intent.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File photo = new File(activity.getCacheDir(), "photo.png");
        // A 40×30 solid PNG is written to the cache so the returned `file:` URI points at a real,
        // decodable image.
        Bitmap green = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.rgb(0, 160, 0));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivering `RESULT_OK` with the file URI fills the first photo slot of the editor.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(edit.hasAnyImage());

        // done (the header's right button): the photo is uploaded, then the entry is saved
        activity.navigateTo("NavigationFragment", "navigation_right", 3);
        waitForTimeline(activity, 2);
        // The new entry sits at index 1, after the install entry. A positive `image1Id` shows that
        // the upload returned an id before the save.
        TimelineParser.TimelineItem entry = RootActivityImpl.settingsHolder.getItems().get(1);
        assertEquals("Walked to the shop", entry.getContent());
        assertTrue(entry.getImage1Id() > 0);

        // the entry's pencil, then its delete button: the entry leaves the timeline
        editRow(activity, 1);
        TimelineEditFragment again = (TimelineEditFragment) screen(activity);
        // Reopening the row restores the saved text into the editor.
        assertEquals("Walked to the shop", views(again.getView(), EditText.class, new ArrayList<EditText>()).get(0).getText().toString());
        List<ImageButton> buttons = views(again.getView(), ImageButton.class, new ArrayList<ImageButton>());
        // The delete button is the last image button in tree order.
        buttons.get(buttons.size() - 1).performClick();
        waitForTimeline(activity, 1);
    }

    @Test
    public void emptyEntryIsNotSent() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("FooterFragment", "move_timeline", null);
        waitForTimeline(activity, 1);
        activity.navigateTo("NavigationFragment", "navigation_right", 0);
        waitFor(() -> screen(activity) instanceof TimelineEditFragment && screen(activity).getView() != null);

        // nothing typed: the done button sends nothing and the editor stays
        activity.navigateTo("NavigationFragment", "navigation_right", 3);
        // Drains pending work so that any send or screen change caused by the tap would have
        // happened before the asserts.
        finishBackgroundWork();
        assertTrue(screen(activity) instanceof TimelineEditFragment);
        assertEquals(1, RootActivityImpl.settingsHolder.getItems().size());
    }

    @Test
    @Config(qualifiers = "fr")
    public void newEntryShowsTodayInTheLocalesOrder() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("FooterFragment", "move_timeline", null);
        waitForTimeline(activity, 1);
        activity.navigateTo("NavigationFragment", "navigation_right", 0);
        waitFor(() -> screen(activity) instanceof TimelineEditFragment && screen(activity).getView() != null);

        // the editor's date label reads month/day/year, as the timeline gave it
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        List<String> texts = new ArrayList<String>();
        for (TextView t : views(screen(activity).getView(), TextView.class, new ArrayList<TextView>())) texts.add(t.getText().toString());
        // The failure message lists every visible text, to show what the label actually read.
        assertTrue(texts.toString(), texts.contains(today));
    }

    @Test
    public void friendsPageSharesTheAppsIntroductionTextAndCopiesIt() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("DrawerMenuView", "move_friends", null);
        // The introduction text is filled after the page appears, so the wait includes a non-empty
        // check.
        waitFor(() -> screen(activity) instanceof IntroduceFragment && screen(activity).getView() != null
                && ((TextView) screen(activity).getView().findViewById(R.id.txt_introduce)).length() > 0);
        TextView box = screen(activity).getView().findViewById(R.id.txt_introduce);
        String text = box.getText().toString();
        assertTrue(text, text.startsWith(RootActivityImpl.appSession.getAppName()));
        assertTrue(text, text.endsWith(RootActivityImpl.appSession.getIntroductionUrl()));

        // A long press copies the whole text to the clipboard and opens a dialog; both are
        // checked.
        box.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
