/*
 * Opens the SQLCipher database wifi.db at version 1 and creates its two tables on first open:
 * apid_table with one row per access point (shop id, coordinates, SSID, security type, password,
 * BSSID, priority) and message_table with an ID and a curDate integer.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

class WifiDbHelper extends SQLiteOpenHelper {
  public static final int DATABASE_VERSION = 1;
  public static final String DATABASE_NAME = "wifi.db";
  public static final String APID_TABLE    = "apid_table";    
  public static final String MESSAGE_TABLE = "message_table";    

  private static String TAG = "DataOpenHelper";

  public WifiDbHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    SdkLogger.verbose(TAG, "onCreate");
    String sql ="CREATE TABLE " + APID_TABLE +
         "(ID integer PRIMARY KEY," +
         "NTTShopID text ," +
         "Longitude real," +
         "Latitude real," +
         "SSID text ," +
         "WifiSec integer," +
         "WifiPass text ," +
         "BSSID text ," +
         "Priority integer);";
    // Each CREATE has its own try, so a failure on the first table is logged and the second is
    // still attempted.
    try {
    	db.execSQL(sql);
    	
    } catch (Exception ex) {
    	SdkLogger.logException(TAG, ex);
    }

    sql ="CREATE TABLE " + MESSAGE_TABLE +
			 "(ID integer PRIMARY KEY," +
			 "curDate integer);";
    try {
    	db.execSQL(sql);	    	
    } catch (Exception ex) {
    	SdkLogger.logException(TAG, ex);
    }

  }

  private void upgradeTables(SQLiteDatabase db) {
    // バージョン1ではテーブル変更なし
  }

  @Override
  public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
    SdkLogger.verbose(TAG, "onUpgrade:" + oldVersion +" to " + newVersion);
    try {
      db.beginTransaction();
      // Only the 1-to-1 pair calls upgradeTables, which changes nothing; on the normal path any
      // pair just commits an empty transaction.
      if (newVersion == 1 && oldVersion == 1) {
        upgradeTables(db);
      }
    } catch (Exception ex) {	    	
      db.endTransaction();
    }
    db.setTransactionSuccessful();
    db.endTransaction();
  }
}
