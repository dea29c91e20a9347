/*
 * Writes debug messages to Logcat under the fixed tag EchossSDK or under a caller's tag.
 */
package com.nortadex.echosdk;

import android.util.Log;

/** The SDK's debug log. */
public class EchossLog {
	static final String TAG = "EchossSDK";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
