/*
 * Sends the KPI rows stored in the encrypted log database to each configured log server on a
 * repeating Timer, and also offers a one-shot ID registration GET. startTimer schedules
 * LogSendTask to run at once and then at the interval read from SdkPreferences. Each run batches
 * the rows not yet flagged for a server into one quoted-string array and POSTs it with the common
 * parameters from log_Servers. On an "ok" reply it marks those rows as sent for that server, and
 * at the end it deletes rows flagged for all three servers. The singleton holds the Timer and the
 * sending flag shared by all runs.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リモートログ送信.
 *
 */
class log_LogSender {

	private static String TAG = "LogSender";

	static final int DAY_MILLIS = 24 * 60 * 60 * 1000;

	/**
	 * Created lazily by getInstance and kept for the life of the process; only the context from
	 * the first call is stored, and later calls' contexts are ignored.
	 */
	private static log_LogSender instance = null;

	private Context context;
	private Timer timer;
	/**
	 * True while a run is in progress; a run that starts while it is set returns at once, so two
	 * runs do not send the same rows.
	 */
	private boolean sending = false;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	private log_LogSender(Context context) {
		this.context = context;
	}

	/**
	 * 自動ログ送信クラスを取得する.<br />
	 *
	 * @param context コンテキスト
	 * @return 自動ログ送信クラス instance
	 */
	public static log_LogSender getInstance(Context context) {
		if (instance == null) {
			instance = new log_LogSender(context);
		}
		return instance;
	}

	/**
	 * タイマー削除.
	 */
	public void stopTimer() {
		// Cancelling stops future runs but keeps the field; startTimer later replaces it, because
		// a cancelled Timer cannot schedule again.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * ログ送信間隔のセット
	 *
	 * @param millis 送信間隔（ミリ秒）
	 */
	public void setSendInterval(long millis) {
		// Only stores the value; the running Timer keeps its old period until startTimer schedules
		// again.
		SdkPreferences.setInterval(context, millis);
	}

	/**
	 * ログ送信（即時）.
	 * <p>
	 * ログDBのデータを送信サーバ別に、まとめて送信する。<br />
	 * 送信に失敗した行データは残されて、次の送信タイミングで再度送信される。<br />
	 * 全ての送信サーバへの送信が済んだ行データはデータベースから削除される。
	 * </p>
	 */
	private class LogSendTask extends TimerTask {
		@Override
		public synchronized void run() {
			SdkLogger.verbose(TAG, "ログ送信");
			if (sending) {
				SdkLogger.verbose(TAG, "ログ送信中");
				return;
			}

			// Returns before sending is set, so a missing server list never leaves the flag stuck
			// at true.
			String[] urls = SdkPreferences.getLogServers(context);
			if (urls == null) {
				SdkLogger.error(TAG, "送信サーバが設定されていません。");
				return;
			}
			sending = true;
			SQLiteDatabase db = null;
			try {
				db = (new LogDataOpenHelper(context)).getWritableDatabase(NttO2oUtil.getDatabaseKey(context));

				String uuid = SdkPreferences.getID(context);

				// Index i picks both the URL and the flag column ServerUrl{i}, so array order must
				// match the columns; with urls {A, B, C}, the rows for B are those whose
				// ServerUrl1 is 0.
				for (int i = 0; i < urls.length; i++) {
					Cursor cursor = db.rawQuery(
							"select rowid as log_rowid, * from kpi_table where " + LogDataOpenHelper.KPI_SERVER_URL + i + "='0' order by EventTime;",
							null);
					if (cursor != null && cursor.getCount() > 0) {
						if (cursor.moveToFirst()) {
							StringBuffer buffer = new StringBuffer("[");
							// Tracks the largest rowid in the batch; the later update flags every
							// row up to it. Example: rows 3, 5 and 9 give lastRowId 9, and "rowid
							// <= 9" marks all three.
							long lastRowId = 0;
							do {
								lastRowId = Math.max(lastRowId, cursor.getLong(cursor.getColumnIndex("log_rowid")));
								KpiData kpiData = new KpiData();
								kpiData.typeId = cursor
										.getInt(cursor.getColumnIndex(
												LogDataOpenHelper.KPI_ID)
										);
								kpiData.eventTime = cursor.getString(
										cursor.getColumnIndex(
												LogDataOpenHelper.KPI_EVENT_TIME)
								);
								kpiData.code = cursor.getString(
										cursor.getColumnIndex(
												LogDataOpenHelper.KPI_CODE)
								);
								kpiData.logData = cursor.getString(
										cursor.getColumnIndex(
												LogDataOpenHelper.KPI_LOG_DATA)
								);
								kpiData.ppData = cursor.getString(
										cursor.getColumnIndex(
												LogDataOpenHelper.KPI_PP_DATA)
								);

								// Each row becomes eventTime,code,uuid,osType,logData,ppData
								// without escaping, and a null column is written as the text null.
								StringBuilder sb = new StringBuilder();
								sb.append(kpiData.eventTime);
								sb.append(",");
								sb.append(kpiData.code);
								sb.append(",");
								sb.append(uuid);
								sb.append(",");
								sb.append(SdkPreferences.osType);
								sb.append(",");
								sb.append(kpiData.logData);
								sb.append(",");
								sb.append(kpiData.ppData);
								String row = sb.toString();
								buffer.append("\"");
								buffer.append(row);
								buffer.append("\",");
							} while (cursor.moveToNext());
							// カーソルを閉じる.
							cursor.close();

							// Removes the comma after the last quoted row; the cursor held at
							// least one row, so the buffer ends with one. Example: ["a","b",]
							// becomes ["a","b"].
							buffer.deleteCharAt(buffer.length() - 1);
							buffer.append("]");

							SdkLogger.debug("", buffer.toString());

							// ログ送信.
							ContentValues updateValues;
							// An empty URL slot counts as delivered: its flags go to 1 without any
							// request, so those rows can still reach the all-sent delete.
							if (HttpUtil.isNullOrEmpty(urls[i])) {
								SdkLogger.verbose(TAG, "[" + i + "]URL未設定");

								updateValues = new ContentValues();
								updateValues.put(LogDataOpenHelper.KPI_SERVER_URL + i, 1);
							} else {
								String logData = buffer.toString();
								Map<String, String> params = log_Servers.buildLogParamMap(context);
								params.put("LogData", logData);
								String json = HttpUtil.executePostForm(new HttpPost(urls[i]),
										params);

								SdkLogger.verbose(TAG,
										"[" + i + "]ログ送信URL：" + urls[i]);
								SdkLogger.verbose(TAG,
										"[" + i + "]ログ送信JSON：" + json);

								// On a network failure or a non-ok result, continue skips the flag
								// update, so the rows stay at 0 for the next run while the
								// remaining servers are still tried.
								if (json == null) {
									// 通信エラー
									continue;
								}
								JSONObject jsonObject = new JSONObject(json);
								// get throws JSONException when "result" is absent; the outer
								// catch then ends the loop for every remaining server.
								if (!jsonObject.get("result").equals("ok")) {
									// ログ送信失敗
									SdkLogger.verbose(TAG,
											jsonObject.getString("result"));
									continue;
								}
								// ログ送信成功
								SdkLogger.verbose(TAG, "[" + i + "]ログ送信成功");

								updateValues = new ContentValues();
								updateValues.put(LogDataOpenHelper.KPI_SERVER_URL + i, 1);
							}
							// 送信成功フラグ更新
							db.update(LogDataOpenHelper.KPI_TABLE,
									updateValues,
									"rowid <= ?", new String[]{String.valueOf(lastRowId)});
						} else {
							cursor.close();
						}
					} else {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				// 全て送信成功していたら削除
				db.delete(LogDataOpenHelper.KPI_TABLE, LogDataOpenHelper.KPI_SERVER_URL
						+ "0='1' and " + LogDataOpenHelper.KPI_SERVER_URL
						+ "1='1' and " + LogDataOpenHelper.KPI_SERVER_URL
						+ "2='1'", null);
			} catch (Exception ex) {
				// Any exception, such as a parse error or a query on a flag column that does not
				// exist, ends the whole run. Flags already set for earlier servers stay set.
				SdkLogger.logException(TAG, ex);
			}
			if (db != null && db.isOpen()) {
				// コネクションを閉じる.
				db.close();
			}
			// Cleared after the database is closed on both the success and exception paths, so the
			// next run can proceed.
			sending = false;
			if (!SdkPreferences.isAutoSend(context)) {
				// 自動送信が無効ならば、タイマーを停止する。
				if (timer != null) {
					timer.cancel();
				}
			}
		}
	}

	/**
	 * ログ送信開始.
	 *
	 * @return 0
	 */
	public int startTimer() {
		// Cancels any earlier Timer so that only one schedule is active.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// Timer.schedule throws IllegalArgumentException when the period from getInterval is zero
		// or negative; a delay of 0 runs the first send at once.
		timer.schedule(new LogSendTask(), 0, SdkPreferences.getInterval(context));
		return 0;
	}

	/**
	 * ID登録リスナー
	 *
	 */
	public interface RegistIDlistener {
		void onSuccess();

		void onError(String errCode, String message, Throwable t);
	}

	/**
	 * ID登録（即時）.
	 *
	 * @param context Context
	 * @param encParams URLに付加するパラメータ
	 * @param listener RegistIDlistener
	 */
	public void requestLogSend(final Context context, String encParams,
							   final log_LogSender.RegistIDlistener listener) {
		// encParams is appended straight after the URL, so the caller must pass a query part that
		// is already encoded.
		String url = log_Servers.REGIST_ID_URL + encParams;
		HttpGet get = new HttpGet(url);

		// Runs synchronously on the caller's thread, blocking it for up to 10000 ms.
		String json = HttpUtil.executeWithTimeout(get, 10000);

		SdkLogger.verbose(TAG, "ログ送信JSON：" + json);

		if (json != null) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				if (jsonObject.get("result").equals("ok")) {
					// ログ送信成功
					SdkLogger.verbose(TAG, "ログ送信成功");
					if (listener != null) {
						listener.onSuccess();
					}
				} else {
					// ログ送信失敗
					SdkLogger.verbose(TAG, jsonObject.getString("result"));
					// optString returns an empty string when the key is missing, so the listener
					// gets "" rather than null.
					String errCode = jsonObject.optString("errCode");
					String errMessage = jsonObject.optString("errMessage");
					if (listener != null) {
						listener.onError(errCode, errMessage, null);
					}
				}
			} catch (JSONException e) {
				if (listener != null) {
					// This also covers a reply with no "result" key, because get throws for an
					// absent key.
					listener.onError("", "JSONException", e);
				}
			}
		} else {
			if (listener != null) {
				listener.onError("", "JSON=null", null);
			}
		}
	}


}
