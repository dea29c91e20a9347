package app.model;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void readsTheConfiguredHostsFromTheShippedAsset() {
        AppConfig.init(RuntimeEnvironment.getApplication());
        AppConfig config = AppConfig.getInstance();

        assertEquals("https://localhost:18443/", config.getBaseUrl());
        assertEquals("https://localhost:18443/", config.getNewDbUrl());
        assertEquals("https://localhost:18443/", config.getTrackingUrl());
        assertEquals("https://localhost:18443/ctc/", config.getCtcBase());
        assertEquals("https://localhost:18443/univa/point", config.getUrlGetPoint());
        assertEquals("xml/apps_request/", config.getAppsRequest());
        assertEquals("1001", config.getContainerAppId());
    }
}
