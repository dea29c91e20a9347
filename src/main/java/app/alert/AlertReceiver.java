/*
 * Turns a received broadcast into a started alert dialog activity, carrying the broadcast's
 * "message" and "UUID" extras over to it.
 */
package app.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.gartador.yuzen.beacon.service.iBeaconAlertDialogActivity;

public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent){
        /* メッセージデータ受信 */
        String message = intent.getStringExtra("message");
        String uuid = intent.getStringExtra("UUID");
        Intent activity = new Intent(context, iBeaconAlertDialogActivity.class);
        activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The receiver only has a plain Context, not an Activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from one.
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.setType("notification");
        activity.putExtra("message", message);
        // The value is read under the key "UUID" but forwarded under the lowercase key "uuid".
        activity.putExtra("uuid", uuid);
        context.startActivity(activity);
    }
}
