/*
 * Gates all SDK logging on the static logEnabled flag, which loadLogEnabled sets from the app
 * manifest's meta-data; until it runs, every logging method does nothing. Each level has a short
 * form that writes only to Logcat. It also has a *Log form that, given a Context and a broadcast
 * action, sends the same text as a local broadcast. getLogBroadcastAction reads that action from
 * the same meta-data, and describeMessage turns a MessageInfo into text for logging.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class SdkLogger {
	
	private static final String defaultTag = "c";

	/**
	 * Shared static switch checked first by every logging method; only loadLogEnabled writes it.
	 */
	static boolean logEnabled = false;
	
	/**
	 * Returns null when there is no meta-data bundle, the key is absent or the package lookup
	 * fails; the *Log methods treat a null action as no broadcast.
	 */
	static String getLogBroadcastAction(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			Bundle data = pm.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return data == null ? null : data.getString("NTT_O2O_SDK_LOG_BROADCAST_ACTION");	
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}
	
	/**
	 * Types 1 and 2 give MsgType, MsgText, MsgUrl and isWebView lines; type 3 adds a final
	 * DelayTime line, e.g. DelayTime=5. Any other type gives MsgType and a fixed no-message line,
	 * and null input gives an empty string.
	 */
	static String describeMessage(MessageInfo data) {
		if (data==null) {
			return "";
		}

		StringBuffer sb = new StringBuffer();

		String addMessage = "";
		switch (data.msgType) {
		case 1:
			sb.append("MsgType=" + data.msgType);
			sb.append("\n");
			sb.append("MsgText=" + data.msgText);
			sb.append("\n");
			sb.append("MsgUrl=" + data.msgUrl);
			sb.append("\n");
			addMessage = "isWebView=" + data.webViewFlag;
			break;
		case 2:
			sb.append("MsgType=" + data.msgType);
			sb.append("\n");
			sb.append("MsgText=" + data.msgText);
			sb.append("\n");
			sb.append("MsgUrl=" + data.msgUrl);
			sb.append("\n");
			addMessage = "isWebView=" + data.webViewFlag;
			break;
		case 3:
			sb.append("MsgType=" + data.msgType);
			sb.append("\n");
			sb.append("MsgText=" + data.msgText);
			sb.append("\n");
			sb.append("MsgUrl=" + data.msgUrl);
			sb.append("\n");
			sb.append("isWebView=" + data.webViewFlag);
			sb.append("\n");
			addMessage = "DelayTime=" + data.delayTime;
			break;
		default:
			sb.append("MsgType=" + data.msgType);
			sb.append("\n");
			addMessage = "メッセージなし";
			break;
		}
		
		// Every branch leaves its last line in addMessage, so this one append ends every case with
		// a newline.
		sb.append(addMessage).append("\n");
		return sb.toString();
	}
	
	/**
	 * Returns early without a context or action, which is what keeps the short forms Logcat-only;
	 * the body travels in the log_broadcast extra.
	 */
	static void broadcastLog(Context context, String logBroadCastAction, String body) {
		if (context==null || HttpUtil.isNullOrEmpty(logBroadCastAction)) {
			return;
		}
		LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(context);
		Intent it = new Intent();
		it.setAction(logBroadCastAction);
		it.putExtra("log_broadcast", body);
		localManager.sendBroadcast(it);
	}

    static final void debug(String tag, String body) {
    	debugLog(tag, body, null, null);
    }
    
    static final void debugLog(String tag, String body, Context context, String logBroadcastAction) {    	
        if (logEnabled) {
        	Log.d(tag, body);  
        	broadcastLog(context, logBroadcastAction, body);
        }
    }

    /**
     * Formatting happens only when logging is on. If String.format throws, e.g. %d given a String,
     * it logs the bad fmt once under defaultTag with a fixed %s format that cannot fail, so the
     * recursion stops there.
     */
    static void infoFormat(String tag, String fmt, Object... args) {
    	if (logEnabled) {
    		try {
    	        Log.i(tag, String.format(fmt, args));
    		} catch (Exception e) {
    	        infoFormat(defaultTag, "****String.format err: %s", fmt);
    		}
    	}    	
    }
    
    static final void logException(String tag, Throwable th) {
    	logExceptionLog(tag, th, null, null);
    }
    
    static final void logExceptionLog(String tag, Throwable th, Context context, String logBroadcastAction) {
        if (logEnabled) {
        	Log.e(tag, Log.getStackTraceString(th));
        	broadcastLog(context, logBroadcastAction, Log.getStackTraceString(th));
        }
	}
    
    static final void error(String tag, String body) {
    	errorLog(tag, body, null, null);
    }
    
    static final void errorLog(String tag, String body, Context context, String logBroadcastAction) {
        if (logEnabled) {
        	Log.e(tag, body);
        	broadcastLog(context, logBroadcastAction, body);
        }
	}

    /**
     * Clears the flag first, so a failed lookup or missing meta-data turns logging off instead of
     * keeping an earlier value; a missing bundle or key counts as false.
     */
    public static boolean loadLogEnabled(Context context) {
    	logEnabled = false;
        ApplicationInfo ai;
		try {
			ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
        Bundle bundle = ai.metaData;
        logEnabled = bundle != null && bundle.getBoolean("NTT_O2O_SDK_LOG_ENABLED", false);
    	return logEnabled;
	}

	static final void info(String tag, String body) {
    	infoLog(tag, body, null, null);
    }
    
    static final void infoLog(String tag, String body, Context context, String logBroadcastAction) {
        if (logEnabled) {
        	Log.i(tag, body);   
        	broadcastLog(context, logBroadcastAction, body);
        }
    }
    
    static final void verbose(String tag, String body) {
    	verboseLog(tag, body, null, null);
    }
    
    static final void verboseLog(String tag, String body, Context context, String logBroadcastAction) {
        if (logEnabled) {
        	Log.v(tag, body);   
        	broadcastLog(context, logBroadcastAction, body);
        }
    }
    
    
    static final void warn(String tag, String body) {
        warnLog(tag, body, null, null);
    }
    
    static final void warnLog(String tag, String body, Context context, String logBroadcastAction) {
        if (logEnabled) {
        	Log.w(tag, body);   
        	broadcastLog(context, logBroadcastAction, body);
        }
    }


	
}
