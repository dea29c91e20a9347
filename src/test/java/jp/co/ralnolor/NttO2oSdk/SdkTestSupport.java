/*
 * Base for the Robolectric tests. One StandInServer runs per test class, and NttO2oPart.current
 * answers the SDK's requests and records what it received. Before each test the SDK's singletons
 * are cleared by reflection, so they are rebuilt around the current application. await and
 * syncApids are shared helpers that wait for work done on other threads.
 */
package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import server.NttO2oPart;
import server.StandInServer;

/** Starts the stand-in server (its NttO2oPart answers the SDK) and gives each test a fresh SDK. */
public abstract class SdkTestSupport {

    static StandInServer server;
    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startForTests();
    }

    @AfterClass
    public static void stopServer() {
        // The null check covers the case where startServer threw before assigning the server.
        if (server != null) server.stop();
    }

    @Before
    public void freshSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the SDK's singletons keep the first context they are given
        for (Class<?> c : new Class<?>[] {log_LogSender.class, NetworkDataManager.class, WifiNetworkInfo.class,
                WifiConnectionManager.class, SystemAlertDialog.class}) {
            // Each listed class must have a static field named instance. Setting it to null makes
            // the next getInstance build a new object with this test's context.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Without this reset, a test that marked automatic connection as starting would make later
        // tests refuse manual connections.
        AccountState.getInstance().setStarting(false);
    }

    static NttO2oPart part() {
        return NttO2oPart.current;
    }

    /** Runs the main looper until the condition holds (background work finishes on its own threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        // Waits up to 20 seconds. Each round idles the main looper so posted callbacks and
        // receivers run, then sleeps 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Fetches the access point list from the server into wifi.db, as the host app does first. */
    void syncApids() throws Exception {
        // A one-slot array lets the anonymous listener set the flag that the await lambda reads.
        final boolean[] done = new boolean[1];
        NttO2oMgrApid.getApidListFromNetwork(app, new NttO2oMgrApid.NetworkDataListner() {
            public void OnStart() {}
            public void OnSuccess(jp.co.ralnolor.NttO2oSdk.data.ApidInfo[] addList) { done[0] = true; }
            // A failed sync fails the test at once instead of waiting out the timeout.
            public void OnFailure(Throwable e) { fail("sync failed: " + e); }
        });
        await(() -> done[0]);
    }
}
