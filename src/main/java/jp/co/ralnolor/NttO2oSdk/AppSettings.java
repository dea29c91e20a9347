/*
 * Clears the process's network binding by passing null to
 * ConnectivityManager.bindProcessToNetwork, so new connections follow the default network again.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * プロセスのネットワーク設定
 */
class AppSettings {

	/**
	 * Wi-Fiへのプロセスのバインドを解除し、既定のネットワークに戻す
	 */
	static void resetNetworkBinding(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		cm.bindProcessToNetwork(null);
	}
}
