/*
 * Reacts to system Wi-Fi and connectivity broadcasts and drives follow-up work for the current
 * Wi-Fi connection. A Wi-Fi on/off change only re-registers networks. Every other action is first
 * re-sent as a local CONNECTIVITY_CHANGE broadcast. Then the current SSID/BSSID is read,
 * disconnects are handled, and the settings, duplicate and one-minute filters are applied. A
 * surviving connection goes to the reconnect flow, the other-Wi-Fi match flow, or the hotspot
 * flow. The hotspot flow requests a Wi-Fi network, binds the process to it, fetches an AP id,
 * checks HTTP reachability and logs in if needed. The static networkCallback and the connectTask
 * field block overlapping requests. The SSID, BSSID and last connection time kept in
 * SdkPreferences let later broadcasts detect repeats.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;
import jp.co.ralnolor.NttO2oSdk.data.LocationInfo;

public class NetworkConnectivityReceiver extends BroadcastReceiver {
	private static String logTag = "NetworkConnectivityReceiver";
	public final static String CONNECTIVITY_CHANGE = "connectivity_change";
	/**
	 * Static, so it is shared by every receiver instance. Non-null means a requestNetwork call is
	 * still waiting for onAvailable, and both request flows return early while it is set. Both
	 * onAvailable callbacks clear it, and so does the reconnect flow's onLost.
	 */
	private static ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * Non-null while a reachability AsyncTask started from this receiver object is running.
	 * onConnectionResult sets it back to null before acting on the result.
	 */
	private AsyncTask connectTask = null;

	/**
	 * Follow-up work after a hotspot attempt ends, whether it succeeded or failed; isSucceed and
	 * ssid are not read. The dialog broadcast goes out at once. The network registration work
	 * waits 1000 * 60 * 1 = 60000 ms.
	 */
	private void onHikariConnected(final Context context, boolean isSucceed, String ssid) {
		SdkLogger.debug(logTag, "光ST接続完了後処理");

		// A main-looper handler makes the delayed runnable run on the main thread, whichever
		// thread the calling callback used.
		Handler newHandler = new Handler(Looper.getMainLooper());
		newHandler.postDelayed(new Runnable(){
			public void run() {
				AutoConnectScheduler.setConnectedType(context, false);
				NetworkDataManager.registerNetworks(context, SdkPreferences.isWifiAutoConnect(context), SdkPreferences.isWifiEtcAutoConnect(context));

				// The connected SSID is registered with true (hotspot) only when hotspot
				// auto-connect is off. onOtherWifiConnected passes false and checks the other
				// setting instead.
				if (!SdkPreferences.isWifiAutoConnect(context)) {
					WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					String SSID = wifiInfo.getSSID();
					if (SSID != null) {
						// getSSID returns UTF-8 names wrapped in double quotes, so "\"abc\""
						// becomes "abc" before registration.
						SSID = SSID.replace("\"", "");
					}
					AutoConnectScheduler.registerConnectedSsid(context, SSID, true);
				}
			}
		  }, 1000 * 60 * 1);

		Bundle bundle = new Bundle();
		bundle.putInt("dialogNumber", -1);
		bundle.putInt("dialog_type", 5);
		NttO2oDialog.sendDialogBroadcast(context, bundle);
	}
	
	/**
	 * Returns true when it has taken over this broadcast and onReceive must stop. That happens
	 * when a reconnect is finishing, when a request, task or process default network already
	 * exists, or when it starts a new Wi-Fi request. Returns false when no reconnect is running or
	 * the current SSID is non-null and not a hotspot SSID.
	 */
	private boolean handleReconnecting(final Context context) {
				SdkLogger.debug(logTag, "start connectionSuccessNotifyAfterReconnecting");

				if (!SSIDService.isReconnectFlag()) {
					SdkLogger.debug(logTag, "***This device is not reconnecting Wi-Fi");
				} else { // reconnecting
					SdkLogger.debug(logTag, "***reconnecting Wi-Fi now");

					final WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
					// A null SSID is handled the same way as a hotspot SSID.
					if (wifiInfo.getSSID() == null || SdkPreferences.isHikariStationSsid(wifiInfo.getSSID().replace("\"", ""), context)) {
						// A false result from setReconnectBusy(true) is treated as a reconnect
						// that is already finishing, so nothing new is started.
						if (!SSIDService.setReconnectBusy(true)) { // finishing reconnect
							SdkLogger.debug(logTag, "*** now finishing reconnect. ");
							return true;
						}

						final NetworkRequest.Builder builder = new NetworkRequest.Builder();
						final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
						// The request asks for Wi-Fi and drops the cellular transport. The
						// reachability check must run over the reconnected Wi-Fi.
						builder.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

						if (networkCallback != null) {
							SdkLogger.info(logTag, "***mNetworkCallback != null");
							return true;
						}
						if (connectTask != null) {
							SdkLogger.info(logTag, "***task != null");
							return true;
						}

						// A non-null process default network means the process is already bound,
						// possibly by the hotspot flow below. Starting here would replace that
						// binding.
						final Network defaultNetwork = ConnectivityManager.getProcessDefaultNetwork();
						if (defaultNetwork != null) {
							SdkLogger.info(logTag, "***defaultNetwork != null");
							return true;
						}

						networkCallback = new ConnectivityManager.NetworkCallback() {
							@Override
							public void onAvailable(Network network) {
								super.onAvailable(network);

								NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
								// A non-Wi-Fi network is ignored, and the callback stays
								// registered so a later Wi-Fi network can still arrive.
								if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
									SdkLogger.debug(logTag, "***WiFiではないネットワークのため終了");
									return;
								}

								// unregisterNetworkCallback throws IllegalArgumentException for a
								// callback that is no longer registered, for example after onLost.
								// Ignoring it lets the state reset go ahead.
								try {
									connectivityManager.unregisterNetworkCallback(networkCallback);
								} catch (IllegalArgumentException e) {
									// ignore
								}
								networkCallback = null;
								// The process is bound to the Wi-Fi network so the check goes
								// over it and not over mobile data.
								connectivityManager.bindProcessToNetwork(network);
								// doInBackground runs the HTTP check on a worker thread.
								// onPostExecute passes the Boolean back on the main thread to
								// onConnectionResult.
								connectTask = new AsyncTask<Void, Void, Boolean>() {
									protected Boolean checkConnection(final Void... params) {
										return flets_HikariStationConnection.isHttpConnectionAvailable();
									}

									protected void onConnectionResult(Boolean isConnected) {
										connectTask = null;
										SdkLogger.debug(logTag, "***疎通確認:" + isConnected);

										// The process binding is released whatever the result, so
										// later traffic uses the system default network again.
										connectivityManager.bindProcessToNetwork(null);

										// On a failed check nothing else happens here; the
										// reconnect flag and busy state are left as they are.
										if (isConnected) {

											// wifiInfo is the value captured when the broadcast
											// arrived, so the stored SSID keeps its quotes. That
											// matches how onReceive compares SSIDs.
											SdkPreferences.setLastConnectionTime(context, System.currentTimeMillis());
											SdkPreferences.setConnectedSsid(context, wifiInfo.getSSID());
											SdkPreferences.setConnectedBssid(context, wifiInfo.getBSSID());
											NttO2oWifi.getCurrentShopId(context);

											// The log sender timer starts 1000 * 5 = 5000 ms after
											// a successful reachability check.
											Handler newHandler = new Handler(Looper.getMainLooper());
											newHandler.postDelayed(new Runnable() {
												@Override
												public void run() {
													log_LogSender.getInstance(context).startTimer();
												}
											}, 1000 * 5);

											SSIDService.sendConnectResult(context, true);
											// Clearing both the flag and the busy state returns
											// later broadcasts to the normal path in onReceive.
											SSIDService.setReconnectFlag(false); // reconnect
											SSIDService.setReconnectBusy(false);
										}
									}

									@Override
									protected Boolean doInBackground(final Void... params) {
										return checkConnection(params);
									}

									@Override
									protected void onPostExecute(Boolean isConnected) {
										onConnectionResult(isConnected);
									}
								}.execute();
							}

							@Override
							public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
								super.onCapabilitiesChanged(network, networkCapabilities);
							}

							@Override
							public void onLinkPropertiesChanged(final Network network, final LinkProperties linkProperties) {
								super.onLinkPropertiesChanged(network, linkProperties);
							}

							@Override
							public void onLosing(final Network network, final int maxMsToLive) {
								super.onLosing(network, maxMsToLive);
							}

							@Override
							public void onLost(final Network network) {
								// When the requested network is lost, the callback and busy state
								// are cleared so a later broadcast can start a new request.
								super.onLost(network);

								SdkLogger.debug(logTag, "***onLost");
								try {
									connectivityManager.unregisterNetworkCallback(networkCallback);
								} catch (IllegalArgumentException e) {
									// ignore
								}
								networkCallback = null;
								SSIDService.setReconnectBusy(false);
							}
						};
						// The callback stays registered until onAvailable or onLost unregisters
						// it.
						connectivityManager.requestNetwork(builder.build(), networkCallback);

						return true;
					} else {
						SdkLogger.debug(logTag, "*** current SSID is not hikariST");
					}
				} // reconnecting

				return false;
	}

	/**
	 * True when at least interval ms have passed since the stored last connection time. For
	 * example, last = 1,000,000 and now = 1,050,000 with interval 60,000 gives 50,000, so the
	 * result is false. A stored time later than now gives a negative difference, which is also
	 * false.
	 */
	static boolean checkConnectionInterval(Context context , long interval){
		SdkLogger.debug(logTag, "checkConnectionInterval");

		boolean isConnectionInterval = false;
		long currentTime = System.currentTimeMillis();
		long lastConnectionPointTime = SdkPreferences.getLastConnectionTime(context);
		// The Calendar is used only to log the stored time in readable form.
		Calendar pointTimeCalendar = Calendar.getInstance();
		pointTimeCalendar.setTimeInMillis(lastConnectionPointTime);
		SdkLogger.debug(logTag, "前回=" + pointTimeCalendar.getTime());
		long time = currentTime - lastConnectionPointTime;
		if (time >= interval) {
			isConnectionInterval = true;
		}
		return isConnectionInterval;
	}

	/**
	 * Counterpart of onHikariConnected for non-hotspot networks. It sets the connected type to
	 * true, registers the SSID with false when the other-Wi-Fi auto-connect setting is off, and
	 * then clears the manual connection flags.
	 */
	private void onOtherWifiConnected(final Context context, boolean isSucceed, String ssid) {
		SdkLogger.debug(logTag, "他社WiFi接続完了後処理");

		Handler newHandler = new Handler(Looper.getMainLooper());
		newHandler.postDelayed(new Runnable(){
			public void run() {
				AutoConnectScheduler.setConnectedType(context, true);
				NetworkDataManager.registerNetworks(context, SdkPreferences.isWifiAutoConnect(context), SdkPreferences.isWifiEtcAutoConnect(context));

				if (!SdkPreferences.isWifiEtcAutoConnect(context)) {
					WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					String SSID = wifiInfo.getSSID();
					if (SSID != null) {
						SSID = SSID.replace("\"", "");
					}
					AutoConnectScheduler.registerConnectedSsid(context, SSID, false);
				}
			}
		  }, 1000 * 60 * 1);

		Bundle bundle = new Bundle();
		bundle.putInt("dialogNumber", -1);
		bundle.putInt("dialog_type", 5);
		NttO2oDialog.sendDialogBroadcast(context, bundle);

		// Both manual flags are reset only when a manual connection was running, so later
		// broadcasts are no longer treated as manual.
		if (WifiConnectionManager.getInstance(context).getConnecting()) {
			WifiConnectionManager.getInstance(context).setConnecting(false); //通信中フラグをオフ
			WifiConnectionManager.getInstance(context).setConnectionInProgress(false); //接続中フラグをオフ
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		SdkLogger.debug(logTag, "onReceive");
		SdkLogger.debug(logTag, "action:" + intent.getAction());

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// A Wi-Fi on/off change only re-registers networks: the preset flag must be set,
		// auto-connect must not be suspended, and Wi-Fi must be enabled. No connection processing
		// follows.
		if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
			if (SdkPreferences.isPresetFlag(context)) {
				if (!SdkPreferences.isAutoConnectSuspended(context)) {
					if (wifiManager.isWifiEnabled()) {
						NetworkDataManager.registerNetworks(context, SdkPreferences.isWifiAutoConnect(context), SdkPreferences.isWifiEtcAutoConnect(context));
					}
				}
			}
			return;
		} else {
			// Every other action is re-sent locally before any filter runs, so local listeners
			// hear about each change even when this receiver returns early.
			Intent connectivityChageIntent = new Intent();
			connectivityChageIntent.setAction(NetworkConnectivityReceiver.CONNECTIVITY_CHANGE);
			LocalBroadcastManager.getInstance(context).sendBroadcast(connectivityChageIntent);
		}

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		SdkLogger.debug(logTag, "SSID=" + wifiInfo.getBSSID() + "(" + wifiInfo.getSSID() + ")");
		String ssid = wifiInfo.getSSID();
		String bssid = wifiInfo.getBSSID();

		// A null or all-zero BSSID is handled as "not connected".
		if ((bssid == null) || (bssid.equals("00:00:00:00:00:00"))) {
			//切断時前処理
			SdkLogger.debug(logTag, "*** 切断時前処理");

			//切断ログ
			if (!HttpUtil.isNullOrEmpty(SdkPreferences.getPrevConnectedBssid(context)) && (SdkPreferences.getPrevShopId(context) > 0)) {
				SdkLogger.debug(logTag, "*** add disconnect log");
				final int prevShopId = SdkPreferences.getPrevShopId(context);
				NttO2oMgrApid.getLocationFromShopId(context, prevShopId + "", new NttO2oMgrApid.LocationResultListner() {
					@Override
					public void OnFailure(Throwable throwable) {
						NttO2oKpi.addLog(context, "UCW1", "", "", "", "", "", prevShopId + "", "", "", "", "");
					}
					@Override
					public void OnSuccess(LocationInfo[] locationInfos) {
						NttO2oKpi.addLog(context, "UCW1", "", "", "", locationInfos[0].latitude + "", locationInfos[0].longitude + "", prevShopId + "", "", "", "", "");
					}
				});
			}

			// The previous BSSID is reset to null and the shop id to the -10000 value that later
			// checks treat as cleared. With || the reset runs if either value is still set, and is
			// skipped when both are already cleared.
			if (!HttpUtil.isNullOrEmpty(SdkPreferences.getPrevConnectedBssid(context)) || (SdkPreferences.getPrevShopId(context) != -10000)) {
				SdkLogger.debug(logTag, "*** clear previous BSSID and ShopId for getCurrentShopId");
				SdkPreferences.setPrevConnectedBssid(context, null);
				SdkPreferences.setPrevShopId(context, -10000);
			}

			//メッセージが残っていたら表示
			MessageInfo msg = SdkPreferences.getPendingMessage(context);
			// A stored pending message is shown only if its text is non-empty. Its icon is looked
			// up by the resource name ic_launcher in the app's own package.
			if (msg != null) {
				if (!HttpUtil.isNullOrEmpty(msg.msgText)) {
					Bundle bundle = new Bundle();
					bundle.putString("MsgText", msg.msgText);
					bundle.putString("MsgUrl", msg.msgUrl);
					bundle.putInt("isWebView", msg.webViewFlag);
					bundle.putString("messageTag", msg.key);
					bundle.putInt("ID", msg.id );
					bundle.putInt("iconResId",
							context.getResources().getIdentifier(
									"ic_launcher", "drawable", context.getPackageName()));
					SystemAlertDialog.getInstance().showPopupDialog(context, bundle);
					// The message is cleared after it is shown so it appears once. A message with
					// empty text stays stored.
					SdkPreferences.setPendingMessage(context, (MessageInfo) null);
				}
			}

		} // BSSID is null or 00:00:00:00:00:00

		SdkLogger.info(logTag, "*Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
		SdkLogger.info(logTag, "*PresetAPFlg = " + SdkPreferences.isPresetFlag(context));

		if (SdkPreferences.isPresetFlag(context)) {
			SdkLogger.info(logTag, "isWifiAutoConnect = " + SdkPreferences.isWifiAutoConnect(context));
			SdkLogger.info(logTag, "isWifiEtcAutoConnect = " + SdkPreferences.isWifiEtcAutoConnect(context));
			SdkLogger.info(logTag, "ManualConnection.isStarting = " + WifiConnectionManager.getInstance(context).getConnecting());
			// With the preset flag on, the receiver stops when both auto-connect settings are off
			// and no manual connection is running, unless a reconnect is in progress.
			if ((!SdkPreferences.isWifiAutoConnect(context)) && (!SdkPreferences.isWifiEtcAutoConnect(context)) && (!WifiConnectionManager.getInstance(context).getConnecting())) {
				if (!SSIDService.isReconnectFlag()) {
					return;
				}
			}
		} else {
			// 疎通再試行中であればチェック処理をせずに継続
			if (!SSIDService.isReconnectFlag()) {
				// With hotspot auto-connect off, this branch always ends at the return below. Only
				// the other-Wi-Fi auto-connect path does work here.
				if (!SdkPreferences.isWifiAutoConnect(context)) {
					SdkLogger.debug(logTag, "自動接続 OFF");
					if (SdkPreferences.isWifiEtcAutoConnect(context)) {
						String premiumID = SdkPreferences.getConnectedSsid(context);
						String premiumMac = SdkPreferences.getConnectedBssid(context);

						// The literal string "null" is stored, so the next real connection never
						// equals the stored values.
						if ((bssid == null) || (bssid.equals("00:00:00:00:00:00"))) {
							SdkLogger.debug(logTag, "BSSID=null or 00:00:00:00:00:00");
							SdkPreferences.setConnectedSsid(context, "null");
							SdkPreferences.setConnectedBssid(context, "null");
						} else {
							bssid = bssid.replace("\"", "");
							SdkLogger.debug(logTag, "SSID:" + premiumID + "=>" + ssid + ", BSSID:" + premiumMac + "=>" + bssid);

							// ssid still has its quotes and is compared with the stored value,
							// which was also saved quoted from getSSID. A repeat of the same SSID
							// and BSSID pair is ignored.
							if ((ssid.equals(premiumID)) && (premiumMac.equals(bssid))) {
								SdkLogger.debug(logTag,"return");
								return;
							}

							SdkPreferences.setConnectedSsid(context, wifiInfo.getSSID());
							SdkPreferences.setConnectedBssid(context, wifiInfo.getBSSID());
							ssid = wifiInfo.getSSID();
							// The quotes are removed so the SSID can be compared with the plain
							// SSIDs held in ApidInfo.
							ssid = ssid.replace("\"", "");

							ApidInfo[] apdInfo = ApidDataManager.getApidsNotInScan(context);
							if (apdInfo != null) {
								// The loop has no break, so each entry whose SSID matches writes
								// the log, sends the dialog and reports the result again.
								for (ApidInfo apidInfo : apdInfo) {
									if (ssid.equals(apidInfo.SSID)) {
										NttO2oKpi.addLog(context, "EACN2", "", "", "", "" + apidInfo.Latitude, "" + apidInfo.Longitude, "" + apidInfo.ID, "", "", "", "");
										Bundle bundle = new Bundle();
										bundle.putInt("dialogNumber", 23102);
										bundle.putInt("dialog_type", 3);
										NttO2oDialog.sendDialogBroadcast(context,bundle);
										SdkLogger.debugLog(logTag,"接続成功", context, SdkLogger.getLogBroadcastAction(context));

										SSIDService.sendConnectResult(context, true);
										NttO2oWifi.getCurrentShopId(context);
									}
								}
							}
						}
					}
					return;
				}
				// When hotspot auto-connect is on, the receiver still stops during a manual
				// connection or while AutoWiFiService.enablingWifi is set.
				if (WifiConnectionManager.getInstance(context).getConnecting()) {
					SdkLogger.debug(logTag, "手動接続 開始中");
					return;
				}
				if (AutoWiFiService.enablingWifi) {
					return;
				}
			}
		}

		// These are the values saved by the previous broadcast; the duplicate check below compares
		// the current connection with them.
		String premiumID = SdkPreferences.getConnectedSsid(context);
		String premiumMac = SdkPreferences.getConnectedBssid(context);

		if ((bssid == null) || (bssid.equals("00:00:00:00:00:00"))) {
			SdkLogger.debug(logTag, "BSSID=null or 00:00:00:00:00:00");
			// During a reconnect the stored identity is kept, so the reconnect flow still sees the
			// earlier values after a short drop.
			if (!SSIDService.isReconnectFlag()) {
				SdkPreferences.setConnectedSsid(context, "null");
				SdkPreferences.setConnectedBssid(context, "null");
			}
			return;
		}

		bssid = bssid.replace("\"", "");

		// The duplicate and interval checks are skipped while reconnecting, and also during a
		// manual connection with the preset flag on.
		if ((!SdkPreferences.isPresetFlag(context) || !WifiConnectionManager.getInstance(context).getConnecting()) && !SSIDService.isReconnectFlag()) {
			SdkLogger.debug(logTag, "SSID:" + premiumID + "=>" + ssid + ", BSSID:" + premiumMac + "=>" + bssid);

			if ((ssid.equals(premiumID)) && (premiumMac.equals(bssid))) {
				SdkLogger.debug(logTag,"return");
				return;
			}

			// 時間チェック処理
			if (!(this.checkConnectionInterval(context, 60000L))) {
				//チェック処理行わずに戻る
				SdkPreferences.setConnectedSsid(context, wifiInfo.getSSID());
				SdkPreferences.setConnectedBssid(context, wifiInfo.getBSSID());
				SdkLogger.debug(logTag, "return");
				return;
			}
		}

		// The reconnect handling gets the first chance at the broadcast; SSIDService is only
		// notified when it declines.
		if (handleReconnecting(context)) { return; }
		SSIDService.notifyWifiInfoChanged(context, wifiInfo);

		try {
			if (wifiInfo.getSSID() == null) {
				return;
			}

			// targetSsid is the unquoted SSID used for every comparison below.
			final String targetSsid = wifiInfo.getSSID().replace("\"", "");

			ApidInfo[] apdInfo = ApidDataManager.getAllApids(context);

			SdkLogger.info(logTag, "**Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
			SdkLogger.info(logTag, "**PresetAPFlg = " + SdkPreferences.isPresetFlag(context));

			// With the preset flag on, a non-hotspot SSID is matched against all known APs. A
			// hotspot SSID goes through the network request flow.
			if (SdkPreferences.isPresetFlag(context)) {
				if (!(SdkPreferences.isHikariStationSsid(targetSsid, context))) {
					if (WifiConnectionManager.getInstance(context).getConnecting() || SdkPreferences.isWifiEtcAutoConnect(context)) {
						if (apdInfo != null) {
							for (ApidInfo info : apdInfo) {
								SdkLogger.debug(logTag, "apidInfo.SSID:" + info.SSID);

								// Only the first matching AP is handled; the return after the try
								// stops the loop even when an exception was logged.
								if (targetSsid.equals(info.SSID)) {
									try {
										// A manual connection is logged as EMCN2 and marked as in
										// progress. An automatic one is logged as EACN2 and also
										// sends dialog 23102.
										if (WifiConnectionManager.getInstance(context).getConnecting()) {
											WifiConnectionManager.getInstance(context).setConnectionInProgress(true); //接続中フラグをオン
										}

										SdkPreferences.setConnectedSsid(context, wifiInfo.getSSID());
										SdkPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

										SdkLogger.debug(logTag, "「他社WiFi」の接続に成功しました。:" + info.SSID);

										//自動接続かどうかの判断
										if (WifiConnectionManager.getInstance(context).getConnecting()) {
											//手動接続の場合
											NttO2oKpi.addLog(context, "EMCN2", "", "", "", "" + info.Latitude, "" + info.Longitude, "" + info.ID, "", "", "", "");
										}else{
											//自動接続の場合
											NttO2oKpi.addLog(context, "EACN2", "", "", "", "" + info.Latitude, "" + info.Longitude, "" + info.ID, "", "", "", "");
											Bundle bundle = new Bundle();
											bundle.putInt("dialogNumber", 23102);
											bundle.putInt("dialog_type", 3);
											NttO2oDialog.sendDialogBroadcast(context, bundle);
										}

										SdkLogger.debugLog(logTag, "接続成功", context, SdkLogger.getLogBroadcastAction(context));
										SSIDService.sendConnectResult(context, true);

										NttO2oWifi.getCurrentShopId(context);
										onOtherWifiConnected(context, true, targetSsid);
									} catch (Exception e) {
										SdkLogger.logException(logTag, e);
									}
									return;
								}
							}
						}
					}
				} else {
					//光ST接続処理

					SdkLogger.debug(logTag, "対象光ST：" + targetSsid);

					ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
					// The hotspot flow goes ahead only when the active network reports CONNECTED.
					if (connectivityManager.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) {
						SdkLogger.debug(logTag,"NetworkInfo.State.CONNECTED");

						//手動接続の場合
						if (WifiConnectionManager.getInstance(context).getConnecting() && !SSIDService.isReconnectFlag()) {
							WifiConnectionManager.getInstance(context).startConnection(wifiInfo);
							return;
						}

						// Automatic hotspot connection needs the setting on, unless a reconnect is
						// running.
						if (!SdkPreferences.isWifiAutoConnect(context) && !SSIDService.isReconnectFlag()) {
							return;
						}
					} else {
						return;
					}

					// Unlike the reconnect request, this one does not remove the cellular
					// transport.
					final NetworkRequest.Builder builder = new NetworkRequest.Builder();
					builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

					if (networkCallback != null) {
						return;
					}

					if (connectTask != null) {
						return;
					}

					// The time and identity are stored before the request. Repeat broadcasts
					// within a minute are then stopped by the duplicate and interval checks.
					SdkPreferences.setLastConnectionTime(context, System.currentTimeMillis());
					SdkPreferences.setConnectedSsid(context, wifiInfo.getSSID());
					SdkPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

					networkCallback = new ConnectivityManager.NetworkCallback() {
						@Override
						public void onAvailable(Network network) {
							super.onAvailable(network);

							// The process is bound before the AP id fetch, so that request and the
							// later HTTP check go over this Wi-Fi network.
							final boolean isBindComplete = connectivityManager.bindProcessToNetwork(network);

							try {
								connectivityManager.unregisterNetworkCallback(networkCallback);
							} catch (IllegalArgumentException e) {
								// ignore
							}
							networkCallback = null;
							SdkLogger.debug(logTag, "ネットワーク切替：" + isBindComplete);

							flets_HikariStationConnection.fetchApIdAsync(context, 1,
									new flets_HikariStationConnection.getApResultListner() {
										@Override
										public void onProgress(int status) {
											// Nothing to do
										}

										@Override
										public void onFailure(int status) {
											SdkLogger.debug(logTag, "ap_id取得失敗:" + status);

											AppSettings.resetNetworkBinding(context);
											SdkLogger.debug(logTag, "ネットワーク切り戻し" + status);

											if (status == -1) {
												NttO2oKpi.addLog(
														context,
														"ACE5",
														"",
														"", "", "", "", "", "", "", "", "");
												NttO2oError.sendErrorBroadcast(context, -91401);
											} else if (status == -2) {
												NttO2oKpi.addLog(
														context,
														"ACE6",
														"",
														"", "", "", "", "", "", "", "", "");
												NttO2oError.sendErrorBroadcast(context, -91501);
											}

											SSIDService.sendConnectResult(context, false);
											HikariLoginState.getInstance().setLoggingIn(false);

											onHikariConnected(context, false, null);
										}

										@Override
										public void onSuccess(String id, int reconnectCount) {
											connectTask = new AsyncTask<Void, Void, Boolean>() {
												protected Boolean checkConnection(final Void... params) {
													return flets_HikariStationConnection.isHttpConnectionAvailable();
												}

												protected void onConnectionResult(Boolean isConnected) {
													connectTask = null;
													SdkLogger.debug(logTag, "疎通確認:" + isConnected);

													if (isConnected) {
														// The binding is released here only on success. On
														// the login path it stays until the login's
														// onSuccess or onFailure releases it.
														connectivityManager.bindProcessToNetwork(null);

														SdkPreferences.setLastConnectionTime(context, System.currentTimeMillis());
														SdkPreferences.setConnectedSsid(context, wifiInfo.getSSID());
														SdkPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

														SSIDService.sendConnectResult(context, true);
														SSIDService.setReconnectFlag(false); // reconnect
														onHikariConnected(context, true, targetSsid);
													} else {
														// Logging-in is set before the login starts and
														// cleared in both the success and the failure
														// callbacks.
														HikariLoginState.getInstance().setLoggingIn(true);

														// 光ST ログイン
														flets_HikariStationConnection.login(context, 1,
																new flets_HikariStationConnection.connectApResultListner() {
																	@Override
																	public void onProgress(int status) {
																		SdkLogger.debug(logTag, "onProgress=" + status);
																		// Each of progress statuses 101, 102 and 111 logs
																		// its own KPI. 102 and 111 look up the AP by the
																		// fetched id for coordinates and log empty fields
																		// when no AP is found. 102 also sends dialog 23101
																		// and starts a Wi-Fi reconnect. 111 reports a
																		// successful result.
																		if (status == 101) {
																			NttO2oKpi.addLog(context, "ACN1", "", "", "", "", "", "", "", "", "", "");
																			Bundle bundle = new Bundle();
																			bundle.putInt("dialogNumber", 23001);
																			bundle.putInt("dialog_type", 3);
																			NttO2oDialog.sendDialogBroadcast(context, bundle);
																		} else if (status == 102) {
																			ApidInfo aplocation = ApidDataManager.getApidById(context, id);
																			if (aplocation != null) {
																				NttO2oKpi.addLog(context, "ACN2", "", "", "", "" + aplocation.Latitude, "" + aplocation.Longitude, "" + aplocation.ID, "", "", "", "");
																			} else {
																				NttO2oKpi.addLog(context, "ACN2", "", "", "", "", "", "", "", "", "", "");
																			}

																			Bundle bundle = new Bundle();
																			bundle.putInt("dialogNumber", 23101);
																			bundle.putInt("dialog_type", 3);
																			NttO2oDialog.sendDialogBroadcast(context, bundle);

																			SSIDService.reconnectWiFi(context);
																		} else if (status == 111){
																			ApidInfo aplocation = ApidDataManager.getApidById(context, id);
																			if (aplocation != null) {
																				NttO2oKpi.addLog(context, "ACN3", "", "", "", "" + aplocation.Latitude, "" + aplocation.Longitude, "" + aplocation.ID, "", "", "", "");
																			} else {
																				NttO2oKpi.addLog(context, "ACN3", "", "", "", "", "", "", "", "", "", "");
																			}

																			SSIDService.sendConnectResult(context, true);
																		}
																	}

																	@Override
																	public void onSuccess() {
																		SdkLogger.debug(logTag, "onSuccess");
																		connectivityManager.bindProcessToNetwork(null);

																		HikariLoginState.getInstance().setLoggingIn(false);
																		onHikariConnected(context, true, targetSsid);
																	}

																	@Override
																	public void onFailure(int status) {
																		SdkLogger.debug(logTag, "onFailure");
																		connectivityManager.bindProcessToNetwork(null);

																		Bundle bundle;
																		// Statuses -3, -4 and -5 each log a distinct KPI and
																		// error code and show the same dialog 23201. Any
																		// other status skips straight to the common false
																		// result.
																		if (status == -3) {
																			NttO2oKpi.addLog(context, "ACE8", "", "", "", "", "", "", "", "", "", "");
																			NttO2oError.sendErrorBroadcast(context, -91701);

																			bundle = new Bundle();
																			bundle.putInt("dialogNumber", 23201);
																			bundle.putInt("dialog_type", 3);
																			NttO2oDialog.sendDialogBroadcast(context, bundle);

																		} else if (status == -4) {
																			NttO2oKpi.addLog(context, "ACE9", "", "", "", "", "", "", "", "", "", "");
																			NttO2oError.sendErrorBroadcast(context, -91801);

																			bundle = new Bundle();
																			bundle.putInt("dialogNumber", 23201);
																			bundle.putInt("dialog_type", 3);
																			NttO2oDialog.sendDialogBroadcast(context, bundle);
																		} else if (status == -5) {
																			NttO2oKpi.addLog(context, "ACE10", "", "", "", "", "", "", "", "", "", "");
																			NttO2oError.sendErrorBroadcast(context, -91901);

																			bundle = new Bundle();
																			bundle.putInt("dialogNumber", 23201);
																			bundle.putInt("dialog_type", 3);
																			NttO2oDialog.sendDialogBroadcast(context, bundle);
																		}

																		SSIDService.sendConnectResult(context, false);
																		HikariLoginState.getInstance().setLoggingIn(false);

																		onHikariConnected(context, false, null);
																	}
																}
														);
														//end 光ST ログイン
													}
												}

												@Override
												protected Boolean doInBackground(final Void... params) {
													return checkConnection(params);
												}

												@Override
												protected void onPostExecute(Boolean isConnected) {
													onConnectionResult(isConnected);
												}
											}.execute();
										}
									});
						}

						@Override
						public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
							super.onCapabilitiesChanged(network, networkCapabilities);
						}

						@Override
						public void onLinkPropertiesChanged(final Network network, final LinkProperties linkProperties) {
							super.onLinkPropertiesChanged(network, linkProperties);
						}

						@Override
						public void onLosing(final Network network, final int maxMsToLive) {
							super.onLosing(network, maxMsToLive);
						}

						@Override
						public void onLost(final Network network) {
							// This callback only calls super, so networkCallback stays set until
							// onAvailable runs.
							super.onLost(network);
						}
					};
					// The callback stays registered until onAvailable unregisters it.
					connectivityManager.requestNetwork(builder.build(), networkCallback);
				}
			} else {
				// Without the preset flag, a hotspot SSID outside a reconnect is not connected
				// here. Its quoted SSID and BSSID go out in a FOUND_FLETS broadcast through
				// context.sendBroadcast.
				if (SdkPreferences.isHikariStationSsid(targetSsid, context) && !SSIDService.isReconnectFlag()) {
					SdkPreferences.setLastConnectionTime(context, System.currentTimeMillis());
					SdkPreferences.setConnectedSsid(context, wifiInfo.getSSID());
					SdkPreferences.setConnectedBssid(context, wifiInfo.getBSSID());
					Intent foundFletsIntent = new Intent();
					foundFletsIntent.putExtra("SSID", wifiInfo.getSSID());
					foundFletsIntent.putExtra("BSSID", wifiInfo.getBSSID());
					foundFletsIntent.setAction("FOUND_FLETS");
					context.sendBroadcast(foundFletsIntent);
					return;
				}
				if (SdkPreferences.isWifiEtcAutoConnect(context)) {
					// Without the preset flag, other-Wi-Fi matches are taken from
					// getApidsNotInScan. As in the earlier loop there is no break, so each
					// matching entry triggers the full success handling.
					ApidInfo[] apidInfo = ApidDataManager.getApidsNotInScan(context);
					if (apidInfo != null) {
						for (ApidInfo info : apidInfo) {
							if (targetSsid.equals(info.SSID)) {
								SdkPreferences.setConnectedSsid(context, wifiInfo.getSSID());
								SdkPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

								NttO2oKpi.addLog(context, "EACN2", "", "", "", "" + info.Latitude, "" + info.Longitude, "" + info.ID, "", "", "", "");
								Bundle bundle = new Bundle();
								bundle.putInt("dialogNumber", 23102);
								bundle.putInt("dialog_type", 3);
								NttO2oDialog.sendDialogBroadcast(context, bundle);

								SdkLogger.debugLog(logTag, "接続成功", context, SdkLogger.getLogBroadcastAction(context));
								SSIDService.sendConnectResult(context, true);

								NttO2oWifi.getCurrentShopId(context);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception in the connection branches, including ones thrown by the lookups, is
			// logged and the broadcast ends.
			SdkLogger.logException(logTag, e);
		}
	}
}
