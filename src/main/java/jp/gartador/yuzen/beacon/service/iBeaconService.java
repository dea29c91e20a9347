/*
 * Bound service that scans for Bluetooth LE beacons on a background thread and reports each parsed
 * advertisement to every registered callback. BeaconScanner alternates scanning for scanDurationMs
 * with idling for scanIntervalMs. Its scan callback parses the raw record with BeaconParser and
 * calls broadcastBeacon, which delivers through the RemoteCallbackList that clients fill via the
 * binder's register and unregister. The thread runs from onCreate until onDestroy interrupts it,
 * and onStartCommand starts a new one only when none is held.
 */
package jp.gartador.yuzen.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;

import app.beacon.BeaconParser;
import app.data.BeaconRecord;

public class iBeaconService extends Service {
    /**
     * Registered client callbacks; RemoteCallbackList also drops the entry of a client whose
     * process dies.
     */
    private final RemoteCallbackList<iBeaconServiceCallback> callbacks;
    BluetoothManager bluetoothManager;
    private iBeaconServiceInterface.Stub binder;
    final long scanDurationMs;
    final long scanIntervalMs;
    private String TAG;
    /**
     * The running scanner thread, or null after onDestroy.
     */
    private Thread scanThread;

    public class BeaconScanner implements Runnable {
        private BluetoothAdapter adapter;
        private ArrayList<BeaconRecord> devices;
        private BluetoothAdapter.LeScanCallback scanCallback;
        private boolean scanning;

        private BeaconScanner(BluetoothAdapter adapter) {
            this.adapter = null;
            this.scanning = true;
            this.scanCallback = new BluetoothAdapter.LeScanCallback() {
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Each advertisement is parsed as it arrives, and the record's UUID, major,
                    // minor and tx power go out together with the RSSI measured for this scan.
                    BeaconRecord record = new BeaconParser().parseRecord(scanRecord);
                    iBeaconService.this.broadcastBeacon(record.getUuid(), record.getMajor(), record.getMinor(), rssi, record.getPower());
                }
            };
            this.adapter = adapter;
            this.devices = new ArrayList<>();
        }

        public void run() {
            // The loop runs until the thread is interrupted and spins without sleeping while
            // scanning is off or Bluetooth is unavailable.
            while (!Thread.currentThread().isInterrupted()) {
                if (!this.scanning) {
                    continue;
                } else {
                    try {
                        if (this.adapter == null) {
                            // An adapter that was null at construction is asked for again from the
                            // manager on each pass until one is returned.
                            this.adapter = iBeaconService.this.bluetoothManager.getAdapter();
                        }
                        if (this.adapter == null || !this.adapter.isEnabled()) {
                            continue;
                        } else if (this.adapter.startLeScan(this.scanCallback)) {
                            // scan for a while, then pause before the next scan
                            Thread.sleep(iBeaconService.this.scanDurationMs);
                            // With the constructor's 2000 and 5000 ms, each cycle is 2 s of
                            // scanning and then 5 s idle, so a new scan starts about every 7 s.
                            this.adapter.stopLeScan(this.scanCallback);
                            Thread.sleep(iBeaconService.this.scanIntervalMs);
                        } else {
                            // When the scan fails to start, a short toast is posted to the main
                            // thread, since a Toast needs a looper thread, and the loop tries
                            // again at once.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    Toast.makeText(iBeaconService.this, "failed", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during either sleep lands here; the scan is stopped and the
                        // thread ends.
                        this.adapter.stopLeScan(this.scanCallback);
                        return;
                    }
                }
            }
        }
    }

    public iBeaconService() {
        this.TAG = "iBeaconService";
        this.scanDurationMs = 2000;
        this.scanIntervalMs = 5000;
        this.callbacks = new RemoteCallbackList<>();
        this.binder = new iBeaconServiceInterface.Stub() {
            public void register(iBeaconServiceCallback cb) {
                iBeaconService.this.callbacks.register(cb);
            }

            public void unregister(iBeaconServiceCallback cb) {
                iBeaconService.this.callbacks.unregister(cb);
            }
        };
    }

    /**
     * Synchronized because results can arrive while another broadcast is in progress, and
     * RemoteCallbackList allows only one beginBroadcast at a time.
     */
    private synchronized void broadcastBeacon(String deviceMac, String major, String minor, int rssi, int txpower) {
        int size = this.callbacks.beginBroadcast();
        for (int i = 0; i < size; i++) {
            try {
                // A RemoteException from one client is caught so the remaining clients still get
                // the beacon.
                this.callbacks.getBroadcastItem(i).onBeaconDetected(deviceMac, major, minor, rssi, txpower);
            } catch (RemoteException e) {
            }
        }
        // finishBroadcast has to follow beginBroadcast before the next broadcast can begin.
        this.callbacks.finishBroadcast();
    }

    public IBinder onBind(Intent intent) {
        // Only a bind whose intent action is the interface's class name gets the binder; any other
        // bind gets null.
        if (iBeaconServiceInterface.class.getName().equals(intent.getAction())) {
            return this.binder;
        }
        return null;
    }

    public void onCreate() {
        super.onCreate();
        // Each create starts one scan thread; start commands reuse it, and destroy stops it.
        this.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        this.scanThread = new Thread(new BeaconScanner(((BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()));
        this.scanThread.start();
    }

    public void onDestroy() {
        if (this.scanThread != null) {
            this.scanThread.interrupt();
            this.scanThread = null;
        }
        super.onDestroy();
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (this.scanThread == null) {
            this.scanThread = new Thread(new BeaconScanner(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()));
            this.scanThread.start();
        }
        // The system restarts the service after killing it.
        return START_STICKY;
    }
}
