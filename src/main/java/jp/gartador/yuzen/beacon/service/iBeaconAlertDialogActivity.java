/*
 * Activity that shows a beacon notification as an alert dialog, even over the lock screen, with
 * buttons to open the main screen or close. onCreate disables the keyguard and builds the dialog
 * from the launch intent; onNewIntent builds another dialog for later intents of type
 * notification; onDestroy re-enables the keyguard.
 */
package jp.gartador.yuzen.beacon.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

public class iBeaconAlertDialogActivity extends FragmentActivity {
    /**
     * Set to true once either button of the onCreate dialog is pressed; the onNewIntent dialog
     * leaves it as it is.
     */
    boolean dialogHandled;
    String tag;
    /**
     * Kept from onCreate so that onDestroy can re-enable the keyguard this activity disabled.
     */
    KeyguardManager.KeyguardLock keyguardLock;

    public iBeaconAlertDialogActivity() {
        this.tag = "iBeaconAlertDialogActivity";
        this.dialogHandled = false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags let the window appear over the lock screen and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // The lock comes from the application context, and disabling it lets the dialog be used
        // without unlocking the device first.
        this.keyguardLock = ((KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("PalletBiz");
        this.keyguardLock.disableKeyguard();
        Intent intent = getIntent();
        // A missing extra yields null, so the dialog then has no message text and the opened
        // screen receives a null UUID extra.
        String msg = intent.getStringExtra("message");
        final String uuid = intent.getStringExtra("uuid");
        // setCancelable(false) is applied to the dialog that show returns, so the back key and
        // touches outside it do not dismiss it.
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_notification_title)).setMessage(msg).setIcon(R.drawable.info_icon).setPositiveButton(getString(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                iBeaconAlertDialogActivity.this.dialogHandled = true;
                Intent intent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
                intent.putExtra("UUID", uuid);
                // The main screen opens in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                iBeaconAlertDialogActivity.this.startActivity(intent);
            }
        }).setNegativeButton(getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                iBeaconAlertDialogActivity.this.dialogHandled = true;
                iBeaconAlertDialogActivity.this.finish();
            }
        }).show().setCancelable(false);
    }

    protected void onDestroy() {
        if (this.keyguardLock != null) {
            this.keyguardLock.reenableKeyguard();
        }
        super.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String type = intent.getType();
        // Only the show-when-locked flag is set here; it is passed as its own mask, so the other
        // window flags keep their values.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Intents of any other type, or with no type, are accepted but show no dialog.
        if (type != null && type.equals("notification")) {
            String msg = intent.getStringExtra("message");
            final String uuid = intent.getStringExtra("UUID");
            new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_notification_title)).setMessage(msg).setIcon(R.drawable.info_icon).setPositiveButton(getString(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opening leaves this activity running, while the close button finishes it.
                    Intent intent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
                    intent.putExtra("UUID", uuid);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    iBeaconAlertDialogActivity.this.startActivity(intent);
                }
            }).setNegativeButton(getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    iBeaconAlertDialogActivity.this.finish();
                }
            }).show().setCancelable(false);
        }
    }
}
