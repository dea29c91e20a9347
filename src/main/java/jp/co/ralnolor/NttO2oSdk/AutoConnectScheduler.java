/*
 * Records in the ntto2o_sdk_connected preferences which kind of Wi-Fi was last joined and what its
 * SSID was, and commit writes before each call returns. The SSID goes under hikariSsid or etcSsid,
 * so one SSID of each kind is kept, and each new one replaces the last.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

/**
 * 自動接続の後処理：最後に接続したWi-Fiの種別とSSIDを記録する
 */
class AutoConnectScheduler {

	private static final String PREFS_NAME = "ntto2o_sdk_connected";

	/**
	 * @param etc true=他社Wi-Fi / false=光ステーション
	 */
	static void setConnectedType(Context context, boolean etc) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("etc", etc).commit();
	}

	/**
	 * @param hikari true=光ステーションのSSID / false=他社Wi-FiのSSID
	 */
	static void registerConnectedSsid(Context context, String ssid, boolean hikari) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(hikari ? "hikariSsid" : "etcSsid", ssid).commit();
	}
}
