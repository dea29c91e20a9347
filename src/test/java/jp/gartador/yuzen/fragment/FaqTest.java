/*
 * Drives the settings screen's FAQ and how-to tables through a launched activity, using the
 * helpers inherited from ContentScreens. The FAQ test finds an answer's cell, then taps its
 * question row twice and checks the cell goes from GONE to VISIBLE and back to GONE. The how-to
 * test checks that a title row opens a SettingDetailFragment. It then sets the activity's limited
 * mode, opens the table again, and checks that the row is gone.
 */
package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import jp.gartador.yuzen.RootActivityImpl;

/** The FAQ table (answers open and close under their question) and the how-to table's detail pages. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FaqTest extends ContentScreens {

    @Test
    public void faqAnswerOpensAndClosesUnderItsQuestion() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("SettingFragment", "move_faq", null);
        // text returns null until a view shows the string, so this wait holds until the table is
        // current and its question row is laid out; answerCell below would fail on a null view
        // otherwise.
        waitFor(() -> screen(activity) instanceof SettingTableFragment && text(activity, "クーポンの使い方を教えて下さい。") != null);

        // Visibility is asserted on the enclosing cell that answerCell returns, not on the
        // answer's text view; the cell starts hidden.
        View answer = answerCell(activity, "有効期限内にお店の係員までご提示下さい。有効期限付きクーポンは、期限が過ぎますとリストから削除されます。");
        assertEquals(View.GONE, answer.getVisibility());
        // Each tap on the question row flips its answer's cell, so two taps must bring it back to
        // GONE.
        tapRow(activity, "クーポンの使い方を教えて下さい。");
        assertEquals(View.VISIBLE, answer.getVisibility());
        tapRow(activity, "クーポンの使い方を教えて下さい。");
        assertEquals(View.GONE, answer.getVisibility());
    }

    @Test
    public void howtoTitleRowOpensItsDetailUnlessLimited() throws Exception {
        RootActivityImpl activity = launch();
        activity.navigateTo("SettingFragment", "move_howto", null);
        waitFor(() -> screen(activity) instanceof SettingTableFragment && text(activity, "タイムラインとは") != null);
        tapRow(activity, "タイムラインとは");
        waitFor(() -> screen(activity) instanceof SettingDetailFragment);

        // the limited layout has no history rows
        activity.isLimitedMode = true;
        // The table is opened again so it is built with the flag set; the wait keys on a row that
        // the limited layout still has.
        activity.navigateTo("SettingFragment", "move_howto", null);
        waitFor(() -> screen(activity) instanceof SettingTableFragment && text(activity, "ニュース") != null);
        assertNull(text(activity, "タイムラインとは"));
    }

    /** The cell (the table's direct child) that holds the text. */
    static View answerCell(RootActivityImpl activity, String text) {
        // Climbs from the view showing the text through its parents until one carries an Integer
        // tag. The text must be on screen, because a null start fails on getTag.
        View v = text(activity, text);
        while (!(v.getTag() instanceof Integer)) v = (View) v.getParent();
        return v;
    }
}
