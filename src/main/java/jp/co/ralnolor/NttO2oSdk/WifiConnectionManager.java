/*
 * Runs a user-started Wi-Fi connection and then a login through flets_HikariStationConnection,
 * reporting progress only by broadcasting dialog and error Bundles. startManualConnection checks
 * its gates, sets the connecting flag, and calls ensureWifiEnabled, then decideWifiConnect, then
 * startConnection; startConnection fetches an ap_id, and apResultListener.onSuccess hands over to
 * login with connectResultListener. startManualConnectionEtc follows the same pattern through
 * ensureWifiEnabledForEtc and decideWifiEtcConnect, without a login step. All callers share the
 * single instance, so they also share the connecting and connectionInProgress flags, apId and
 * currentSsid. Background waiting threads poll connectionInProgress, so its synchronized accessors
 * must be used from them.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

/**
 * Package-private singleton: the constructor is private and getInstance is the only creator, so
 * every caller shares the flags, apId and currentSsid held here.
 */
class WifiConnectionManager {
    // ログ出力用
    private static String TAG = "ManualConnectionActivity";

    /**
     * The Context given to the first getInstance call; contexts passed to later calls are ignored.
     */
    private Context context;
    /**
     * SSID of the current connection with quotes stripped, or null when the platform reports "0x"
     * or "<unknown ssid>"; written by decideWifiConnect and decideWifiEtcConnect, and read later
     * by showErrorDialog to choose which registered network to remove.
     */
    private String currentSsid;
    // ap_id取得時に受け取ったap_id
    private String apId;
    /**
     * Only written by setWifiInfo and read by getWifiInfo; startConnection works from its own
     * parameter, not from this field.
     */
    private WifiInfo wifiInfo = null;
    private static WifiConnectionManager instance = null;
    /**
     * True from the moment a manual start passes its gates until a success or failure path clears
     * it; while it is true, both manual start methods return at once.
     */
    private boolean connecting = false;
    /**
     * Set true only by startConnection and cleared on login success. startManualConnection also
     * clears it when a new manual connection begins, so an earlier failure does not block it.
     */
    private boolean connectionInProgress = false; // 光STへの接続中フラグ

    // ap_id取得結果リスナー
    private flets_HikariStationConnection.getApResultListner apResultListener =
            new flets_HikariStationConnection.getApResultListner() {
                // Maps the ap_id fetch progress codes 1, 2 and 3 to their own dialog numbers and
                // every other code to 28201, always as dialog_type 1.
                @Override
                public void onProgress(int code) {
                    // Every branch, the default included, creates the Bundle, so showDialog never
                    // receives an unassigned value.
                    Bundle bundle;
                    switch(code) {
                        case 1:
                            // ダイアログをブロードキャストで表示
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 22101);
                            bundle.putInt("dialog_type", 1);
                            break;
                        case 2:
                            // ダイアログをブロードキャストで表示
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 22102);
                            bundle.putInt("dialog_type", 1);
                            break;
                        case 3:
                            // ダイアログをブロードキャストで表示
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 22103);
                            bundle.putInt("dialog_type", 1);
                            break;
                        default://その他
                            // ダイアログをブロードキャストで表示
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 28201);
                            bundle.putInt("dialog_type", 1);
                            break;
                    }
                    showDialog(bundle);

                }

                // apId must be stored before login starts, because
                // connectResultListener.onProgress reads it for codes 102 and 111 to look up
                // location data for the KPI log.
                @Override
                public void onSuccess(String ap_id, int code) {
                    SdkLogger.verbose(TAG, "ap_id取得成功");
                    // ap_id取得後の処理
                    apId = ap_id;
                    flets_HikariStationConnection.login(context, 2, connectResultListener);
                }

                // Clears the connecting flag and the network binding before anything else, so a
                // new manual start is possible whatever the code. Only -1 and -2 produce a KPI
                // entry, an error broadcast and an error dialog; any other code ends the attempt
                // silently, with no sendConnectResult.
                @Override
                public void onFailure(int code) {
                    setConnecting(false);
                    AppSettings.resetNetworkBinding(context);

                    SdkLogger.verbose(TAG, "ap_id取得失敗");
                    Bundle bundle;
                    switch(code) {
                        case -1:
                            NttO2oKpi.addLog(context, "MCE5", "", "", "", "", "", "", "", "", "", "");
                            NttO2oError.sendErrorBroadcast(context, -91402);

                            // ダイアログ（エラー）をブロードキャストで表示
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 13001);
                            bundle.putInt("dialog_type", 2);
                            bundle.putBoolean("progress_cancel", true);
                            // getIdentifier resolves the "app_ok" string resource by name at run
                            // time in the host app's package and returns 0 when no such resource
                            // exists.
                            bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
                            showErrorDialog(bundle, 13001);
                            break;
                        case -2:
                            NttO2oKpi.addLog(context, "MCE6", "", "", "", "", "", "", "", "", "", "");
                            NttO2oError.sendErrorBroadcast(context, -91502);

                            // ダイアログ（エラー）をブロードキャストで表示
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 12001);
                            bundle.putInt("dialog_type", 2);
                            bundle.putBoolean("progress_cancel", true);
                            bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
                            showErrorDialog(bundle, 12001);
                            break;
                        default:
                            break;
                    }
                }
            };

    // ログイン結果リスナー
    private flets_HikariStationConnection.connectApResultListner connectResultListener =
            new flets_HikariStationConnection.connectApResultListner() {
                // Login succeeded: closes the progress dialog (dialogNumber -1, type 5) and clears
                // connectionInProgress, so a later startConnection is not stopped by its guard.
                @Override
                public void onSuccess() {
                    setConnecting(false);

                    SdkLogger.verbose(TAG, "onSuccess");
                    // ダイアログクローズ
                    Bundle bundle = new Bundle();
                    bundle.putInt("dialogNumber", -1);
                    bundle.putInt("dialog_type", 5);
                    NttO2oDialog.sendDialogBroadcast(context, bundle);

                    setConnectionInProgress(false);

                    AppSettings.resetNetworkBinding(context);

                    // In preset mode, the Wi-Fi configuration is rebuilt 60000 ms later on the
                    // main looper, after the success dialog has been shown.
                    if (SdkPreferences.isPresetFlag(context)) {
                        // プリセットフラグオンの場合一定時間後にWi-Fi設定を更新

                        Handler userChangeHandler = new Handler(Looper.getMainLooper());
                        userChangeHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NetworkDataManager.removeNetworks(context, false);

                                if (!SdkPreferences.isWifiAutoConnect(context)) {
                                    // 現在の接続中SSIDを取得
                                    String connectedSSID = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
                                    if (connectedSSID != null) {
                                        connectedSSID = connectedSSID.replace("\"", "");
                                    }
                                    NetworkDataManager.removeRegisteredNetworks(context, connectedSSID, true);
                                }
                                // Wi-Fi AutoConnect設定を反映
                                NetworkDataManager.registerNetworks(context, SdkPreferences.isWifiAutoConnect(context), SdkPreferences.isWifiEtcAutoConnect(context));
                            }
                        }, 60000L);
                    }

                    // 接続完了ポップアップ表示
                    showDelayedDialog();

                    // The log sender timer starts 5000 ms after login success on the main looper,
                    // in both preset and non-preset mode.
                    Handler delayedSyncHandler = new Handler(Looper.getMainLooper());
                    delayedSyncHandler.postDelayed(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         log_LogSender.getInstance(context).startTimer();
                                                     }
                                                 }, 5000);
                }

                // Codes -5, -4 and -3 each add their own KPI entry and error broadcast, but every
                // code, listed or not, ends with the same error dialog 13001 through
                // showErrorDialog.
                @Override
                public void onFailure(int code) {
                    setConnecting(false);
                    AppSettings.resetNetworkBinding(context);

                    SdkLogger.verbose(TAG, "onFailure:" + code);
                    switch(code) {
                        case -5:
                            NttO2oKpi.addLog(context, "MCE10", "", "", "", "", "", "", "", "", "", "");
                            // エラー通知
                            NttO2oError.sendErrorBroadcast(context, -91902);
                            break;
                        case -4:
                            NttO2oKpi.addLog(context, "MCE9", "", "", "", "", "", "", "", "", "", "");
                            // エラー通知
                            NttO2oError.sendErrorBroadcast(context, -91802);
                            break;
                        case -3:
                            NttO2oKpi.addLog(context, "MCE8", "", "", "", "", "", "", "", "", "", "");
                            // エラー通知
                            NttO2oError.sendErrorBroadcast(context, -91702);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putInt("dialogNumber", 13001);
                    bundle.putInt("dialog_type", 2);
                    bundle.putBoolean("progress_cancel", true);
                    bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
                    showErrorDialog(bundle, 13001);
                }

                // Codes 100 and 103 to 110 each open a progress dialog of type 1. Code 102 logs a
                // retry and asks SSIDService to reconnect. Code 111 logs an existing connection
                // and reports success. Any other code, 101 among them, is ignored.
                @Override
                public void onProgress(int code) {
                    Bundle bundle;
                    switch(code) {
                        case 100:
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 22201);
                            bundle.putInt("dialog_type", 1);
                            showDialog(bundle);
                            break;
                        case 102: // 接続リトライ
                            ApidInfo apidInfo = null;
                            // The lookup uses the apId saved in apResultListener.onSuccess; when
                            // it returns null, the KPI entry is written with empty latitude,
                            // longitude and ID fields.
                            apidInfo = ApidDataManager.getApidForConnection(context, apId);
                            if (apidInfo != null) {
                                NttO2oKpi.addLog(context, "MCN2", "", "", "", String.valueOf(apidInfo.Latitude), String.valueOf(apidInfo.Longitude), String.valueOf(apidInfo.ID), "", "", "", "");
                            }else{
                                NttO2oKpi.addLog(context, "MCN2", "", "", "", "", "", "", "", "", "", "");
                            }

                            SSIDService.reconnectWiFi(context);

                            break;
                        case 103:
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 22301);
                            bundle.putInt("dialog_type", 1);
                            showDialog(bundle);
                            break;
                        case 104:
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 22401);
                            bundle.putInt("dialog_type", 1);
                            showDialog(bundle);
                            break;
                        case 105:
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 22501);
                            bundle.putInt("dialog_type", 1);
                            showDialog(bundle);
                            break;
                        case 106:
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 22502);
                            bundle.putInt("dialog_type", 1);
                            showDialog(bundle);
                            break;
                        case 107:
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 22503);
                            bundle.putInt("dialog_type", 1);
                            showDialog(bundle);
                            break;
                        case 108:
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 22504);
                            bundle.putInt("dialog_type", 1);
                            showDialog(bundle);
                            break;
                        case 109:
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 22505);
                            bundle.putInt("dialog_type", 1);
                            showDialog(bundle);
                            break;
                        case 110:
                            bundle = new Bundle();
                            bundle.putInt("dialogNumber", 22506);
                            bundle.putInt("dialog_type", 1);
                            showDialog(bundle);
                            break;
                        case 111://接続済み
                            ApidInfo apidInfoC = null;
                            apidInfoC =ApidDataManager.getApidForConnection(context, apId);
                            if (apidInfoC != null) {
                                NttO2oKpi.addLog(context, "MCN3", "", "", "", String.valueOf(apidInfoC.Latitude), String.valueOf(apidInfoC.Longitude), String.valueOf(apidInfoC.ID), "", "", "", "");
                            }else{
                                NttO2oKpi.addLog(context, "MCN3", "", "", "", "", "", "", "", "", "", "");
                            }

                            // Only reports success to SSIDService; flags and dialogs are handled
                            // when onSuccess arrives.
                            SSIDService.sendConnectResult(context, true);
                            break;
                    }
                }
            };

    private WifiConnectionManager(Context context) {
        this.context = context;
    }

    /**
     * synchronized so two threads calling for the first time at once still create only one
     * instance.
     */
    public static synchronized WifiConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WifiConnectionManager(context);
        }
        return instance;
    }

    /**
     * ダイアログ表示
     * @param bundle 表示するダイアログの情報
     */
    private void showDialog(Bundle bundle) {
        // Only broadcasts; unlike showErrorDialog it changes no flags and reports no result.
        NttO2oDialog.sendDialogBroadcast(this.context, bundle);
    }

    /**
     * エラーダイアログ表示と接続失敗時処理
     */
    private void showErrorDialog(Bundle bundle, int errorDialogNumber) {
        // Broadcasts the error dialog, clears connecting and reports failure to SSIDService. In
        // preset mode it then either re-enables the networks or removes them, depending on the etc
        // auto-connect preference. When auto-connect is off, it also removes the registered
        // network named by currentSsid.
        NttO2oDialog.sendDialogBroadcast(this.context, bundle);

        setConnecting(false);

        // 接続失敗時処理
        SSIDService.sendConnectResult(this.context, false);

        if (SdkPreferences.isPresetFlag(this.context)) {
            if (SdkPreferences.isWifiEtcAutoConnect(this.context)) {
                NetworkDataManager.enableNetworks(this.context, false);
            } else {
                NetworkDataManager.removeNetworks(this.context, false);
            }

            if (!SdkPreferences.isWifiAutoConnect(this.context)) {
                // currentSsid comes from the most recent decide call and can be null when no
                // network was connected at that time.
                NetworkDataManager.removeRegisteredNetworks(this.context, currentSsid, true);
            }
        }
    }

    /**
     * ダイアログ表示用ブロードキャストアクションを取得する
     */
    static String getDialogBroadcastAction(Context context) {
        // Builds the action as the stored app package name plus ".DIALOG_BROADCAST"; for example,
        // package "com.example.app" gives "com.example.app.DIALOG_BROADCAST".
        return SdkPreferences.getAppPackageName(context) + "." + "DIALOG_BROADCAST";
    }

    //Wi-Fiが無効の場合は確認ダイアログを表示する
    private void ensureWifiEnabled(final WifiManager wifiManager, final SSIDService.WifiConnectListener listener) {
        SdkLogger.verbose(TAG, "decisionWifiOn");

        // When Wi-Fi is already on, the listener gets onSuccess synchronously. Otherwise the
        // yes/no confirmation dialog 18204 is broadcast and the listener gets onFailure; this
        // method never switches Wi-Fi on itself.
        if (wifiManager.isWifiEnabled()) {
            if(listener!=null)listener.onSuccess();
            return;
        }

        int resIdYes = context.getResources().getIdentifier("app_yes", "string", context.getPackageName());
        int resIdNo = context.getResources().getIdentifier("app_no", "string", context.getPackageName());

        Bundle bundle = new Bundle();
        bundle.putInt("dialogNumber", 18204);
        bundle.putInt("dialog_type", 0);
        bundle.putInt("btn_yes_resid", resIdYes);
        bundle.putInt("btn_no_resid", resIdNo);
        NttO2oDialog.sendDialogBroadcast(this.context, bundle);

        if(listener!=null)listener.onFailure();
    }

    //Wi-Fiが無効の場合は確認ダイアログを表示する
    private void ensureWifiEnabledForEtc(final WifiManager wifiManager, final SSIDService.WifiConnectListener listener) {
        SdkLogger.verbose(TAG, "decisionWifiOn");

        // Same check as ensureWifiEnabled for the etc flow, except that the confirmation dialog is
        // 18208.
        if (wifiManager.isWifiEnabled()) {
            if(listener!=null)listener.onSuccess();
            return;
        }

        int resIdYes = context.getResources().getIdentifier("app_yes", "string", context.getPackageName());
        int resIdNo = context.getResources().getIdentifier("app_no", "string", context.getPackageName());

        Bundle bundle = new Bundle();
        bundle.putInt("dialogNumber", 18208);
        bundle.putInt("dialog_type", 0);
        bundle.putInt("btn_yes_resid", resIdYes);
        bundle.putInt("btn_no_resid", resIdNo);
        NttO2oDialog.sendDialogBroadcast(this.context, bundle);

        if(listener!=null)listener.onFailure();
    }

    /**
     * Broadcasts the connection-complete dialog 18201 as type 6 with a delay_time of 5000 ms; how
     * the delay is applied is up to the dialog's receiver.
     */
    private void showDelayedDialog() {
        Bundle bundle = new Bundle();
        bundle.putInt("dialogNumber", 18201);
        bundle.putInt("dialog_type", 6);
        bundle.putLong("delay_time", 5000L);
        NttO2oDialog.sendDialogBroadcast(context, bundle);
    }

    /**
     * 自動接続Serviceが起動しているかをチェック
     */
    private boolean isAutoConnectionServiceRunning() {

        SdkLogger.verbose(TAG, "isAutoConnectionServiceRunning");
        SdkLogger.verbose(TAG, "AutoConnectionService.isStarting:" + AccountState.getInstance().isStarting());
        // The decision rests entirely on AccountState's starting flag; the two verbose lines
        // before it only log that value.
        return AccountState.getInstance().isStarting();
    }

    public void setWifiInfo(WifiInfo info){
        wifiInfo = info;
    }

    /**
     * Wi-Fi接続可否判定
     * 接続中SSIDが光STのSSIDであれば成功を返す。
     * 他のSSIDに接続中の場合は確認ダイアログを表示する。
     * 光STのSSIDがスキャンで見つからなければ「接続エリア外」ダイアログを表示する。
     */
    public void decideWifiConnect(final WifiManager wifiManager, final SSIDService.WifiConnectListener listener) {
        // Two strategies, chosen by the preset flag. Preset mode checks the current connection or
        // registers networks and waits in a thread. Otherwise it scans for the first SSID in the
        // getHikariSsids list and connects to it when needed. The listener gets onSuccess only
        // when the device is on, or has just joined, the target SSID.
        SdkLogger.verbose(TAG, "decisionWiFiConnect");
        String mSSID;

        // The preset branch checks this list for null before use; the scan branch below iterates
        // it directly.
        ArrayList<String> hikariSsids = SdkPreferences.getHikariSsids(context);

        if (SdkPreferences.isPresetFlag(context)) {
            // 接続しているWi-Fiの情報からSSIDを取得
            this.currentSsid = wifiManager.getConnectionInfo().getSSID();

            if (currentSsid != null) {

                // SSIDから""を除去
                if (currentSsid.contains("\"")) {
                    currentSsid = currentSsid.replace("\"", "");
                } else if (currentSsid.equals("0x") || currentSsid.equals("<unknown ssid>")) {
                    currentSsid = null;
                }
            }

            // List.contains(null) is false here, so a null currentSsid never counts as a match and
            // goes on to the not-connected handling.
            if(hikariSsids!=null && hikariSsids.contains(currentSsid)) {
                if(listener!=null)listener.onSuccess();
                return;
            }

            // Connected to some other SSID: clears connecting and shows dialog 18211 with only a
            // yes button (btn_no_resid -1) and no target SSID.
            if(currentSsid!=null) {

                setConnecting(false); // 手動接続開始フラグ（開始中フラグ）解除

                // ダイアログで確認する
                int resIdYes = context.getResources().getIdentifier("app_yes", "string", context.getPackageName());

                Bundle bundle = new Bundle();
                bundle.putInt("dialogNumber", 18211);
                bundle.putInt("btn_yes_resid", resIdYes);
                bundle.putInt("btn_no_resid", -1);
                bundle.putString("target_ssid", null);
                NttO2oDialog.sendDialogBroadcast(context, bundle);

                if(listener!=null)listener.onFailure();
                return;
            }

            // ダイアログクローズ
            Bundle bundle = new Bundle();
            bundle.putInt("dialogNumber", -1);
            bundle.putInt("dialog_type", 4);
            NttO2oDialog.sendDialogBroadcast(context, bundle);

            // ダイアログをブロードキャストで表示
            Bundle showBundle = new Bundle();
            showBundle.putInt("dialogNumber", 28202);
            showBundle.putInt("dialog_type", 1);
            NttO2oDialog.sendDialogBroadcast(context, showBundle);

            // 既存のすべてのネットワークを無効化
            List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
            // getConfiguredNetworks can return null, for example when Wi-Fi is off; the disable
            // loop and saveConfiguration are then skipped entirely.
            if(wifiConfigurationList != null) {
                for (WifiConfiguration w : wifiConfigurationList) {
                    wifiManager.disableNetwork(w.networkId);
                }

                wifiManager.saveConfiguration();
            }

            // Wi-Fi設定を登録
            NetworkDataManager.registerNetworks(this.context, true, false);

            // 光ST接続開始をタイムアウト付きで待つ
            new Thread(new Runnable() {
                @Override
                public void run() {

                    long startTime = System.currentTimeMillis();
                    long timeout = SdkPreferences.getSsidServiceTimeout(context);
                    while(true) {
                        // On timeout it does the failure work inline instead of calling
                        // showErrorDialog. It logs MCE3, broadcasts -91202, shows dialog 18203,
                        // clears connecting and reports failure. It removes networks only when
                        // auto-connect is off, then re-enables them.
                        if((System.currentTimeMillis()-startTime) >= timeout) {
                            SdkLogger.verbose(TAG, "タイムアウト");
                            // タイムアウトダイアログをブロードキャストで表示
                            {
                                NttO2oKpi.addLog(context, "MCE3", "", "", "", "", "", "", "", "", "", "");
                                NttO2oError.sendErrorBroadcast(context, -91202);

                                // ダイアログ（エラー）をブロードキャストで表示
                                Bundle bundle = new Bundle();
                                bundle.putInt("dialogNumber", 18203);
                                bundle.putInt("dialog_type", 2);
                                bundle.putBoolean("progress_cancel", true);
                                int resIdButton = context.getResources().getIdentifier("app_ok", "string", context.getPackageName());
                                bundle.putInt("btn_yes_resid", resIdButton);
                                NttO2oDialog.sendDialogBroadcast(context, bundle);

                                // Calls through getInstance instead of the enclosing instance;
                                // both refer to the same singleton.
                                WifiConnectionManager.getInstance(context).setConnecting(false);

                                // 接続失敗時処理
                                SSIDService.sendConnectResult(context, false);

                                if (!SdkPreferences.isWifiAutoConnect(context)) {
                                    NetworkDataManager.removeNetworks(context, true);
                                }
                                NetworkDataManager.enableNetworks(context, false);
                            }
                            return;
                        }
                        // An interrupt is swallowed and the loop keeps going, so interrupting this
                        // thread does not stop the wait.
                        try {
                            Thread.sleep(100);
                        }
                        catch(InterruptedException ie) {
                        }
                        // The flag is checked only after the sleep, so at least 100 ms passes
                        // before a started connection ends the thread quietly, without a dialog or
                        // result.
                        if(WifiConnectionManager.getInstance(context).getConnectionInProgress()) {
                            // 光ST接続が開始された
                            return;
                        }
                    }
                }
            }).start();
            // The preset not-connected path returns without calling the listener; from here the
            // outcome comes from the waiting thread or from startConnection.
            return;
        }

        // スキャンを実施し、光STのSSIDを探す
        long nowTime = SystemClock.elapsedRealtime() * 1000L;
        // The result of startScan is not checked; getScanResults below may still return an older
        // scan, which is why timestamps are compared with nowTime.
        wifiManager.startScan();

        for(String tSSID : hikariSsids){
            SdkLogger.verbose(TAG, "tSSID:" + tSSID);
        }

        //  スキャンリストに登録済みSSIDがあったら取得する。（複数存在した場合は最初に発見したもの）
        final int count = 5;
        // Tracks the newest scan timestamp seen so far; it stays equal to nowTime while every
        // result is older than the start of this method.
        long scanTime = nowTime;
        mSSID = null;
        for (int i = 0; i < count; i++) {
            List<ScanResult> results = wifiManager.getScanResults();
            if (results != null) {
                for (ScanResult result : results) {
                    String current_ssid = result.SSID;
                    if(current_ssid.contains("\""))current_ssid = current_ssid.replace("\"","");
                    SdkLogger.verbose(TAG, "SSID:" + current_ssid);
                    // The timestamp is updated before the match test, so results after the first
                    // match do not contribute to scanTime.
                    if (result.timestamp > scanTime) {
                        scanTime = result.timestamp;
                    }
                    // The first matching result in list order wins, even when several configured
                    // SSIDs are visible.
                    if (hikariSsids.contains(current_ssid)) {
                        mSSID = current_ssid;
                        break;
                    }
                }
            }

            // スキャンリストが null、もしくはスキャンリストの時間(bootからの時間であることに注意)が古かったらループ継続
            if (mSSID == null && (results == null || results.size() <= 0 || (scanTime - nowTime) <= 0L)) {
                // 2000ms 待って再度スキャンからやり直す
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    SdkLogger.logException(TAG, ie);
                }
            } else {
                break;
            }
        }

        // No target SSID found: connecting is cleared here and again inside showErrorDialog; the
        // KPI MCE3, the error -91202 and the dialog 18203 match the preset timeout path.
        if (mSSID == null) {
            // 目的のSSIDが見つからなければ、失敗処理を行う
            setConnecting(false);

            NttO2oKpi.addLog(context, "MCE3", "", "", "", "", "", "", "", "", "", "");
            NttO2oError.sendErrorBroadcast(context, -91202);

            // ダイアログ（エラー）をブロードキャストで表示
            Bundle bundle = new Bundle();
            bundle.putInt("dialogNumber", 18203);
            bundle.putInt("dialog_type", 2);
            bundle.putBoolean("progress_cancel", true);
            int resIdButton = context.getResources().getIdentifier("app_ok", "string", context.getPackageName());
            bundle.putInt("btn_yes_resid", resIdButton);
            showErrorDialog(bundle, 18203);

            return;
        }

        // 接続中SSIDの取得
        this.currentSsid = wifiManager.getConnectionInfo().getSSID();

        // Same quote, "0x" and unknown-SSID handling as the preset path, so the comparison with
        // mSSID uses bare names.
        if (currentSsid != null) {
            if (currentSsid.contains("\"")) currentSsid = currentSsid.replace("\"", "");
            else if (currentSsid.equals("0x") || currentSsid.equals("<unknown ssid>")) currentSsid = null;
        }

        // Already on the target SSID: onSuccess returns here, and startManualConnection's listener
        // then calls startConnection.
        if (currentSsid != null && currentSsid.equals(mSSID)) {
            if(listener!=null)listener.onSuccess();
            return;
        }

        // Connected to a different network: dialog 18205 names mSSID as target_ssid and offers
        // yes/no; the listener gets onFailure, and connecting remains set.
        if(currentSsid != null && !currentSsid.equals(mSSID)){
            int resIdYes = context.getResources().getIdentifier("app_yes", "string", context.getPackageName());
            int resIdNo = context.getResources().getIdentifier("app_no", "string", context.getPackageName());

            Bundle bundle = new Bundle();
            bundle.putInt("dialogNumber", 18205);
            bundle.putInt("btn_yes_resid", resIdYes);
            bundle.putInt("btn_no_resid", resIdNo);
            bundle.putString("target_ssid", mSSID);
            NttO2oDialog.sendDialogBroadcast(context, bundle);

            if(listener!=null)listener.onFailure();
            return;
        }

        // Not connected: joins mSSID asynchronously. On success, startConnection runs here and the
        // caller's listener then calls it again. The second call stops at the connectionInProgress
        // guard while the first attempt has not yet reached login success.
        SdkLogger.verbose(TAG, mSSID + "に接続");
        SSIDService.connectSsidAsync(context, wifiManager, mSSID,new SSIDService.WifiConnectListener() {
            @Override
            public void onSuccess() {
                WifiConnectionManager.this.startConnection(wifiManager.getConnectionInfo());
                if(listener!=null)listener.onSuccess();
            }

            // A failed join ends the attempt through showErrorDialog, which clears connecting and
            // reports failure; the outer listener is not called on this path.
            @Override
            public void onFailure() {
                // 目的のSSIDと接続しない場合は接続処理を停止する
                NttO2oKpi.addLog(context, "MCE3", "", "", "", "", "", "", "", "", "", "");
                NttO2oError.sendErrorBroadcast(context, -91202);

                // ダイアログ（エラー）をブロードキャストで表示
                Bundle bundle = new Bundle();
                bundle.putInt("dialogNumber", 18203);
                bundle.putInt("dialog_type", 2);
                bundle.putBoolean("progress_cancel", true);
                int resIdButton = context.getResources().getIdentifier("app_ok", "string", context.getPackageName());
                bundle.putInt("btn_yes_resid", resIdButton);
                showErrorDialog(bundle, 18203);
                return;
            }
        });


    }

    // 接続中フラグを設定
    public synchronized void setConnecting(boolean connecting) {
        // Synchronized together with getConnecting, so the value written by callbacks and waiting
        // threads is seen by the manual start gates.
        this.connecting = connecting;
    }
    // 接続中フラグを取得
    public synchronized boolean getConnecting() {
        return this.connecting;
    }

    /**
     * 光ST接続処理
     */
    public void startConnection(WifiInfo wifiInfo) {

        // Order of steps: guard, close dialog, set connectionInProgress, 60 s interval check, save
        // SSID and BSSID, 2000 ms pause, progress dialog 22001, then the ap_id fetch whose
        // listener goes on to login.
        SdkLogger.verbose(TAG, "startConnection");

        // Makes repeat calls no-ops until login success or startManualConnection clears the flag.
        if(getConnectionInProgress()) {
            SdkLogger.verbose(TAG, "光ST手動接続中");
            return;
        }

        // ダイアログクローズ
        Bundle bundle = new Bundle();
        bundle.putInt("dialogNumber", -1);
        bundle.putInt("dialog_type", 4);
        NttO2oDialog.sendDialogBroadcast(context, bundle);

        // 開始フラグ
        setConnectionInProgress(true);

        // 接続間隔60秒チェック
        if(!NetworkConnectivityReceiver.checkConnectionInterval(context, 60000L)) {
            NttO2oKpi.addLog(context, "MCE4", "", "", "", "", "", "", "", "", "", "");
            NttO2oError.sendErrorBroadcast(context, -91302);

            // ダイアログ（エラー）をブロードキャストで表示
            Bundle errorBundle = new Bundle();
            errorBundle.putInt("dialogNumber", 11001);
            errorBundle.putInt("dialog_type", 2);
            errorBundle.putBoolean("progress_cancel", true);
            errorBundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
            showErrorDialog(errorBundle, 11001);
            return;
        }

        SdkPreferences.setLastConnectionTime(context, System.currentTimeMillis());
        // Saved exactly as WifiInfo reports it, quotes included, unlike the stripped currentSsid.
        SdkPreferences.setConnectedSsid(context, wifiInfo.getSSID());
        SdkPreferences.setConnectedBssid(context, wifiInfo.getBSSID());

        try {
            // Blocks the calling thread for 2000 ms before the progress dialog and the ap_id
            // fetch; an interrupt is logged and the steps continue.
            Thread.sleep(2000);
        } catch(InterruptedException e) {
            SdkLogger.logException(TAG, e);
        }

        bundle = new Bundle();
        bundle.putInt("dialogNumber", 22001);
        bundle.putInt("dialog_type", 1);
        showDialog(bundle);

        flets_HikariStationConnection.bindWifiAndFetchApId(context, 2, apResultListener);
    }

    /**
     * Never calls the listener's onSuccess. The matched-SSID branch returns with onFailure right
     * after reporting success to SSIDService. The preset not-connected branch returns with no call
     * at all. Every other branch falls through to the final onFailure.
     */
    public void decideWifiEtcConnect(final WifiManager wifiManager, final SSIDService.WifiConnectListener listener) {
            SdkLogger.verbose(TAG, "decisionWiFiEtcConnect");

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // 接続しているWi-Fiの情報からSSIDを取得
            this.currentSsid = wifiInfo.getSSID();

            if (currentSsid != null) {

                // SSIDから""を除去
                if (currentSsid.contains("\"")) {
                    currentSsid = currentSsid.replace("\"", "");
                } else if (currentSsid.equals("0x") || currentSsid.equals("<unknown ssid>")) {
                    currentSsid = null;
                }
            }

            if(currentSsid != null) {
                if(SdkPreferences.isPresetFlag(context)) {
                    // 接続中のSSIDが公開Wi-Fi(SSID)のものか確認する
                    ApidInfo[] aps = ApidDataManager.getApidsNotInScan(context);
                    if (aps != null) {
                        for (ApidInfo ap : aps) {
                            if (currentSsid.equals(ap.SSID)) {
                                NttO2oKpi.addLog(context, "EMCN2", "", "", "", String.valueOf(ap.Latitude), String.valueOf(ap.Longitude), String.valueOf(ap.ID), "", "", "", "");

                                SdkLogger.verboseLog(TAG, "接続成功", context, SdkLogger.getLogBroadcastAction(context));

                                connecting = false;

                                // 接続結果を通知
                                SSIDService.sendConnectResult(context, true);

                                NttO2oWifi.getCurrentShopId(context);

                                if(listener!=null)listener.onFailure();
                                return;
                            }
                        }
                    }

                    // Connected but to no known SSID: clears connecting and shows dialog 18212
                    // with only a yes button, then falls through to the final onFailure.
                    setConnecting(false); // 手動接続開始フラグ（開始中フラグ）解除

                    // ダイアログで確認する
                    int resIdYes = context.getResources().getIdentifier("app_yes", "string", context.getPackageName());

                    Bundle bundle = new Bundle();
                    bundle.putInt("dialogNumber", 18212);
                    bundle.putInt("btn_yes_resid", resIdYes);
                    bundle.putInt("btn_no_resid", -1);
                    NttO2oDialog.sendDialogBroadcast(context, bundle);
                } else {
                    // ダイアログで確認する
                    int resIdYes = context.getResources().getIdentifier("app_yes", "string", context.getPackageName());
                    int resIdNo = context.getResources().getIdentifier("app_no", "string", context.getPackageName());

                    Bundle bundle = new Bundle();
                    bundle.putInt("dialogNumber", 18209);
                    bundle.putInt("dialog_type", 0);
                    bundle.putInt("btn_yes_resid", resIdYes);
                    bundle.putInt("btn_no_resid", resIdNo);
                    NttO2oDialog.sendDialogBroadcast(context, bundle);

                    WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
                    // 接続中NetworkId取得
                    int connectedNetworkId = mWifiInfo.getNetworkId();
                    // コンフィグのリストを取得
                    List<WifiConfiguration> rList = wifiManager.getConfiguredNetworks();
                    // ログ追加
                    SdkLogger.debugLog(TAG, "切断対象SSID：" + mWifiInfo.getSSID(), this.context, SdkLogger.getLogBroadcastAction(this.context));
                    // 登録済みネットワークのリストから接続中NetworkIdと照合する
                    if (rList != null) {
                        for (WifiConfiguration w : rList) {
                            if (connectedNetworkId == w.networkId) {
                                // ログ追加
                                SdkLogger.debugLog(TAG, "切断対象プライオリティ：" + w.priority, this.context, SdkLogger.getLogBroadcastAction(this.context));
                            }
                        }
                    }
                }

            } else {
                // Same disable, register and wait sequence as decideWifiConnect's preset branch,
                // but it registers networks with etc auto-connect on. On timeout it logs EMCE6,
                // broadcasts -92102, shows 18207, removes networks only if etc auto-connect is
                // off, then enables them with true.
                if (SdkPreferences.isPresetFlag(context)) {
                    // ダイアログクローズ
                    Bundle bundle = new Bundle();
                    bundle.putInt("dialogNumber", -1);
                    bundle.putInt("dialog_type", 4);
                    NttO2oDialog.sendDialogBroadcast(context, bundle);

                    // ダイアログをブロードキャストで表示
                    Bundle showBundle = new Bundle();
                    showBundle.putInt("dialogNumber", 28202);
                    showBundle.putInt("dialog_type", 1);
                    NttO2oDialog.sendDialogBroadcast(context, showBundle);

                    // 既存のすべてのネットワークを無効化
                    List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
                    if(wifiConfigurationList != null) {
                        for (WifiConfiguration w : wifiConfigurationList) {
                            wifiManager.disableNetwork(w.networkId);
                        }

                        wifiManager.saveConfiguration();
                    }

                    // Wi-Fi設定を登録
                    NetworkDataManager.registerNetworks(this.context, false, true);

                    // 光ST接続開始をタイムアウト付きで待つ
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            final long startTime = System.currentTimeMillis();
                            final long timeout = SdkPreferences.getSsidServiceTimeout(context);
                            while(true) {
                                if((System.currentTimeMillis()-startTime) >= timeout) {
                                    SdkLogger.verbose(TAG, "タイムアウト");
                                    NttO2oKpi.addLog(context, "EMCE6", "", "", "", "", "", "", "", "", "", "");
                                    NttO2oError.sendErrorBroadcast(context, -92102);

                                    // ダイアログ（エラー）をブロードキャストで表示
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("dialogNumber", 18207);
                                    bundle.putInt("dialog_type", 2);
                                    bundle.putBoolean("progress_cancel", true);
                                    int resIdButton = context.getResources().getIdentifier("app_ok", "string", context.getPackageName());
                                    bundle.putInt("btn_yes_resid", resIdButton);
                                    showErrorDialog(bundle, 18207);

                                    if (!SdkPreferences.isWifiEtcAutoConnect(context)) {
                                        NetworkDataManager.removeNetworks(context, false);
                                    }
                                    NetworkDataManager.enableNetworks(context, true);


                                    return;
                                }
                                try {
                                    Thread.sleep(100);
                                }
                                catch(InterruptedException ie) {
                                }
                                if(WifiConnectionManager.getInstance(context).getConnectionInProgress()) {
                                    // 光ST接続が開始された
                                    return;
                                }
                            }
                        }
                    }).start();
                    return;
                }

                // 現在未接続
                SSIDService.connectAsync(context, wifiManager, true, false, new SSIDService.WifiConnectListener() {
                    @Override
                    public void onSuccess() {
                        // 取得出来なかった場合は空文字で送信する
                        ApidInfo ap = ApidDataManager.getApidByBssid(context, wifiManager.getConnectionInfo().getBSSID());
                        if (ap != null) {
                            NttO2oKpi.addLog(context, "EMCN2", "", "", "", String.valueOf(ap.Latitude), String.valueOf(ap.Longitude), String.valueOf(ap.ID), "", "", "", "");
                        } else {
                            NttO2oKpi.addLog(context, "EMCN2", "", "", "", "", "", "", "", "", "", "");
                        }

                        SdkLogger.verboseLog(TAG, "接続成功", context, SdkLogger.getLogBroadcastAction(context));

                        setConnecting(false);

                        // 接続結果を通知
                        SSIDService.sendConnectResult(context, true);

                        NttO2oWifi.getCurrentShopId(context);
                    }

                    @Override
                    public void onFailure() {
                        NttO2oKpi.addLog(context, "EMCE6", "", "", "", "", "", "", "", "", "", "");
                        NttO2oError.sendErrorBroadcast(context, -92102);

                        // ダイアログ（エラー）をブロードキャストで表示
                        Bundle bundle = new Bundle();
                        bundle.putInt("dialogNumber", 18207);
                        bundle.putInt("dialog_type", 2);
                        bundle.putBoolean("progress_cancel", true);
                        int resIdButton = context.getResources().getIdentifier("app_ok", "string", context.getPackageName());
                        bundle.putInt("btn_yes_resid", resIdButton);
                        showErrorDialog(bundle, 18207);

                    }
                });
            }

            // Runs as soon as any non-returning branch finishes, including right after
            // connectAsync is started, so this onFailure does not wait for that asynchronous
            // result.
            if(listener!=null)listener.onFailure();
    }

    // 光ST接続開始待ち
    public synchronized void setConnectionInProgress(boolean connectionInProgress) {
        // Synchronized because waiting threads read this flag while callbacks and manual starts
        // write it.
        this.connectionInProgress = connectionInProgress;
    }
    public synchronized boolean getConnectionInProgress() {
        return this.connectionInProgress;
    }

    public WifiInfo getWifiInfo() {
        // Returns whatever setWifiInfo stored last, or null if it was never called.
        return wifiInfo;
    }

    public void startManualConnection() {
        // Gates are checked in this order: a start already in progress, SSIDService's reconnect
        // flag, the auto-connection service and periodic Wi-Fi enabling. Only the auto-connection
        // gate shows an error dialog; the others return with just a log entry.
        if(getConnecting()) {
            // 「接続中」を表示
            SdkLogger.verboseLog(TAG, "手動接続 開始中", context, SdkLogger.getLogBroadcastAction(context));
            return;
        }
        if(SSIDService.isReconnectFlag()) {
            SdkLogger.error(TAG, "再接続中（光ST手動）");
            return;
        }

        SdkLogger.verbose(TAG, "onCreate");
        // Logged after the first two gates, so a start rejected because one is already running or
        // a reconnect is active leaves no MCN1 entry.
        NttO2oKpi.addLog(context, "MCN1", "", "", "", "", "", "", "", "", "", "");

        // 自動接続Service完了待ち
        if(isAutoConnectionServiceRunning()) {
            // 「自動接続中」を表示
            SdkLogger.verboseLog(TAG, "自動接続 開始中", context, SdkLogger.getLogBroadcastAction(context));
            NttO2oKpi.addLog(context, "MCE1", "", "", "", "", "", "", "", "", "", "");
            NttO2oError.sendErrorBroadcast(context, -91002);
            // ダイアログ（エラー）をブロードキャストで表示
            Bundle bundle = new Bundle();
            bundle.putInt("dialogNumber", 21001);
            bundle.putInt("dialog_type", 2);
            bundle.putBoolean("progress_cancel", true);
            bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
            // showErrorDialog also reports failure to SSIDService and clears connecting, even
            // though it was not yet set at this point.
            showErrorDialog(bundle, 21001);
            return;
        }

        // 定期WiFiオン完了待ち
        if(AutoWiFiService.enablingWifi) {
            // 「定期WiFiオン 開始中」を表示
            SdkLogger.verboseLog(TAG, "定期WiFiオン 開始中", context, SdkLogger.getLogBroadcastAction(context));
            return;
        }

        // 動作中フラグ
        setConnectionInProgress(false);
        setConnecting(true);

        // まずWi-Fiの状態を確認する
        final WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        ensureWifiEnabled(wifiManager, new SSIDService.WifiConnectListener() {
            @Override
            public void onSuccess() {
                decideWifiConnect(wifiManager, new SSIDService.WifiConnectListener() {
                    @Override
                    public void onSuccess() {
                        startConnection(wifiManager.getConnectionInfo());
                    }
                    // Empty because each path in decideWifiConnect that reports onFailure has
                    // already broadcast its own dialog.
                    @Override
                    public void onFailure() {
                    }
                });
            }
            @Override
            public void onFailure() {
            }
        });

    }

        public void startManualConnectionEtc() {
            // Differs from startManualConnection: it does not check SSIDService's reconnect flag,
            // logs EMCN1, leaves connectionInProgress untouched, and uses the etc variants of the
            // Wi-Fi check and connection decision.
            if(getConnecting()) {
                // 「接続中」を表示
                SdkLogger.verboseLog(TAG, "手動接続 開始中", context, SdkLogger.getLogBroadcastAction(context));
                return;
            }
            SdkLogger.verbose(TAG, "onCreateEtc");

            NttO2oKpi.addLog(context, "EMCN1", "", "", "", "", "", "", "", "", "", "");

            // 自動接続Service完了待ち
            if(isAutoConnectionServiceRunning()) {
                // 「自動接続中」を表示
                SdkLogger.verboseLog(TAG, "自動接続 開始中", context, SdkLogger.getLogBroadcastAction(context));
                NttO2oKpi.addLog(context, "MCE1", "", "", "", "", "", "", "", "", "", "");
                NttO2oError.sendErrorBroadcast(context, -91002);
                // ダイアログ（エラー）をブロードキャストで表示
                Bundle bundle = new Bundle();
                // Same error broadcast, KPI MCE1 and dialog 21001 as the station flow when the
                // auto-connection service is running.
                bundle.putInt("dialogNumber", 21001);
                bundle.putInt("dialog_type", 2);
                bundle.putBoolean("progress_cancel", true);
                bundle.putInt("btn_yes_resid", context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
                showErrorDialog(bundle, 21001);
                return;
            }

            // 定期WiFiオン完了待ち
            if(AutoWiFiService.enablingWifi) {
                // 「定期WiFiオン 開始中」を表示
                SdkLogger.verboseLog(TAG, "定期WiFiオン 開始中", context, SdkLogger.getLogBroadcastAction(context));
                return;
            }

            // 動作中フラグ
            setConnecting(true);

            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            ensureWifiEnabledForEtc(wifiManager, new SSIDService.WifiConnectListener() {
                @Override
                public void onSuccess() {
                    decideWifiEtcConnect(wifiManager, new SSIDService.WifiConnectListener() {
                        @Override
                        public void onSuccess() {
                            setConnecting(false); // 接続中フラグを解除
                        }
                        @Override
                        public void onFailure() {

                        }
                    });
                }
                @Override
                public void onFailure() {

                }
            });

    }

    /**
     * Goes straight to the ap_id fetch without startConnection's guard, interval check, saved
     * SSID, flags or progress dialog; apResultListener still leads to login on success.
     */
    public void startStationConnection(){
        flets_HikariStationConnection.bindWifiAndFetchApId(context, 2, apResultListener);
    }


}
