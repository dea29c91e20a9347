package app.api2;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.model.AppConfig;
import jp.gartador.yuzen.fragment.ContentScreens;

/** A tracking call reaches the tracking host of the settings (the stand-in server). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EventTrackerTest extends ContentScreens {

    @Test
    public void newsRetentionIsSentWithItsParameters() {
        AppConfig.init(RuntimeEnvironment.getApplication());
        EventTracker.INSTANCE.trackNewsRetention(RuntimeEnvironment.getApplication(), "1001", "5", "42");

        // The assertion runs with no wait, so the event must already be recorded when
        // trackNewsRetention returns, and it must be the only event recorded.
        assertEquals(Collections.singletonList("/api/retention/news user_id=5 news_id=42"), server.state().events());
    }
}
