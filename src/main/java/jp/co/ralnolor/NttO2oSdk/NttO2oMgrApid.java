package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;
import jp.co.ralnolor.NttO2oSdk.data.LocationInfo;

/**
 * NttO2o APID操作クラス
 */
public class NttO2oMgrApid {

	/**
	 * @private
	 */
	private NttO2oMgrApid(){}

	/**
	 * ShopIDからロケーション情報を取得
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param shopId : shop_id
	 * @param listener : コールバック
	 */
	static void getLocationFromShopId(Context context, String shopId, LocationResultListner listener){
		ApidDataManager mgr = new ApidDataManager(context);
		// The first argument selects the lookup column; "ShopId", "APID", "BSSID" and "SSID" are
		// the keys used in this class.
		mgr.loadLocations("ShopId", shopId, listener);
	}

	/**
	 * APIDリストをDBから削除
	 *
	 * @param context : アプリケーションコンテキスト
	 */
	public static void deleteApidListFromDB(Context context){
		ApidDataManager mgr = new ApidDataManager(context);
		// The list date is cleared only when clearApidTable returns 0; any other return leaves it
		// as it was.
		if(mgr.clearApidTable() == 0){
			SdkPreferences.setLastDataUpdateDate(context, "");
		}
	}
	
	/**
	 * APIDリストをDBから取得
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param listener : コールバック
	 */
	public static void getApidListFromDB(Context context, DBResultListner listener){
		ApidDataManager mgr = new ApidDataManager(context);
		// The query is built on the calling thread and run by loadApids, which hands its result
		// to the listener.
		mgr.loadApids(mgr.buildScanQuery("ALL"), listener);
	}

	/**
	 * APIDリストをネットワークから取得
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param listener : コールバック
	 */
	public static void getApidListFromNetwork(Context context, NetworkDataListner listener){
		NetworkDataManager.getInstance(context).syncApidData(listener);
	}

	/**
	 * DBから接続したシステムのBSSIDを持つAPIDを取得
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param listener : コールバック
	 */
	public static void getConnectionBssid(Context context, DBResultListner listener) {
		ApidDataManager mgr = new ApidDataManager(context);
		mgr.loadApids(mgr.buildScanQuery("BSSID"), listener);
	}

	/**
	 * DBから接続したシステムのESSIDを持つAPIDを取得
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param listener : コールバック
	 */
	public static void getConnectionEssid(Context context, DBResultListner listener) {
		ApidDataManager mgr = new ApidDataManager(context);
		mgr.loadApids(mgr.buildScanQuery("SSID"), listener);
	}

	/**
	 * ID存在確認モジュール
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param id : ID
	
	 *  @return : true=登録済
	 */
	public static boolean getIdfromApid(Context context, String id) {
    	ApidInfo[] rets = ApidDataManager.getApidsByNttShopId(context, id);
    	// Both a null result and an empty array count as not registered.
    	if(rets == null || rets.length <= 0){
    		return false;
    	}else{
    		return true;
    	}
	}

	/**
	 * DBからAPIDで検索したロケーション情報を取得
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param apid : apid
	 * @param listener : コールバック
	 */
	public static void getLocationFromApId(Context context, String apid, LocationResultListner listener) {
		ApidDataManager mgr = new ApidDataManager(context);
		mgr.loadLocations("APID", apid, listener);
	}

	/**
	 * DBからBSSIDで検索したロケーション情報を取得
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param bssid : bssid
	 * @param listener : コールバック
	 */
	public static void getLocationFromBssId(Context context, String bssid, LocationResultListner listener) {
		ApidDataManager mgr = new ApidDataManager(context);
		mgr.loadLocations("BSSID", bssid, listener);
	}

	/**
	 * DBからESSIDで検索したロケーション情報を取得
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param essid : essid
	 * @param listener : コールバック
	 */
	public static void getLocationFromSsId(Context context, String essid, LocationResultListner listener) {
		ApidDataManager mgr = new ApidDataManager(context);
		mgr.loadLocations("SSID", essid, listener);
	}

	/**
	 * ネットワークから取得結果を返すためのリスナー
	 */
	public interface NetworkDataListner {

		/**
		 * APIDリスト取得開始
		 */
		abstract void OnStart();

		/**
		 * 処理完了
		 *
		 * @param addList : APID一覧
		 */
		abstract void OnSuccess(ApidInfo[] addList);

		/**
		 * リスト取得に失敗
		 *
		 * @param e : 詳細情報
		 */
		abstract void OnFailure(Throwable e);
	}

	/**
	 * DBから取得結果を返すためのリスナー
	 */
	public interface DBResultListner {

		/**
		 * 処理完了
		 *
		 * @param rets : APID一覧
		 */
		abstract void OnSuccess(ApidInfo[] rets);

		/**
		 * リスト取得に失敗
		 *
		 * @param e : 詳細情報
		 */
		abstract void OnFailure(Throwable e);
	}

	/**
	 * ロケーション取得結果を返すためのリスナー
	 */
	public interface LocationResultListner {

		/**
		 * 処理完了
		 *
		 * @param rets : ロケーション一覧
		 */
		abstract void OnSuccess(LocationInfo[] rets);

		/**
		 * ロケーション取得に失敗
		 *
		 * @param e : 詳細情報
		 */
		abstract void OnFailure(Throwable e);
	}
}
