/*
 * Holds the SDK's server endpoints and its request parameter builders. The domains and API paths
 * come from native methods in a library loaded by the static block. The URL constants are built
 * once at class load by joining a domain and a path, so the library must load before any of them
 * is read. Three builders produce the common device and app parameters: a plain query string, a
 * URL-encoded query string, and a map that the log sender posts as form fields.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * ログサーバー.
 *
 */
class log_Servers {

	public static final int NO_TIMEOUT = 0;

	/**
	 * Several of these constants share a value; seven separate names hold 10000 ms, for example.
	 */
	public static final int TIMEOUT_SHORT_MILLIS = 5000;
	public static final int TIMEOUT_LONG_MILLIS = 15000;
	public static final int TIMEOUT_MEDIUM_MILLIS = 10000;
	public static final int TIMEOUT_XLONG_MILLIS = 20000;
	public static final int TIMEOUT_MEDIUM2_MILLIS = 10000;
	/**
	 * 24 * 60 * 60 * 1000 is computed in int arithmetic and then widened to long; 86,400,000 fits
	 * in an int, so nothing overflows.
	 */
	public static final long DAY_MILLIS_LONG = 24 * 60 * 60 * 1000;
	public static final long MINUTE_MILLIS = 60 * 1000;
	public static final int TIMEOUT_MEDIUM3_MILLIS = 10000;
	public static final int RETRY_COUNT_5 = 5;
	public static final int RETRY_COUNT_4 = 4;

	public static final int FLAG_ONE_A = 1;

	public static final int FLAG_ONE_B = 1;

	public static final int RETRY_COUNT_6 = 6;
	public static final int TIMEOUT_MEDIUM4_MILLIS = 10000;

	public static final int ZERO_A = 0;
	public static final int ZERO_B = 0;

	public static final int TIMEOUT_SHORT2_MILLIS = 5000;
	public static final int TIMEOUT_LONG2_MILLIS = 15000;
	public static final int TIMEOUT_MEDIUM5_MILLIS = 10000;
	public static final int TIMEOUT_XLONG2_MILLIS = 20000;
	public static final int TIMEOUT_MEDIUM6_MILLIS = 10000;
	public static final int TIMEOUT_MEDIUM7_MILLIS = 10000;
	public static final int ZERO_C = 0;

	static {
		// Runs once on first use of the class, after the compile-time constants but before the URL
		// fields below that call the natives. If the library cannot be loaded,
		// UnsatisfiedLinkError is thrown and class initialisation fails.
		System.loadLibrary("NttO2oSdk");
	}

	/**
	 * Each native method is resolved from the loaded library; a missing symbol throws
	 * UnsatisfiedLinkError when the method is first called.
	 */
	public static native boolean isReleaseMode();

	public static native String getServerDomain();

	public static native int getServerMode();

	public static native String getFletsServerDomain();

	public static native int getFletsServerMode();

	public static native String getInternetConnectionStatusApi();

	public static native String getApApi();

	public static native String getInternetAuthReduceApi();

	public static native String getInternetConnectReduceApi();

	public static native String getInternetConnectCheckApi();

	public static native String getUidDomain();

	public static native String getPutLogApi();

	public static native String getRegistIdApi();

	public static native String getDeleteApidlistApi();

	public static native String getApidApi();

	public static native String getApidDataByIdApi();

	public static native String getApidDataApi();

	public static native String getConnectMessageApi();

	public static native String getUserInfoPageUrl();

	public static native String getUserInfoApi();

	public static native String getPutUserInfoApi();

	/** サーバードメイン. */
	public static final String SERVER_DOMAIN = getServerDomain();
	/** FLETs-domain. */
	public static final String FLETS_SERVER_DOMAIN = getFletsServerDomain();

	/** API：通信状態取得：URL. */
	public static final String INTERNET_CONNECTION_STATUS_URL = SERVER_DOMAIN
			+ getInternetConnectionStatusApi();

	/** FLETs：APクエリー：URL. */
	public static final String AP_URL = FLETS_SERVER_DOMAIN
			+ getApApi();

	/** API：InternetAuthReduce：URL. */
	public static final String INTERNET_AUTH_REDUCE_URL = FLETS_SERVER_DOMAIN
			+ getInternetAuthReduceApi();

	/** API：InternetConnectReduce：URL. */
	public static final String INTERNET_CONNECT_REDUCE_URL = FLETS_SERVER_DOMAIN
			+ getInternetConnectReduceApi();

	/** API：接続確認：URL. */
	public static final String INTERNET_CONNECT_CHECK_URL = FLETS_SERVER_DOMAIN
			+ getInternetConnectCheckApi();

	/** UIDドメイン. */
	public static final String UID_DOMAIN = getUidDomain();
	/** URL：ログ送信。 */
	public static final String PUT_LOG_URL = SERVER_DOMAIN
			+ getPutLogApi();

	/** URL：ID登録 */
	public static final String REGIST_ID_URL = SERVER_DOMAIN
			+ getRegistIdApi();

	/** URL：apidリスト削除 */
	public static final String DELETE_APIDLIST_URL = SERVER_DOMAIN
			+ getDeleteApidlistApi();

	/** URL：apidの取得 */
	public static final String APID_URL = SERVER_DOMAIN
			+ getApidApi();

	/** URL：ID指定のapidデータ取得 */
	public static final String APID_DATA_BY_ID_URL = SERVER_DOMAIN
			+ getApidDataByIdApi();

	/** URL：apidデータの取得 */
	public static final String APID_DATA_URL = SERVER_DOMAIN
			+ getApidDataApi();

	/** URL：接続メッセージの取得 */
	public static final String CONNECT_MESSAGE_URL = SERVER_DOMAIN
			+ getConnectMessageApi();

	/** URL：ユーザー情報ページ. */
	public static final String USER_INFO_PAGE_URL = SERVER_DOMAIN
			+ getUserInfoPageUrl();

	/** URL：ユーザー情報取得. */
	public static final String USER_INFO_URL = SERVER_DOMAIN
			+ getUserInfoApi();

	/** URL：ユーザー情報設定. */
	public static final String PUT_USER_INFO_URL = SERVER_DOMAIN
			+ getPutUserInfoApi();

	/**
	 * UIDのURLを生成する
	 *
	 * @param context コンテキスト
	 * @return URL
	 */
	public static String buildUidUrl(Context context) {
		// The ID comes first and UID_DOMAIN is appended right after it with no separator; a null
		// ID appears as the text null.
		return SdkPreferences.getID(context)
				+ UID_DOMAIN;
	}

	/**
	 * パラメータを生成する
	 *
	 * @param context コンテキスト
	 * @return
	 * "UUID=..." +
	 * "&ORGID=..." +
	 * "&appVer=..." +
	 * "&dNm=..." +
	 * "&osType=..." +
	 * "&osVer=..." +
	 * "&authKey=..."
	 */
	public static final String buildLogParams(Context context) {
		// Values other than the device name are not URL-encoded here, so a value containing '&' or
		// '=' would break the query string; buildEncodedLogParams encodes them.
		return new StringBuffer()
				.append("UUID=")
				.append(SdkPreferences.getUUID(context))
				.append("&ORGID=")
				.append(SdkPreferences.getBusinessCode(context))
				.append("&appVer=")
				.append(SdkPreferences.getAppVersion(context))
				.append("&dNm=")
				.append(android.net.Uri.encode(SdkPreferences.getDeviceName()))
				.append("&osType=")
				.append(SdkPreferences.osType)
				.append("&osVer=")
				.append(SdkPreferences.getOsVersion())
				.append("&authKey=")
				.append(SdkPreferences.getAuthKey(context))
				.toString();
	}

	/**
	 * パラメータを生成する
	 *
	 * @param context コンテキスト
	 * @return
	 * "UUID=..." +
	 * "&ORGID=..." +
	 * "&appVer=..." +
	 * "&dNm=..." +
	 * "&osType=..." +
	 * "&osVer=..." +
	 * "&authKey=..."
	 * @throws UnsupportedEncodingException
	 */
	public static final String buildEncodedLogParams(Context context) throws UnsupportedEncodingException {
		// Spaces become '+' here, not the %20 that Uri.encode gives in buildLogParams.
		// URLEncoder.encode throws NullPointerException for a null value, where the unencoded
		// builder would write null.
		return new StringBuffer()
				.append("UUID=")
				.append(URLEncoder.encode(SdkPreferences.getUUID(context), "UTF-8"))
				.append("&ORGID=")
				.append(URLEncoder.encode(SdkPreferences.getBusinessCode(context), "UTF-8"))
				.append("&appVer=")
				.append(URLEncoder.encode(SdkPreferences.getAppVersion(context), "UTF-8"))
				.append("&dNm=")
				.append(URLEncoder.encode(SdkPreferences.getDeviceName(), "UTF-8"))
				.append("&osType=")
				.append(URLEncoder.encode(SdkPreferences.osType, "UTF-8"))
				.append("&osVer=")
				.append(URLEncoder.encode(SdkPreferences.getOsVersion(), "UTF-8"))
				.append("&authKey=")
				.append(URLEncoder.encode(SdkPreferences.getAuthKey(context), "UTF-8"))
				.toString();
	}

	/**
	 * Returns a new mutable HashMap on each call, so the log sender can add LogData without
	 * affecting other callers. Values are stored raw, and encoding is left to whoever sends the
	 * form.
	 */
	public static final Map<String, String> buildLogParamMap(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("UUID", SdkPreferences.getUUID(context));
		params.put("ORGID", SdkPreferences.getBusinessCode(context));
		params.put("appVer", SdkPreferences.getAppVersion(context));
		params.put("dNm", SdkPreferences.getDeviceName());
		params.put("osType", SdkPreferences.osType);
		params.put("osVer", SdkPreferences.getOsVersion());
		params.put("authKey", SdkPreferences.getAuthKey(context));
		return params;
	}
}
