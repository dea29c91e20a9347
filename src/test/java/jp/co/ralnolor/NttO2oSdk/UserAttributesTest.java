/*
 * Checks the SDK's user-attribute calls under Robolectric: the ID is registered, attributes are
 * put and read back, and handing them to setUserParamsToPPSDK changes the next read and the values
 * written to a preferences file. get() and registerId() turn the listener-based calls into
 * blocking steps by waiting on a flag or a latch, so each test reads as a straight sequence. Order
 * matters: an ID must be set and then sent before attributes can be put or read. Without the send,
 * the read fails with the server's error code. `app` and `await` are inherited from
 * SdkTestSupport.
 */
package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralnolor.NttO2oSdk.data.UserInfo;

/** The user's attributes: put to and got from the server, and handed to the Profile Passport SDK. */
@RunWith(RobolectricTestRunner.class)
public class UserAttributesTest extends SdkTestSupport {

    /**
     * Runs getUserParams and blocks until a callback sets done. Slot 0 holds "ok" or "failed",
     * slot 1 the map on success, and slot 2 the error code on failure, so callers check slot 0
     * before reading the others.
     */
    private Object[] get() throws Exception {
        final Object[] result = new Object[3];
        // One-element arrays let the anonymous listener write results that the enclosing method
        // can read after the wait.
        final boolean[] done = new boolean[1];
        NttO2oRegist.getUserParams(app, new NttO2oRegist.GetUserInfoResultListener() {
            public void onStart() {}
            // Each callback fills result before it sets done, so result is complete once the wait
            // ends.
            public void onSuccess(Map<String, String> userInfo) { result[0] = "ok"; result[1] = userInfo; done[0] = true; }
            public void onFailed(String errCd, String errMessage, Throwable e) { result[0] = "failed"; result[2] = errCd; done[0] = true; }
        });
        await(() -> done[0]);
        return result;
    }

    /**
     * Sets the ID and sends it, because the server must know the ID before attribute calls
     * succeed.
     */
    private void registerId() throws Exception {
        NttO2oUserid.setID(app, "ORG7");
        final CountDownLatch latch = new CountDownLatch(1);
        NttO2oUserid.sendID(app, new NttO2oUserid.ResultListener() {
            public void OnSuccess(String id) { latch.countDown(); }
            // Only success counts the latch down, so a failed send just lets the wait time out.
            public void OnFailed(String errCd, String errMessage, Throwable e) {}
        });
        // The return value of the timed wait is ignored, so a failed registration shows up only in
        // the test's later assertions.
        latch.await(20, TimeUnit.SECONDS);
    }

    @Test
    public void putAttributesAreGotBackOnce() throws Exception {
        registerId();
        UserInfo info = new UserInfo();
        info.Gender = "2";
        info.Yob = "1990";
        info.Temp1 = "B:coffee";
        final boolean[] put = new boolean[1];
        NttO2oRegist.putUserParams(app, info, new NttO2oRegist.PutUserInfoResultListener() {
            public void onStart() {}
            public void onSuccess() { put[0] = true; }
            public void onFailed(String errCd, String errMessage, Throwable e) {}
        });
        // onFailed leaves put false, so a failed put is left to the inherited await to report.
        await(() -> put[0]);

        Object[] got = get();
        @SuppressWarnings("unchecked")
        Map<String, String> attributes = (Map<String, String>) got[1];
        assertEquals("2", attributes.get("Gender"));
        assertEquals("1990", attributes.get("Yob"));
        assertEquals("B:coffee", attributes.get("Temp1"));

        // the update date is remembered, so an unchanged profile comes back empty
        NttO2oRegist.setUserParamsToPPSDK(app, attributes);
        // Success with a null map, rather than a failure, is what an unchanged profile gives.
        Object[] again = get();
        assertEquals("ok", again[0]);
        assertNull(again[1]);
    }

    @Test
    public void anUnregisteredIdGetsTheServersErrorCode() throws Exception {
        // The ID is set but never sent, so the server does not know it.
        NttO2oUserid.setID(app, "ORG7");
        Object[] got = get();
        assertEquals("failed", got[0]);
        assertEquals("E003", got[2]);
    }

    @Test
    public void presetValuesGiveTheAgeBandAndTheTextBeforeTheColon() {
        // Birth years are taken from the current year so that the ages stay fixed. Year minus 35
        // gives age 35, stored as "A30". Year minus 75 gives age 75, stored as "A70".
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Map<String, String> values = new java.util.HashMap<>();
        values.put("Yob", String.valueOf(year - 35));
        // Temp2 "C:tea" keeps only the text before the colon, "C", under preset_2002. Temp3 has no
        // colon, so nothing is written under preset_2003.
        values.put("Temp2", "C:tea");
        values.put("Temp3", "nocolon");
        NttO2oRegist.setUserParamsToPPSDK(app, values);
        // This is the preferences file that setUserParamsToPPSDK writes its preset keys into.
        android.content.SharedPreferences pp = app.getSharedPreferences("pp_sdk_stand_in", Context.MODE_PRIVATE);
        assertEquals("A30", pp.getString("preset_1002", null));
        assertEquals("C", pp.getString("preset_2002", null));
        assertNull(pp.getString("preset_2003", null));

        // The same map is reused with only Yob left, so only the age preset is overwritten.
        values.clear();
        values.put("Yob", String.valueOf(year - 75));
        NttO2oRegist.setUserParamsToPPSDK(app, values);
        assertEquals("A70", pp.getString("preset_1002", null));
    }
}
