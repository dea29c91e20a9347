/*
 * Robolectric tests of manual connection requests made through NttO2oWifi.startManualConnection.
 * The listen step registers a receiver that sorts the SDK's dialog, error and connect-result
 * broadcasts into three lists, and the tests await on these lists. A test answers a dialog by
 * reading its DialogParams back from the broadcast extras and calling the positive or negative
 * listener itself. WifiNeverComesOn shadows WifiManager so that turning Wi-Fi on leaves it stuck
 * in the enabling state.
 */
package jp.co.ralnolor.NttO2oSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/** A manual connection asked for by the host app, and the dialogs and errors it broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ManualConnectionTest extends SdkTestSupport {

    private final List<Bundle> dialogs = new ArrayList<>();
    private final List<Bundle> errors = new ArrayList<>();
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void listen() {
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                // Routes by action. Any other action that passes the filter is the connect result,
                // whose "result" extra defaults to true when missing.
                if (i.getAction().equals(NttO2oDialog.getActionDialogBroadcast(c))) dialogs.add(i.getExtras());
                else if (i.getAction().equals(NttO2oError.getActionErrorBroadcast(c))) errors.add(i.getExtras());
                else results.add(i.getBooleanExtra("result", true));
            }
        }, filter(NttO2oDialog.getActionDialogBroadcast(app), NttO2oError.getActionErrorBroadcast(app),
                SSIDService.buildConnectResultAction(app)), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Builds one filter that accepts each of the given actions.
     */
    private static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) f.addAction(a);
        return f;
    }

    @Test
    public void withWifiOffTheUserIsAskedAndRefusingEndsTheConnection() throws Exception {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        NttO2oWifi.startManualConnection(app);
        await(() -> dialogs.size() == 1);

        NttO2oDialog.DialogParams params = NttO2oDialog.getDialogParams(app, dialogs.get(0));
        // The expected message is looked up at runtime by the resource name "mc_dialog_19".
        assertEquals(app.getString(app.getResources().getIdentifier("mc_dialog_19", "string", app.getPackageName())), params.message);
        assertEquals("はい", params.positive);
        assertEquals("いいえ", params.negative);

        // Calling the negative listener with a null dialog stands for the user choosing no.
        params.negativeListener.onClick(null, 0);
        await(() -> errors.size() == 1 && results.size() == 1);
        assertEquals(NttO2oError.manualWifiFeatureDisabled, errors.get(0).getInt(NttO2oError.errCode));
        assertEquals("MCE7_Wi-Fi機能有効拒否", errors.get(0).getString(NttO2oError.errMessage));
        // A refused connection ends with one error broadcast and a false result, and the manager
        // is no longer connecting.
        assertFalse(results.get(0));
        assertFalse(WifiConnectionManager.getInstance(app).getConnecting());
    }

    @Test
    public void whileAutomaticConnectionRunsAManualOneIsRefused() throws Exception {
        // Marks automatic connection as being started, so the manual request meets it in progress.
        AccountState.getInstance().setStarting(true);
        NttO2oWifi.startManualConnection(app);
        await(() -> errors.size() == 1 && results.size() == 1);
        assertEquals(NttO2oError.autoConnectingInProgress, errors.get(0).getInt(NttO2oError.errCode));
        // The refusal also broadcasts dialog13.
        assertEquals(NttO2oDialog.DialogNumber.dialog13, dialogs.get(0).getInt(NttO2oDialog.dialogNumber));
        assertFalse(results.get(0));
        assertFalse(WifiConnectionManager.getInstance(app).getConnecting());
    }

    /** A device that takes the request to turn Wi-Fi on but never gets it on. */
    @Implements(WifiManager.class)
    public static class WifiNeverComesOn extends ShadowWifiManager {
        @Implementation
        protected boolean setWifiEnabled(boolean enabled) {
            // Asking to enable only moves the state to enabling and never to enabled; asking to
            // disable sets disabled.
            setWifiState(enabled ? WifiManager.WIFI_STATE_ENABLING : WifiManager.WIFI_STATE_DISABLED);
            return true;
        }
    }

    @Test
    @Config(shadows = WifiNeverComesOn.class)
    public void aWifiThatDoesNotComeOnAfterTheUserAgreesEndsTheConnection() throws Exception {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // A small timeout, so that the wait for Wi-Fi to come on ends quickly.
        SdkPreferences.setSsidServiceTimeout(app, 100);
        NttO2oWifi.startManualConnection(app);
        await(() -> dialogs.size() == 1);

        NttO2oDialog.getDialogParams(app, dialogs.get(0)).positiveListener.onClick(null, 0);
        await(() -> errors.size() == 1 && results.size() == 1);
        // The last dialog broadcast is dialog14.
        assertEquals(NttO2oDialog.DialogNumber.dialog14, dialogs.get(dialogs.size() - 1).getInt(NttO2oDialog.dialogNumber));
        assertFalse(results.get(0));
        assertFalse(WifiConnectionManager.getInstance(app).getConnecting());
    }
}
