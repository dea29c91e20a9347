package app.api2;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.model.AppConfig;
import server.StandInServer;

/** A tracking call reaches the tracking host of the settings (the stand-in server). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EventTrackerTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startForTests();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void newsRetentionIsSentWithItsParameters() {
        AppConfig.init(RuntimeEnvironment.getApplication());
        EventTracker.INSTANCE.trackNewsRetention(RuntimeEnvironment.getApplication(), "1001", "5", "42");

        assertEquals(Collections.singletonList("/api/retention/news user_id=5 news_id=42"), server.state().events());
    }
}
