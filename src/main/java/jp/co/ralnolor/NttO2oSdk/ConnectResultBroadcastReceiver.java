/*
 * Dispatches connect broadcasts to three abstract callbacks that app subclasses implement. The
 * action is compared with strings that SSIDService builds from the context. A connect-result
 * broadcast goes to OnSuccess or OnFailure according to its boolean "result" extra, with the
 * network binding reset first in both cases. A connect-check broadcast goes to OnConnectCheck.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

public abstract class ConnectResultBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        // Every callback receives the extras, so a broadcast without them is dropped before the
        // action is checked.
        if(intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        if(action != null && action.equals(SSIDService.buildConnectResultAction(context))) {
            // A missing "result" extra reads as false, so it is routed to OnFailure.
            boolean result = extras.getBoolean("result");
            if(result) {
                WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                SdkPreferences.getHikariSsids(context);
                // A success is forwarded only while the current connection reports an SSID;
                // otherwise no callback runs.
                if(info.getSSID() == null) {
                    return;
                }
                info.getSSID().replace("\"", "");
                AppSettings.resetNetworkBinding(context);
                OnSuccess(context, extras);
            } else {
                AppSettings.resetNetworkBinding(context);
                OnFailure(context, extras);
            }
        }
        if(action != null && action.equals(SSIDService.buildConnectCheckAction(context))) {
            OnConnectCheck(context, extras);
        }
	}

    public abstract void OnSuccess(Context context, Bundle extras);

    public abstract void OnFailure(Context context, Bundle extras);

    public abstract void OnConnectCheck(Context context, Bundle extras);
}
