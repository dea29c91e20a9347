/*
 * Turns a broadcast into a visible message. By default it hands the extras and their "id" to
 * SystemAlertDialog. Only when isNotification is false and isShowDialog is true does it start
 * ShowDialogActivity with the same extras.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LocalNotificationReceiver extends BroadcastReceiver {
	public static final String NOTIFICATION = "jp.co.ralnolor.NttO2oSdk.LocalNotificationReceiver.NOTIFICATION";
	private static String logTag = "LocalNotificationReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
    	SdkLogger.verbose(logTag, "onReceive");
    	if(intent == null || intent.getExtras() == null) {
    		return;
    	}
    	Bundle e = intent.getExtras();
    	// Defaults of true and false mean an intent carrying neither flag still takes the
    	// SystemAlertDialog path.
    	boolean is_notification = e.getBoolean("isNotification", true);
    	boolean is_show_dialog = e.getBoolean("isShowDialog", false);
    	if(is_notification) {
    		SystemAlertDialog.getInstance().openMessage(context,intent.getExtras(),intent.getExtras().getInt("id"));
    	} else if(is_show_dialog) {
        	try {
        		Intent a_intent = new Intent();
        		a_intent.setClass(context, ShowDialogActivity.class);
				a_intent.putExtras(intent);
				// NEW_TASK is required to start an activity from a receiver's non-activity
				// context, and NO_HISTORY keeps the dialog activity off the back stack.
				a_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);
				
				// If the activity cannot be found, the exception is swallowed and nothing is
				// shown.
				context.startActivity(a_intent);
			} catch (ActivityNotFoundException e1) {
			}
    	}
    }
}
