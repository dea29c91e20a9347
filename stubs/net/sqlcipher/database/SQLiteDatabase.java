// Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteDatabase): its native code
// can't load on the JVM, so each call hands on to android.database.sqlite. The key is accepted
// and not applied: databases are stored unencrypted.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static void loadLibs(Context context) {
        // nothing to load: android.database.sqlite does the work
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        // The factory is dropped too, so cursors are always plain android.database.sqlite ones.
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) { return db.rawQuery(sql, selectionArgs); }
    public void execSQL(String sql) { db.execSQL(sql); }
    public void rawExecSQL(String sql) { db.execSQL(sql); }
    public long insert(String table, String nullColumnHack, ContentValues values) { return db.insert(table, nullColumnHack, values); }
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) { return db.update(table, values, whereClause, whereArgs); }
    public int delete(String table, String whereClause, String[] whereArgs) { return db.delete(table, whereClause, whereArgs); }
    public void beginTransaction() { db.beginTransaction(); }
    public void setTransactionSuccessful() { db.setTransactionSuccessful(); }
    public boolean inTransaction() { return db.inTransaction(); }
    public void endTransaction() { db.endTransaction(); }
    public int getVersion() { return db.getVersion(); }
    public void setVersion(int version) { db.setVersion(version); }
    public boolean isOpen() { return db.isOpen(); }
    public void close() { db.close(); }
}
