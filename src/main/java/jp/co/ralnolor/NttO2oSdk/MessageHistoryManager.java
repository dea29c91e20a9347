/*
 * Keeps one timestamp per ID in message_table of a SQLCipher database opened through WifiDbHelper.
 * setCurDate stores a time for an ID, replacing an existing row or inserting a new one. getCurDate
 * returns that time only while it lies within the message interval from SdkPreferences.
 * deleteOldMessages purges rows older than that interval plus one hour, so rows outlive the
 * getCurDate window by an hour. Each call opens and closes its own database handle.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * メッセージ履歴の管理クラス
 *
 */
class MessageHistoryManager {
    private static String TAG = "MessageHistoryManager";
    private static final long HOUR_MILLIS = 60 * 60 * 1000;

    /**
     * 保持期間外のデータを削除します。
     * 
     * メッセージ間隔(分)*60*1000ms + 1時間 より古いデータが対象です。
     * 
     * @param context
     * @return 0=成功、-1=IllegalStateException発生、-2=SQLiteException発生
     */
    public static int deleteOldMessages(Context context) {
        // The cutoff is now minus one hour minus the interval in minutes. With a 30 minute
        // interval, rows whose curDate is more than 90 minutes old are deleted. The 60L factors
        // keep the multiplication in long arithmetic.
        long deletetime = 
                System.currentTimeMillis() -(HOUR_MILLIS+SdkPreferences.getMessageInterval(context)*60L*1000L);     
        int ret = 0;
        net.sqlcipher.database.SQLiteOpenHelper dbHelper = new WifiDbHelper(context);
        SQLiteDatabase db = null;
        try{
            db = dbHelper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));
            db.beginTransaction();
            db.delete("message_table", "curDate<?", 
                    new String[]{String.valueOf(deletetime)});

            db.setTransactionSuccessful();
        } catch (SQLiteException sqle) {
            SdkLogger.logException(TAG, sqle);
            ret = -2; // (DB)SQLiteException発生。
        } catch (IllegalStateException ise) {
            SdkLogger.logException(TAG, ise);
            ret = -1; // IllegalStateException発生。
        }
        // endTransaction rolls back when setTransactionSuccessful was not reached. The second
        // check closes a handle that opened but failed before it entered a transaction.
        if(db != null && db.inTransaction()){
            db.endTransaction();
            if(db.isOpen()){db.close();}
        }
        if(ret<0){
            if(db != null && db.isOpen()){db.close();}
        }
        return ret;
    }
    
    /**
     * Returns the curDate stored for id when it lies within the last message interval, and -1
     * otherwise. -1 is also returned after five throwing attempts, so callers get the same value
     * for a miss and for a failure.
     */
    public static long getCurDate(Context context,int id){
        SdkLogger.verbose(TAG, "getDatefromID");
        net.sqlcipher.database.SQLiteOpenHelper dbHelper = new WifiDbHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor ;
        long curDate=-1;
        int count=0;
 
        while(count<5){
            try {
                db = dbHelper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
                // With a 10 minute interval, a row saved 11 minutes ago is not matched, although
                // deleteOldMessages keeps it for another hour.
                String strSql = "select * from message_table" +
                        " where ID='" + id + "'" +
                        " and curDate>=" +(System.currentTimeMillis() - (SdkPreferences.getMessageInterval(context)*60L*1000L))  + ";";
                cursor = db.rawQuery(strSql, null);
                if(cursor.moveToFirst()){
                    curDate = cursor.getLong(cursor.getColumnIndex("curDate"));
                    SdkLogger.verbose(TAG, "curDate="+curDate);
                }
                cursor.close();
                db.close();
                // A query that succeeds, whether or not it found a row, ends the loop at once
                // without sleeping.
                break;
            }catch (Exception e) {
                SdkLogger.logException(TAG, e);
                if(db != null && db.isOpen()){db.close();}
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                SdkLogger.logException(TAG, e);
            }
            SdkLogger.verbose(TAG, "Retry:" + count);
            ++count;
        }
        SdkLogger.verbose(TAG, "ID=" + id + ", curDate=" + curDate);
        return curDate;
    }
    
    /**
     * Upsert by ID: the update runs first, and the insert only when no row matched. Both happen in
     * one transaction, so they commit together. Unlike getCurDate there is no retry; SQLite and
     * state errors are logged and the change is rolled back.
     */
    public static void setCurDate(Context context,int shopId,long curDate){       
        net.sqlcipher.database.SQLiteOpenHelper dbHelper = new WifiDbHelper(context);
        SQLiteDatabase db = null;
        ContentValues values = new ContentValues();
        values.put("ID", shopId);
        values.put("curDate", curDate);  
        SdkLogger.verbose(TAG, "setCurDate");
        SdkLogger.verbose(TAG, "shopId=" + shopId + ", curDate=" + curDate);
        try {
            db = dbHelper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));
            db.beginTransaction();
            long number = db.update("message_table", values,
                    "ID=?", new String[] { String.valueOf(shopId) });
            SdkLogger.verbose(TAG, "update:" + number);
            if (number < 1){
                long id = db.insert("message_table", null, values);
                SdkLogger.verbose(TAG, "insert:" + id);
            }
            db.setTransactionSuccessful();
        }catch (SQLiteException sqle) {
            SdkLogger.logException(TAG, sqle);
        }catch (IllegalStateException ise) {
            SdkLogger.logException(TAG, ise);
        }
        if(db != null && db.inTransaction()){db.endTransaction();}
        if(db != null && db.isOpen()){db.close();}
    }
 
}
