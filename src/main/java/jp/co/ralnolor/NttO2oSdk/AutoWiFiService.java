/*
 * Runs a started service that, on a java.util.Timer, turns Wi-Fi on when it is off, scans for an
 * SSID from a stored list and connects to the first match. After a connection it records the time
 * and SSID, then fetches an AP id and logs in through two listener objects held as fields. Their
 * callbacks log KPI entries, broadcast error codes or connect results, and call finish. finish
 * resets the network binding, turns Wi-Fi back off for negative codes and clears the static
 * enablingWifi flag, which onDestroy also clears. Each onStartCommand cancels the previous timer
 * and task before scheduling a new pair, so one service instance keeps a single schedule.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

public class AutoWiFiService extends Service {

	static String logTag = "AutoWifiService";
	
	/**
	 * The stored Wi-Fi check time is passed straight to Timer.schedule as the period, so it is
	 * read as milliseconds.
	 */
	static long getScanInterval(Context context) {
		return SdkPreferences.getWifiCheckTime(context);
	}
	
	private Timer timer = null;
	private TimerTask scanTask = null;
	
	/**
	 * Set by the AP id success callback and read on login progress 102 and 111 to look up the AP's
	 * stored location for the KPI log.
	 */
	String apId;

	/**
	 * Static, so it is shared by all instances and readable without a service reference; it is set
	 * just before Wi-Fi is switched on and cleared by finish and onDestroy.
	 */
	static boolean enablingWifi = false;

	
	@Override
	public void onCreate() {
		SdkLogger.verbose(AutoWiFiService.logTag, "onCreate");
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {

		SdkLogger.verbose(AutoWiFiService.logTag, "onStartCommand");
		// Marks the account as starting; onDestroy sets it back to false.
		AccountState.getInstance().setStarting(true);

		// A repeated start command reaches here with a live timer; cancelling it first stops two
		// schedules from running the scan at once.
		if(this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		if(this.scanTask != null) {
			this.scanTask.cancel();
			this.scanTask = null;
		}

        // スキャンする
        if(this.scanTask == null) {
            // Runs on the Timer's own background thread, so the blocking sleeps below hold up only
            // later runs of this task, not the main thread.
            this.scanTask = new TimerTask() {
                    @Override
                    public void run() {
                        if(!SdkPreferences.isAutoWifiCheck(getApplicationContext())) {
                            timer.cancel();
                        }

                        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

                        // Wi-Fiが有効かどうかをチェックします
                        if(wifi.isWifiEnabled()) {
                            // The task acts only when Wi-Fi is off; if Wi-Fi is already on, this
                            // run does nothing.
                            return;
                        }

                        // 設定でWi-Fiの自動接続をしない場合はWi-Fiを接続しない
                        if(!SdkPreferences.isWifiAutoConnect(getApplicationContext())) {
                            return;
                        }

                        // The flag goes up before the enable request so it already reads true
                        // while Wi-Fi is coming up.
                        enablingWifi = true;
                        wifi.setWifiEnabled(true);

                        // Wi-Fiが有効になるのを待つ
                        // A Wi-Fi that does not come on within the SSID service timeout ends the run
                        // as not found.
                        long startTime = System.currentTimeMillis();
                        long timeout = SdkPreferences.getSsidServiceTimeout(getApplicationContext());
                        // Polls every 2 seconds; with a 10000 ms timeout that is about five checks
                        // before finish(-1) turns Wi-Fi back off.
                        while(wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                            if(System.currentTimeMillis() - startTime >= timeout) {
                                finish(-1);
                                return;
                            }
                            try {
                                SdkLogger.verbose(AutoWiFiService.logTag, "waiting");
                                Thread.sleep(2 * 1000);
                            } catch(InterruptedException e) {
                                SdkLogger.logException(AutoWiFiService.logTag, e);
                                // Restores the interrupt status that the catch cleared, then ends
                                // the run like a timeout.
                                Thread.currentThread().interrupt();
                                finish(-1);
                                return;
                            }
                        }
                        // スキャン
                        String targetSSID = null;
                        ArrayList<String> hikariSsids = SdkPreferences.getHikariSsids(getApplicationContext());
                        // scanしたものがいつのスキャン結果なのかを正しく確認し、最近のスキャン結果が出るまでループ
                        long elapsedRealTime = SystemClock.elapsedRealtime();
                        wifi.startScan();
                        List<ScanResult> scanResults = wifi.getScanResults();
                        // Polls once a second for up to 10 seconds, until the first result is newer
                        // than the scan's start.
                        for (int i = 0; i < 10; i++) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                SdkLogger.logException(AutoWiFiService.logTag, e);
                            }
                            // Example: the scan starts at 500000 ms and the first result's
                            // timestamp is 500800000 µs, which is 500800 ms, 800 later, so it
                            // counts as fresh. If no fresh list appears in 10 tries, the last list
                            // fetched is used anyway.
                            if (scanResults != null && scanResults.size() > 0 && scanResults.get(0).timestamp / 1000 - elapsedRealTime > 0) {
                                break;
                            }
                            scanResults = wifi.getScanResults();
                        }
                        // The first result in scan order whose SSID is in the stored list wins; a
                        // null list or no match leaves targetSSID null.
                        if(hikariSsids != null) {
                            for(ScanResult result: scanResults) {
                                if(hikariSsids.contains(result.SSID)) {
                                    targetSSID = result.SSID;
                                    break;
                                }
                            }
                        }

                        // 見つからない場合
                        if(targetSSID == null) {
                            finish(-1);
                            return;
                        }

                        // 接続
                        SSIDService.connectSsidAsync(getApplicationContext(), wifi, targetSSID, false, new SSIDService.WifiConnectListener() {
                            @Override
                            public void onSuccess() {
                                // If less than 60 * 1000 ms (one minute) has passed since the last
                                // connection, no AP id fetch starts and the run ends with Wi-Fi left on.
                                if(!NetworkConnectivityReceiver.checkConnectionInterval(getApplicationContext(), 60 * 1000L)) {
                                    finish(0);
                                    return;
                                }
                                
                                // Connection time and SSID are saved before the AP id fetch
                                // starts, so they are stored even if the fetch or login later
                                // fails.
                                WifiInfo info = wifi.getConnectionInfo();
                                SdkPreferences.setLastConnectionTime(getApplicationContext(), System.currentTimeMillis());
                                SdkPreferences.setConnectedSsid(getApplicationContext(), info.getSSID());
                                // Starts the chain: apResultListener receives the AP id and, on
                                // success, calls login with connectResultListener, whose callbacks
                                // end the run.
                                flets_HikariStationConnection.bindWifiAndFetchApId(getApplicationContext(), 1, apResultListener);
                            }

                            @Override
                            public void onFailure() {
                                finish(-1);
                            }
                        });
                    }
            };
        }
        
        this.timer = new Timer();
        // Delay 0 runs the first scan at once; later runs follow at a fixed delay of the
        // preference interval after each run begins.
        this.timer.schedule(scanTask, 0, AutoWiFiService.getScanInterval(this));

		// START_STICKY asks the system to recreate the service after it is killed, which calls
		// onStartCommand again and reschedules the timer.
		return START_STICKY;
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind; the service works only through start commands.
		return null;
	}
	
	/**
	 * Left empty because onStartCommand is overridden and does all start handling.
	 */
	@Override
	public void onStart(Intent intent,int startId) {

	}
	
	@Override
	public void onDestroy() {
		SdkLogger.verbose(AutoWiFiService.logTag, "onDestroy");
		AccountState.getInstance().setStarting(false);
		if(this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		if(this.scanTask != null) {
			this.scanTask.cancel();
			this.scanTask = null;
		}
		enablingWifi = false;
		super.onDestroy();
	}
	
	/**
	 * Code 0 leaves Wi-Fi on, and any negative code switches it off. The service and its timer
	 * keep running, so the next scheduled run starts the cycle again.
	 */
	private void finish(int errorCode) {
		AppSettings.resetNetworkBinding(getApplicationContext());
		if(errorCode < 0) {
			// Wi-Fiを切る
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(false);
		}
		AutoWiFiService.enablingWifi = false;
	}

	/**
	 * Codes -2 and -1 each log their own KPI entry and broadcast their own error code. Every
	 * failure then sends a failed connect result and passes its code to finish.
	 */
	private flets_HikariStationConnection.getApResultListner apResultListener = new flets_HikariStationConnection.getApResultListner() {
		
		@Override
		public void onSuccess(String apid,int lastPointType) {
			SdkLogger.verbose(logTag, "ap_id取得成功");
			apId = apid;
			flets_HikariStationConnection.login(getApplicationContext(),1,connectResultListener);
		}
		
		@Override
		public void onFailure(int errorCode) {
			SdkLogger.verbose(logTag, "ap_id取得失敗:" + errorCode);
			if(errorCode == -2) {
				NttO2oKpi.addLog(getApplicationContext(), "ACE6", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.sendErrorBroadcast(getApplicationContext(), -91501);
			}
			else if(errorCode == -1) {
				NttO2oKpi.addLog(getApplicationContext(), "ACE5", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.sendErrorBroadcast(getApplicationContext(), -91401);
			}
            SSIDService.sendConnectResult(getApplicationContext(), false);
			finish(errorCode);
		}

		@Override
		public void onProgress(int progress) {
			
		}
	};
	
	/**
	 * Login failures -3, -4 and -5 each log a KPI entry and broadcast their own error code before
	 * the failed connect result; a successful login calls finish(0), so Wi-Fi stays on.
	 */
	private flets_HikariStationConnection.connectApResultListner connectResultListener = new flets_HikariStationConnection.connectApResultListner() {
		
		@Override
		public void onSuccess() {
			SdkLogger.verbose(logTag, "onSuccess");
			finish(0);
		}
		
		@Override
		public void onFailure(int errorCode) {
			SdkLogger.verbose(logTag, "onFailure");
			if(errorCode == -3) {
				NttO2oKpi.addLog(getApplicationContext(), "ACE8", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.sendErrorBroadcast(getApplicationContext(), -91701);
			}
			if(errorCode == -4) {
				NttO2oKpi.addLog(getApplicationContext(), "ACE9", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.sendErrorBroadcast(getApplicationContext(), -91801);
			}
			if(errorCode == -5) {
				NttO2oKpi.addLog(getApplicationContext(), "ACE10", "", "", "", "", "", "", "", "", "", "");
				NttO2oError.sendErrorBroadcast(getApplicationContext(), -91901);
			}
            SSIDService.sendConnectResult(getApplicationContext(), false);
			finish(errorCode);
		}
		
		@Override
		public void onProgress(int progress) {
			SdkLogger.verbose(logTag, "onProgress=" + progress);
			// Only progress values 101, 102 and 111 have effects beyond the log line; 102 also
			// reconnects Wi-Fi, and 111 sends a successful connect result.
			if(progress == 101) {
				NttO2oKpi.addLog(getApplicationContext(), "ACN1", "", "", "", "", "", "", "", "", "", "");
			}
			else if(progress == 102) {
				// The KPI entry includes the AP's latitude, longitude and ID when the lookup finds
				// a record, and leaves those fields empty when it does not.
				ApidInfo db_info = ApidDataManager.getApidForConnection(getApplicationContext(),apId);
				if(db_info!=null)
					NttO2oKpi.addLog(getApplicationContext(), "ACN2", "", "", "", String.valueOf(db_info.Latitude),String.valueOf(db_info.Longitude),String.valueOf(db_info.ID) , "", "", "", "");
				else
					NttO2oKpi.addLog(getApplicationContext(), "ACN2", "", "", "", "", "","", "", "", "", "");
                SSIDService.reconnectWiFi(getApplicationContext());
			}
			else if(progress == 111) {
				ApidInfo db_info = ApidDataManager.getApidForConnection(getApplicationContext(),apId);
				if(db_info!=null)
					NttO2oKpi.addLog(getApplicationContext(), "ACN3", "", "", "", String.valueOf(db_info.Latitude),String.valueOf(db_info.Longitude),String.valueOf(db_info.ID) , "", "", "", "");
				else
					NttO2oKpi.addLog(getApplicationContext(), "ACN3", "", "", "", "", "","", "", "", "", "");
                SSIDService.sendConnectResult(getApplicationContext(), true);
			}
		}
	};

	// ログ送信タスク
	static class LogSenderStartTask implements Runnable
	{
	    /**
	     * Holds the service only to reach its application context when run starts the log sender's
	     * timer.
	     */
	    private final AutoWiFiService owner;
    
	    /** コンストラクタ */
	    LogSenderStartTask(AutoWiFiService owner) {
	        this.owner = owner;
	    }

	    @Override
	    public void run() {
	        log_LogSender.getInstance(owner.getApplicationContext()).startTimer();
	    }
	}
}
