/*
 * Reports whether the active network is connected, and answers false when the connectivity service
 * or the active network info is missing.
 */
package com.nortadex.echosdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a network. */
public class NetworkCheck {

	@SuppressWarnings("deprecation")
	public static boolean isAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
