/*
 * Gives the device a generated ID and uploads it. setID creates a random UUID when no ID is
 * stored, then saves the UUID, the business code and the combined ID. sendID reads these values
 * back from SdkPreferences and posts them on a background thread, retrying once. setID also starts
 * a repeating notification when the server mode is not 0. notifyTimer, notifyTask and notifyCount
 * are static, so every caller in the process shares one countdown.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * NttO2oUseridクラス
 */
public class NttO2oUserid {
	private static Timer notifyTimer = null;
	private static int notifyCount = 0;
	private static TimerTask notifyTask = null;

	/**
	 * @private
	 */
	private NttO2oUserid(){}

	/**
	 * テスト中のアラートを出すためのタイマーをスタートする
	 *
	 * @param context : アプリケーションコンテキスト
	 */
	private static void startNotificationTimer(final Context context){
		// productionの時には出さない
		if(log_Servers.getServerMode() != 0){
			// The task is built only once and stays stored until its own countdown cancels it, so
			// repeated setID calls reuse it rather than stacking new tasks.
			if(notifyTask == null){
				notifyTask = new TimerTask() {
					public void run() {
						// notifyCount starts at 12 and drops by one per run. Runs at counts 12
						// down to 2 post 11 notifications, at minutes 0, 5, and so on up to 50.
						// The run at count 1, at minute 55, tears down the task and the timer
						// instead of posting.
						if(notifyCount == 1){
							notifyTask.cancel();
							notifyTask = null;
							notifyTimer.cancel();
							notifyTimer = null;
							return;
						}
						// The small icon is looked up by resource name in the host app's package,
						// so the host app supplies it.
						int id = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
						Notification notification = new NotificationCompat.Builder(context)
										.setContentText("現在、STGもしくはDEV向きのSDKを利用しています。")
										.setWhen(System.currentTimeMillis())
										.setDefaults(3)
										.setAutoCancel(true)
										.setSmallIcon(id)
										.build();
						NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						manager.notify(String.valueOf(id), id, notification);
						notifyCount--;
					}
				};
			}
			// A null timer means no countdown is running. Only then is the count reset and the
			// task scheduled: immediately, then every 5 minutes.
			if(notifyTimer == null){
				notifyTimer = new Timer();
				notifyCount = 12; // 1時間
				notifyTimer.schedule(notifyTask, 0, 1000 * 60 * 5);
			}
		}
	}

	/**
	 * IDをクリアする
	 *
	 * @param context : アプリケーションコンテキスト
	 */
	public static void delID(Context context){
		// Only the UUID and the combined ID are cleared; the business code stays stored. The next
		// setID call checks the stored ID again to decide whether to generate a new pair.
		SdkPreferences.setUUID(context, null);
		SdkPreferences.setID(context, null);
	}

	/**
	 * BusinessCodeを取得する
	 *
	 * @param context : アプリケーションコンテキスト
	 *
	 * @return BusinessCode
	 */
	public static String getBusinessCode(Context context){
		return SdkPreferences.getBusinessCode(context);
	}
	
	/**
	 * IDを取得する
	 *
	 * @param context : アプリケーションコンテキスト
	 *
	 * @return ID
	 */
	public static String getID(Context context){
		return SdkPreferences.getID(context);
	}
	
	/**
	 * UUIDを取得する
	 *
	 * @param context : アプリケーションコンテキスト
	 *
	 * @return UUID
	 */
	public static String getUUID(Context context){
		return SdkPreferences.getUUID(context);
	}

	/**
	 * IDを送信
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param listener : コールバック
	 */
	public static void sendID(Context context, final ResultListener listener){
		String id = SdkPreferences.getUUID(context);
		// With no stored UUID the method returns before any request is made, and the listener gets
		// neither callback.
		if(HttpUtil.isNullOrEmpty(id) == true){
			return;
		}
		
		// 必要情報の取得
		String orgId = SdkPreferences.getBusinessCode(context);
		String osType = SdkPreferences.osType;
		String osVer = SdkPreferences.getOsVersion();
		String appVer = SdkPreferences.getAppVersion(context);
		String dNm = SdkPreferences.getDeviceName();

		// 現在の時刻を設定
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// The timestamp is 14 digits in yyyyMMddHHmmss form, for example 20240131235959.
		String sendTime = sdf.format(new Date());

		// データの設定
		final StringBuffer params = new StringBuffer()
											.append("?UUID=" + SdkPreferences.getUUID(context))				// UUID
											.append("&ORGID=" + orgId)				// 企業コード
											.append("&appVer=" + appVer)				// アプリのバージョン
											.append("&dNm=" + dNm)					// デバイス名
											.append("&osType=" + osType)				// OSの種別
											.append("&osVer=" + osVer)				// OSバージョン
											.append("&upd=" + sendTime)				// 登録日時
											.append("&authKey=" + SdkPreferences.getAuthKey(context));	// 認証コード
		// データの送信
		new Thread(new Runnable() {
			@Override
			public void run() {
				// At most two attempts are made. A first error sleeps 5 seconds on the thread that
				// delivered onError, then sends the same query string again. A second error goes
				// to OnFailed. Either success reports the stored ID read at that moment, not the
				// UUID that was sent.
				final log_LogSender sender = log_LogSender.getInstance(context);
				sender.requestLogSend(context, params.toString(), new log_LogSender.RegistIDlistener(){

					@Override
					public void onSuccess() {
						// 成功
						if(listener != null){
								listener.OnSuccess(SdkPreferences.getID(context));
						}
					}

					@Override
					public void onError(String errCd, String errMessage,
							Throwable e) {
						// リトライする
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e1) {
							SdkLogger.logException("", e1);
						}

						sender.requestLogSend(context, params.toString(), new log_LogSender.RegistIDlistener(){

							@Override
							public void onSuccess() {
								// 成功
								if(listener != null){
									listener.OnSuccess(SdkPreferences.getID(context));
								}
							}

							@Override
							public void onError(String errCd, String errMessage,
									Throwable e) {
								// 失敗の場合失敗を返す
								if(listener != null){
									listener.OnFailed(errCd, errMessage, e);
								}
							}

						});
					}

				});

			}
		}).start();
	}

	/**
	 * ID設定モジュール
	 *
	 * @param context : アプリケーションコンテキスト
	 * @param businessCode : ビジネスコード
	 */
	public static void setID(Context context, String businessCode){

		startNotificationTimer(context);

		String id = SdkPreferences.getID(context);
		if(HttpUtil.isNullOrEmpty(id) == true){
			// An ID is generated only when none is stored. Otherwise the businessCode argument is
			// ignored and the stored code is kept.
			UUID uuid = UUID.randomUUID();
			SdkPreferences.setUUID(context, uuid.toString());
			SdkPreferences.setBusinessCode(context, businessCode);

			// The ID is the UUID text, then "@", then the business code read back from
			// preferences, for example "<uuid>@ABC".
			StringBuffer sb = new StringBuffer(uuid.toString()).append("@").append(SdkPreferences.getBusinessCode(context));
			SdkPreferences.setID(context, sb.toString());
		}
	}

	/**
	 * 結果取得のためのリスナー
	 */
	public interface ResultListener {

		/**
		 * IDアップロード成功
		 *
		 * @param id : ID
		 */
		abstract void OnSuccess(String id);

		/**
		 * IDアップロード失敗
		 *
		 * @param errCd : エラーコード
		 * @param errMessage : エラーメッセージ
		 * @param e : エラー詳細
		 */
		abstract void OnFailed(String errCd, String errMessage, Throwable e);
	}
}
