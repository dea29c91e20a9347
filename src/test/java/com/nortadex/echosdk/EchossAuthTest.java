/*
 * Tests that EchossManager.initEchossLib sends its licence check to the auth server named in the
 * app's settings and reports the outcome through its listener. The server starts once for the
 * whole class. Each test sets up AppConfig and a signing certificate, calls init, and pumps the
 * main looper until a callback has filled the answer array.
 */
package com.nortadex.echosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.AppConfig;
import server.StandInServer;

/** The Echoss stamp SDK's start on the stamp card: its licence check goes to the auth server of the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class EchossAuthTest {

    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before all tests and stopped after them; the events it records are read
        // back in the assertions.
        server = StandInServer.startForTests();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    Context context;
    /**
     * Slot 0 records which callback fired and slots 1 and 2 its two arguments; JUnit makes a new
     * instance for each test, so the array starts empty every time.
     */
    final String[] answer = new String[3];

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppConfig.init(context);
        // the installed app's signing certificate, whose hash keys the SDK's form
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
    }

    void init(String service) throws InterruptedException {
        EchossManager.initEchossLib(context, service, false, false, new EchossManager.OnEchossManagerListener() {
            @Override
            public void OnInit(String useType, String cradleUseType) {
                answer[0] = "init";
                answer[1] = useType;
                answer[2] = cradleUseType;
            }

            @Override
            public void OnInitError(String code, String message) {
                answer[0] = "error";
                answer[1] = code;
                answer[2] = message;
            }
        });
        // Up to 400 rounds of 25 ms, about 10 seconds. Unlike await, a timeout does not fail here;
        // a missing callback shows up as a failed assertion on answer[0].
        for (int i = 0; i < 400 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void registeredServiceStartsTheSdk() throws Exception {
        init("SVC1001");
        assertEquals("init", answer[0]);
        // the stamp reader's cradle and location settings of the service
        assertEquals("O", answer[1]);
        assertEquals("N", answer[2]);
        // The server records the service code it was asked to check.
        assertTrue(server.state().events().contains("echoss auth svcCd=SVC1001"));
    }

    @Test
    public void unknownServiceIsRefused() throws Exception {
        init("SVC9999");
        assertEquals("error", answer[0]);
        assertEquals("E100", answer[1]);
    }
}
