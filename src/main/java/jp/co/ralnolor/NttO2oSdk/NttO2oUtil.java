/*
 * Loads the SDK's native library, which supplies the string coding, the database key and a server
 * URL suffix. initialize migrates data written by SDK versions before 2.0.0. For each SQLCipher
 * database it tries to open the file with the key, and if that fails it converts the plain file
 * into an encrypted one. It then rewrites stored log server URLs and saves the current version
 * string, so the migration runs only once per install.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * NttO2oUtilクラス
 */
public class NttO2oUtil {

	private static final String sdkVersion = "2.0.0";

	/**
	 * 暗号化解除
	 *
	 * @param enc : 暗号化された文字列
	 * 
	 * @return 複合文字列
	 */
	native static String decodeString(String enc);

	/**
	 * 暗号化
	 *
	 * @param pln : 文字列
	 * 
	 * @return 暗号文字列
	 */
	native static String encodeString(String pln);

	/**
	 * DBのキーの取得
	 *
	 * @param context : アプリケーションコンテキスト
	 * 
	 * @return DBのキー
	 */
	native static String getKey(Context context);

	/**
	 * 置き換え対象のサーバURLの末尾を取得
	 *
	 * @return サーバURLの末尾
	 */
	native static String getPh1Api();


	static {
		// The static block loads the library before any native method can run. If loading fails,
		// this class cannot be initialized.
		System.loadLibrary("NttO2oSdk");
	}

	/**
	 * SQLcipher用のキー出力
	 *
	 * @param context : アプリケーションコンテキスト
	 * 
	 * @return キー
	 */
	static String getDatabaseKey (Context context) {
		// getKey runs only after SQLCipher's libraries are loaded.
		SQLiteDatabase.loadLibs(context);

		return getKey(context);
	}

	/**
	 * 暗号化されていないDBを暗号化する
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param path : 暗号化前DBの名前
	 * @param key : 暗号化設定したいキー
	 */
	static void rekeyDatabase(Context context, String path, String key) throws IOException {
		File db = context.getDatabasePath(path);
		if(db.exists() == false){
			return;
		}

		// 一時ファイルはキャッシュ領域に作成
		File newdb = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());

		// The database is copied into an encrypted temp file in the cache directory using
		// sqlcipher_export. The temp file then replaces the original file.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);

		String createsql = String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", newdb.getAbsolutePath(), key);
		database.rawExecSQL(createsql);
		database.rawExecSQL("SELECT sqlcipher_export('encrypted')");
		database.rawExecSQL("DETACH DATABASE encrypted;");
		
		// The version read from the old file is written into the new file, so the open helper's
		// version check sees the same schema version afterwards.
		int version = database.getVersion();
		
		
		database.close();
		
		database = SQLiteDatabase.openDatabase(newdb.getAbsolutePath(),
                key, null, SQLiteDatabase.OPEN_READWRITE);
		database.setVersion(version);
		database.close();

		db.delete();
		newdb.renameTo(db);
	}

	/**
	 * ログ送信サーバURLを設定
	 *
	 * @param context : アプリケーションコンテキスト
	 */
	private static void replaceDefaultServers(Context context) {

		String[] servers = SdkPreferences.getLogServers(context);
		if(servers == null){
			return;
		}

		String pass = getPh1Api();

		for(int i = 0; i < servers.length; i++){
			if(servers[i] == null){
				continue;
			}

			// Only non-null entries that end with the suffix from the native library are swapped
			// for PUT_LOG_URL; all other entries are kept as they are.
			if(servers[i].endsWith(pass)){
				servers[i] = log_Servers.PUT_LOG_URL;
			}
		}

		// Entries 0 to 2 are written back through the same setters that the public API uses.
		NttO2oKpi.setLogServers(context, servers[0], servers[1], servers[2]);
	}

	/**
	 * プリセット設定可否取得
	 *
	 * @param context : アプリケーションコンテキスト
	 */
	public static boolean getPresetFlg(Context context) {
		return SdkPreferences.isPresetFlag(context);
	}

	/**
	 * SDKバージョン取得
	 *
	 * @return バージョン
	 */
	public static String getSDKVersion(){
		return sdkVersion;
	}

	/**
	 * SDKの初期化を行う
	 *
	 * @param context : アプリケーションコンテキスト
	 */
	public static void initialize(Context context){
		// DBの呼び出し(ここでライブラリのロードが走る)
		SQLiteDatabase.loadLibs(context);
		
		SdkLogger.loadLogEnabled(context);
		
		String libVerStr = SdkPreferences.getSavedSdkVersion(context);
		// When no version is saved, the value 100 is used, so the install counts as older than
		// 2.0.0. Dots are then stripped from any saved version: "1.5.2" becomes 152 and migrates,
		// while "2.0.0" becomes 200 and skips migration.
		int libVer = 100;
		if(libVerStr != null){
			libVerStr = libVerStr.replace(".", "");
			libVer = Integer.parseInt(libVerStr);
		}
		// 2.0.0未満のバージョンの場合
		if(libVer < 200){
			// 暗号化を終わらせる
			try{
				WifiDbHelper wifidb = new WifiDbHelper(context);
				wifidb.getWritableDatabase(getDatabaseKey(context));
				wifidb.close();	
			}catch(Exception e){
				// 失敗した場合は暗号化DBに変換する
				SdkLogger.logException("NttO2oUtil.initialize", e);
				// The saved list update date is reset before the wifi database is converted.
				SdkPreferences.setLastDataUpdateDate(context, null);
				try{
					rekeyDatabase(context,
							"wifi.db",
							getDatabaseKey(context));				}catch(IOException e1){
					SdkLogger.logException("NttO2oUtil.initialize", e1);
				}
			}
			
			try{
				LogDataOpenHelper log = new LogDataOpenHelper(context);
				log.getWritableDatabase(getDatabaseKey(context));
				log.close();
			}catch(Exception e){
				SdkLogger.logException("NttO2oUtil.initialize", e);
				// 失敗した場合は暗号化DBに変換する
				try{
					rekeyDatabase(context,
							"log.db",
							getDatabaseKey(context));				}catch(IOException e1){
					SdkLogger.logException("NttO2oUtil.initialize", e1);
				}				
			}
			replaceDefaultServers(context);
		}
		// The current version is saved even if a conversion failed, so the migration is not tried
		// again on later starts.
		SdkPreferences.setSavedSdkVersion(context, sdkVersion);
	}	
	
	/**
	 * プリセット設定可否設定
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param enable : true=可
	 */
	public static void setPresetFlg(Context context, boolean enable){
		SdkPreferences.setPresetFlg(context, enable);
	}
}
