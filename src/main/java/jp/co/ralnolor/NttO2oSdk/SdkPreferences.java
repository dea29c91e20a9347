/*
 * Stores the SDK's settings in the private ntto2o_sdk SharedPreferences, with one getter and
 * setter per key, and also reports app and device facts. Every write commits before returning, and
 * putString deletes the key for a null value, so a later get returns its default again. Structured
 * values are kept as JSON text: the hikari SSID list as an array, and the pending message as an
 * object whose fields map onto MessageInfo. The webview activity is kept as a class name and
 * resolved by reflection. Defaults live in the getters, so an unset key and a key set to its
 * default read the same.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDKの設定値(SharedPreferences)
 */
class SdkPreferences {

	private static final String PREFS_NAME = "ntto2o_sdk";

	/** OSの種別 */
	static final String osType = "Android";

	/**
	 * Looked up on every call with the context given; no Context or SharedPreferences is held in a
	 * field.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static String getString(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	/**
	 * Null removes the key instead of storing it, so after setUUID(context, null) getUUID gives
	 * null, and after the same call for the business code getBusinessCode gives "".
	 */
	private static void putString(Context context, String key, String value) {
		if (value == null) {
			// commit writes before returning, so every setter blocks its caller until the write is
			// done.
			prefs(context).edit().remove(key).commit();
		} else {
			prefs(context).edit().putString(key, value).commit();
		}
	}

	private static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	private static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	// 端末・アプリ情報

	static String getAppPackageName(Context context) {
		return context.getPackageName();
	}

	static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives an empty string, not null.
			return "";
		}
	}

	static String getDeviceName() {
		// Build.MODEL, the model name the device reports.
		return Build.MODEL;
	}

	static String getOsVersion() {
		// Build.VERSION.RELEASE, the user-visible OS version string.
		return Build.VERSION.RELEASE;
	}

	/** 認証コード：企業コードと当日の日付(yyyyMMdd)のMD5 */
	static String getAuthKey(Context context) {
		// The day comes from the device clock in its default time zone, so the key changes at
		// local midnight; Locale.US keeps the digits ASCII.
		String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((getBusinessCode(context) + day).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Two lowercase hex characters per byte, so the 16 MD5 bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Either failure yields an empty string rather than throwing.
			return "";
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}

	// ID

	static String getBusinessCode(Context context) { return getString(context, "businessCode", ""); }
	static void setBusinessCode(Context context, String value) { putString(context, "businessCode", value); }
	/**
	 * null until set, unlike the business code, whose default is "".
	 */
	static String getUUID(Context context) { return getString(context, "uuid", null); }
	static void setUUID(Context context, String value) { putString(context, "uuid", value); }
	/** UUID@企業コード */
	static String getID(Context context) { return getString(context, "id", null); }
	/**
	 * Stored as given; nothing in this class builds this value from the uuid and the business
	 * code.
	 */
	static void setID(Context context, String value) { putString(context, "id", value); }

	// KPIログ

	static boolean isEnableLog(Context context) { return prefs(context).getBoolean("enableLog", false); }
	static void setEnableLog(Context context, boolean flg) { putBoolean(context, "enableLog", flg); }
	static boolean isAutoSend(Context context) { return prefs(context).getBoolean("autoSend", false); }
	static void setAutoSend(Context context, boolean flg) { putBoolean(context, "autoSend", flg); }
	/** 送信間隔(ミリ秒) */
	static long getInterval(Context context) { return prefs(context).getLong("sendInterval", 60L * 60L * 1000L); }
	/**
	 * Stored in the unit getInterval reads; when unset, getInterval gives 60 × 60 × 1000 =
	 * 3,600,000.
	 */
	static void setInterval(Context context, long millis) { putLong(context, "sendInterval", millis); }
	/**
	 * Server 1 falls back to NttO2oKpi.KPI_SDK_SERVER_URL, while servers 2 and 3 default to null.
	 */
	static String getLogServer1(Context context) { return getString(context, "logServer1", NttO2oKpi.KPI_SDK_SERVER_URL); }
	static void setLogServer1(Context context, String url) { putString(context, "logServer1", url); }
	static String getLogServer2(Context context) { return getString(context, "logServer2", null); }
	static void setLogServer2(Context context, String url) { putString(context, "logServer2", url); }
	static String getLogServer3(Context context) { return getString(context, "logServer3", null); }
	static void setLogServer3(Context context, String url) { putString(context, "logServer3", url); }
	/**
	 * Always three entries in the order 1, 2, 3; an unset server 2 or 3 appears as null, so
	 * callers must skip nulls.
	 */
	static String[] getLogServers(Context context) {
		return new String[] { getLogServer1(context), getLogServer2(context), getLogServer3(context) };
	}
	static void setPPSdkId(Context context, String value) { putString(context, "ppSdkId", value); }
	static void setEnablePPSdkLog(Context context, boolean flag) { putBoolean(context, "enablePPSdkLog", flag); }
	static long getPOIInterval(Context context) { return prefs(context).getLong("poiInterval", 60L); }
	static void setPOIInterval(Context context, long minute) { putLong(context, "poiInterval", minute); }
	/**
	 * -1 means no POI time has been stored.
	 */
	static long getLastPOITime(Context context) { return prefs(context).getLong("lastPOITime", -1L); }
	static void setLastPOITime(Context context, long time) { putLong(context, "lastPOITime", time); }
	static String getSavedSdkVersion(Context context) { return getString(context, "sdkVersion", null); }
	static void setSavedSdkVersion(Context context, String value) { putString(context, "sdkVersion", value); }
	static String getLastUserInfoUpdateDate(Context context) { return getString(context, "lastUserInfoUpdate", ""); }
	static void setLastUserInfoUpdateDate(Context context, String value) { putString(context, "lastUserInfoUpdate", value); }

	// Wi-Fi接続

	static boolean isWifiAutoConnect(Context context) { return prefs(context).getBoolean("wifiAutoConnect", false); }
	static void setWifiAutoConnect(Context context, boolean flg) { putBoolean(context, "wifiAutoConnect", flg); }
	static boolean isWifiEtcAutoConnect(Context context) { return prefs(context).getBoolean("wifiEtcAutoConnect", false); }
	static void setWifiEtcAutoConnect(Context context, boolean flg) { putBoolean(context, "wifiEtcAutoConnect", flg); }
	static boolean isAutoWifiCheck(Context context) { return prefs(context).getBoolean("autoWifiCheck", false); }
	static void setAutoWifiCheck(Context context, boolean flg) { putBoolean(context, "autoWifiCheck", flg); }
	static boolean isAutoConnectSuspended(Context context) { return prefs(context).getBoolean("autoConnectSuspended", false); }
	/** 事前情報(APの事前登録)の準備済みフラグ */
	static boolean isPresetFlag(Context context) { return prefs(context).getBoolean("presetFlag", false); }
	/**
	 * Writes presetFlag, the key that isPresetFlag reads.
	 */
	static void setPresetFlg(Context context, boolean flg) { putBoolean(context, "presetFlag", flg); }
	/** 接続確認の間隔(ミリ秒) */
	static long getWifiCheckTime(Context context) { return prefs(context).getLong("wifiCheckTime", 60L * 1000L); }
	/**
	 * When unset, getWifiCheckTime gives 60 × 1000 = 60,000.
	 */
	static void setWifiCheckTime(Context context, long value) { putLong(context, "wifiCheckTime", value); }
	/** 接続待ちのタイムアウト(ミリ秒) */
	static long getSsidServiceTimeout(Context context) { return prefs(context).getLong("ssidServiceTimeout", 30L * 1000L); }
	/**
	 * When unset, getSsidServiceTimeout gives 30 × 1000 = 30,000.
	 */
	static void setSsidServiceTimeout(Context context, long value) { putLong(context, "ssidServiceTimeout", value); }
	/**
	 * Defaults to -80 when unset; the setter calls putInt directly but commits like the others.
	 */
	static int getWifiBorderLevel(Context context) { return prefs(context).getInt("wifiBorderLevel", -80); }
	static void setWifiBorderLevel(Context context, int level) { prefs(context).edit().putInt("wifiBorderLevel", level).commit(); }

	/**
	 * There are three outcomes: null when the list was never set or was cleared, the full list
	 * when the JSON parses, and the entries read so far, after logging, when parsing fails.
	 */
	static ArrayList<String> getHikariSsids(Context context) {
		String json = getString(context, "hikariSsids", null);
		if (json == null) {
			return null;
		}
		ArrayList<String> ret = new ArrayList<String>();
		try {
			// Stored ["a","b"] reads back as a list holding a and b.
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				ret.add(array.getString(i));
			}
		} catch (JSONException e) {
			SdkLogger.logException("SdkPreferences", e);
		}
		return ret;
	}

	static void setHikariSsids(Context context, ArrayList<String> ssids) {
		// A null list removes the key, so getHikariSsids then returns null, while an empty list is
		// stored as [] and reads back empty.
		putString(context, "hikariSsids", ssids == null ? null : new JSONArray(ssids).toString());
	}

	static boolean isHikariStationSsid(String ssid, Context context) {
		ArrayList<String> ssids = getHikariSsids(context);
		// An exact, case-sensitive match; false when no list is stored.
		return ssids != null && ssids.contains(ssid);
	}

	static String getLastDataUpdateDate(Context context) { return getString(context, "lastDataUpdate", ""); }
	static void setLastDataUpdateDate(Context context, String value) { putString(context, "lastDataUpdate", value); }

	/**
	 * Defaults to 0 when no connection time is stored.
	 */
	static long getLastConnectionTime(Context context) { return prefs(context).getLong("lastConnectionTime", 0L); }
	static void setLastConnectionTime(Context context, long time) { putLong(context, "lastConnectionTime", time); }
	static String getConnectedSsid(Context context) { return getString(context, "connectedSsid", null); }
	static void setConnectedSsid(Context context, String value) { putString(context, "connectedSsid", value); }
	static String getConnectedBssid(Context context) { return getString(context, "connectedBssid", null); }
	static void setConnectedBssid(Context context, String value) { putString(context, "connectedBssid", value); }
	static String getPrevSsid(Context context) { return getString(context, "prevSsid", null); }
	static void setPrevSsid(Context context, String value) { putString(context, "prevSsid", value); }
	static String getPrevBssid(Context context) { return getString(context, "prevBssid", null); }
	static void setPrevBssid(Context context, String value) { putString(context, "prevBssid", value); }
	/** 店舗IDを判定したときのBSSID */
	static String getPrevConnectedBssid(Context context) { return getString(context, "prevConnectedBssid", null); }
	static void setPrevConnectedBssid(Context context, String value) { putString(context, "prevConnectedBssid", value); }
	/**
	 * Defaults to -10000 when no shop id is stored.
	 */
	static int getPrevShopId(Context context) { return prefs(context).getInt("prevShopId", -10000); }
	static void setPrevShopId(Context context, int shopId) { prefs(context).edit().putInt("prevShopId", shopId).commit(); }

	// メッセージ

	/** メッセージの取得間隔(分) */
	static long getMessageInterval(Context context) { return prefs(context).getLong("messageInterval", 60L); }
	static void setMessageInterval(Context context, long minute) { putLong(context, "messageInterval", minute); }

	static void saveConnectMessage(Context context, int shopId, JSONObject message) {
		// One key per shop, connectMessage_ plus the id, so shop 12 uses connectMessage_12, and a
		// later save for the same shop replaces it.
		putString(context, "connectMessage_" + shopId, message.toString());
	}

	/** 接続時に表示するメッセージ(種別2) */
	static MessageInfo getPendingMessage(Context context) {
		// The field names match setPendingMessage; optInt and optString fill absent fields with 0
		// and "".
		String json = getString(context, "pendingMessage", null);
		if (json == null) {
			return null;
		}
		try {
			JSONObject o = new JSONObject(json);
			MessageInfo msg = new MessageInfo();
			msg.msgType = o.optInt("msgType");
			msg.msgText = o.optString("msgText");
			msg.msgUrl = o.optString("msgUrl");
			msg.webViewFlag = o.optInt("webViewFlag");
			msg.delayTime = o.optInt("delayTime");
			msg.id = o.optInt("id");
			msg.key = o.optString("key");
			return msg;
		} catch (JSONException e) {
			// Malformed JSON reads the same as no stored message.
			return null;
		}
	}

	static void setPendingMessage(Context context, MessageInfo msg) {
		if (msg == null) {
			// Clears the stored message, so getPendingMessage then returns null.
			putString(context, "pendingMessage", null);
			return;
		}
		JSONObject o = new JSONObject();
		try {
			// org.json drops a key whose value is null, so a null msgText or msgUrl reads back as
			// "".
			o.put("msgType", msg.msgType).put("msgText", msg.msgText).put("msgUrl", msg.msgUrl)
					.put("webViewFlag", msg.webViewFlag).put("delayTime", msg.delayTime)
					.put("id", msg.id).put("key", msg.key);
		} catch (JSONException e) {
			// On a JSON error nothing is written, and any message stored earlier stays.
			return;
		}
		putString(context, "pendingMessage", o.toString());
	}

	static Class<?> getWebviewActivityClass(Context context) {
		String name = getString(context, "webviewActivityClass", null);
		if (name == null) {
			return null;
		}
		try {
			// Resolved by class name, so a name that no longer matches a class yields null.
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	static void setWebviewActivityClass(Context context, Class<?> clazz) {
		// getName gives the binary name, the form that Class.forName accepts back.
		putString(context, "webviewActivityClass", clazz == null ? null : clazz.getName());
	}
}
