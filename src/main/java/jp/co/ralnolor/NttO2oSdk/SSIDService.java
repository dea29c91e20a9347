/*
 * Runs as a started service whose Timer task checks Wi-Fi every 30 seconds. When the device is not
 * on a named network and an auto-connect preference is on, the task scans and tries to join a
 * network: first an SSID from the SdkPreferences list, then entries from
 * ApidDataManager.getApidsNotInScan. Static helpers do the joining, directly or through the async
 * wrappers. connectWithSecurity adds a configuration with setNetWorkId, enables it and blocks
 * until the connection settles or times out. Calls share expiring static flags, a five-second
 * throttle on success results and the previous SSID and BSSID in SdkPreferences. Results leave as
 * broadcasts.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

public class SSIDService extends Service {
    private static String logTag = SSIDService.class.getSimpleName();

    /**
     * Binding is refused by returning null, so the polling starts only through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        SdkLogger.verbose(logTag, "onCreate");
    }

    @Override
    public void onDestroy() {
        SdkLogger.verbose(logTag, "onDestroy");

        // Cancelling the Timer stops the 30-second polling and ends its thread. The task is
        // cancelled as well, so no pending run starts afterwards.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        super.onDestroy();
    }

    /**
     * Does nothing; all start handling is in onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        return;
    }

    /**
     * Runs the polling task at once and then every 30 seconds on this instance's Timer.
     * START_STICKY asks the system to recreate the service after it is killed, which restarts the
     * polling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkLogger.verbose(logTag, "onStartCommand");
        final Context context = getApplicationContext();

        if (timer == null) {
            timer = new Timer();
        }
        // A TimerTask can be scheduled only once, so an existing task is cancelled and a new one
        // built. This also keeps repeated start requests from stacking two polling tasks on the
        // one Timer.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                // Each tick stops early, in this order, when: there is no WifiManager, Wi-Fi is
                // off, both auto-connect preferences are off, a manual connection is in progress,
                // the reconnect flag is set, or the device already has a named network. Only then
                // does it scan. It runs on the Timer's single thread, so the blocking connect
                // calls below delay the next tick instead of overlapping it.
                @Override
                public void run() {
                    SdkLogger.verboseLog(logTag, "SSID監視", context, SdkLogger.getLogBroadcastAction(context));
                    WifiManager wifi = (WifiManager) SSIDService.this.getSystemService(WIFI_SERVICE);
                    if (wifi == null) {
                        return;
                    }
                    if (!wifi.isWifiEnabled()) {
                        SdkLogger.verboseLog(logTag, "WiFi OFF", context, SdkLogger.getLogBroadcastAction(context));
                        return;
                    }
                    // Either preference lets the tick go on. Each is checked again below to decide
                    // which set of networks may be tried.
                    if (!SdkPreferences.isWifiAutoConnect(SSIDService.this.getApplicationContext())
                            && !SdkPreferences.isWifiEtcAutoConnect(SSIDService.this.getApplicationContext())) {
                        SdkLogger.verboseLog(logTag, "自動接続 OFF", context, SdkLogger.getLogBroadcastAction(context));
                        return;
                    }

                    // 手動接続中は自動接続しない
                    if (WifiConnectionManager.getInstance(context).getConnecting()) {
                        SdkLogger.verboseLog(logTag, "手動接続 開始中", context, SdkLogger.getLogBroadcastAction(context));
                        // This branch reports failure through a KPI entry, an error broadcast and
                        // a false connect result. False results skip the cooldown in
                        // sendConnectResult, so one is sent on every such tick.
                        NttO2oKpi.addLog(SSIDService.this.getApplicationContext(), "ACE1", "", "", "", "", "", "", "", "", "", "");
                        NttO2oError.sendErrorBroadcast(SSIDService.this.getApplicationContext(), -91001);
                        sendConnectResult(SSIDService.this.getApplicationContext(), false);
                        return;
                    }

                    // The flag is set by reconnectWiFi. isReconnectFlag clears it once it is older
                    // than three minutes, so a flag that is never reset pauses auto-connect only
                    // for that long.
                    if (isReconnectFlag()) {
                        SdkLogger.error(logTag, "再接続中（光ST自動）");
                        return;
                    }

                    WifiInfo connectionInfo = wifi.getConnectionInfo();
                    if (connectionInfo != null) {
                        String ssid = connectionInfo.getSSID();
                        // An unquoted "0x" SSID or the platform's unknown-SSID placeholder is treated
                        // as not connected. The run then clears the stored previous SSID and BSSID
                        // and goes on to scan.
                        if (ssid != null && !ssid.contains("\"") && (ssid.equals("0x") || ssid.equals("<unknown ssid>"))) {
                            ssid = null;
                        }
                        // A named network ends the tick. notifyWifiInfoChanged broadcasts only
                        // when the SSID or BSSID differs from the stored pair, so calling it every
                        // 30 seconds does not repeat the broadcast.
                        if (ssid != null && !ssid.equals("")) {
                            SdkLogger.verboseLog(logTag, ssid + "に接続済み", context, SdkLogger.getLogBroadcastAction(context));
                            notifyWifiInfoChanged(context, connectionInfo);
                            return;
                        }
                        // Clearing the stored pair makes the next connection count as a change in
                        // notifyWifiInfoChanged, even when it is to the same network as before.
                        SdkPreferences.setPrevSsid(context, null);
                        SdkPreferences.setPrevBssid(context, null);
                    }

                    // The results are read straight after requesting a scan, so they are whatever
                    // the system holds at that moment. The connect helpers further down poll for
                    // fresh results, but this task does not wait.
                    wifi.startScan();
                    List<ScanResult> results = wifi.getScanResults();
                    ArrayList<ScanResult> otherResults = new ArrayList<>();
                    if (results == null) {
                        SdkLogger.verboseLog(logTag, "NO SSID", context, SdkLogger.getLogBroadcastAction(context));
                        return;
                    }

                    ArrayList<String> ssids = SdkPreferences.getHikariSsids(context);
                    // 光STは電波が最初に見つかったものだけ接続を試みる
                    boolean hikariTried = false;
                    // Results are split. An SSID in the list, with WifiAutoConnect on, is a
                    // candidate; everything else goes to otherResults. Only the first candidate in
                    // scan order decides, because hikariTried is set after it whether or not an
                    // attempt was made. Example with a border of -70: candidates A at -80 then B
                    // at -50. A fails the level check, B is never tried, and neither is in
                    // otherResults.
                    for (ScanResult result : results) {
                        String ssid = result.SSID.replace("\"", "");
                        if (ssids != null && ssids.contains(ssid) && SdkPreferences.isWifiAutoConnect(SSIDService.this.getApplicationContext())) {
                            SdkLogger.verbose(logTag, ssid + ", level:" + result.level);
                            // The level must be strictly above the border from NttO2oWifi, so a
                            // result exactly at the border is not tried.
                            if (!hikariTried && result.level > NttO2oWifi.getWifiBorderLevel(SSIDService.this.getApplicationContext())) {
                                SdkLogger.verboseLog(logTag, ssid + "に接続", context, SdkLogger.getLogBroadcastAction(context));
                                if (connectSsid(context, wifi, ssid)) {
                                    Intent foundIntent = new Intent();
                                    // The connection info is read again after the connect, so the
                                    // broadcast carries the newly connected network.
                                    WifiInfo connectedInfo = wifi.getConnectionInfo();
                                    foundIntent.putExtra("SSID", connectedInfo.getSSID());
                                    foundIntent.putExtra("BSSID", connectedInfo.getBSSID());
                                    // This action is a bare string. Unlike the CONNECT_RESULT and
                                    // CONNECT_CHECK actions, it has no package-name prefix.
                                    foundIntent.setAction("FOUND_FLETS");
                                    context.sendBroadcast(foundIntent);
                                    return;
                                }
                            }
                            // Reached after a failed attempt or a level that is too low. Either
                            // way, no later candidate is tried in this tick.
                            hikariTried = true;
                        } else {
                            otherResults.add(result);
                        }
                    }

                    // Entries are taken in array order. For each entry, every matching
                    // non-candidate result above the border gets an attempt with that entry's
                    // password and security, and the first success ends the tick. Unlike
                    // connectEtcSpots, a failed attempt does not move on to the next entry, so
                    // several scan results with the same SSID can each be tried.
                    if (SdkPreferences.isWifiEtcAutoConnect(SSIDService.this.getApplicationContext())) {
                        ApidInfo[] apidInfos = ApidDataManager.getApidsNotInScan(SSIDService.this.getApplicationContext());
                        if (apidInfos != null && apidInfos.length > 0) {
                            for (ApidInfo apidInfo : apidInfos) {
                                String SSID = apidInfo.SSID.replace("\"", "");
                                String pass = apidInfo.WifiPass;
                                int sec = apidInfo.WifiSec;
                                SdkLogger.debug("etcConnect", "ssid:" + SSID + " , sec:" + sec);

                                if (!HttpUtil.isNullOrEmpty(SSID)) {
                                    for (ScanResult result : otherResults) {
                                        String ssid = result.SSID.replace("\"", "");
                                        if (ssid.equals(SSID)) {
                                            SdkLogger.verbose(logTag, ssid + ", level:" + result.level);
                                            if (result.level > NttO2oWifi.getWifiBorderLevel(SSIDService.this.getApplicationContext())) {
                                                SdkLogger.verboseLog(logTag, ssid + "に接続", context, SdkLogger.getLogBroadcastAction(context));
                                                if (connectWithSecurity(context, wifi, ssid, pass, sec)) {
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            };
        }

        // Runs never overlap because a Timer uses one thread. The period is fixed-delay, so a run
        // that takes longer than 30 seconds is followed at once by the next.
        timer.schedule(timerTask, 0L, 30000L);
        return START_STICKY;
    }

    /**
     * Suffixes for broadcast actions. buildConnectResultAction and buildConnectCheckAction prefix
     * them with the app package name from SdkPreferences.
     */
    public static final String CONNECT_BROADCAST = "CONNECT_RESULT";
    public static final String CONNECT_CHECK = "CONNECT_CHECK";

    /**
     * Owned by this service instance: created or replaced in onStartCommand and cancelled in
     * onDestroy.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * Time of the last true connect result that was sent, shared by all callers. It starts at 0,
     * so the first true result is always sent.
     */
    private static long lastResultTime;
    private static final long resultCooldownMillis = 5 * 1000; //接続結果の通知間隔(msec)

    /**
     * If SdkPreferences.getAppPackageName returns com.example.app, the action is
     * com.example.app.CONNECT_RESULT.
     */
    static String buildConnectResultAction(Context context) {
        return SdkPreferences.getAppPackageName(context) + "." + CONNECT_BROADCAST;
    }

    /**
     * Same scheme as above with the CONNECT_CHECK suffix; notifyWifiInfoChanged uses it.
     */
    static String buildConnectCheckAction(Context context) {
        return SdkPreferences.getAppPackageName(context) + "." + CONNECT_CHECK;
    }

    /**
     * Runs connectWithSecurity on an AsyncTask because it sleeps and joins a waiting thread.
     * onPreExecute and onPostExecute run on the main thread, so the dialog broadcasts and the
     * listener callback happen there. As with any AsyncTask, execute must be called from the main
     * thread.
     */
    static void connectWithSecurityAsyncDialog(final Context context, final WifiManager manager, final String ssid, final String pass, final int security, final boolean showDialog, final WifiConnectListener listener) {
        new AsyncTask<Integer, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                // The bundle codes are passed to NttO2oDialog as they are. The pair sent here and
                // the single one sent after the attempt are built only when showDialog is true.
                if (showDialog) {
                    Bundle b = new Bundle();
                    b.putInt("dialogNumber", -1);
                    b.putInt("dialog_type", 4);
                    NttO2oDialog.sendDialogBroadcast(context, b);

                    Bundle bb = new Bundle();
                    bb.putInt("dialogNumber", 28202);
                    bb.putInt("dialog_type", 1);
                    NttO2oDialog.sendDialogBroadcast(context, bb);
                }
            }

            @Override
            protected Boolean doInBackground(Integer... params) {
                return connectWithSecurity(context, manager, ssid, pass, security);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (showDialog) {
                    Bundle b = new Bundle();
                    b.putInt("dialogNumber", -1);
                    b.putInt("dialog_type", 5);
                    NttO2oDialog.sendDialogBroadcast(context, b);
                }

                // A null listener is allowed, and the result is then dropped.
                if (listener != null) {
                    if (result) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }

        }.execute();
    }

    /**
     * Same dialog and listener handling as connectWithSecurityAsyncDialog, but the background step
     * picks a network itself. knownSsidMode true tries the SSID list, and false tries the
     * access-point entries. Both paths may poll scans for up to about ten seconds before the
     * connect wait.
     */
    static void connectAsync(final Context context, final WifiManager manager, final boolean showDialog, final boolean knownSsidMode, final WifiConnectListener listener) {
        new AsyncTask<Integer, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                if (showDialog) {
                    Bundle b = new Bundle();
                    b.putInt("dialogNumber", -1);
                    b.putInt("dialog_type", 4);
                    NttO2oDialog.sendDialogBroadcast(context, b);

                    Bundle bb = new Bundle();
                    bb.putInt("dialogNumber", 28202);
                    bb.putInt("dialog_type", 1);
                    NttO2oDialog.sendDialogBroadcast(context, bb);
                }
            }

            @Override
            protected Boolean doInBackground(Integer... params) {
                boolean ret;

                if (knownSsidMode) {
                    ret = connectKnownSsidFromScan(context, manager);
                } else {
                    ret = connectEtcSpots(context, manager);
                }

                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (showDialog) {
                    Bundle b = new Bundle();
                    b.putInt("dialogNumber", -1);
                    b.putInt("dialog_type", 5);
                    NttO2oDialog.sendDialogBroadcast(context, b);
                }

                if (listener != null) {
                    if (result) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                }
            }

        }.execute();
    }

    /**
     * For each async connect with a non-null listener, one of these is called on the main thread
     * with the outcome of the background step.
     */
    public interface WifiConnectListener {
        public void onSuccess();
        public void onFailure();
    }

    /**
     * Only true results are throttled. Example: true at 0 ms is sent and stamped, and true at 3000
     * ms is dropped. False at 3000 ms is sent without touching the stamp. True at 5000 ms is sent
     * because 5000 - 0 is not below 5000.
     */
    static void sendConnectResult(Context context, boolean sw) {
        if (sw) {
            if (System.currentTimeMillis() - lastResultTime < resultCooldownMillis) {
                SdkLogger.error(logTag, "***連続接続結果通知試行 : Cancel");
                return;
            }

            lastResultTime = System.currentTimeMillis();
        }
        SdkLogger.verboseLog(logTag, "接続結果通知：" + sw, context, SdkLogger.getLogBroadcastAction(context));

        // Receivers read the outcome from the boolean extra result.
        Intent intent = new Intent();
        intent.setAction(buildConnectResultAction(context));
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", sw);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Runs when a named network is connected. The stored SSID and BSSID are replaced before the
     * broadcast, so each change is reported once. A null BSSID is stored and sent as an empty
     * string. isSsid is true for an SSID in the list; otherwise it says whether ApidDataManager
     * has entries for that SSID.
     */
    static void notifyWifiInfoChanged(Context context, WifiInfo connectionInfo) {
        String ssid = connectionInfo.getSSID().replace("\"", "");
        String bssid = "";
        if (connectionInfo.getBSSID() != null) {
            bssid = connectionInfo.getBSSID();
        }

        String oldSsid = SdkPreferences.getPrevSsid(context);
        String oldBssid = SdkPreferences.getPrevBssid(context);
        // A change in either part counts, so moving between two access points with the same SSID
        // but different BSSIDs is reported. A stored null never equals the current value, so the
        // first call after clearing always broadcasts.
        if (!ssid.equals(oldSsid) || !bssid.equals(oldBssid)) {
            SdkPreferences.setPrevSsid(context, ssid);
            SdkPreferences.setPrevBssid(context, bssid);

            Intent intent = new Intent();
            intent.setAction(buildConnectCheckAction(context));

            Bundle bundle = new Bundle();
            bundle.putString("ssid", ssid);
            bundle.putString("bssid", bssid);

            ArrayList<String> ssids = SdkPreferences.getHikariSsids(context);
            if(ssids != null && ssids.contains(ssid)) {
                bundle.putBoolean("isSsid", true);
            }
            else {
                ApidInfo[] apids = ApidDataManager.getApidsBySsid(context, ssid);
                bundle.putBoolean("isSsid", (apids != null && apids.length > 0) ? true : false);

                if (apids != null && apids.length > 0) {
                    // apid有り
                    ApidInfo info = ApidDataManager.getApidByBssid(context, bssid);

                    // The KPI entry uses the entry that matches the BSSID. When none matches,
                    // latitude, longitude and ID are sent as empty strings.
                    String lat = "";
                    String lon = "";
                    String apID = "";
                    if (info != null) {
                        lat = String.valueOf(info.Latitude);
                        lon = String.valueOf(info.Longitude);
                        apID = String.valueOf(info.ID);
                    }

                    NttO2oKpi.addLog(context, "EACN2", "", "", "", lat, lon, apID, "", "", "", "");

                    NttO2oWifi.getCurrentShopId(context);
                }
            }

            intent.putExtras(bundle);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Two independent expiring flags. reconnectFlag is guarded by the class monitor through the
     * static synchronized methods, and reconnectBusyFlag by reconnectLock. Each records when it
     * was last set, and a reader treats it as cleared once it is more than 3 * 60 * 1000 = 180000
     * ms old.
     */
    private static final Object reconnectLock = new Object();
    private static boolean reconnectFlag;
    private static long reconnectFlagTime;
    private static final long reconnectTimeoutMillis = 3 * 60 * 1000; //再接続フラグ更新タイムアウト(msec)
    private static boolean reconnectBusyFlag;
    private static long reconnectBusyTime;
    private static final long busyTimeoutMillis = 3 * 60 * 1000; //再接続完了処理中フラグ更新タイムアウト(msec)

    /**
     * Only setting the flag refreshes its time. Clearing leaves the old time, which is not read
     * because the expiry check needs the flag set.
     */
    static synchronized void setReconnectFlag(boolean sw) {
        SdkLogger.error(logTag, "再接続フラグ更新：" + sw);
        reconnectFlag = sw;
        if(reconnectFlag) reconnectFlagTime = System.currentTimeMillis();
    }

    /**
     * Example: set at t = 0. A read at 180000 ms still returns true because the test is strictly
     * greater. A read at 180001 ms clears the flag and returns false.
     */
    static synchronized boolean isReconnectFlag() {
        if(reconnectFlag && (System.currentTimeMillis() - reconnectFlagTime) > reconnectTimeoutMillis) {
            SdkLogger.error(logTag, "*** Force isReconnect to set false" + reconnectFlag);
            reconnectFlag = false;
        }

        SdkLogger.error(logTag, "再接続フラグ取得：" + reconnectFlag);
        return reconnectFlag;
    }

    /**
     * Blocks for at least one second because the poll sleeps before its first check, which is why
     * connectAsync runs it in the background. It then tries only the first listed SSID in scan
     * order, whatever its signal level, and returns the result of that single attempt.
     */
    static boolean connectKnownSsidFromScan(Context context, WifiManager wifi) {
        ArrayList<String> ssids = SdkPreferences.getHikariSsids(context);


        // scanしたものがいつのスキャン結果なのかを正しく確認し、最近のスキャン結果が出るまでループ
        long elapsedRealTime = SystemClock.elapsedRealtime();

        wifi.startScan();

        List<ScanResult> results = wifi.getScanResults();
        // Polls once a second for up to 10 seconds. It stops early when the first result's
        // timestamp (microseconds since boot, converted to milliseconds) is greater than the start time.
        // After 10 tries it goes on with whatever results are there.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }

            if (results != null && results.size() > 0) {
                // Example: start at 100000 ms. A first result stamped 100500000 µs gives 100500 -
                // 100000 = 500 > 0, so the scan counts as fresh. Only the first result's stamp is
                // checked.
                long timeDiff = results.get(0).timestamp / 1000 - elapsedRealTime;
                if (timeDiff > 0) {
                    SdkLogger.debug("fletsConnect", "ssid:" + results.get(0).SSID + ", time:" + Long.toString(timeDiff));
                    break;
                }
            }
            results = wifi.getScanResults();
        }


        // Reached on a fresh scan or after the tenth poll, whichever comes first.
        for (ScanResult result: results) {
            String ssid = result.SSID.replace("\"", "");
            if (ssids!=null && ssids.contains(ssid)) {
                return connectSsid(context, wifi, ssid);
            }
        }

        return false;
    }

    /**
     * Passes no password and security 0, which the default branch of setNetWorkId turns into an
     * open configuration.
     */
    static boolean connectSsid(Context context, WifiManager wifi, String ssid) {
        return connectWithSecurity(context, wifi, ssid, null, 0);
    }

    /**
     * Saves a configuration for ssid with a priority above every saved network, enables it alone
     * and reconnects. It then waits on a worker thread for the link and re-enables all networks.
     * It returns true only if ConnectivityManager reports the Wi-Fi network CONNECTED and the
     * current SSID equals ssid. It blocks for up to the SdkPreferences timeout; the callers here
     * run it on the Timer thread or an AsyncTask.
     */
    static boolean connectWithSecurity(final Context context, final WifiManager wifi, String ssid, String pass, int security) {
        if (wifi == null) {
            return false;
        }

        SdkLogger.verboseLog(logTag, ssid + "に接続開始", context, SdkLogger.getLogBroadcastAction(context));
        int highest = 0;
        List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();
        // A null list from getConfiguredNetworks() returns false.
        if (configuredNetworks == null) {
            return false;
        }
        int savedId = -1;
        // highest ends as the largest priority seen, or 0 if none is positive. savedId is the
        // first existing entry whose quoted SSID matches, or -1 if none does.
        for (WifiConfiguration wificonfiguration : configuredNetworks) {
            if (wificonfiguration.priority > highest) {
                highest = wificonfiguration.priority;
            }
            if (savedId == -1 && ("\"" + ssid + "\"").equals(wificonfiguration.SSID)) {
                savedId = wificonfiguration.networkId;
            }
        }

        // Example: saved priorities 5 and 25 give highest 25, so the new entry gets 35. With no
        // positive priorities it gets 10.
        int networkId = setNetWorkId(wifi, ssid, pass, security, highest + 10);
        if (networkId == -1) {
            SdkLogger.verbose(logTag, "設定失敗:" + networkId);
            return false;
        }
        wifi.disconnect();

        SdkLogger.verbose(logTag, "WifiState != WIFI_STATE_DISABLING && WifiState != WIFI_STATE_DISABLED:" + (wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLING && wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLED));
        // The body returns on every path, so this runs at most once and only checks that Wi-Fi is
        // not being turned off. When it is, the method ends with false at the bottom.
        while (wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLING && wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
            if (networkId != -1) {
                // With true, enableNetwork disables every other configured network, so the
                // reconnect can only pick this one. The loop further down re-enables them.
                wifi.enableNetwork(networkId, true);
                wifi.saveConfiguration();
                if (wifi.reconnect()) {
                    // The thread is joined straight away, so the caller waits for both phases. The
                    // phases share one start time, so together they take at most about maxWait.
                    // Example: with maxWait 20000 ms and a first phase of 12000 ms, the second
                    // phase has at most 8000 ms left.
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo.State state = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                            NetworkInfo.DetailedState dState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState();

                            long timeOut = System.currentTimeMillis();
                            long maxWait = SdkPreferences.getSsidServiceTimeout(context);
                            SdkLogger.verbose(logTag, "WiFi有効確認待機：開始");
                            // The first phase waits for the Wi-Fi network to report CONNECTED. It
                            // ends early if Wi-Fi starts disabling or the SdkPreferences timeout runs
                            // out.
                            while (dState != NetworkInfo.DetailedState.CONNECTED
                                    && wifi != null && wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLING && wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLED
                                    && System.currentTimeMillis() - timeOut < maxWait) {

                                SdkLogger.verbose(logTag, "WifiState:" + state.toString() + "," + dState.toString() + "," + wifi.getConnectionInfo().getSupplicantState().toString());

                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) { }

                                state = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                                dState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState();
                            }
                            SdkLogger.verbose(logTag, "WiFi有効確認待機：結果確認");
                            SdkLogger.verbose(logTag, "WifiState:" + state.toString() + "," + dState.toString() + "," + wifi.getConnectionInfo().getSupplicantState().toString());


                            SdkLogger.verbose(logTag, "WiFi接続確認待機：開始");
                            // The second phase waits for the supplicant to reach COMPLETED. Unlike
                            // the first phase, it ignores Wi-Fi being disabled and stops only on
                            // COMPLETED or the shared timeout.
                            while (
                                    wifi != null && wifi.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED && System.currentTimeMillis() - timeOut < maxWait
                            ) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) { }
                            }
                            SdkLogger.verbose(logTag, "WiFi接続確認待機：結果確認");
                            SdkLogger.verbose(logTag, "WifiState:" + state.toString() + "," + dState.toString() + "," + wifi.getConnectionInfo().getSupplicantState().toString());

                        }
                    });
                    th.start();

                    try {
                        th.join();
                    } catch (InterruptedException e) {
                        SdkLogger.logException(logTag, e);
                    }

                    WifiInfo info = wifi.getConnectionInfo();
                    SdkLogger.verbose(logTag, "接続：" + info.getSSID());
                    String currentSsid = null;
                    if (info.getSSID() != null) {
                        currentSsid = info.getSSID();
                        // A quoted SSID has its quotes stripped. An unquoted "0x" is treated as no
                        // SSID. The timer task uses the same rule and also treats the platform's
                        // unknown-SSID placeholder as no SSID.
                        if(currentSsid.contains("\"")) currentSsid = currentSsid.replace("\"", "");
                        else if(currentSsid.equals("0x")) currentSsid = null;
                    }

                    List<WifiConfiguration> wifiConfigenerated = wifi.getConfiguredNetworks();
                    if (wifiConfigenerated == null) {
                        return false;
                    }
                    // Passing false undoes the disabling done above without starting another
                    // connection attempt, so saved networks are enabled again before the outcome
                    // is checked.
                    for (WifiConfiguration config : wifiConfigenerated) {
                        wifi.enableNetwork(config.networkId, false);
                    }

                    NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    // Both failure paths remove the network added above unless it is an entry that
                    // was already saved. Success keeps it.
                    if (networkInfo.getDetailedState() != NetworkInfo.DetailedState.CONNECTED) {
                        SdkLogger.verboseLog(logTag, "接続失敗", context, SdkLogger.getLogBroadcastAction(context));
                        if (networkId != savedId) wifi.removeNetwork(networkId);
                        return false;
                    }

                    // A CONNECTED state alone is not enough, because the device may have joined a
                    // different network. That case is logged with both SSIDs and treated as
                    // failure.
                    if (ssid.equals(currentSsid)) {
                        SdkLogger.verboseLog(logTag, ssid + "に接続成功", context, SdkLogger.getLogBroadcastAction(context));
                        return true;
                    }

                    else {
                        SdkLogger.verbose(logTag, "target:" + ssid + " , current:" + currentSsid);
                        SdkLogger.verboseLog(logTag, "接続失敗", context, SdkLogger.getLogBroadcastAction(context));
                        if (networkId != savedId) wifi.removeNetwork(networkId);
                        return false;
                    }
                }

                // Reached when reconnect() returns false; the configuration added above is not
                // removed on this path.
                SdkLogger.verboseLog(logTag, "接続失敗", context, SdkLogger.getLogBroadcastAction(context));
                return false;
            }
        }

        // Reached only when Wi-Fi is disabling or disabled; the configuration added above stays
        // saved.
        return false;
    }

    /**
     * Returns false at once, without scanning, when there are no entries. After the same
     * fresh-scan poll as connectKnownSsidFromScan, entries are tried in array order. The first
     * matching scan result above the border gets one attempt: success returns true, and failure
     * moves on to the next entry. A matching result at or below the border is passed over, and
     * later results with that SSID are still checked.
     */
    static boolean connectEtcSpots(Context context, WifiManager wifi) {
        ApidInfo[] apidInfos = ApidDataManager.getApidsNotInScan(context);
        if (apidInfos == null || apidInfos.length <= 0) {
            return false;
        }

        // scanしたものがいつのスキャン結果なのかを正しく確認し、最近のスキャン結果が出るまでループ
        long elapsedRealTime = SystemClock.elapsedRealtime();

        wifi.startScan();

        List<ScanResult> results = null;
        results = wifi.getScanResults();
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }

            if (results != null && results.size() > 0) {
                long timeDiff = results.get(0).timestamp / 1000 - elapsedRealTime;
                if (timeDiff > 0) {
                    SdkLogger.debug("etcConnect", "ssid:" + results.get(0).SSID + ", time:" + Long.toString(timeDiff));
                    break;
                }
            }
            results = wifi.getScanResults();
        }

        for (ApidInfo apidInfo : apidInfos) {
            String SSID = apidInfo.SSID.replace("\"", "");
            String pass = apidInfo.WifiPass;
            int sec = apidInfo.WifiSec;
            SdkLogger.debug("etcConnect", "ssid:" + SSID + " , sec:" + sec);
            SdkLogger.debug("etcConnect", "getScanResults() != null : " + (results != null));

            if (HttpUtil.isNullOrEmpty(SSID)) {
                continue; // null check
            }

            if (results != null) {
                for (ScanResult result: results) {
                    SdkLogger.debug("etcConnect", "result.SSID:"+ result.SSID);
                    String ssid = result.SSID.replace("\"", "");

                    if (ssid.equals(SSID)) {
                        SdkLogger.verbose(logTag, ssid + ", level:" + result.level);

                        if (result.level > NttO2oWifi.getWifiBorderLevel(context)) {
                            SdkLogger.verboseLog(logTag, ssid + "に接続", context, SdkLogger.getLogBroadcastAction(context));
                            if (SSIDService.connectWithSecurity(context, wifi, ssid, pass, sec)) {
                                return true;
                            }
                            // Gives up on this entry after one failed attempt, even if other scan
                            // results share its SSID.
                            break;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same expiry rule as isReconnectFlag, applied under reconnectLock: a flag older than 180000
     * ms is cleared before it is returned.
     */
    static boolean isReconnectBusy() {
        synchronized (reconnectLock) {
            if(reconnectBusyFlag && (System.currentTimeMillis() - reconnectBusyTime) > busyTimeoutMillis) {
                SdkLogger.error(logTag, "*** Force isReconnect to set false" + reconnectBusyFlag);
                reconnectBusyFlag = false;
            }
            SdkLogger.error(logTag, "再接続完了処理中フラグ取得：" + reconnectBusyFlag);
            return reconnectBusyFlag;
        }
    }

    /**
     * Works as a try-acquire. Setting succeeds only when the flag is clear or has expired, and
     * then stamps the time; otherwise it returns false and changes nothing. Clearing always
     * succeeds. Example: an acquire at t = 0 returns true, and a second acquire at 60000 ms
     * returns false. One at 180001 ms finds the flag expired and returns true.
     */
    static boolean setReconnectBusy(boolean set) {
        synchronized (reconnectLock) {
            SdkLogger.error(logTag, "再接続完了処理中フラグ現在：" + reconnectBusyFlag + " " + reconnectBusyTime + " : 更新希望 :" + set);
            if(set) {
                if(reconnectBusyFlag && (System.currentTimeMillis() - reconnectBusyTime) > busyTimeoutMillis) {
                    SdkLogger.error(logTag, "*** Force isReconnect to set false" + reconnectBusyFlag);
                    reconnectBusyFlag = false;
                }

                if(reconnectBusyFlag) return false;

                reconnectBusyFlag = set;
                reconnectBusyTime = System.currentTimeMillis();
            }
            else reconnectBusyFlag = set;
        }

        return true;
    }

    /**
     * The reconnect flag is set first so the timer task skips auto-connect while the link is
     * dropped and rebuilt. It lasts until setReconnectFlag(false) or the three-minute expiry in
     * isReconnectFlag. The WifiManager calls request the changes and return without waiting for
     * them.
     */
    static void reconnectWiFi(Context context) {
        SdkLogger.verbose(logTag, "reconnectWiFi（再接続処理）開始");

        setReconnectFlag(true);
        WifiManager manager = (WifiManager) context.getSystemService(WIFI_SERVICE);

        manager.disconnect();
        manager.reassociate();
        manager.reconnect();
    }

    /**
     * Connects to an open network with the dialog shown; the overload below lets the caller
     * choose.
     */
    static void connectSsidAsync(Context context, WifiManager wifi, String ssid, WifiConnectListener listener) {
        boolean showDialog = true;

        connectWithSecurityAsyncDialog(context, wifi, ssid, null, 0, showDialog, listener);
    }

    static void connectSsidAsync(Context context, WifiManager wifi, String ssid, boolean showDialog, WifiConnectListener listener) {
        connectWithSecurityAsyncDialog(context, wifi, ssid, null, 0, showDialog, listener);
    }

    /**
     * Priority -1 is not positive, so the new configuration keeps its default priority.
     */
    public static int setNetWorkId(WifiManager wifiManager, String SSID, String WifiPass, int WifiSec) {
        return setNetWorkId(wifiManager, SSID, WifiPass, WifiSec, -1);
    }

    /**
     * Builds a configuration by security code. 1 gives WEP with the password as key 0, and 2 gives
     * WPA-PSK with the password as pre-shared key. Any other value gives an open network and
     * ignores the password. SSID and password are wrapped in double quotes, which Android reads as
     * plain strings rather than hex. Returns the network id, or -1 when both adding and updating
     * fail.
     */
    public static int setNetWorkId(WifiManager wifiManager, String SSID, String WifiPass, int WifiSec, int priority) {
        WifiConfiguration wifiConfig = new WifiConfiguration();

        switch (WifiSec) {
            case 1: // WEP
                wifiConfig.SSID = "\"" + SSID + "\"";
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfig.wepKeys[0] = "\"" + WifiPass + "\"";
                wifiConfig.wepTxKeyIndex = 0;
                break;
            case 2: // WPA

                wifiConfig.SSID = "\"" + SSID + "\"";
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfig.preSharedKey = "\"" + WifiPass + "\"";
                break;
            default: // なし
                wifiConfig.SSID = "\"" + SSID + "\"";
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfig.allowedAuthAlgorithms.clear();
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                break;
        }

        // Zero or negative priorities are left unset, which the four-argument overload relies on.
        if (priority > 0) {
            wifiConfig.priority = priority;
        }
        int netWorkId = wifiManager.addNetwork(wifiConfig);

        SdkLogger.verbose(logTag, "addNetwork:" + netWorkId);
        // On an add failure, the first saved entry with the same quoted SSID gets the new password
        // for WEP or WPA and is updated in place. Its id from updateNetwork is returned. The
        // result stays -1 when no saved entry matches or the update fails.
        if (netWorkId == -1) {
            List<WifiConfiguration> wifiConfiguredList = wifiManager.getConfiguredNetworks();
            if (wifiConfiguredList == null) {
                return netWorkId;
            }
            for (WifiConfiguration wifiConfigured : wifiConfiguredList) {
                if (wifiConfigured.SSID.equals(wifiConfig.SSID)) {
                    // パスワード変更時の処理
                    switch (WifiSec) {
                        case 1:
                            wifiConfigured.wepKeys[0] = "\"" + WifiPass + "\"";
                            break;
                        case 2:
                            wifiConfigured.preSharedKey = "\"" + WifiPass + "\"";
                            break;
                    }
                    netWorkId = wifiManager.updateNetwork(wifiConfigured);
                    SdkLogger.verbose(logTag, "updateNetwork:" + netWorkId);
                    break;
                }
            }
        }

        return netWorkId;
    }

    /**
     * Removes only the first saved entry whose SSID equals the quoted ssid and returns whether the
     * removal succeeded. Returns false when the list is unavailable or nothing matches.
     */
    public static boolean removeNetWorkId(WifiManager wifiManager, String SSID) {
        List<WifiConfiguration> wifiConfiguredList = wifiManager.getConfiguredNetworks();
        if (wifiConfiguredList == null) {
            return false;
        }
        for (WifiConfiguration wifiConfigured : wifiConfiguredList) {
            if (wifiConfigured.SSID.equals("\"" + SSID + "\"")) {

                return wifiManager.removeNetwork(wifiConfigured.networkId);
            }
        }
        return false;
    }
}
