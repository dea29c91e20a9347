/*
 * Keeps a local SQLCipher table of access points (apid_table) in step with server data, copies
 * those entries into the device's Wi-Fi configuration, and fetches per-shop messages that it shows
 * as dialogs. syncApidData runs on an AsyncTask. It fetches deletions and then additions since the
 * stored last-update time and writes each set in its own transaction. It then rebuilds the saved
 * SSID list through refreshSsidList and, when the preset flag is set, removes the deleted networks
 * and calls registerNetworks. The static Wi-Fi methods choose entries by isRun (getApidsInScan or
 * getApidsNotInScan). State shared through the singleton includes the SSID lists that
 * toContentValues fills, deletedApids, apidInfos and failedSsids.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NetworkDataManager {
	private static String TAG = "NetworkDataManager";

	/**
	 * Produces the 14-digit year-to-seconds stamp used for the "upd" query parameter and for the
	 * stored last-update value, formatted in the device's default locale and time zone.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
	
	private Context context;
	private NttO2oMgrApid.NetworkDataListner listener;
	private Handler handler;
	/**
	 * Holds the SSIDs of parsed records whose isFletsPortal is 1, without duplicates. It is null
	 * until toContentValues first runs and is never cleared here, so it keeps growing across syncs
	 * for as long as the singleton lives.
	 */
	private ArrayList<String> fletsPortalSsids;
	/**
	 * Holds the SSID of every other parsed record, including records that lack the isFletsPortal
	 * key. One SSID can appear in both lists if two records disagree about it.
	 */
	private ArrayList<String> otherSsids;
	/**
	 * Snapshot of all rows, loaded after a sync completes and passed to OnSuccess.
	 */
	private ApidInfo[] apidInfos;
	/**
	 * Rows read just before they were deleted, so their SSIDs are still known for Wi-Fi removal.
	 * The list is replaced only when the delete response carries data; otherwise it keeps the
	 * previous sync's contents.
	 */
	private ArrayList<ApidInfo> deletedApids;
	/**
	 * SSIDs that could neither be added nor matched to an existing configuration with the same
	 * password. The register methods assign a new list at the start of each call.
	 */
	private ArrayList<String> failedSsids;
	
	private static NetworkDataManager instance;
	
	/**
	 * Creates the instance lazily. The context from the first call is kept and used by every later
	 * caller.
	 */
	static NetworkDataManager getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkDataManager(context);
		}
		return instance;
	}
	
	/**
	 * new Handler() binds to the Looper of the thread that builds the instance, so the message
	 * dialogs posted from notifyMessages run on that thread.
	 */
	public NetworkDataManager(Context context) {
		this.context = context;
		handler = new Handler();
		failedSsids = new ArrayList<String>();
	}
	
	/**
	 * Maps one server record to column values. Any missing or mistyped required key throws
	 * JSONException, which is caught, and the method returns null so that the caller skips the
	 * record. The SSID is classified only after every put has succeeded, so a rejected record adds
	 * nothing to either SSID list.
	 */
	private ContentValues toContentValues(JSONObject jsonObj) {
		ContentValues contentValues = new ContentValues();
		try {
			contentValues.put("ID", jsonObj.getInt("ID"));
			contentValues.put("NTTShopID", jsonObj.getString("NTTShopID"));
			contentValues.put("Latitude", jsonObj.getDouble("Latitude"));
			contentValues.put("Longitude", jsonObj.getDouble("Longitude"));
			contentValues.put("SSID", jsonObj.getString("SSID"));
			contentValues.put("WifiSec", jsonObj.getString("WifiSec"));
			contentValues.put("WifiPass", jsonObj.getString("WifiPass"));
			contentValues.put("BSSID", jsonObj.getString("BSSID"));
			contentValues.put("Priority", jsonObj.getInt("Priority"));
			SdkLogger.verboseLog(TAG, "NTTShopID:"+jsonObj.getString("NTTShopID"), context, SdkLogger.getLogBroadcastAction(context));

			if (fletsPortalSsids == null) {
				fletsPortalSsids = new ArrayList<String>();
			}
			if (otherSsids == null) {
				otherSsids = new ArrayList<String>();
			}

			// A record counts as isFletsPortal only when the key exists and equals 1. A record
			// with the key absent, or with any other value, goes to otherSsids.
			if (jsonObj.has("isFletsPortal") && jsonObj.getInt("isFletsPortal") == 1) {
				if (!fletsPortalSsids.contains(jsonObj.getString("SSID"))){
					fletsPortalSsids.add(jsonObj.getString("SSID"));
				}
			} else {
				if (!otherSsids.contains(jsonObj.getString("SSID"))) {
					otherSsids.add(jsonObj.getString("SSID"));
				}
			}

		} catch (JSONException e) {
			SdkLogger.logException(TAG, e);
			contentValues = null;
		}
		
		return contentValues;
	}
	
	/**
	 * Returns without action unless result is "ok" and data is present. A JSONException caught
	 * partway through stops the loop, but messages already handled remain shown, stored or
	 * scheduled. Every message type is skipped when its text is empty.
	 */
	private void notifyMessages(int shopId, JSONObject jsonObj) {
		try {
			if (!jsonObj.getString("result").equals("ok") || jsonObj.isNull("data"))
				return;
			
			JSONArray msgArray = jsonObj.getJSONArray("data");
			
			for (int i = 0; i < msgArray.length(); i++) {
				JSONObject msgObj = msgArray.getJSONObject(i);
				final MessageInfo message = new MessageInfo(msgObj, shopId);
				SdkLogger.verboseLog(TAG, SdkLogger.describeMessage(message), context, SdkLogger.getLogBroadcastAction(context));

				// Type 1 is shown at once through the handler, type 2 is kept for later, and type
				// 3 is shown after a delay. Any other type is ignored.
				switch (message.msgType) {
					case 1:
						if (!HttpUtil.isNullOrEmpty(message.msgText)) {
							final Bundle b = new Bundle();
							b.putString("MsgText", message.msgText);
							b.putString("MsgUrl", message.msgUrl);
							b.putInt("isWebView", message.webViewFlag);
							b.putInt("ID", message.id);
							b.putString("messageTag", message.key);
							// Looks up the app's launcher drawable by name at runtime.
							// getIdentifier returns 0 when no drawable has that name.
							b.putInt("iconResId", context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName()));
							// Posting moves the dialog onto the Handler's thread instead of
							// whichever thread is parsing the response.
							handler.post(new Runnable() {
								@Override
								public void run() {
									SystemAlertDialog.getInstance().showPopupDialog(context, b);
								}
							});
						}
						break;
					case 2:
						if (!HttpUtil.isNullOrEmpty(message.msgText)) {
							// The stored message replaces whatever SdkPreferences held before. Only the
							// last type-2 message in the array remains.
							SdkPreferences.setPendingMessage(context, message);
						}
						break;
					case 3:
						if (!HttpUtil.isNullOrEmpty(message.msgText)) {
							// Each delayed message gets its own Timer. delayTime is in seconds,
							// and multiplying by 1000L keeps the arithmetic in long; for example,
							// 30 becomes 30000 ms.
							Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								
								@Override
								public void run() {
									// The Bundle is built when the timer fires, on the Timer's
									// thread, and is then posted to the handler.
									final Bundle b = new Bundle();
									b.putString("MsgText", message.msgText);
									b.putString("MsgUrl", message.msgUrl);
									b.putInt("isWebView", message.webViewFlag);
									b.putInt("ID", message.id);
									b.putString("messageTag", message.key);
									b.putInt("iconResId", context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName()));
									handler.post(new Runnable() {
										@Override
										public void run() {
											SystemAlertDialog.getInstance().showPopupDialog(context, b);
										}
									});
								}
							}, message.delayTime * 1000L);
						}
						break;
					default:
						break;
				}
			}	
		} catch (JSONException e) {
			return;
		}
	}

	/**
	 * Wifiの登録済みを全削除する
	 * @param context
	 */
	static void removeNetworks(Context context, boolean isRun) {
		// isRun selects entries from getApidsInScan when true and from getApidsNotInScan when
		// false. Each entry is removed by SSID. The configuration is saved only when that list is
		// non-null.
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		ApidInfo[] adps;
		if (isRun)
			adps = ApidDataManager.getApidsInScan(context);
		else
			adps = ApidDataManager.getApidsNotInScan(context);

		if (adps != null) {
			for (ApidInfo adp : adps) {
				SSIDService.removeNetWorkId(wifiMan, adp.SSID);
			}
			wifiMan.saveConfiguration();
		}
	}

	/**
	 * Works like removeNetworks but leaves configurations whose SSID exactly equals keepSsid. A
	 * null keepSsid removes every selected entry.
	 */
	static void removeRegisteredNetworks(Context context, String keepSsid, boolean isRun) {
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		ApidInfo[] adps;
		if (isRun)
			adps = ApidDataManager.getApidsInScan(context);
		else
			adps = ApidDataManager.getApidsNotInScan(context);
		if (adps != null) {
			for (ApidInfo adp : adps) {
				if (keepSsid == null || !adp.SSID.equals(keepSsid))
					SSIDService.removeNetWorkId(wifiMan, adp.SSID);
			}
			wifiMan.saveConfiguration();
		}
	}

	/**
	 * Removes an explicit list and skips null elements. syncApidData uses it for deletedApids,
	 * whose SSIDs were read before their rows were deleted.
	 */
	static void removeNetworkList(Context context, List<ApidInfo> adps) {
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if (adps != null) {
			for (ApidInfo adp : adps) {
				if (adp != null)
					SSIDService.removeNetWorkId(wifiMan, adp.SSID);
			}
			wifiMan.saveConfiguration();
		}
	}

	// WiFi自動登録を行う
	static void registerNetworks(Context context, boolean hikari, boolean other) {
		// With both flags false, the method returns before it touches Wi-Fi or the preset flag.
		if (!hikari && !other)
			return;

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// When Wi-Fi is off, the preset flag is cleared and nothing is registered. syncApidData
		// checks this flag before it removes or registers anything, so a sync run while Wi-Fi is
		// off leaves the Wi-Fi configuration unchanged.
		if (!wifiManager.isWifiEnabled()) {
			// WiFi登録リセットを行う
			SdkPreferences.setPresetFlg(context, false);
			return;
		} else {
			SdkPreferences.setPresetFlg(context, true);
		}

		NetworkDataManager mgr = NetworkDataManager.getInstance(context);
		// A fresh list per call means failures from an earlier call cannot trigger this call's
		// error broadcast.
		mgr.failedSsids = new ArrayList<String>();

		if (hikari) {
			ApidInfo[] adps = ApidDataManager.getApidsInScan(context);

			if (adps != null) {
				for (ApidInfo adp : adps) {
					SdkLogger.verbose(TAG, "光ST登録開始：" + adp.SSID);

					int netId = -1;
					// Priority chooses the last argument passed to setNetWorkId. A Priority
					// outside 1 to 3 leaves netId at -1 and goes straight to the check for an
					// existing configuration.
					switch (adp.Priority) {
					case 1:
					case 2:
						netId = SSIDService.setNetWorkId(wifiManager, adp.SSID, adp.WifiPass, adp.WifiSec, 99999);
						break;
					case 3:
						netId = SSIDService.setNetWorkId(wifiManager, adp.SSID, adp.WifiPass, adp.WifiSec, 99999);
						break;
					}

					// 登録できなかった場合、同じ設定が既に登録されているか確かめる
					if (netId == -1) {
						boolean existing = false;
						// A configured SSID is stored inside double quotes, so an entry "abc"
						// matches conf.SSID "\"abc\"". The break after the first SSID match means
						// only that configuration's password is compared.
						List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
						if (configured != null) {
							for (WifiConfiguration conf : configured) {
								if (conf.SSID.equals("\""+adp.SSID+"\"")) {
									String pass = "";
									// With WifiSec 0, or any value other than 1 and 2, pass stays
									// empty, so a match counts only when WifiPass is the empty
									// string. WifiSec 1 compares the first WEP key and WifiSec 2
									// compares the pre-shared key, each with quotes stripped.
									switch (adp.WifiSec) {
									case 0:
										break;
									case 1:
										pass = conf.wepKeys[0].replace("\"", "");
										break;
									case 2:
										pass = conf.preSharedKey.replace("\"", "");
										break;
									}

									// SSIDもパスワードも入れば登録済みとみなす
									if (pass.equals(adp.WifiPass)) {
										existing = true;
									}
									break;
								}
							}
						}
						if (existing) {
							// 0 serves only as a marker that the entry is already present. In this
							// method an existing configuration is logged but not enabled again.
							netId = 0;
						}
						if (netId == -1) {
							SdkLogger.verbose(TAG, "光ST登録失敗：" + adp.SSID + "");
							mgr.failedSsids.add(adp.SSID);
						} else {
							SdkLogger.verbose(TAG, "光ST登録済み：" + adp.SSID + "");
						}
					} else {
						SdkLogger.verbose(TAG, "光ST登録成功：" + adp.SSID + "");
						// A newly added network is enabled with false, so the platform is not
						// asked to connect to it right away.
						wifiManager.enableNetwork(netId, false);
					}
				}
			}
		}

		if (other) {
			// Entries from getApidsNotInScan use a different setNetWorkId value for each Priority
			// from 1 to 3.
			ApidInfo[] adps = ApidDataManager.getApidsNotInScan(context);

			if (adps != null) {
				for (ApidInfo adp : adps) {
					int netId = -1;
					switch (adp.Priority) {
					case 1:
						netId = SSIDService.setNetWorkId(wifiManager, adp.SSID, adp.WifiPass, adp.WifiSec, 99998);
						break;
					case 2:
						netId = SSIDService.setNetWorkId(wifiManager, adp.SSID, adp.WifiPass, adp.WifiSec, 99997);
						break;
					case 3:
						netId = SSIDService.setNetWorkId(wifiManager, adp.SSID, adp.WifiPass, adp.WifiSec, 99996);
						break;
					}

					// 登録できなかった場合、同じ設定が既に登録されているか確かめる
					if (netId == -1) {
						boolean existing = false;
						List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
						if (configured != null) {
							for (WifiConfiguration conf : configured) {
								if (conf.SSID.equals("\""+adp.SSID+"\"")) {
									String pass = "";
									switch (adp.WifiSec) {
									case 0:
										break;
									case 1:
										pass = conf.wepKeys[0].replace("\"", "");
										break;
									case 2:
										pass = conf.preSharedKey.replace("\"", "");
										break;
									}

									// SSIDもパスワードも入れば登録済みとみなす
									if (pass.equals(adp.WifiPass)) {
										existing = true;
									}
									break;
								}
							}
						}
						if (existing) {
							netId = 0;
						}
						if (netId == -1) {
							SdkLogger.verbose(TAG, "他社WiFi登録失敗：" + adp.SSID + "");
							mgr.failedSsids.add(adp.SSID);
						} else {
							SdkLogger.verbose(TAG, "他社WiFi登録済み：" + adp.SSID + "");
						}
					} else {
						SdkLogger.verbose(TAG, "他社WiFi登録成功：" + adp.SSID + "");
						wifiManager.enableNetwork(netId, false);
					}
				}		
			}
		}
		// The configuration is saved once, after both groups have been processed.
		wifiManager.saveConfiguration();
		
		// One error broadcast is sent whatever the number of failures. getFailedSsids exposes the
		// SSIDs that failed.
		if (mgr.failedSsids != null && mgr.failedSsids.size() > 0) {
			NttO2oError.sendErrorBroadcast(context, -93001);
		}
	}

		
	/**
	 * When no list is stored yet, fletsPortalSsids is saved as it is, possibly null. Otherwise the
	 * method drops SSIDs found in otherSsids, keeps only SSIDs still present in apid_table, and
	 * appends new fletsPortal SSIDs. Example: stored [A,B,C], otherSsids [B] and a table that
	 * still holds only A give [A]; fletsPortal [A,D] then yields [A,D].
	 */
	private void refreshSsidList(Context context) {
			
		// アプリで登録したssidを空にするか、更新する
		ArrayList<String> curSsids = SdkPreferences.getHikariSsids(context);			
		
		if (curSsids == null) {
			SdkPreferences.setHikariSsids(context, fletsPortalSsids);
			return;
		}

		// 保存済みのSSIDから他社WiFiのSSIDを除く
		if (otherSsids != null) {
			for (String other_ssid : otherSsids) {
				if (curSsids.contains(other_ssid)) {
					curSsids.remove(other_ssid);
				}
			}
		}
			
		ArrayList<String> renewedList = new ArrayList<String>();

		if (curSsids.size() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("select distinct SSID from apid_table");
			// Builds "'A','C'," and then drops the trailing comma with substring. The size check
			// above guarantees there is at least one comma to drop.
			StringBuffer where = new StringBuffer(" where SSID in (");
			for (int i = 0; i < curSsids.size(); i++) {
				where.append("'"+ApidDataManager.escapeSql(curSsids.get(i))+"'");
				where.append(",");
			}
			sb.append(where.substring(0, where.length() - 1)).append(")");
			sb.append(" order by Priority desc");
			
			WifiDbHelper helper = new WifiDbHelper(this.context);
			// Opens a separate read handle with the instance context, while the context parameter
			// is used for preferences.
			SQLiteDatabase db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(this.context));
			Cursor cursor = db.rawQuery(sb.toString(), null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					try {
						String ssid = cursor.getString(cursor.getColumnIndex("SSID"));
						renewedList.add(ssid);
					} catch (Exception e2) {
						SdkLogger.logException(TAG, e2);
						// In a do-while, continue jumps to the condition, so moveToNext still
						// advances past the bad row.
						continue;
					}
				} while (cursor.moveToNext());
				cursor.close();
			}
		
			// Closes the cursor in the case where moveToFirst found no rows and the close inside
			// the block was skipped.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			db.close();
		}
			
			// SSIDを元に戻す
			if (fletsPortalSsids != null) {
				for (String flets_ssid : fletsPortalSsids) {
					if (!renewedList.contains(flets_ssid)) {
						renewedList.add(flets_ssid);
					}
				}
			}
			SdkPreferences.setHikariSsids(context, renewedList);

	}
	
	/**
	 * Wifi自動接続の設定を有効にする
	 * @param context
	 * isRun 動作中かどうかで分ける
	 */
	static void enableNetworks(Context context, boolean isRun) {
		// For each entry, the method re-reads the configured networks and enables every
		// configuration whose quoted SSID matches. A null configured list returns at once and
		// skips saveConfiguration.
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		ApidInfo[] adps;
		if (isRun)
			adps = ApidDataManager.getApidsInScan(context);
		else
			adps = ApidDataManager.getApidsNotInScan(context);

		if (adps != null) {
			for (ApidInfo adp : adps) {				
				List<WifiConfiguration> configList = wifiMan.getConfiguredNetworks();
				if (configList == null) {
					return;
				}
				for (Iterator<WifiConfiguration> it = configList.iterator(); it.hasNext();) {
					final WifiConfiguration config = it.next();
					if (config.SSID.equals("\""+adp.SSID+"\"")) {
						wifiMan.enableNetwork(config.networkId, false);
					}
				}
			}
			wifiMan.saveConfiguration();
		}
	}

	/**
	 * Wifi自動接続の設定を無効にする
	 * @param context
	 * isRun 動作中かどうかで分ける
	 */
	static void disableNetworks(Context context, boolean isRun) {
		// Mirrors enableNetworks but disables the matching configurations. A null configured list
		// likewise returns without saving.
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		ApidInfo[] adps;
		if (isRun)
			adps = ApidDataManager.getApidsInScan(context);
		else
			adps = ApidDataManager.getApidsNotInScan(context);

		if (adps != null) {
			for (ApidInfo adp : adps) {				
				List<WifiConfiguration> configList = wifiMan.getConfiguredNetworks();
				if (configList == null) {
					return;
				}
				for (Iterator<WifiConfiguration> it = configList.iterator(); it.hasNext();) {
					final WifiConfiguration config = it.next();
					if (config.SSID.equals("\""+adp.SSID+"\"")) {
						wifiMan.disableNetwork(config.networkId);
					}
				}
			}
			wifiMan.saveConfiguration();
		}
	}

	/**
	 * WiFi自動登録を行う
	 * @param context Application Context
	 * @param isRun 光STを登録するか、他社WiFiを登録するかのフラグ
	 */
	static void registerAllNetworks(Context context, boolean isRun) {
		// Like registerNetworks, but handles only one group, chosen by isRun. Added and
		// already-present entries both go through the firstEnable step: the first one is enabled
		// with true, which asks the platform to connect, and the rest with false.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			// WiFi登録リセットを行う
			SdkPreferences.setPresetFlg(context, false);
			return;
		} else {
			SdkPreferences.setPresetFlg(context, true);
		}
		
		NetworkDataManager mgr = NetworkDataManager.getInstance(context);
		mgr.failedSsids = new ArrayList<String>();

		// Set to false after the first enable call, so at most one network per call is enabled
		// with a connect request.
		boolean firstEnable = true;		
		if (isRun) {
			ApidInfo[] adps = ApidDataManager.getApidsInScan(context);
			
			if (adps != null) {
				for (ApidInfo adp : adps) {
					SdkLogger.verbose(TAG, "光ST登録開始：" + adp.SSID);

					int netId = -1;
					switch (adp.Priority) {
					case 1:
					case 2:
						netId = SSIDService.setNetWorkId(wifiManager, adp.SSID, adp.WifiPass, adp.WifiSec, 99999);
						break;
					case 3:
						netId = SSIDService.setNetWorkId(wifiManager, adp.SSID, adp.WifiPass, adp.WifiSec, 99999);
						break;
					}

					// 登録できなかった場合、同じ設定が既に登録されているか確かめる
					if (netId == -1) {
						boolean existing = false;
						List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
						if (configured != null) {
							for (WifiConfiguration conf : configured) {
								if (conf.SSID.equals("\""+adp.SSID+"\"")) {
									String pass = "";
									switch (adp.WifiSec) {
									case 0:
										break;
									case 1:
										pass = conf.wepKeys[0].replace("\"", "");
										break;
									case 2:
										pass = conf.preSharedKey.replace("\"", "");
										break;
									}

									// SSIDもパスワードも入れば登録済みとみなす
									if (pass.equals(adp.WifiPass)) {
										existing = true;
									}
									break;
								}
							}
						}
						if (existing) {
							netId = 0;
						}
						if (netId == -1) {
							SdkLogger.verbose(TAG, "光ST登録失敗：" + adp.SSID + "");
							mgr.failedSsids.add(adp.SSID);
						} else {
							SdkLogger.verbose(TAG, "光ST登録済み：" + adp.SSID + "");

							if (firstEnable) {
								wifiManager.enableNetwork(netId, true);
								firstEnable = false;
							} else {
								wifiManager.enableNetwork(netId, false);
							}
						}
					} else {
						SdkLogger.verbose(TAG, "光ST登録成功：" + adp.SSID + "");
						if (firstEnable) {
							wifiManager.enableNetwork(netId, true);
							firstEnable = false;
						} else {
							wifiManager.enableNetwork(netId, false);
						}
					}
				}
			}
		} else {
			firstEnable = true;
			ApidInfo[] adps = ApidDataManager.getApidsNotInScan(context);

			if (adps != null) {
				for (ApidInfo adp : adps) {
					int netId = -1;
					switch (adp.Priority) {
					case 1:
						netId = SSIDService.setNetWorkId(wifiManager, adp.SSID, adp.WifiPass, adp.WifiSec, 99998);
						break;
					case 2:
						netId = SSIDService.setNetWorkId(wifiManager, adp.SSID, adp.WifiPass, adp.WifiSec, 99997);
						break;
					case 3:
						netId = SSIDService.setNetWorkId(wifiManager, adp.SSID, adp.WifiPass, adp.WifiSec, 99996);
						break;
					}

					// 登録できなかった場合、同じ設定が既に登録されているか確かめる
					if (netId == -1) {
						boolean existing = false;
						List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
						if (configured != null) {
							for (WifiConfiguration conf : configured) {
								if (conf.SSID.equals("\""+adp.SSID+"\"")) {
									String pass = "";
									switch (adp.WifiSec) {
									case 0:
										break;
									case 1:
										pass = conf.wepKeys[0].replace("\"", "");
										break;
									case 2:
										pass = conf.preSharedKey.replace("\"", "");
										break;
									}

									// SSIDもパスワードも入れば登録済みとみなす
									if (pass.equals(adp.WifiPass)) {
										existing = true;
									}
									break;
								}
							}
						}
						if (existing) {
							netId = 0;
						}
						if (netId == -1) {
							SdkLogger.verbose(TAG, "他社WiFi登録失敗：" + adp.SSID + "");
							mgr.failedSsids.add(adp.SSID);
						} else {
							SdkLogger.verbose(TAG, "他社WiFi登録済み：" + adp.SSID + "");
							if (firstEnable) {
								wifiManager.enableNetwork(netId, true);
								firstEnable = false;
							} else {
								wifiManager.enableNetwork(netId, false);
							}
						}
					} else {
						SdkLogger.verbose(TAG, "他社WiFi登録成功：" + adp.SSID + "");
						if (firstEnable) {
							wifiManager.enableNetwork(netId, true);
							firstEnable = false;
						} else {
							wifiManager.enableNetwork(netId, false);
						}
					}
				}		
			}
		}
		wifiManager.saveConfiguration();

		if (mgr.failedSsids != null && mgr.failedSsids.size() > 0) {
			NttO2oError.sendErrorBroadcast(context, -93001);
		}
	}
	
	/**
	 * Returns the field itself, the list from the most recent register call, not a copy.
	 */
	public ArrayList<String> getFailedSsids() {
		return failedSsids;
	}
	
	/**
	 * Runs on the caller's thread. It first prunes old history, then sends upd only when a
	 * previous fetch time is stored; a curDate of 0 or less omits the parameter so that all
	 * messages are requested.
	 */
	public void fetchMessages(int shopId) {
		MessageHistoryManager.deleteOldMessages(context);
		long curDate = MessageHistoryManager.getCurDate(context, shopId);

		StringBuffer sb = new StringBuffer(log_Servers.CONNECT_MESSAGE_URL);
		sb.append("?"+log_Servers.buildLogParams(context));
		sb.append("&shopID=" + shopId);
		if (curDate > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(curDate);
			// The stored millisecond value is turned into local time and formatted as the 14-digit
			// stamp.
			sb.append("&upd=" + dateFormat.format(cal.getTime()));
		}
		try {
			SdkLogger.verboseLog(TAG, "接続メッセージURL：" + sb.toString(), context, SdkLogger.getLogBroadcastAction(context));
			HttpGet request = new HttpGet(sb.toString());
			String res = HttpUtil.execute(request);
			SdkLogger.verboseLog(TAG, "接続メッセージJSON：" + res, context, SdkLogger.getLogBroadcastAction(context));
			
			SdkLogger.verboseLog(TAG, "接続メッセージ受信完了", context, SdkLogger.getLogBroadcastAction(context));
			if (res != null) {
				JSONObject jsonObj = new JSONObject(res);
				if (!jsonObj.getString("result").equals("ok") || jsonObj.isNull("data")) {
					SdkLogger.verboseLog(TAG, "データなし", context, SdkLogger.getLogBroadcastAction(context));
				} else {
					// The response is saved before the messages are dispatched.
					SdkPreferences.saveConnectMessage(context, shopId, jsonObj);
					notifyMessages(shopId, jsonObj);

					// The fetch time advances only when data holds at least one message. A
					// non-array data value throws and is caught below.
					JSONArray msgArray = jsonObj.getJSONArray("data");
					if (msgArray != null && msgArray.length() > 0) {
						MessageHistoryManager.setCurDate(context, shopId, System.currentTimeMillis());
					}
				}
			}
		} catch (JSONException e) {
			SdkLogger.logException(TAG, e);
		} catch (Exception e) {
			SdkLogger.logException(TAG, e);
		}
	}
	
	/**
	 * APIDデータの同期
	 * @param listener
	 */
	public final void syncApidData(NttO2oMgrApid.NetworkDataListner listener) {
		// The listener is kept in a field, so calling again replaces the listener that callbacks
		// from a still-running earlier task will reach.
		this.listener = listener;
		new AsyncTask<Void, Integer, Integer>() {		
			// Set when either phase returns result "ng". The task still returns 0, but the
			// last-update date is not advanced, so the next sync asks again from the same point.
			boolean serverRejected = false;
			// Only the update phase stores its exception here. A failure in the delete phase
			// reaches OnFailure with null.
			Throwable e = null;
			
			@Override
			protected void onPreExecute() {
				if (NetworkDataManager.this.listener != null) {
					NetworkDataManager.this.listener.OnStart();
				}
				e = null;
				serverRejected = false;
			}
			
			@SuppressLint("SimpleDateFormat")
			@Override
			protected Integer doInBackground(Void... params) {
				// 取得・保存完了時のレスポンス
				int resturn_value = 0;

				// 処理進捗
				int progress = 0;
				// Progress runs from 0 to 3, and onProgressUpdate does nothing with it.
				publishProgress(progress);

				// 処理に成功した店舗ID
				ArrayList<String> shopIds = new ArrayList<String>();
				
				// 前回取得時
				String lastUpdate = SdkPreferences.getLastDataUpdateDate(context);
				// 今回取得時
				String curUpdate = dateFormat.format(new Date());
			
				// 削除フェーズ
				net.sqlcipher.database.SQLiteOpenHelper helper = new WifiDbHelper(context);
				net.sqlcipher.database.SQLiteDatabase db = null;
				try {
					// One writable handle, opened with the database key, serves both phases.
					db = helper.getWritableDatabase(NttO2oUtil.getDatabaseKey(context));
					StringBuffer sb = new StringBuffer(log_Servers.DELETE_APIDLIST_URL);
					sb.append("?"+log_Servers.buildLogParams(context));
					sb.append("&upd="+lastUpdate);
					SdkLogger.verboseLog(TAG, "削除店舗データ受信："+sb.toString(), context, SdkLogger.getLogBroadcastAction(context));
					/*
					 * 削除：
					 * 受信処理
					 * ApidInfoに変換
					 * 配列に格納
					 * delete
					 */
					HttpGet request = new HttpGet(sb.toString());
					String res = HttpUtil.execute(request);
					SdkLogger.verboseLog(TAG, "削除店舗データJSON："+res, context, SdkLogger.getLogBroadcastAction(context));
					if (res != null) {
						JSONObject jsonObj = new JSONObject(res);
						if (!jsonObj.getString("result").equals("ok") || jsonObj.isNull("data")) {
							if (jsonObj.getString("result").equals("ng")) {
								serverRejected = true;
							} else {
								SdkLogger.verboseLog(TAG, "データなし", context, SdkLogger.getLogBroadcastAction(context));
							}
						} else {
							JSONArray delArray = jsonObj.getJSONArray("data");
							// Any deletion clears the stored previous BSSID and shop ID.
							if (delArray.length() > 0) {
								SdkPreferences.setPrevConnectedBssid(context, null);
								SdkPreferences.setPrevShopId(context, -10000);
							}
														
							deletedApids = new ArrayList<ApidInfo>();
							
							SdkLogger.verboseLog(TAG, "削除店舗データ受信完了", context, SdkLogger.getLogBroadcastAction(context));
							db.beginTransaction();
							for (int i = 0; i < delArray.length(); i++) {
								JSONObject adpJSON = delArray.getJSONObject(i);
								// Each row is read before its delete so that its SSID is still
								// available for removing the Wi-Fi entry afterwards.
								Cursor cursor = db.rawQuery("select * from apid_table where ID='"+adpJSON.getInt("ID")+"';", null);
								ApidInfo adpInfo = null;
								if (cursor.moveToFirst()) {
									adpInfo = new ApidInfo();
									adpInfo.ID = cursor.getInt(cursor.getColumnIndex("ID"));
									adpInfo.NTTShopID = cursor.getString(cursor.getColumnIndex("NTTShopID"));
									adpInfo.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
									adpInfo.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
									adpInfo.SSID = cursor.getString(cursor.getColumnIndex("SSID"));
									adpInfo.WifiSec = cursor.getInt(cursor.getColumnIndex("WifiSec"));
									adpInfo.WifiPass = cursor.getString(cursor.getColumnIndex("WifiPass"));
									adpInfo.BSSID = cursor.getString(cursor.getColumnIndex("BSSID"));
									adpInfo.Priority = cursor.getInt(cursor.getColumnIndex("Priority"));
								}
								cursor.close();
								if (adpInfo != null) {
									deletedApids.add(adpInfo);
								}
								db.execSQL("delete from apid_table where ID="+adpJSON.getInt("ID")+";");
							}
							SdkLogger.verboseLog(TAG, "削除店舗データ削除完了", context, SdkLogger.getLogBroadcastAction(context));
							// A transaction marked successful and then ended at the check below is
							// committed. If an exception skips this line, ending the transaction
							// rolls back every delete in the batch.
							db.setTransactionSuccessful();
						}
					} else {
						// A null response gives -2, a JSON error -2, and any other exception -1.
						resturn_value = -2;
					}
				} catch (JSONException e2) {
					SdkLogger.logException(TAG, e2);
					resturn_value = -2;
				} catch (Exception e2) {
					SdkLogger.logException(TAG, e2);
					resturn_value = -1;
				}
				
				if (db != null && db.inTransaction()) {
					db.endTransaction();
				}
				
				// On a negative code with an open database, the method closes it and returns the
				// code, so the update phase is skipped.
				if (resturn_value < 0 && db != null && db.isOpen()) {
					db.close();
					return resturn_value;
				}
				
				
				// 更新フェーズ
				publishProgress(++progress);
				SdkLogger.verboseLog(TAG, "SDK="+Build.VERSION.SDK_INT, context, SdkLogger.getLogBroadcastAction(context));	
				SdkLogger.verboseLog(TAG, "一括", context, SdkLogger.getLogBroadcastAction(context));

				/*更新：
				 * 新しくできた店舗分を一件ずつ追加
				 * （update、なければinsert）
				 */
				try {
					
					StringBuffer sb = new StringBuffer(log_Servers.APID_DATA_URL);
					sb.append("?").append(log_Servers.buildLogParams(context));
					sb.append("&upd=").append(lastUpdate);
					
					SdkLogger.verboseLog(TAG, "店舗データ受信:"+sb.toString(), context, SdkLogger.getLogBroadcastAction(context));

					HttpGet request = new HttpGet(sb.toString());
					String res = HttpUtil.execute(request);
					SdkLogger.verboseLog(TAG, "店舗データJSON："+res, context, SdkLogger.getLogBroadcastAction(context));
					SdkLogger.verboseLog(TAG, "店舗データ受信完了", context, SdkLogger.getLogBroadcastAction(context));

					publishProgress(++progress);
					if (res != null) {
						JSONObject jsonObj = new JSONObject(res);
						if (!jsonObj.getString("result").equals("ok") || jsonObj.isNull("data")) {
							if (jsonObj.getString("result").equals("ng")) {
								serverRejected = true;
							} else {
								SdkLogger.verboseLog(TAG, "データなし", context, SdkLogger.getLogBroadcastAction(context));
							}
						} else {
							JSONArray addArray = jsonObj.getJSONArray("data");
							if (addArray != null) {
								SdkLogger.verboseLog(TAG, "店舗データJSON Parse完了", context, SdkLogger.getLogBroadcastAction(context));

								db.beginTransaction();
								// Any non-empty update batch clears the same stored previous BSSID
								// and shop ID.
								if (addArray.length () > 0) {
									SdkPreferences.setPrevConnectedBssid(context, null);
									SdkPreferences.setPrevShopId(context, -10000);									
								}
								for (int i = 0; i < addArray.length(); i++) {
									JSONObject adpJSON = addArray.getJSONObject(i);
									
									// A null result from toContentValues skips the record without
									// failing the batch.
									ContentValues adpContent = toContentValues(adpJSON);
									if (adpContent != null) {
										String shopID = adpJSON.getString("ID");
										// Tries an update by ID first and inserts when no row
										// changed. insert returns -1 on failure, so count > 0
										// means a row was written; for example, 0 updated rows
										// followed by a new row id of 5 records the ID.
										long count = db.update("apid_table", adpContent, "ID=?", new String[]{shopID});
		
										// アップデートに失敗したのかレコードがなかった場合、追加
										if (count < 1) {
											count = db.insert("apid_table", null, adpContent);
										}
										if (count > 0) {
											// 成功リストに追加
											shopIds.add(shopID);
										}
									}
								}
								// Commits every upsert together when the transaction is ended
								// below.
								db.setTransactionSuccessful();
								SdkLogger.verboseLog(TAG, "店舗データ保存完了="+shopIds, context, SdkLogger.getLogBroadcastAction(context));
							}
						}
					} else {
						resturn_value = -2;
					}
				} catch (JSONException e2) {
					// Keeps the exception for OnFailure in onPostExecute.
					e = e2;
					resturn_value = -2;
				} catch (Exception e2) {
					e = e2;
					resturn_value = -1;
				}
				
				if (db != null && db.inTransaction()) {
					db.endTransaction();
				}

				if (resturn_value < 0 && db != null && db.isOpen()) {
					db.close();
					return resturn_value;
				}
				
				// SSID登録・削除
				refreshSsidList(context);

				if (!serverRejected) {
					SdkPreferences.setLastDataUpdateDate(context, curUpdate);
				}

				// 完了
				publishProgress(++progress);

				if (db != null && db.isOpen()) {
					db.close();
				}
				
				// Read after the handle is closed, through ApidDataManager's own access.
				apidInfos = ApidDataManager.getAllApids(context);
				
				// The preset flag was last set by a register call according to whether Wi-Fi was
				// on. Deleted networks are removed before registration, and the auto-connect
				// preferences pick which groups are registered.
				if (SdkPreferences.isPresetFlag(context)) {
					if (deletedApids != null && deletedApids.size() > 0) {
						NetworkDataManager.removeNetworkList(context, deletedApids);
					}
					
					// Hikari/その他の選択肢状態から登録対象を選んで登録
					NetworkDataManager.registerNetworks(context, SdkPreferences.isWifiAutoConnect(context), SdkPreferences.isWifiEtcAutoConnect(context));	
				}
				return Integer.valueOf(0);
			}
		
			@Override
			protected void onProgressUpdate(Integer... values) {
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if (NetworkDataManager.this.listener != null) {
					// A result of 0 reports success with the snapshot, and any negative code
					// reports failure.
					if (result.intValue() == 0) {
						NetworkDataManager.this.listener.OnSuccess(apidInfos);
					} else {
						NetworkDataManager.this.listener.OnFailure(e);
					}
				}
			}
		}.execute();
	}

	/**
	 * 登録されているApidの件数を取得する
	 * @return 件数、取得に失敗した場合は-1
	 */
	public final int getApidCount() {
		// Returns the row count, or 0 when the cursor has no row. Any exception closes the
		// database and gives -1.
		int result = -1;

		net.sqlcipher.database.SQLiteOpenHelper helper = new WifiDbHelper(context);
		net.sqlcipher.database.SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase(NttO2oUtil.getDatabaseKey(context));
			Cursor cursor = db.rawQuery("select count(*) from apid_table;", null);
			result = 0;
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
			db.close();
			cursor.close();
		} catch (Exception e) {
			if (db != null && db.isOpen()) {
				db.close();
			}
			result = -1;
		}
		return result;
	}
}
