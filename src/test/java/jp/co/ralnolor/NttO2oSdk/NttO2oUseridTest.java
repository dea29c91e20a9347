/*
 * Tests NttO2oUserid. setID builds an id from the stored UUID, "@" and the business code, and
 * sendID registers it with the server, which NttO2oPart records as UUID to code. A second setID
 * leaves an existing id unchanged. delID clears the id, so sendID then calls no listener, and the
 * next setID makes a new UUID.
 */
package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user id job: set an id for a business code, send it to the server. */
@RunWith(RobolectricTestRunner.class)
public class NttO2oUseridTest extends SdkTestSupport {

    @Test
    public void setIdThenSendRegistersTheUuidWithItsBusinessCode() throws Exception {
        NttO2oUserid.setID(app, "ORG7");
        String uuid = NttO2oUserid.getUUID(app);
        // The id is the UUID, "@" and the code, e.g. "<uuid>@ORG7".
        assertEquals(uuid + "@ORG7", NttO2oUserid.getID(app));

        final String[] sent = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // Both callbacks count down, so a failure ends the wait early and shows as a null in sent.
        NttO2oUserid.sendID(app, new NttO2oUserid.ResultListener() {
            public void OnSuccess(String id) { sent[0] = id; latch.countDown(); }
            public void OnFailed(String errCd, String errMessage, Throwable e) { latch.countDown(); }
        });
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        assertEquals(uuid + "@ORG7", sent[0]);
        // The server keeps the business code under the UUID.
        assertEquals("ORG7", part().registered().get(uuid));
    }

    @Test
    public void anExistingIdKeepsItsBusinessCode() {
        NttO2oUserid.setID(app, "ORG7");
        String id = NttO2oUserid.getID(app);
        // An id already exists, so this call keeps the first code.
        NttO2oUserid.setID(app, "OTHER");
        assertEquals(id, NttO2oUserid.getID(app));
        assertEquals("ORG7", NttO2oUserid.getBusinessCode(app));
    }

    @Test
    public void deletedIdIsNotSentAndANewOneIsMadeNextTime() throws Exception {
        NttO2oUserid.setID(app, "ORG7");
        String old = NttO2oUserid.getUUID(app);
        NttO2oUserid.delID(app);
        assertNull(NttO2oUserid.getID(app));

        final boolean[] called = new boolean[1];
        NttO2oUserid.sendID(app, new NttO2oUserid.ResultListener() {
            public void OnSuccess(String id) { called[0] = true; }
            public void OnFailed(String errCd, String errMessage, Throwable e) { called[0] = true; }
        });
        // No callback is expected, so the test can only wait a fixed 300 ms and check that none
        // arrived.
        Thread.sleep(300);
        assertFalse(called[0]);

        NttO2oUserid.setID(app, "ORG7");
        // A fresh UUID replaces the deleted one.
        assertFalse(old.equals(NttO2oUserid.getUUID(app)));
    }
}
