/*
 * Exposes static entry points for shop-linked Wi-Fi handling: resolving the shop for the current
 * access point, turning auto-connection on and off for two groups of networks, switching the
 * radio, and reading or writing settings kept in SdkPreferences. getCurrentShopId matches the
 * SSID, BSSID or a fetched station ID against stored ApidInfo records. It caches the result and
 * the BSSID so a later call on the same access point can skip the lookup, and passes positive IDs
 * to logLocation for a KPI entry. The start and stop methods register or remove networks once
 * preset data is ready, and otherwise start or stop SSIDService.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;
import jp.co.ralnolor.NttO2oSdk.data.LocationInfo;

/**
 * Wifi/周辺店舗サービス連携クラス
 */
public class NttO2oWifi {

    /**
     * Receives the station ID from requestStationId; it is called on the worker thread, not on the
     * thread that made the request.
     */
    interface SsidCallback {
        void onResult(String ssid);
    }

    /**
     * Fetches the station ID on a new thread and returns at once; the result goes to the callback
     * on that thread and is dropped when callback is null.
     */
    static void requestStationId(final SsidCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // ステーションIDを取得する
                final String stationId = flets_HikariStationConnection.fetchApIdSimple(1);
                if (callback != null) {
                    callback.onResult(stationId);
                }
            }
        });
        thread.start();
    }

    /** セキュリティなし */
    public static final int WIFISEC_NONE = 0;
    /** WEP接続種別 */
    public static final int WIFISEC_WEP = 1;
    /** WPA/WPA2PSK接続種別 */
    public static final int WIFISEC_WPA_WPA_2_PSK = 2;

    /**
     * Last shop ID or negative status code set by getCurrentShopId; it is static, so every call
     * shares it, and logLocation's listener reads it when the location answer arrives.
     */
    private static int currentShopId;

    private NttO2oWifi() {
    }

    /**
     * 現在の店舗IDを保存し、店舗IDから位置情報を取得してKPIログに記録する。
     */
    private static void logLocation(final Context context) {
        // Saving the ID again here lets the next getCurrentShopId on the same BSSID reuse it
        // without a fresh lookup.
        SdkPreferences.setPrevShopId(context, currentShopId);
        // 位置情報取得処理
        NttO2oMgrApid.LocationResultListner listener = new NttO2oMgrApid.LocationResultListner() {
            @Override
            public void OnSuccess(LocationInfo[] locationInfos) {
                // Success entry: the GCS log gets the latitude and longitude of the first returned
                // location and the shop ID, all as strings.
                NttO2oKpi.addLog(
                        context,
                        "GCS",
                        "",
                        "",
                        "",
                        locationInfos[0].latitude + "",
                        locationInfos[0].longitude + "",
                        currentShopId + "",
                        "",
                        "",
                        "",
                        "");

            }

            @Override
            public void OnFailure(Throwable throwable) {
                // The failure entry keeps the same field layout with empty coordinates, so the
                // shop visit is still logged when the location lookup fails.
                NttO2oKpi.addLog(
                        context,
                        "GCS",
                        "",
                        "",
                        "",
                        "",
                        "",
                        currentShopId + "",
                        "",
                        "",
                        "",
                        "");

            }
        };

        // The shop ID is passed as text, so 123 becomes "123"; one of the two listener methods
        // above writes the log entry.
        NttO2oMgrApid.getLocationFromShopId(context, currentShopId + "", listener);
    }
    /**
     * 現在接続中のWi-Fiに対応する店舗IDを取得する。
     *
     * @return 取得結果を以下の値で返す<br>
     *      -1:初期値 <br>
     *      -10000:Wi-Fiに接続していない、またはBSSIDが取得できない <br>
     *      -10001:該当する店舗情報がない、または現在接続中のBSSIDと事前情報のBSSIDが一致しない <br>
     *      -10002:フレッツを接続後、ステーションIDが取得できない <br>
     *      -10003:接続中のステーションIDをもつ店舗IDが１つもない <br>
     *      -10004:該当する店舗IDが２つ以上あり、絞込みができない <br>
     *      1~: 店舗ID <br>
     */
    public static int getCurrentShopId(final Context context) {
        // Reset before each lookup; the caller gets -1 if the join is interrupted before the
        // worker assigns a value.
        currentShopId = -1;

        // The lookup runs on a separate thread that this method joins below, so the caller still
        // blocks until the lookup finishes.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // No connection info or an empty SSID means the device is not on Wi-Fi, so -10000
                // is saved as the previous shop ID and returned.
                if (wifiInfo == null || HttpUtil.isNullOrEmpty(wifiInfo.getSSID())) {
                    currentShopId = -10000;
                    SdkPreferences.setPrevShopId(context, currentShopId);
                    return;
                }
                String bssid = wifiInfo.getBSSID();
                SdkLogger.error("getCurrentShopId", "BSSID_NOW:" + bssid);
                SdkLogger.error("getCurrentShopId", "BSSID_PREV:" + SdkPreferences.getPrevConnectedBssid(context));
                // A null BSSID is treated like no connection, giving -10000.
                if (bssid == null) {
                    currentShopId = -10000;
                    SdkPreferences.setPrevShopId(context, currentShopId);
                    return;
                } else if (bssid.equals(SdkPreferences.getPrevConnectedBssid(context))) {
                    SdkLogger.error("getCurrentShopId", "BSSID_NOW = BSSID_PREV");
                    currentShopId = SdkPreferences.getPrevShopId(context);
                    SdkLogger.error("getCurrentShopId", "PREV_SHOPID:" + SdkPreferences.getPrevShopId(context));
                    if (0 < currentShopId) {
                        logLocation(context);
                        return;
                    } else if (currentShopId != -10002) {
                        return;
                    }
                }
                // From here on the lookup is fresh, so the new BSSID is stored for the cache check
                // above.
                SdkPreferences.setPrevConnectedBssid(context, bssid);
                String ssid = wifiInfo.getSSID();
                // Android wraps a UTF-8 SSID in double quotes; stripping them lets the SSID match
                // the stored SSID lists.
                ssid = ssid.replace("\"", "");
                SdkPreferences.setPrevSsid(context, ssid);
                ArrayList<String> hikariSsids = SdkPreferences.getHikariSsids(context);
                // SSIDs in the getHikariSsids list are resolved by station ID. All other SSIDs are
                // resolved from SSID and BSSID records in the else branch.
                if (hikariSsids != null && hikariSsids.contains(ssid)) {
                    SdkLogger.error("getCurrentShopId", "IS_FLETSPORTAL");
                    // ステーションIDチェック
                    String stationId = flets_HikariStationConnection.fetchApIdWithTimeout(1, 5000);
                    if (stationId.equals("")) {
                        currentShopId = -10002;
                        SdkPreferences.setPrevShopId(context, currentShopId);
                        return;
                    } else {
                        currentShopId = -1;
                        //ステーションIDから店舗情報を取得
                        ApidInfo[] apidlist = ApidDataManager.getApidsByNttShopId(context, stationId);
                        // No record carries this station ID, giving -10003.
                        if (apidlist == null || apidlist.length <= 0) {
                            currentShopId = -10003;
                            SdkPreferences.setPrevShopId(context, currentShopId);
                            return;
                        } else {
                            SdkLogger.error("getCurrentShopId", "APID_COUNT:" + apidlist.length);
                            if (apidlist.length == 1) {
                                // ステーションIDで取得した店舗が１つの場合はそのIDを返す。
                                currentShopId = apidlist[0].ID;
                                SdkPreferences.setPrevShopId(context, currentShopId);
                                logLocation(context);
                                return;
                            } else {
                                // ステーションIDで取得した店舗が複数ある場合
                                // BSSIDで レコードを絞り込む
                                if (!HttpUtil.isNullOrEmpty(wifiInfo.getBSSID())) {
                                    // Several shops share the station ID, so only records whose
                                    // BSSID equals the connected one are kept. No match gives
                                    // -10001, one match gives its ID, and more than one gives
                                    // -10004. For example, three records with a single BSSID match
                                    // resolve to that record's ID.
                                    ArrayList<ApidInfo> apidList = new ArrayList<ApidInfo>();
                                    for (ApidInfo apid : apidlist) {
                                        if (wifiInfo.getBSSID().equals(apid.BSSID)) {
                                            apidList.add(apid);
                                        }
                                    }
                                    SdkLogger.error("getCurrentShopId", "BSSID_COUNT:" + apidList.size());
                                    if (apidList.size() == 0) {
                                        currentShopId = -10001;
                                    } else if (apidList.size() == 1) {
                                        currentShopId = apidList.get(0).ID;
                                        SdkPreferences.setPrevShopId(context, currentShopId);
                                        logLocation(context);
                                        return;
                                    } else {
                                        currentShopId = -10004;
                                    }
                                    // Both error outcomes of the BSSID filter are saved here
                                    // before the method returns.
                                    SdkPreferences.setPrevShopId(context, currentShopId);
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    // SSIDで 店舗情報を取得
                    ApidInfo[] ssidlist = ApidDataManager.getApidsBySsid(context, ssid);
                    // No record has this SSID, giving -10001.
                    if (ssidlist == null || ssidlist.length <= 0) {
                        currentShopId = -10001;
                        SdkPreferences.setPrevShopId(context, currentShopId);
                        return;
                    }
                    SdkLogger.error("getCurrentShopId", "SSID_COUNT:" + ssidlist.length);
                    if (ssidlist.length == 1) {
                        SdkLogger.error("getCurrentShopId", "ssidlist[0].BSSID:" + ssidlist[0].BSSID);
                        SdkLogger.error("getCurrentShopId", "BSSID_NOW == ssidlist[0].BSSID:" + bssid.equals(ssidlist[0].BSSID));
                        // A single SSID record matches when it has no BSSID, so any access point
                        // with that SSID is accepted, or when its BSSID equals the connected one;
                        // a different BSSID gives -10001.
                        if (HttpUtil.isNullOrEmpty(ssidlist[0].BSSID) || bssid.equals(ssidlist[0].BSSID)) {
                            currentShopId = ssidlist[0].ID;
                            SdkPreferences.setPrevShopId(context, currentShopId);
                        } else {
                            currentShopId = -10001;
                            SdkPreferences.setPrevShopId(context, currentShopId);
                            return;
                        }
                    } else {
                        // Several records share the SSID, so the shop is chosen by
                        // getApidsByBssid, which searches by BSSID alone. No hit gives -10001, one
                        // gives its ID, and more than one gives -10004.
                        ApidInfo[] bssidlist = ApidDataManager.getApidsByBssid(context, bssid);
                        if (bssidlist == null || bssidlist.length <= 0) {
                            currentShopId = -10001;
                            SdkPreferences.setPrevShopId(context, currentShopId);
                            return;
                        }

                        SdkLogger.error("getCurrentShopId", "BSSID_RECOUNT:" + bssidlist.length);
                        if (bssidlist.length == 1) {
                            currentShopId = bssidlist[0].ID;
                            SdkPreferences.setPrevShopId(context, currentShopId);
                        } else {
                            currentShopId = -10004;
                            SdkPreferences.setPrevShopId(context, currentShopId);
                            return;
                        }
                    }
                    // Reached only by the two success paths of the SSID branch, both of which have
                    // already saved the ID.
                    logLocation(context);
                }
            }
        });

        thread.start();

        try {
            // If the wait is interrupted, the method stops waiting and returns whatever
            // currentShopId holds at that moment.
            thread.join();
        } catch (InterruptedException e) {
        }
        SdkLogger.error("getCurrentShopId", "ShopId:" + currentShopId);
        return currentShopId;
    }

    /**
     * Wi-Fi自動接続対象のSSIDに対して、接続を開始する。
     *
     * @param context:
     *            {@link android.content.Context コンテキスト}
     *
     */
    public static void startAutoConnection(Context context) {
        //自動で接続を行う対象に設定
        SdkPreferences.setWifiAutoConnect(context, true);
        //事前情報の準備済みの場合はWi-Fi Networkインスタンス登録
        if (SdkPreferences.isPresetFlag(context)) {
            // Preset data is ready, so networks are registered with the current flag of each
            // group; turning this group on leaves the other group's stored state as it is.
            NetworkDataManager.registerNetworks(
                    context,
                    SdkPreferences.isWifiAutoConnect(context),
                    SdkPreferences.isWifiEtcAutoConnect(context));
            return;
            //事前情報の準備をしていない場合は、事前情報取得処理を開始
        } else {
            // Preset data is not ready, so SSIDService is started; no networks are registered on
            // this path.
            Intent alertIntent = new Intent();
            alertIntent.setClass(context, SSIDService.class);
            context.startService(alertIntent);
        }
    }

    /**
     * Wi-Fi自動接続対象のSSIDに対して、接続を開始する。
     *
     * @param context:
     *            {@link android.content.Context コンテキスト}
     *
     */
    public static void startAutoConnectionEtcwifi(Context context) {
        //自動で接続を行う対象に設定
        SdkPreferences.setWifiEtcAutoConnect(context, true);
        //事前情報の準備済みの場合はWi-Fi Networkインスタンス登録
        if (SdkPreferences.isPresetFlag(context)) {
            // Same as startAutoConnection: registration passes both groups' current flags.
            NetworkDataManager.registerNetworks(
                    context,
                    SdkPreferences.isWifiAutoConnect(context),
                    SdkPreferences.isWifiEtcAutoConnect(context));
            return;
            //事前情報の準備をしていない場合は、事前情報取得処理を開始
        } else {
            // Without preset data, SSIDService is started, exactly as in startAutoConnection.
            Intent alertIntent = new Intent();
            alertIntent.setClass(context, SSIDService.class);
            context.startService(alertIntent);
        }
    }


    /**
     * Wi-Fi自動接続対象かつ事前情報の準備が済んでいるSSIDに対して、接続を開始する。
     *
     * @param context:
     *            {@link android.content.Context コンテキスト}
     *
     */
    public static void startManualConnection(Context context) {
        //接続処理を行う
        WifiConnectionManager.getInstance(context).startManualConnection();
    }

    /**
     * Wi-Fi自動接続対象かつ事前情報の準備が済んでいるSSIDに対して、接続を開始する。
     *
     * @param context:
     *            {@link android.content.Context コンテキスト}
     *
     */
    public static void startManualConnectionEtcwifi(Context context) {
        //接続処理を行う
        WifiConnectionManager.getInstance(context).startManualConnectionEtc();
    }

    /**
     * Wi-Fi自動接続対象のSSIDに対して、接続に関する処理をすべて停止する。<br>
     * 本メソッドを呼び出した時点で、接続要求されているすべてのSSIDからの接続を中断する。
     *
     * @param context:
     *            {@link android.content.Context コンテキスト}
     */
    public static void stopAutoConnection(Context context) {
        //停止を設定
        SdkPreferences.setWifiAutoConnect(context, false);
        // With preset data, only this group's networks are removed (the true argument), and
        // SSIDService is not touched.
        if (SdkPreferences.isPresetFlag(context)) {
            //事前情報の準備済みの場合はWi-Fi Networkインスタンス破棄
            NetworkDataManager.removeNetworks(context, true);
            return;
        }
        //その他Wi-Fiの自動接続も無効の場合は、事前情報取得処理を終了
        if (!SdkPreferences.isWifiEtcAutoConnect(context)) {
            // SSIDService serves both groups, so it is stopped only when the other group is also
            // off.
            Intent alertIntent = new Intent();
            alertIntent.setClass(context, SSIDService.class);
            context.stopService(alertIntent);
        }

    }


    /**
     * Wi-Fi自動接続対象のSSIDに対して、接続に関する処理をすべて停止する。<br>
     * 本メソッドを呼び出した時点で、接続要求されているすべてのSSIDからの接続を中断する。
     *
     * @param context:
     *            {@link android.content.Context コンテキスト}
     */
    public static void stopAutoConnectionEtcwifi(Context context) {
        //停止を設定
        SdkPreferences.setWifiEtcAutoConnect(context, false);
        // With preset data, only the other-Wi-Fi group's networks are removed (the false
        // argument).
        if (SdkPreferences.isPresetFlag(context)) {
            //事前情報の準備済みの場合はWi-Fi Networkインスタンス破棄
            NetworkDataManager.removeNetworks(context, false);
            return;
        }
        //通常のWi-Fiの自動接続も無効の場合は、事前情報取得処理を終了
        if (!SdkPreferences.isWifiAutoConnect(context)) {
            // The service is stopped only when normal auto-connection is also off, mirroring
            // stopAutoConnection.
            Intent alertIntent = new Intent();
            alertIntent.setClass(context, SSIDService.class);
            context.stopService(alertIntent);
        }

    }

    /**
     * Wi-Fi自動接続が有効かどうかを返す。<br>
     *
     * @param context:{@link android.content.Context コンテキスト}
     */
    public static boolean isAutoConnection(Context context) {
        return SdkPreferences.isWifiAutoConnect(context);
    }

    /**
     * その他Wi-Fiの自動接続が有効かどうかを返す。<br>
     *
     * @param context:{@link android.content.Context コンテキスト}
     */
    public static boolean isAutoConnectionEtc(Context context) {
        return SdkPreferences.isWifiEtcAutoConnect(context);
    }

    /**
     * Wi-FiをONにする。
     *
     * @param context:
     *            {@link android.content.Context コンテキスト}
     */
    public static void onWifiCapability(Context context) {

        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifimanager.setWifiEnabled(true);
    }

    /**
     * Wi-FiをOFFにする。
     *
     * @param context:
     *            {@link android.content.Context コンテキスト}
     */
    public static void offWifiCapability(Context context) {
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifimanager.setWifiEnabled(false);
    }


    /**
     * Wi-Fi自動接続対象のSSIDに対して、指定された時間間隔で接続状態の確認を行う。<br>
     *
     * @param context:
     *            {@link android.content.Context コンテキスト}<br>
     * @param interval:
     *            接続状態を確認するときの時間間隔を指定する<br>
     */
    public static void onWifiCapabilityInterval(Context context, long interval) {

        // The interval is stored through the same setter as setWifiCapabilityInterval before the
        // check service is started.
        SdkPreferences.setWifiCheckTime(context, interval);

        onWifiCapabilityInterval(context);
    }

    /**
     * Wi-Fi自動接続対象のSSIDに対して、設定済みの時間間隔で接続状態の確認を行う。<br>
     *
     * @param context:
     *            {@link android.content.Context コンテキスト}<br>
     */
    public static void onWifiCapabilityInterval(Context context) {
        //チェックを行う状態に設定
        SdkPreferences.setAutoWifiCheck(context, true);
        //サービス起動
        Intent alertIntent = new Intent();
        alertIntent.setClass(context, AutoWiFiService.class);

        // startService is called on every call; isEnabledWifiCapabilityInterval returns the flag
        // stored just above.
        context.startService(alertIntent);
    }

    /**
     * Wi-Fi自動接続対象のSSIDに対して、一定間隔で接続状態の確認を行わない<br>
     *
     * @param context:
     *            {@link android.content.Context コンテキスト}
     */
    public static void offWifiCapabilityInterval(Context context) {
        //チェックを行わない状態に設定
        SdkPreferences.setAutoWifiCheck(context, false);
        //サービス停止
        Intent alertIntent = new Intent();
        alertIntent.setClass(context, AutoWiFiService.class);
        // The flag is cleared before the stop, so isEnabledWifiCapabilityInterval returns false
        // even if the service was not running.
        context.stopService(alertIntent);
    }


    /**
     * Wi-Fi自動接続対象のSSIDに対して、接続状態の確認を行う間隔を設定する。<br>
     *
     * @param context: {@link android.content.Context コンテキスト}
     * @param second:  時間間隔を指定する。<br>
     */
    public static void setWifiCapabilityInterval(Context context, long second) {

        // Only stores the value; unlike onWifiCapabilityInterval(Context, long), it does not start
        // the check service.
        SdkPreferences.setWifiCheckTime(context, second);

    }

    /**
     * Wi-Fi自動接続対象のSSIDに対して、接続状態の確認を行う間隔の設定値を取得する。<br>
     *
     * @param context: {@link android.content.Context コンテキスト}
     * @return 設定されている時間間隔を返す。
     * @see jp.co.ralnolor.NttO2oSdk.NttO2oWifi#setWifiCapabilityInterval(Context,long)
     */
    public static long getWifiCapabilityInterval(Context context) {
        return SdkPreferences.getWifiCheckTime(context);
    }

    /**
     * Wi-Fi自動接続対象のSSIDに対して、接続状態の確認が有効かどうかを返す。<br>
     *
     * @param context: {@link android.content.Context コンテキスト}
     * @return        true:接続状態確認を行っている状態。<br>
     *                false:接続状態確認を行っていない状態。<br>
     * @see jp.co.ralnolor.NttO2oSdk.NttO2oWifi#onWifiCapabilityInterval(Context)<br>
     *  jp.co.ralnolor.NttO2oSdk.NttO2oWifi#offWifiCapabilityInterval(Context)<br>
     */
    public static boolean isEnabledWifiCapabilityInterval(Context context) {
        return SdkPreferences.isAutoWifiCheck(context);
    }

    /**
     * Wi-FiのON、OFFを切替える。<br>
     *
     * @param context:
     *            {@link android.content.Context コンテキスト}
     * @param on:
     *            変更内容を指定する。trueの場合はWi-FiをONに、falseの場合はWi-FiをOFFにする。
     */
    public static void setWifiCapability(Context context, boolean on) {
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifimanager.setWifiEnabled(on);
    }

    /**
     * Wi-FiをOFFにしてからONにし、接続しなおす
     *
     * @param context: {@link android.content.Context コンテキスト}<br>
     * @return true;Wi-Fi再接続に成功、false;Wi-Fi再接続に失敗
     */

    public static boolean wifiReconnect(Context context) {
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is disabled first only when it is on; a refused disable returns false without
        // trying to enable.
        if (wifimanager.isWifiEnabled()) {
            if (wifimanager.setWifiEnabled(false) == false) {
                return false;
            }
        }
        // The result says whether the enable request was accepted, not whether a network is
        // connected afterwards.
        if (wifimanager.setWifiEnabled(true) == true) {
            return true;
        }else{
            return false;
        }
    }
    /**
     * Wi-Fiの現在の接続状態に対応した、未読メッセージの取得を開始する。<br>
     *
     * @param context:{@link android.content.Context コンテキスト}
     * @param cls:Alert押下時に遷移するWebViewクラス。
     */
    public static void getMessage(final Context context, Class<?> cls) {
        // Obtained on the caller's thread and captured for use by the worker below.
        final NetworkDataManager networkDataManager = NetworkDataManager.getInstance(context);
        // Saved before the fetch so that a message opened later can use this WebView class.
        jp.co.ralnolor.NttO2oSdk.SystemAlertDialog.saveWebViewClass(context, cls);

        // Runs the blocking getCurrentShopId off the caller's thread, so getMessage returns at
        // once.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //Wi-Fi接続の店舗IDを取得
                int shopId = NttO2oWifi.getCurrentShopId(context);
                // Only positive values are shop IDs; each negative code from getCurrentShopId
                // skips the fetch and writes a debug log line.
                if (0 < shopId) {

                    // 未読記事一覧の取得
                    networkDataManager.fetchMessages(shopId);

                } else {
                    SdkLogger.debugLog("", "該当する店舗IDがありません。", context, SdkLogger.getLogBroadcastAction(context));
                }
            }

        });
        thread.start();
    }

    /**
     * 未読メッセージの取得間隔を返す。<br>
     *
     * @param context:{@link android.content.Context コンテキスト}<br>
     */
    public static long getMessageInterval(Context context) {
        return SdkPreferences.getMessageInterval(context);
    }

    /**
     * 未読メッセージの取得間隔を設定する。<br>
     *
     * @param context:{@link android.content.Context コンテキスト}<br>
     * @param interval:取得間隔。
     */
    public static void setMessageInterval(Context context, long interval) {
        SdkPreferences.setMessageInterval(context, interval);
    }

    /**
     * TimeOut時間を設定する。<br>
     *
     * @param context:{@link android.content.Context コンテキスト}<br>
     * @param sec:TimeOutの値。
     */
    public static void setTimeOutValue(Context context, long sec) {
        SdkPreferences.setSsidServiceTimeout(context, sec);
    }

    /**
     * TimeOut時間を返す。<br>
     *
     * @param context:{@link android.content.Context コンテキスト}<br>
     */
    public static long getTimeOutValue(Context context) {
        return SdkPreferences.getSsidServiceTimeout(context);
    }

    /**
     * Wi-Fi接続判定時のしきい値を設定する。<br>
     *
     * @param context:{@link android.content.Context コンテキスト}<br>
     * @param level:しきい値(レベル)。
     */
    public static void setWifiBorderLevel(Context context, int level) {
        SdkPreferences.setWifiBorderLevel(context, level);
    }

    /**
     * Wi-Fi接続判定時のしきい値を返す。<br>
     *
     * @param context:{@link android.content.Context コンテキスト}<br>
     */
    public static int getWifiBorderLevel(Context context) {
        return SdkPreferences.getWifiBorderLevel(context);
    }

    /**
     * 現在の接続レベル(RSSI)を返す。<br>
     *
     * @param context:{@link android.content.Context コンテキスト}<br>
     */
    public static int getWifiLevel(Context context) {
        // 現在の接続状態を取得
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connected = wifi.getConnectionInfo();
        // Returns the RSSI of the current connection as WifiInfo reports it, normally a negative
        // dBm value.
        return connected.getRssi();
    }

    /**
     * Wi-Fi接続判定時のエラーリストを返す。<br>
     * java.util.ArrayList String <br>
     *
     * @param context:{@link android.content.Context コンテキスト}<br>
     */
    public static ArrayList<String> getPresetErrorSsidList(Context context) {
        return NetworkDataManager.getInstance(context).getFailedSsids();
    }
}
