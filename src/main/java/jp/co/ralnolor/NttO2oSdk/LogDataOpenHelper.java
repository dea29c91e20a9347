/*
 * Opens the SQLCipher-encrypted log database through SQLiteOpenHelper and creates its four tables
 * on first open: favourites keyed by shop, KPI log rows with per-server delivery flags, Hikari
 * access-point connect times, and coupon view dates. The column-name constants are shared with
 * code that reads and writes these tables. One such reader is the log sender, which opens this
 * helper with a key and picks KPI rows by their ServerUrl flag columns.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * ログDB.
 *
 */
class LogDataOpenHelper extends SQLiteOpenHelper {

	/**
	 * Passed to the superclass, which calls onUpgrade only when an existing database file holds a
	 * lower stored version than this value.
	 */
	public static final int DB_VERSION = 1;
	public static final String DB_NAME = "log.db";
	public static final String FAVORITE_TABLE = "favorite_table";
	public static final String KPI_TABLE = "kpi_table";
	public static final String COUPON_LOG_TABLE = "coupon_log_table";
	public static final String HIKARI_AP_TABLE = "hikari_ap_table";

	private static String TAG = "LogDataOpenHelper";

	public LogDataOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/** KPIテーブルのカラム名. */
	protected static final String KPI_ID = "ID";
	protected static final String KPI_EVENT_TIME = "EventTime";
	protected static final String KPI_CODE = "Code";
	protected static final String KPI_LOG_DATA = "LogData";
	protected static final String KPI_PP_DATA = "PpData";
	/**
	 * A prefix only: onCreate appends 0, 1 and 2 to it, making three flag columns, ServerUrl0 to
	 * ServerUrl2, one per log server index.
	 */
	protected static final String KPI_SERVER_URL = "ServerUrl";

	/** お気に入りテーブル用. */
	protected static final String SHOP_SHOP_ID = "ShopId";
	protected static final String SHOP_FAVORITE_DATE = "FavoriteDate";

	/** Hikariスポット用. */
	protected static final String HIKARI_AP_ID = "apId";
	protected static final String HIKARI_AP_CONNECT_TIME = "connectTime";

	/** クーポン用. */
	protected static final String COUPON_SHOP_ID = "ShopID";
	protected static final String COUPON_VIEW_DATE = "viewDate";

	@Override
	public void onCreate(SQLiteDatabase db) {
		SdkLogger.verbose(TAG, "onCreate");
		// Each CREATE TABLE has its own try block with an empty catch, so a failure on one table
		// is swallowed and the remaining tables are still created.
		try {
			db.execSQL(
					new StringBuffer()
							.append(
									"CREATE TABLE " + FAVORITE_TABLE + "(")
							.append(
									SHOP_SHOP_ID + " integer PRIMARY KEY,")
							.append(
									SHOP_FAVORITE_DATE + " text NOT NULL")
							.append(
									");")
							.toString()
			);
		} catch (Exception e) {
		}
		// ID is AUTOINCREMENT, so ids are not reused after rows are deleted. The three ServerUrl
		// flag columns have no default, so a row inserted without them holds NULL there.
		try {
			db.execSQL(
					new StringBuffer()
							.append(
									"CREATE TABLE " + KPI_TABLE + "(")
							.append(KPI_ID + " integer PRIMARY KEY AUTOINCREMENT,")
							.append(KPI_EVENT_TIME + " text NOT NULL,")
							.append(KPI_CODE + " text NOT NULL,")
							.append(KPI_LOG_DATA + " text,")
							.append(KPI_PP_DATA + " text,")
							.append(KPI_SERVER_URL + "0 integer,")
							.append(KPI_SERVER_URL + "1 integer,")
							.append(KPI_SERVER_URL + "2 integer")
							.append(");")
							.toString()
			);
		} catch (Exception e) {
		}
		try {
			db.execSQL(
					new StringBuffer()
							.append(
									"CREATE TABLE " + HIKARI_AP_TABLE + "(")
							.append(
									HIKARI_AP_ID + " text PRIMARY KEY,")
							.append(
									HIKARI_AP_CONNECT_TIME + " integer NOT NULL")
							.append(
									");")
							.toString()
			);
		} catch (Exception e) {
		}
		try {
			db.execSQL(
					new StringBuffer()
							.append(
									"CREATE TABLE " + COUPON_LOG_TABLE + "(")
							.append(
									COUPON_SHOP_ID + " integer PRIMARY KEY,")
							.append(
									COUPON_VIEW_DATE + " integer NOT NULL")
							.append(
									");")
							.toString()
			);
		} catch (Exception e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		SdkLogger.verbose(TAG, "onUpgrade:" + oldVersion + " to " + newVersion);
		try {
			db.beginTransaction();
			if (newVersion == 1 && oldVersion == 1) {
				// Schema Upgrade
				upgradeSchema(db);
			}
		} catch (Exception e) {
			db.endTransaction();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	private void upgradeSchema(SQLiteDatabase db) {
	}

}
