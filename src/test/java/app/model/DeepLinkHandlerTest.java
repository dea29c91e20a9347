/*
 * Tests the account deep links, which use the app's own scheme and the teltalor host. The first
 * test checks that the manifest sends such links to RootActivityImpl. It then checks that
 * DeepLinkHandler turns the password and mail links into web reset URLs under BASE, keeping the
 * token and moving the view parameter out of the URL. The second test shows that nothing is
 * handled while isAccountLinkEnabled is false.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.yuzen.RootActivityImpl;

/** The teltalor account links that open the app (manifest) and the page each one leads to. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerTest {

    private static final String BASE = "https://localhost:18443/teltalor/";

    private DeepLinkHandler link(RootActivityImpl activity, String uri) {
        // A new handler per link, so no result carries over between cases.
        DeepLinkHandler handler = new DeepLinkHandler(activity);
        handler.parse(Uri.parse(uri));
        return handler;
    }

    @Test
    public void accountLinksOpenTheirResetPage() {
        // get() returns the activity without driving its lifecycle; only its package manager and
        // flag are used.
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).get();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("jp.gartador.yuzen://teltalor/account/password?token=t1"));
        // Resolves a view intent for the custom scheme through the manifest's intent filters.
        ResolveInfo target = activity.getPackageManager().resolveActivity(view, 0);
        assertEquals(RootActivityImpl.class.getName(), target.activityInfo.name);

        activity.isAccountLinkEnabled = true;
        DeepLinkHandler password = link(activity, "jp.gartador.yuzen://teltalor/account/password?token=t1");
        assertTrue(password.handleAccountLink());
        // The path's last segment picks the reset page, and the token query is carried over.
        assertEquals(BASE + "account/password/reset?token=t1", password.targetUrl);

        DeepLinkHandler mail = link(activity, "jp.gartador.yuzen://teltalor/account/mail?token=t2&view=top");
        assertTrue(mail.handleAccountLink());
        assertEquals(BASE + "account/mail/reset?token=t2", mail.targetUrl);
        // The view parameter is kept in viewName and left out of targetUrl.
        assertEquals("top", mail.viewName);

        // A host other than teltalor is refused, and so is an account path with no page segment.
        assertFalse(link(activity, "jp.gartador.yuzen://other/account/password?token=t1").handleAccountLink());
        assertFalse(link(activity, "jp.gartador.yuzen://teltalor/account").handleAccountLink());
    }

    @Test
    public void nothingIsHandledWhileAccountLinksAreOff() {
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).get();
        activity.isAccountLinkEnabled = false;
        DeepLinkHandler password = link(activity, "jp.gartador.yuzen://teltalor/account/password?token=t1");
        assertFalse(password.handleAccountLink());
        // With links off, targetUrl stays empty.
        assertEquals("", password.targetUrl);
    }
}
