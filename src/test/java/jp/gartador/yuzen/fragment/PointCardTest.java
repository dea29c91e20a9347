package jp.gartador.yuzen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.yuzen.RootActivityImpl;

/** Job 19: the member logs in to the point card with mail address and name and sees the server's points; a wrong name is refused. */
@RunWith(RobolectricTestRunner.class)
public class PointCardTest extends ContentScreens {

    private static PointFragment logIn(RootActivityImpl activity, String mail, String name) throws Exception {
        activity.navigateTo("FooterFragment", "move_point", null);
        waitFor(() -> screen(activity) instanceof PointFragment && ((PointFragment) screen(activity)).loginButton != null);
        PointFragment card = (PointFragment) screen(activity);
        card.mailField.setText(mail);
        card.nameField.setText(name);
        card.loginButton.performClick();
        return card;
    }

    @Test
    public void pointCardShowsTheMembersPoints() throws Exception {
        RootActivityImpl activity = launch();
        logIn(activity, "hanako@example.com", "ヤマダハナコ");
        waitFor(() -> screen(activity) instanceof PointDetailFragment && text(activity, "1250") != null);
        assertEquals("silver", RootActivityImpl.pointInfo.getRankupStage());
    }

    @Test
    public void wrongNameIsRefused() throws Exception {
        RootActivityImpl activity = launch();
        logIn(activity, "hanako@example.com", "スズキタロウ");
        waitFor(() -> "111".equals(RootActivityImpl.pointInfo.resultCode));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().length() > 0);
    }
}
