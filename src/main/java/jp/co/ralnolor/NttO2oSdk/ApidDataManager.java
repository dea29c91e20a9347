/*
 * Reads access-point rows from the SQLCipher-backed apid_table through WifiDbHelper, both with
 * blocking static lookups and with two AsyncTask loaders that report to listener callbacks. Each
 * static lookup opens the database with the key from NttO2oUtil, runs one query, copies rows into
 * ApidInfo objects, and makes up to five attempts with a 100 ms pause whenever anything throws. On
 * the instance side, loadApids stores SQL in query and LoadApidTask runs it into the shared
 * apidList cache, while loadLocations hands a mode and value to LoadLocationTask, which reduces
 * the matches to coordinates. One loading flag covers both tasks, so once either task's background
 * step has started, new load requests are dropped until it finishes or is cancelled. SSID and
 * BSSID filters come either from the stored SSID list in SdkPreferences or from a live Wi-Fi scan.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;
import jp.co.ralnolor.NttO2oSdk.data.LocationInfo;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/** SQLiteから店舗情報を取得するためのデータ管理を行うマネージャ */
class ApidDataManager {

	/**
	 * Tag for the SdkLogger calls in this class, shared by both inner tasks; only the SQL log in
	 * LoadLocationTask uses its own tag.
	 */
	private static String LOG_TAG = "ShopDataManager";

	// 店舗データキャッシュ
	private ArrayList<ApidInfo> apidList = null;

	// タスク
	private LoadApidTask dbTask = null;
	/**
	 * Replaced on every loadLocations call that is not skipped; cancelDbTask works only on dbTask,
	 * so this task always runs to completion.
	 */
	private LoadLocationTask locationTask = null;

	// 読み込み中フラグ
	private boolean loading = false;

	// SQL
	private String query;

	// コールバック
	private NttO2oMgrApid.DBResultListner dbListener;
	/**
	 * The tasks read these listeners on the main thread when they finish. loadApids replaces
	 * dbListener even when it skips, so a running APID task reports to the newest listener.
	 * loadLocations keeps the previous location listener when it skips.
	 */
	private NttO2oMgrApid.LocationResultListner locationListener;

	/**
	 * Used by the instance methods to reach the Wi-Fi service and open WifiDbHelper; the static
	 * lookups take their own Context argument instead.
	 */
	private Context context;

	public ApidDataManager(Context context) {
		this.context = context;
	}

	public static final int MODE_SSID = 1;
	public static final int MODE_BSSID = 2;
	public static final int MODE_APID = 3;

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. Joe's
	 * becomes Joe''s. A null input throws NullPointerException; inside the retry loops below this
	 * is caught and counted as a failed attempt.
	 */
	static String escapeSql(String input){
		return input.replace("'", "''");
	}

	/**
	 * Returns the ID of the first row whose NTTShopID matches, or -1 when no row matches or all
	 * five attempts fail.
	 */
	public static int getIdByNttShopId(Context context, String NTTShopID) {
		SdkLogger.debug(LOG_TAG, "getIdfromNTTId");

		SQLiteOpenHelper dbhelper = new WifiDbHelper(context);
		int ret = -1;
		SQLiteDatabase db = null;
		// Shared retry pattern: any exception closes the handle, sleeps 100 ms and tries again, up
		// to five attempts in total; a success breaks out at once.
		for (int i = 0; i < 5; i++) {
			try {
				db = dbhelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
				// The value is escaped and then concatenated into the SQL text instead of being
				// bound, so escapeSql has to run on every caller-supplied string placed in a
				// query.
				Cursor cursor = db.rawQuery("select ID from apid_table where NTTShopID='" + escapeSql(NTTShopID) + "';", null);
				if (cursor.moveToFirst()) {
					ret = cursor.getInt(0);
				}
				cursor.close();
				db.close();
				// Without this break the lookup would repeat on success and reopen the database
				// four more times.
				break;
			} catch (Exception e) {
				SdkLogger.logException(LOG_TAG, e);
				// The handle can be null if getReadableDatabase itself threw, which is why it is
				// checked before closing.
				if (db != null && db.isOpen()) {
					db.close();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e2) {
					SdkLogger.logException(LOG_TAG, e2);
				}
				SdkLogger.debug(LOG_TAG, "Retry:" + i);
			}
		}

		return ret;
	}

	/**
	 * Fills an ApidInfo from the cursor's current row by column name. If a column is missing or a
	 * read throws, the error is logged and the partly filled row is returned, with fields set
	 * before the failure keeping their values and the rest left at defaults.
	 */
	public static ApidInfo readApidInfo(Cursor cursor) {
		ApidInfo row = new ApidInfo();

		try {
			row.ID = cursor.getInt(cursor.getColumnIndex("ID"));
			row.NTTShopID = cursor.getString(cursor.getColumnIndex("NTTShopID"));
			row.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
			row.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
			row.SSID = cursor.getString(cursor.getColumnIndex("SSID"));
			row.WifiSec = cursor.getInt(cursor.getColumnIndex("WifiSec"));
			row.WifiPass = cursor.getString(cursor.getColumnIndex("WifiPass"));
			row.BSSID = cursor.getString(cursor.getColumnIndex("BSSID"));
			row.Priority = cursor.getInt(cursor.getColumnIndex("Priority"));
		} catch (Exception e) {
			// Swallowing the error here means callers never see a failure from this method, only
			// possibly incomplete rows.
			SdkLogger.logException(LOG_TAG, e);
		}

		return row;
	}

	/**
	 * Copies only latitude and longitude; every other ApidInfo field is dropped.
	 */
	private LocationInfo toLocationInfo(ApidInfo apidInfo){
		LocationInfo locationInfo = new LocationInfo();
		locationInfo.latitude = apidInfo.Latitude;
		locationInfo.longitude = apidInfo.Longitude;
		return locationInfo;
	}

	/**
	 * Returns every row in table order as an array. The array is empty when the table has no rows
	 * and null when all five attempts fail.
	 */
	public static ApidInfo[] getAllApids(Context context) {
		SdkLogger.debug(LOG_TAG, "getApidShopList");

		ApidInfo[] shopList = null;
		SQLiteOpenHelper dbhelper = new WifiDbHelper(context);
		SQLiteDatabase db = null;
		for (int i = 0; i < 5; i++) {
			try {
				db = dbhelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
				Cursor cursor = db.rawQuery("select * from apid_table;", null);
				// The array is sized from getCount before iterating, so the loop below fills
				// exactly that many slots by stepping the cursor once per slot.
				shopList = new ApidInfo[cursor.getCount()];
				if (cursor.moveToFirst()) {
					for (int j = 0; j < cursor.getCount(); j++) {
						shopList[j] = new ApidInfo();
						shopList[j].ID = cursor.getInt(cursor.getColumnIndex("ID"));
						shopList[j].NTTShopID = cursor.getString(cursor.getColumnIndex("NTTShopID"));
						shopList[j].Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
						shopList[j].Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
						shopList[j].BSSID = cursor.getString(cursor.getColumnIndex("BSSID"));
						shopList[j].SSID = cursor.getString(cursor.getColumnIndex("SSID"));
						shopList[j].WifiSec = cursor.getInt(cursor.getColumnIndex("WifiSec"));
						shopList[j].WifiPass = cursor.getString(cursor.getColumnIndex("WifiPass"));
						shopList[j].Priority = cursor.getInt(cursor.getColumnIndex("Priority"));
						// Advancing here is what moves each slot to the next row; without it every
						// entry would repeat the first row.
						cursor.moveToNext();
					}
				}
				cursor.close();
				db.close();
				break;
			} catch (Exception e) {
				SdkLogger.logException(LOG_TAG, e);
				if (db != null && db.isOpen()) {
					db.close();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e2) {
					SdkLogger.logException(LOG_TAG, e2);
				}
				SdkLogger.debug(LOG_TAG, "Retry:" + i);
			}
		}

		return shopList;
	}

	/**
	 * Same pattern as getIdByNttShopId, matching on BSSID: the first match's ID, or -1 when there
	 * is no match or every attempt fails.
	 */
	public static int getIdByBssid(Context context, String bssid) {
		SdkLogger.debug(LOG_TAG, "getIdfromNTTId");

		SQLiteOpenHelper dbhelper = new WifiDbHelper(context);
		int ret = -1;
		SQLiteDatabase db = null;
		for (int i = 0; i < 5; i++) {
			try {
				db = dbhelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
				Cursor cursor = db.rawQuery("select ID from apid_table where BSSID='" + escapeSql(bssid) + "';", null);
				if (cursor.moveToFirst()) {
					ret = cursor.getInt(0);
				}
				cursor.close();
				db.close();
				break;
			} catch (Exception e) {
				SdkLogger.logException(LOG_TAG, e);
				if (db != null && db.isOpen()) {
					db.close();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e2) {
					SdkLogger.logException(LOG_TAG, e2);
				}
				SdkLogger.debug(LOG_TAG, "Retry:" + i);
			}
		}

		return ret;
	}

	/**
	 * Returns rows whose SSID is not in the stored SSID list, sorted by Priority ascending. If the
	 * list is null or empty, no filter is added and every row comes back in Priority order.
	 * Returns null only when all attempts fail.
	 */
	public static ApidInfo[] getApidsNotInScan(Context context) {
		SQLiteOpenHelper dbhelper = new WifiDbHelper(context);
		ApidInfo[] apidList = null;

		SQLiteDatabase db = null;
		for (int i = 0; i < 5; i++) {
			try {
				db = dbhelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));

				// The SSID list comes from saved preferences, not from a fresh scan, so the result
				// is only as current as that stored list.
				ArrayList<String> scanSsids = SdkPreferences.getHikariSsids(context);

				StringBuffer builder = new StringBuffer();
				if (scanSsids != null && scanSsids.size() > 0) {
					StringBuffer sb = new StringBuffer();
					sb.append(" where SSID not in (");

					for (int j = 0; j < scanSsids.size(); j++) {
						sb.append("'" + escapeSql(scanSsids.get(j)) + "'");
						sb.append(",");
					}
					// Each entry is appended as a quoted value followed by a comma, and the final
					// comma is dropped here; e.g. A and B'C give " where SSID not in
					// ('A','B''C')".
					builder.append(sb.substring(0, sb.length() - 1));
					builder.append(")");
				}
				// The ordering is appended in both cases, so an empty list produces "select * from
				// apid_table order by Priority asc;".
				builder.append(" order by Priority asc");
				String sql = "select * from apid_table" + builder + ";";

				Cursor cursor = db.rawQuery(sql, null);
				apidList = new ApidInfo[cursor.getCount()];
				if (cursor.moveToFirst()) {
					for (int j = 0; j < cursor.getCount(); j++) {
						apidList[j] = new ApidInfo();
						apidList[j].ID = cursor.getInt(cursor.getColumnIndex("ID"));
						apidList[j].NTTShopID = cursor.getString(cursor.getColumnIndex("NTTShopID"));
						apidList[j].Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
						apidList[j].Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
						apidList[j].BSSID = cursor.getString(cursor.getColumnIndex("BSSID"));
						apidList[j].SSID = cursor.getString(cursor.getColumnIndex("SSID"));
						apidList[j].WifiSec = cursor.getInt(cursor.getColumnIndex("WifiSec"));
						apidList[j].WifiPass = cursor.getString(cursor.getColumnIndex("WifiPass"));
						apidList[j].Priority = cursor.getInt(cursor.getColumnIndex("Priority"));
						cursor.moveToNext();
					}
				}
				cursor.close();

				db.close();
				break;
			} catch (Exception e) {
				SdkLogger.logException(LOG_TAG, e);
				if (db != null && db.isOpen()) {
					db.close();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e2) {
					SdkLogger.logException(LOG_TAG, e2);
				}
				SdkLogger.debug(LOG_TAG, "Retry:" + i);
			}
		}

		return apidList;
	}

	/**
	 * Mirror of getApidsNotInScan that keeps only rows whose SSID is in the stored list, sorted by
	 * Priority ascending. Unlike that method, an empty or missing list yields null rather than all
	 * rows.
	 */
	public static ApidInfo[] getApidsInScan(Context context) {
		SQLiteOpenHelper dbhelper = new WifiDbHelper(context);
		ApidInfo[] apidList = null;

		SQLiteDatabase db = null;
		for (int i = 0; i < 5; i++) {
			try {
				db = dbhelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));

				ArrayList<String> aHikariList = SdkPreferences.getHikariSsids(context);
				StringBuffer builder = new StringBuffer();
				if (aHikariList != null && aHikariList.size() > 0) {

					StringBuffer sb = new StringBuffer();
					sb.append(" where SSID in (");

					for (int j = 0; j < aHikariList.size(); j++) {
						sb.append("'" + escapeSql(aHikariList.get(j)) + "'");
						sb.append(",");
					}

					builder.append(sb.substring(0, sb.length() - 1));
					builder.append(")");
				} else {
					// Returning here leaves the method before any query runs, so callers must
					// treat null as either "no stored SSIDs" or "all attempts failed".
					return null;
				}

				builder.append(" order by Priority asc");
				String sql = "select * from apid_table" + builder + ";";

				Cursor cursor = db.rawQuery(sql, null);
				apidList = new ApidInfo[cursor.getCount()];
				if (cursor.moveToFirst()) {
					for (int j = 0; j < cursor.getCount(); j++) {
						apidList[j] = new ApidInfo();
						apidList[j].ID = cursor.getInt(cursor.getColumnIndex("ID"));
						apidList[j].NTTShopID = cursor.getString(cursor.getColumnIndex("NTTShopID"));
						apidList[j].Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
						apidList[j].Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
						apidList[j].BSSID = cursor.getString(cursor.getColumnIndex("BSSID"));
						apidList[j].SSID = cursor.getString(cursor.getColumnIndex("SSID"));
						apidList[j].WifiSec = cursor.getInt(cursor.getColumnIndex("WifiSec"));
						apidList[j].WifiPass = cursor.getString(cursor.getColumnIndex("WifiPass"));
						apidList[j].Priority = cursor.getInt(cursor.getColumnIndex("Priority"));
						cursor.moveToNext();
					}
				}
				cursor.close();

				db.close();
				break;
			} catch (Exception e) {
				SdkLogger.logException(LOG_TAG, e);
				if (db != null && db.isOpen()) {
					db.close();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e2) {
					SdkLogger.logException(LOG_TAG, e2);
				}
				SdkLogger.debug(LOG_TAG, "Retry:" + i);
			}
		}

		return apidList;
	}

	/**
	 * Returns every row for one NTTShopID; several access points can share a shop ID, which
	 * getApidForConnection relies on. Returns an empty array when nothing matches.
	 */
	public static ApidInfo[] getApidsByNttShopId(Context context, String NTTID) {
		SdkLogger.debug(LOG_TAG, "getApidListFromApid");

		SQLiteOpenHelper dbhelper = new WifiDbHelper(context);
		ApidInfo[] apidList = null;
		SQLiteDatabase db = null;
		for (int i = 0; i < 5; i++) {
			try {
				db = dbhelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
				Cursor cursor = db.rawQuery("select * from apid_table where NTTShopID='" + escapeSql(NTTID) + "';", null);
				apidList = new ApidInfo[cursor.getCount()];
				if (cursor.moveToFirst()) {
					for (int j = 0; j < cursor.getCount(); j++) {
						apidList[j] = new ApidInfo();
						apidList[j].ID = cursor.getInt(cursor.getColumnIndex("ID"));
						apidList[j].NTTShopID = cursor.getString(cursor.getColumnIndex("NTTShopID"));
						apidList[j].Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
						apidList[j].Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
						apidList[j].BSSID = cursor.getString(cursor.getColumnIndex("BSSID"));
						apidList[j].SSID = cursor.getString(cursor.getColumnIndex("SSID"));
						apidList[j].WifiSec = cursor.getInt(cursor.getColumnIndex("WifiSec"));
						apidList[j].WifiPass = cursor.getString(cursor.getColumnIndex("WifiPass"));
						apidList[j].Priority = cursor.getInt(cursor.getColumnIndex("Priority"));
						cursor.moveToNext();
					}
				}
				cursor.close();
				db.close();
				break;
			} catch (Exception e) {
				SdkLogger.logException(LOG_TAG, e);
				if (db != null && db.isOpen()) {
					db.close();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e2) {
					SdkLogger.logException(LOG_TAG, e2);
				}
				SdkLogger.debug(LOG_TAG, "Retry:" + i);
			}
		}

		return apidList;
	}

	/**
	 * Requests a new scan and then reads the scan results the platform currently holds. Because
	 * startScan does not block, those results can come from an earlier scan. Returns null when the
	 * platform has none.
	 */
	private List<ScanResult> scanWifi() {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// 最新のAPデータを取得する
		wm.startScan();

		// The null check lets buildScanQuery treat "no results" and "empty list" the same way.
		List<ScanResult> results = wm.getScanResults();
		if (results == null) {
			SdkLogger.debug(LOG_TAG, "NO SSID");
			results = null;
		}
		return results;
	}

	/**
	 * Chooses one access point for a shop ID. A single match is returned directly. With several
	 * matches, the one whose BSSID equals the currently connected BSSID is returned, falling back
	 * to the first row. Example: three rows whose second BSSID matches the connection give the
	 * second row. Zero matches or a failed query give null.
	 */
	public static ApidInfo getApidForConnection(Context context, String nttId) {
		ApidInfo[] apids = getApidsByNttShopId(context, nttId);
		if (apids != null && apids.length == 1) {
			return apids[0];

		} else if (apids != null && apids.length > 1) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			// With several candidates and no connected BSSID, the method returns null instead of
			// guessing, so callers must handle null here too.
			if (!HttpUtil.isNullOrEmpty(info.getBSSID())) {
				for (int i = 0; i < apids.length; i++) {
					if (info.getBSSID().equals(apids[i].BSSID)) {
						return apids[i];
					}
				}
				// The fallback is the first row of the query result, which has no ORDER BY, so
				// which row comes first depends on the database.
				return apids[0];
			}
		}
		return null;
	}

	/**
	 * Returns all rows with the given BSSID, an empty array when none match, or null after five
	 * failed attempts.
	 */
	public static ApidInfo[] getApidsByBssid(Context context, String Bssid) {
		SdkLogger.debug(LOG_TAG, "getApidListFromBssid");

		SQLiteOpenHelper dbhelper = new WifiDbHelper(context);
		ApidInfo[] apidList = null;
		SQLiteDatabase db = null;
		for (int i = 0; i < 5; i++) {
			try {
				db = dbhelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
				Cursor cursor = db.rawQuery("select * from apid_table where BSSID='" + escapeSql(Bssid) + "';", null);
				apidList = new ApidInfo[cursor.getCount()];
				if (cursor.moveToFirst()) {
					for (int j = 0; j < cursor.getCount(); j++) {
						apidList[j] = new ApidInfo();
						apidList[j].ID = cursor.getInt(cursor.getColumnIndex("ID"));
						apidList[j].NTTShopID = cursor.getString(cursor.getColumnIndex("NTTShopID"));
						apidList[j].Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
						apidList[j].Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
						apidList[j].BSSID = cursor.getString(cursor.getColumnIndex("BSSID"));
						apidList[j].SSID = cursor.getString(cursor.getColumnIndex("SSID"));
						apidList[j].WifiSec = cursor.getInt(cursor.getColumnIndex("WifiSec"));
						apidList[j].WifiPass = cursor.getString(cursor.getColumnIndex("WifiPass"));
						apidList[j].Priority = cursor.getInt(cursor.getColumnIndex("Priority"));
						cursor.moveToNext();
					}
				}
				cursor.close();
				db.close();
				break;
			} catch (Exception e) {
				SdkLogger.logException(LOG_TAG, e);
				if (db != null && db.isOpen()) {
					db.close();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e2) {
					SdkLogger.logException(LOG_TAG, e2);
				}
				SdkLogger.debug(LOG_TAG, "Retry:" + i);
			}
		}

		return apidList;
	}

	/**
	 * Accepts only a unique match; zero rows, two or more rows, or a failed query all give null.
	 */
	public static ApidInfo getApidByBssid(Context context, String bssid) {
		ApidInfo[] apids = getApidsByBssid(context, bssid);
		if (apids != null && apids.length == 1) {
			return apids[0];
		}
		return null;
	}

	/**
	 * Returns all rows with the given SSID, an empty array when none match, or null after five
	 * failed attempts.
	 */
	public static ApidInfo[] getApidsBySsid(Context context, String Ssid) {
		SdkLogger.debug(LOG_TAG, "getApidListFromSsidAndBssid");

		SQLiteOpenHelper dbhelper = new WifiDbHelper(context);
		ApidInfo[] apidList = null;
		SQLiteDatabase db = null;
		for (int i = 0; i < 5; i++) {
			try {
				db = dbhelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
				Cursor cursor = db.rawQuery("select * from apid_table where SSID='" + escapeSql(Ssid) + "';", null);
				apidList = new ApidInfo[cursor.getCount()];
				if (cursor.moveToFirst()) {
					for (int j = 0; j < cursor.getCount(); j++) {
						apidList[j] = new ApidInfo();
						apidList[j].ID = cursor.getInt(cursor.getColumnIndex("ID"));
						apidList[j].NTTShopID = cursor.getString(cursor.getColumnIndex("NTTShopID"));
						apidList[j].Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
						apidList[j].Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
						apidList[j].BSSID = cursor.getString(cursor.getColumnIndex("BSSID"));
						apidList[j].SSID = cursor.getString(cursor.getColumnIndex("SSID"));
						apidList[j].WifiSec = cursor.getInt(cursor.getColumnIndex("WifiSec"));
						apidList[j].WifiPass = cursor.getString(cursor.getColumnIndex("WifiPass"));
						apidList[j].Priority = cursor.getInt(cursor.getColumnIndex("Priority"));
						cursor.moveToNext();
					}
				}
				cursor.close();

				db.close();
				break;
			} catch (Exception e) {
				SdkLogger.logException(LOG_TAG, e);
				if (db != null && db.isOpen()) {
					db.close();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e2) {
					SdkLogger.logException(LOG_TAG, e2);
				}
				SdkLogger.debug(LOG_TAG, "Retry:" + i);
			}
		}

		return apidList;
	}

	/**
	 * Returns the row whose ID equals the given text, or null when none matches or every attempt
	 * fails. Unlike the other lookups, it returns from inside the loop on success instead of
	 * breaking.
	 */
	public static ApidInfo getApidById(Context context, String APID) {
		SdkLogger.debug(LOG_TAG, "getIdfromNTTId");

		SQLiteOpenHelper dbhelper = new WifiDbHelper(context);
		SQLiteDatabase db = null;
		ApidInfo ret = null;
		for (int i = 0; i < 5; i++) {
			try {
				db = dbhelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
				// ID is compared with a quoted string literal, so the match depends on SQLite's
				// type affinity rules for the ID column.
				Cursor cursor = db.rawQuery("select * from apid_table where ID='" + escapeSql(APID) + "';", null);
				if (cursor.moveToFirst()) {
					ret = new ApidInfo();
					ret.ID = cursor.getInt(cursor.getColumnIndex("ID"));
					ret.NTTShopID = cursor.getString(cursor.getColumnIndex("NTTShopID"));
					ret.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
					ret.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
					ret.SSID = cursor.getString(cursor.getColumnIndex("SSID"));
					ret.WifiSec = cursor.getInt(cursor.getColumnIndex("WifiSec"));
					ret.WifiPass = cursor.getString(cursor.getColumnIndex("WifiPass"));
					ret.BSSID = cursor.getString(cursor.getColumnIndex("BSSID"));
					ret.Priority = cursor.getInt(cursor.getColumnIndex("Priority"));
				}
				cursor.close();

				db.close();

				// Returning here also ends the retry loop; the trailing return only runs after
				// five failures.
				return ret;
			} catch (Exception e) {
				SdkLogger.logException(LOG_TAG, e);
				if (db != null && db.isOpen()) {
					db.close();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e2) {
					SdkLogger.logException(LOG_TAG, e2);
				}
				SdkLogger.debug(LOG_TAG, "Retry:" + i);
			}
		}

		return ret;
	}

	/**
	 * Builds SQL for loadApids-style loading. "ALL" gives the unfiltered table. "SSID" or "BSSID"
	 * filters on the values seen in a Wi-Fi scan and sorts by Priority descending. Any other mode,
	 * or an empty scan, gives null. Example: BSSID mode with scans of x and y gives "select * from
	 * apid_table where BSSID in ('x','y') order by Priority desc".
	 */
	public String buildScanQuery(String searchMode) {

		StringBuffer query = new StringBuffer();
		query.append("select * from apid_table");
		if ("ALL".equals(searchMode)) {
			return query.toString();
		}

		// SSIDまたはBSSIDスキャン
		List<ScanResult> scanSsids = scanWifi();
		// The scan runs before the mode is checked, so an unrecognised mode still triggers a scan
		// before null is returned.
		if (scanSsids == null || scanSsids.size() == 0) {
			return null;
		}

		StringBuffer whereExpression = null;
		if ("SSID".equals(searchMode)) {
			whereExpression = new StringBuffer(" where SSID in (");
			for (int i = 0; i < scanSsids.size(); i++) {
				whereExpression.append("'" + escapeSql(scanSsids.get(i).SSID) + "'");
				whereExpression.append(",");
			}
		} else if ("BSSID".equals(searchMode)) {
			whereExpression = new StringBuffer(" where BSSID in (");

			for (int i = 0; i < scanSsids.size(); i++) {
				whereExpression.append("'" + escapeSql(scanSsids.get(i).BSSID) + "'");
				whereExpression.append(",");
			}
		} else {
			return null;
		}

		// Removes the trailing comma left by the loop before closing the IN list; each scan result
		// adds one entry, so repeated SSIDs appear more than once.
		query.append(whereExpression.substring(0, whereExpression.length() - 1));
		query.append(")");

		// Sorts descending, unlike the stored-list queries above, which sort ascending.
		query.append(" order by Priority desc");
		SdkLogger.debug(LOG_TAG, "SQL:" + query.toString());

		return query.toString();
	}

	/** タスクのキャンセル */
	public void cancelDbTask() {
		// cancel(false) lets the background step keep running but makes isCancelled true, so its
		// retry loop and row loop stop. AsyncTask then calls onCancelled instead of onPostExecute,
		// so no listener callback fires for a cancelled load.
		if (dbTask != null) {
			dbTask.cancel(false);
		}
	}

	/** 位置情報の読込 */
	public void loadLocations(String searchMode, String value, NttO2oMgrApid.LocationResultListner listener) {
		// The flag is shared with LoadApidTask, so a running APID load also blocks location loads.
		if (loading) {
			return; // 処理中の場合はスキップ
		}
		locationListener = listener;
		locationTask = new LoadLocationTask();
		locationTask.execute(searchMode, value);
	}

	/** APIDコンテンツの読込 */
	public void loadApids(String query, NttO2oMgrApid.DBResultListner listener) {
		// Setting the listener before the busy check means a skipped call still redirects the
		// running task's result to this listener.
		dbListener = listener;
		if (loading) {
			return; // 処理中の場合はスキップ
		}
		this.query = query;
		dbTask = new LoadApidTask();
		dbTask.execute();
	}

	/** テーブルのクリア */
	public int clearApidTable() {
		// Deletes every row from apid_table inside one transaction. Returns 0 on success, -2 on
		// SQLiteException and -1 on IllegalStateException; other exceptions are not caught here.
		SQLiteOpenHelper dbhelper = new WifiDbHelper(context);
		SQLiteDatabase db = null;
		int ret = 0;
		try {
			db = dbhelper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));
			db.beginTransaction();
			db.delete("apid_table", null, null);
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			SdkLogger.logException(LOG_TAG, e);
			ret = -2;
		} catch (IllegalStateException e) {
			SdkLogger.logException(LOG_TAG, e);
			ret = -1;
		}
		// endTransaction commits only if setTransactionSuccessful was reached, so a failed delete
		// is rolled back here.
		if (db != null && db.inTransaction()) {
			db.endTransaction();
		}

		if (ret < 0) {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return ret;
	}

	/** APIDデータ読み込みタスク */
	private class LoadApidTask extends AsyncTask<Integer, Void, Boolean> {

		/**
		 * Holds the last exception seen, which is passed to OnFailure; it stays null when the task
		 * fails without an exception.
		 */
		private Throwable error = null;

		/**
		 * Runs on the AsyncTask worker thread. A SQLiteException is retried every 500 ms with no
		 * attempt limit until the query succeeds or the task is cancelled. Any other exception
		 * ends the task with false at once. Returns true once the cursor has been read.
		 */
		protected Boolean loadApidsInBackground(Integer... arg0) {
			// The flag is raised only when the worker starts, not in loadApids, and is cleared in
			// deliverApids or onCancelled.
			loading = true;

			SQLiteOpenHelper dbHelper = new WifiDbHelper(context);
			SQLiteDatabase db = null;
			// SQLiteExceptionの場合はキャンセルされるまで再試行する
			while (!isCancelled()) {
				// Uses the SQL stored by loadApids; it is read on each attempt, so a retry runs
				// whatever query holds at that moment.
				try {
					db = dbHelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));

					Cursor cursor;
					cursor = db.rawQuery(query, null);

					// The outer cache is created once and reused; clearing it drops the previous
					// load's rows before the new rows are added.
					if (apidList == null) {
						apidList = new ArrayList<ApidInfo>();
					}
					// LoadLocationTask keeps its own list, so location results do not replace
					// the rows read here.
					apidList.clear();
					if (cursor.moveToFirst()) {
						do {
							// A cancellation here stops reading mid-cursor, but the partly filled
							// list is never delivered because onPostExecute does not run after
							// cancel.
							if (isCancelled()) {
								break;
							}

							try {
								ApidInfo item = readApidInfo(cursor);
								apidList.add(item);

							} catch (Exception e) {
								SdkLogger.logException(LOG_TAG, e);
							}

						} while (cursor.moveToNext());
					}

					cursor.close();
					db.close();
					// Reaching here means success even if some rows were partly read, since
					// readApidInfo logs and absorbs its own errors.
					return true;
				} catch (SQLiteException e) {
					// Recording the error before retrying means that if a later attempt fails
					// another way, OnFailure receives that later exception.
					error = e;
					if (db != null) {
						if (db.inTransaction()) {
							db.endTransaction();
						}
						if (db.isOpen()) {
							db.close();
						}
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e2) {
						SdkLogger.logException(LOG_TAG, e2);
					}
				} catch (Exception e) {
					// Non-SQLite failures, e.g. a null query, end the task at once without a
					// retry.
					error = e;
					if (db != null) {
						if (db.inTransaction()) {
							db.endTransaction();
						}
						if (db.isOpen()) {
							db.close();
						}
					}
					SdkLogger.logException(LOG_TAG, e);
					return false;
				}
			}
			// Reached only when the loop exits through cancellation.
			return false;
		}

		/**
		 * Runs on the main thread. It copies the cache into an array and calls OnSuccess or
		 * OnFailure. An empty result is passed as null, not as an empty array, so success
		 * listeners must accept null.
		 */
		protected void deliverApids(Boolean result) {
			SdkLogger.debug(LOG_TAG, "DataLoadTask#onPostExecute:" + result);
			loading = false;
			ApidInfo[] aShopArray = null;
			// apidList is the outer field here, the same cache filled by loadApidsInBackground.
			if (apidList != null && apidList.size() > 0) {
				aShopArray = new ApidInfo[apidList.size()];
				for (int j = 0; j < apidList.size(); j++) {
					aShopArray[j] = apidList.get(j);
				}
			}
			if (result) {
				if (dbListener != null) {
					dbListener.OnSuccess(aShopArray);
				}
			} else {
				if (dbListener != null) {
					dbListener.OnFailure(error);
				}
			}
		}

		@Override
		protected Boolean doInBackground(Integer... arg0) {
			return loadApidsInBackground(arg0);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Without this reset, a cancelled load would leave loading true and every later
			// loadApids and loadLocations call would be skipped.
			loading = false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			deliverApids(result);
		}
	}

	/** 位置情報読み込みタスク */
	private class LoadLocationTask extends AsyncTask<String, Void, Boolean> {

		private Throwable error = null;

		/**
		 * Shadows the outer cache, so this task's rows live only as long as the task object.
		 */
		private ArrayList<ApidInfo> apidList = null;

		/**
		 * Maps params[0] (mode) and params[1] (value) to one exact-match query: "BSSID" matches
		 * BSSID, "APID" matches NTTShopID, "SSID" matches SSID and "ShopId" matches ID. An empty
		 * value or unknown mode returns false. Database retries follow the same rules as
		 * LoadApidTask.
		 */
		protected Boolean loadLocationsInBackground(String... params) {
			loading = true;
			String searchMode = params[0];
			String Value = params[1];
			// This early false reaches OnFailure with a null error, because no exception was
			// recorded.
			if (HttpUtil.isNullOrEmpty(Value)) {
				return false;
			}
			String sql = null;
			if ("BSSID".equals(searchMode)) {
				if (HttpUtil.isNullOrEmpty(Value)) {
					return false;
				}
				sql = "select * from apid_table where BSSID = '" + escapeSql(Value) + "'";
			}
			if ("APID".equals(searchMode)) {
				if (HttpUtil.isNullOrEmpty(Value)) {
					return false;
				}
				sql = "select * from apid_table where NTTShopID = '" + escapeSql(Value) + "'";
			}
			if ("SSID".equals(searchMode)) {
				if (HttpUtil.isNullOrEmpty(Value)) {
					return false;
				}
				sql = "select * from apid_table where SSID = '" + escapeSql(Value) + "'";
			}
			if ("ShopId".equals(searchMode)) {
				if (HttpUtil.isNullOrEmpty(Value)) {
					return false;
				}
				sql = "select * from apid_table where ID = '" + escapeSql(Value) + "'";
			}

			// Only the four listed mode strings set sql; any other mode, including different
			// capitalisation, ends here.
			if (sql == null) {
				return false;
			}
			SdkLogger.error("SQL", sql);
			SQLiteOpenHelper dbHelper = new WifiDbHelper(context);
			SQLiteDatabase db = null;
			// SQLiteExceptionの場合はキャンセルされるまで再試行する
			while (!isCancelled()) {
				// The SQL is built once before the loop, so every retry runs the same query.
				try {
					db = dbHelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));

					Cursor cursor;
					cursor = db.rawQuery(sql, null);

					if (apidList == null) {
						apidList = new ArrayList<ApidInfo>();
					}
					apidList.clear();
					if (cursor.moveToFirst()) {
						do {
							if (isCancelled()) {
								break;
							}

							try {
								ApidInfo item = readApidInfo(cursor);
								apidList.add(item);

							} catch (Exception e) {
								SdkLogger.logException(LOG_TAG, e);
							}

						} while (cursor.moveToNext());
					}

					cursor.close();
					db.close();
					return true;
				} catch (SQLiteException e) {
					error = e;
					if (db != null) {
						if (db.inTransaction()) {
							db.endTransaction();
						}
						if (db.isOpen()) {
							db.close();
						}
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e2) {
						SdkLogger.logException(LOG_TAG, e2);
					}
				} catch (Exception e) {
					error = e;
					if (db != null) {
						if (db.inTransaction()) {
							db.endTransaction();
						}
						if (db.isOpen()) {
							db.close();
						}
					}
					SdkLogger.logException(LOG_TAG, e);
					return false;
				}
			}
			return false;
		}

		/**
		 * Runs on the main thread. On success it maps each row to a LocationInfo holding only its
		 * coordinates, passing null when nothing matched. On failure it passes the recorded error.
		 */
		protected void deliverLocations(Boolean result) {
			SdkLogger.debug(LOG_TAG, "DataLoadTask#onPostExecute:" + result);
			loading = false;
			if (result) {
				LocationInfo[] locationList = null;
				// This is the task's own list, so rows loaded by LoadApidTask never appear here.
				if (apidList != null && apidList.size() > 0) {
					locationList = new LocationInfo[apidList.size()];
					for (int j = 0; j < apidList.size(); j++) {
						locationList[j] = toLocationInfo(apidList.get(j));
					}
				}
				if (locationListener != null) {
					locationListener.OnSuccess(locationList);
				}
			} else {
				if (locationListener != null) {
					locationListener.OnFailure(error);
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			return loadLocationsInBackground(arg0);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loading = false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			deliverLocations(result);
		}
	}
}
