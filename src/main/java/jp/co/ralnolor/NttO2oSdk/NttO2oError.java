/*
 * Defines the negative error codes the SDK reports and broadcasts each with a readable label.
 * sendErrorBroadcast puts the code, and the text from getErrorMessage, into an intent. The
 * intent's action is the app package value plus ".ERROR_BROADCAST", the same scheme the dialog
 * broadcasts use with their own suffix.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NttO2oError {
	
	static final String errorBroadcastAction = "ERROR_BROADCAST";
	
	/**
	 * Extra keys that a receiver reads from the error broadcast.
	 */
	public static final String errCode = "errCode";
	public static final String errMessage = "errMessage";
	
	static final int manualConnectingInProgress = -91001;
	static final int autoConnectingInProgress = -91002;
	static final int otherSsidDisconnectDenied = -91102;
	static final int ssidConnectFailed = -91202;
	static final int consecutiveConnectionForbidden = -91302;
	
	/**
	 * For the paired codes from -914xx to -919xx, the auto variant ends in 1 and the manual one in
	 * 2, e.g. -91401 and -91402.
	 */
	static final int autoApidNotFound = -91401;
	static final int manualApidNotFound = -91402;
	static final int autoManagedOuterAp = -91501;
	static final int manualManagedOuterAp = -91502;
	static final int autoWifiFeatureDisabled = -91601;
	static final int manualWifiFeatureDisabled = -91602;
	static final int autoOpticalAuthFailed = -91701;
	static final int manualOpticalAuthFailed = -91702;
	
	static final int autoOpticalConnectFailed = -91801;
	static final int manualOpticalConnectFailed = -91802;
	
	static final int autoOpticalDeliveryFailed = -91901;
	static final int manualOpticalDeliveryFailed = -91902;
	
	static final int otherWifiNone = -92102;
	
	// AP事前登録失敗
	static final int preRegistrationFailed = -93001;
	
	/**
	 * Returns a label that starts with a code prefix; for example, -91202 gives "MCE3_SSID接続失敗". A
	 * code without a case falls to default and returns null.
	 */
	static final String getErrorMessage(int errorCode) {
		String errMessage = null;
		
		switch (errorCode) {
		// MCE1_自動接続中
		case autoConnectingInProgress:
			errMessage = "MCE1_自動接続中";
			break;
		// ACE1_手動接続中
		case manualConnectingInProgress:
			errMessage = "ACE1_手動接続中";
			break;
		// MCE2_他接続済SSID切断拒否
		case otherSsidDisconnectDenied:
			errMessage = "MCE2_他接続済SSID切断拒否";
			break;
		// MCE3_SSID接続失敗
		case ssidConnectFailed:
			errMessage = "MCE3_SSID接続失敗";
			break;
		// MCE4_連続接続禁止
		case consecutiveConnectionForbidden:
			errMessage = "MCE4_連続接続禁止";
			break;
		// MCE5_手動接続、該当APIDなし
		case manualApidNotFound:
			errMessage = "MCE5_手動接続、該当APIDなし";
			break;
		// ACE5_自動接続、該当APIDなし
		case autoApidNotFound:
			errMessage = "ACE5_自動接続、該当APIDなし";
			break;
		// ACE6_管理外AP
		case autoManagedOuterAp:
			errMessage = "ACE6_管理外AP";
			break;
		// MCE6_管理外AP
		case manualManagedOuterAp:
			errMessage = "MCE6_管理外AP";
			break;
		// ACE7_Wi-Fi機能有効拒否
		case autoWifiFeatureDisabled:
			errMessage = "ACE7_Wi-Fi機能有効拒否";
			break;
		// MCE7_Wi-Fi機能有効拒否
		case manualWifiFeatureDisabled:
			errMessage = "MCE7_Wi-Fi機能有効拒否";
			break;
		// ACE8_光ST認証失敗
		case autoOpticalAuthFailed:
			errMessage = "ACE8_光ST認証失敗";
			break;
		// MCE8_光ST認証失敗
		case manualOpticalAuthFailed:
			errMessage = "MCE8_光ST認証失敗";
			break;
		// ACE9_光ST接続失敗
		case autoOpticalConnectFailed:
			errMessage = "ACE9_光ST接続失敗";
			break;
		// MCE9_光ST接続失敗
		case manualOpticalConnectFailed:
			errMessage = "MCE9_光ST接続失敗";
			break;
		// ACE10_光ST疎通失敗
		case autoOpticalDeliveryFailed:
			errMessage = "ACE10_光ST疎通失敗";
			break;
		// MCE10_光ST疎通失敗
		case manualOpticalDeliveryFailed:
			errMessage = "MCE10_光ST疎通失敗";
			break;
		case otherWifiNone:
			errMessage = "EMCE6_他社Wi-Fi該当なし";
			break;
		case preRegistrationFailed:
			errMessage = "PSE1_AP事前登録失敗";
			break;
		default:
			break;
		}
		return errMessage;
	}
	
	/**
	 * The code extra is always set, but the message extra is null for a code that getErrorMessage
	 * does not know.
	 */
	static void sendErrorBroadcast(Context context, int errorCode) {
		Intent intent = new Intent();
		intent.setAction(getActionErrorBroadcast(context));

		Bundle bundle = new Bundle();
		bundle.putInt(errCode, errorCode);
		bundle.putString(errMessage, getErrorMessage(errorCode));
		
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}
	
	/**
	 * The result is, for example, com.example.app.ERROR_BROADCAST for that package value, and
	 * receivers must register for exactly this string.
	 */
	public static String getActionErrorBroadcast(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(SdkPreferences.getAppPackageName(context));
		sb.append(".");
		sb.append(errorBroadcastAction);

		return sb.toString();

	}

}
