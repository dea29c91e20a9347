package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import jp.co.ralnolor.NttO2oSdk.data.UserInfo;

/**
 * NttO2oRegistクラス
 */
public class NttO2oRegist {

	/**
	 * @private
	 */
	private NttO2oRegist(){}

	/**
	 * ユーザー情報を取得し、リスナーに返す
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param listener : コールバック
	 */
	public static void getUserParams(Context context, GetUserInfoResultListener listener) {
		LogDataManager manager = new LogDataManager(context);
		manager.fetchUserInfo(listener);
	}

	/**
	 * ユーザー情報を登録し、リスナーに返す
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param userInfo : ユーザ情報
	 * @param listener : コールバック
	 */
	public static void putUserParams(Context context, UserInfo userInfo, PutUserInfoResultListener listener){
		LogDataManager manager = new LogDataManager(context);
		manager.updateUserInfo(userInfo, listener);
	}

	/**
	 * 属性登録画面を起動する
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param aClass : プロファイル入力画面のクラス(ユーザー指定必須)
	 */
	public static void sendAttribute(Context context, Class<?> aClass){

		// A null class does nothing: no activity starts and no error is reported.
		if (aClass != null){
			Intent intent = new Intent();
			intent.setClass(context, aClass);
			// NEW_TASK is needed because the context may not be an Activity; CLEAR_TOP reuses an
			// existing instance of the screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle extras = new Bundle();
			// 現在の時刻を設定
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			String sendTime = sdf.format(new Date());
			// upd is the local time as yyyyMMddHHmmss, for example 20240105093000; it is appended
			// last after the registration parameters.
			extras.putString("regist_url", log_Servers.USER_INFO_PAGE_URL + "?" + log_Servers.buildLogParams(context) + "&upd=" + sendTime);
			intent.putExtras(extras);
			context.startActivity(intent);
		}
	}

	/**
	 * presetIDに紐付く情報をPassportSDKに設定
	 * @param context
	 * @param presetIds
	 */
	public static void setUserParamsToPPSDK(Context context, Map<String, String> presetIds){
		LogDataManager manager = new LogDataManager(context);
		manager.applyPresetValues(presetIds);
	}

	/**
	 * ユーザー情報取得リスナー
	 */
	public interface GetUserInfoResultListener {

		/**
		 * ユーザー情報取得開始
		 */
		abstract public void onStart() ;

		/**
		 * ユーザー情報取得成功
		 *
		 * @param userInfo : ユーザー情報
		 */
		abstract public void onSuccess(Map<String, String> userInfo);

		/**
		 * ユーザー情報取得失敗
		 *
		 * @param errCd : エラーコード
		 * @param errMessage : エラーメッセージ
		 * @param e : エラー詳細
		 */
		abstract public void onFailed(String errCd, String errMessage, Throwable e);
	}

	/**
	 * ユーザー情報登録リスナー
	 */
	public interface PutUserInfoResultListener {

		/**
		 * ユーザー情報登録開始
		 */
		abstract public void onStart() ;

		/**
		 * ユーザー情報登録成功
		 */
		abstract public void onSuccess();

		/**
		 * ユーザー情報登録失敗
		 *
		 * @param errCd : エラーコード
		 * @param errMessage : エラーメッセージ
		 * @param e : エラー詳細
		 */
		abstract public void onFailed(String errCd, String errMessage, Throwable e);
	}
}
