/*
 * Builds and reads the bundles that drive the SDK's connection dialogs, which are sent as
 * broadcasts scoped to the app. A sender puts a dialog number, a DialogType code and, optionally,
 * button resource ids, a progress-cancel flag, a target SSID and a delay into a Bundle. It then
 * calls sendDialogBroadcast. Whoever receives that bundle can pass it to getDialogParams, which
 * resolves the message string, the button labels and the click listeners. The listeners for four
 * dialog numbers continue the Wi-Fi flow: enabling Wi-Fi, connecting to an SSID or to another
 * network. On refusal or failure they send an error broadcast, a follow-up error dialog and a
 * failed connect result through finishDialog.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

public class NttO2oDialog {
	/**
	 * Tag used by the debugLog call in the etcDialog20 success path; the other log calls in this
	 * class pass the same text as a literal.
	 */
	static final String logTag = "ManualConnectionActivity";
	
	/**
	 * Suffix that getActionDialogBroadcast joins to the app package value.
	 */
	static final String dialogBroadcastAction = "DIALOG_BROADCAST";
	
	/**
	 * Bundle key that holds the DialogNumber value. A value of -1, or a number with no case in
	 * getMessage, gives no message.
	 */
	public static final String dialogNumber = "dialogNumber";
	static final String dialogTypeKey = "dialog_type";
	/**
	 * When true, createPositiveListener starts from a listener that clears both connecting flags
	 * and broadcasts a dismiss request.
	 */
	static final String progressCancelKey = "progress_cancel";
	
	/**
	 * SSID that the dialog20 positive listener connects to.
	 */
	static final String targetSsidKey = "target_ssid";
	/**
	 * Keys 23 and 24 hold string resource ids for button labels; getDialogParams treats a missing
	 * key as no label.
	 */
	static final String btnYesResidKey = "btn_yes_resid";
	static final String btnNoResidKey = "btn_no_resid";
	/**
	 * Read as a long into DialogParams.delayTime, which is -1 when the sender set none.
	 */
	static final String delayTimeKey = "delay_time";

	/**
	 * The action is the value of SdkPreferences.getAppPackageName followed by ".DIALOG_BROADCAST",
	 * so a value of com.example.app gives com.example.app.DIALOG_BROADCAST. sendDialogBroadcast
	 * uses this action, so a receiver has to register for the same string.
	 */
	public static String getActionDialogBroadcast(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(SdkPreferences.getAppPackageName(context));
		sb.append(".");
		sb.append(dialogBroadcastAction);

		return sb.toString();

	}
	
	/**
	 * Codes stored under dialogTypeKey and copied into DialogParams.type. A bundle without the key
	 * reads as 0, which is DIALOG.
	 */
	public static class DialogType {
		public static final int DIALOG = 0;
		public static final int PROGRESS_DIALOG = 1;
		public static final int ERROR_DIALOG = 2;
		public static final int TOAST = 3;
		public static final int PROGRESS_DIALOG_SHOW = 4;
		public static final int PROGRESS_DIALOG_DISMISS = 5;
		public static final int TIMER_DIALOG = 6;
	}
	
	/**
	 * Numbers stored under the dialogNumber key. getMessage maps every one of them to a string
	 * resource. Only dialog19, dialog20, etcDialog19 and etcDialog20 get button behaviour from the
	 * listener factories.
	 */
	static class DialogNumber {
		public static final int toast22 = 23001;
		public static final int toast23 = 23201;
		public static final int toast24 = 23101;
		public static final int etcToast24 = 23102;
		
		public static final int dialog12 = 18201;
		public static final int dialog13 = 21001;
		public static final int dialog14 = 18202;
		public static final int dialog15 = 18203;
		public static final int dialog16 = 11001;
		public static final int dialog17 = 13001;
		public static final int dialog18 = 12001;
		public static final int dialog19 = 18204;
		public static final int dialog20 = 18205;
		public static final int dialog21 = 18211;
		
		public static final int etcDialog12 = 18210;
		public static final int etcDialog14 = 18206;
		public static final int etcDialog15 = 18207;
		public static final int etcDialog19 = 18208;
		public static final int etcDialog20 = 18209;
		public static final int etcDialog21 = 18212;
		
		public static final int progress1 = 22001;
		public static final int progress2 = 22101;
		public static final int progress3 = 22201;
		public static final int progress4 = 22301;
		public static final int progress5 = 22401;
		
		public static final int progress6 = 22501;
		public static final int progress7 = 22502;
		public static final int progress8 = 22503;
		public static final int progress9 = 22504;
		public static final int progress10 = 22505;
		public static final int progress11 = 22506;
		public static final int progress12 = 22102;
		public static final int progress13 = 22103;
		
		public static final int progress14 = 28201;
		public static final int progressAp = 28202;
	}

	/**
	 * Looks up, at run time, the string resource named for the dialog number in the app's package
	 * and returns its text. For example, dialog16 (11001) resolves "mc_dialog_16". Every
	 * DialogNumber constant has a case; any other number keeps id at -1 and yields null, such as
	 * the -1 in a dismiss bundle or the 0 from a missing key.
	 */
	static String getMessage(Context context, int dialogNumber) {
		int id = -1;
		
		switch(dialogNumber) {
		case DialogNumber.dialog16:
			id = context.getResources().getIdentifier("mc_dialog_16", "string", context.getPackageName());			
			break;					
		case DialogNumber.dialog17:
			id = context.getResources().getIdentifier("mc_dialog_17", "string", context.getPackageName());			
			break;				
		case DialogNumber.dialog18:
			id = context.getResources().getIdentifier("mc_dialog_18", "string", context.getPackageName());			
			break;		
		case DialogNumber.progress1:
			id = context.getResources().getIdentifier("mc_progress_1", "string", context.getPackageName());			
			break;			
		case DialogNumber.dialog13:
			id = context.getResources().getIdentifier("mc_dialog_13", "string", context.getPackageName());			
			break;			
		case DialogNumber.progress2:
			id = context.getResources().getIdentifier("mc_progress_2", "string", context.getPackageName());			
			break;		
		case DialogNumber.progress12:
			id = context.getResources().getIdentifier("mc_progress_12", "string", context.getPackageName());			
			break;			
		case DialogNumber.progress13:
			id = context.getResources().getIdentifier("mc_progress_13", "string", context.getPackageName());			
			break;
		case DialogNumber.progress3:
			id = context.getResources().getIdentifier("mc_progress_3", "string", context.getPackageName());			
			break;
		case DialogNumber.dialog12:
			id = context.getResources().getIdentifier("mc_dialog_12", "string", context.getPackageName());			
			break;
		case DialogNumber.dialog14:
			id = context.getResources().getIdentifier("mc_dialog_14", "string", context.getPackageName());			
			break;
		case DialogNumber.dialog15:
			id = context.getResources().getIdentifier("mc_dialog_15", "string", context.getPackageName());	
			break;	
		case DialogNumber.dialog19:
			id = context.getResources().getIdentifier("mc_dialog_19", "string", context.getPackageName());	
			break;	
		case DialogNumber.dialog20:
			id = context.getResources().getIdentifier("mc_dialog_20", "string", context.getPackageName());	
			break;	
		case DialogNumber.progress4:
			id = context.getResources().getIdentifier("mc_progress_4", "string", context.getPackageName());	
			break;	
		case DialogNumber.progress5:
			id = context.getResources().getIdentifier("mc_progress_5", "string", context.getPackageName());	
			break;	
		case DialogNumber.dialog21:
			id = context.getResources().getIdentifier("mc_dialog_21", "string", context.getPackageName());	
			break;	
		case DialogNumber.progress6:
			id = context.getResources().getIdentifier("mc_progress_6", "string", context.getPackageName());	
			break;	
		case DialogNumber.progress7:
			id = context.getResources().getIdentifier("mc_progress_7", "string", context.getPackageName());	
			break;	
		case DialogNumber.progress8:
			id = context.getResources().getIdentifier("mc_progress_8", "string", context.getPackageName());	
			break;	
		case DialogNumber.progress9:
			id = context.getResources().getIdentifier("mc_progress_9", "string", context.getPackageName());	
			break;	
		case DialogNumber.progress10:
			id = context.getResources().getIdentifier("mc_progress_10", "string", context.getPackageName());	
			break;	
		case DialogNumber.progress11:
			id = context.getResources().getIdentifier("mc_progress_11", "string", context.getPackageName());	
			break;	
		case DialogNumber.toast22:
			id = context.getResources().getIdentifier("ac_toast_22", "string", context.getPackageName());	
			break;
		case DialogNumber.toast23:
			id = context.getResources().getIdentifier("ac_toast_23", "string", context.getPackageName());	
			break;	
		case DialogNumber.toast24:
			id = context.getResources().getIdentifier("ac_toast_24", "string", context.getPackageName());	
			break;
		case DialogNumber.etcToast24:
			id = context.getResources().getIdentifier("ac_etc_toast_24", "string", context.getPackageName());	
			break;
		case DialogNumber.etcDialog12:
			id = context.getResources().getIdentifier("mc_etc_dialog_12", "string", context.getPackageName());							
			break;
		case DialogNumber.etcDialog14:
			id = context.getResources().getIdentifier("mc_etc_dialog_14", "string", context.getPackageName());							
			break;	
		case DialogNumber.etcDialog15:
			id = context.getResources().getIdentifier("mc_etc_dialog_15", "string", context.getPackageName());							
			break;	
		case DialogNumber.etcDialog19:
			id = context.getResources().getIdentifier("mc_etc_dialog_19", "string", context.getPackageName());							
			break;	
		case DialogNumber.etcDialog20:
			id = context.getResources().getIdentifier("mc_etc_dialog_20", "string", context.getPackageName());							
			break;	
		case DialogNumber.progress14:
			id = context.getResources().getIdentifier("mc_progress_14", "string", context.getPackageName());							
			break;
		case DialogNumber.progressAp:
			id = context.getResources().getIdentifier("mc_progress_ap", "string", context.getPackageName());							
			break;
		case DialogNumber.etcDialog21:
			id = context.getResources().getIdentifier("mc_etc_dialog_21", "string", context.getPackageName());							
			break;
		}
		
		if (id == -1) {
			return null;
		}
		else {
			return context.getString(id);
		}

	}
	
	/**
	 * The caller's bundle becomes the intent extras, so every key it set can be read on the
	 * receiving side by getDialogParams.
	 */
	static void sendDialogBroadcast(Context context, Bundle bundle) {
		Intent intent = new Intent();
		intent.setAction(getActionDialogBroadcast(context));
		intent.putExtras(bundle);
		context.sendBroadcast(intent);

	}
	
	/**
	 * Resolved form of one dialog bundle. A value of -1 or null means the bundle did not supply
	 * that part, and a null listener means no action is attached to that button.
	 */
	public static class DialogParams {
		public int type = -1;
		public String message = null;
		public String positive = null;
		public String negative = null;
		public OnClickListener positiveListener = null;
		public OnClickListener negativeListener = null;
		public long delayTime = -1;
	}

	/**
	 * Builds the OK-button action from the bundle. If the progress-cancel flag is set, it first
	 * makes a listener that clears the connecting flags and broadcasts a PROGRESS_DIALOG_DISMISS
	 * request. The switch then replaces that listener for the four dialog numbers with their own
	 * flows. Any other number keeps the earlier value, which is null when the flag is absent.
	 */
	static OnClickListener createPositiveListener(final Context context, final Bundle bundle) {
		// A bundle without this key gives 0, which matches no case below.
		final int dialogNumber = bundle.getInt(NttO2oDialog.dialogNumber);
		OnClickListener positiveListener = null;
		
		final boolean progressCancel = bundle.getBoolean(progressCancelKey, false);
		
		if (progressCancel) {
			positiveListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Bundle newBundle = new Bundle();
					// -1 is not a DialogNumber, so the dismiss request carries no message text.
					newBundle.putInt(NttO2oDialog.dialogNumber, -1);
					newBundle.putInt(dialogTypeKey, DialogType.PROGRESS_DIALOG_DISMISS);
					// Both flags are reset before the broadcast, so the state is already cleared
					// when the dismiss request goes out.
					WifiConnectionManager.getInstance(context).setConnecting(false);
					WifiConnectionManager.getInstance(context).setConnectionInProgress(false);
					sendDialogBroadcast(context, newBundle);
							
				}

			};
		}

		switch(dialogNumber) {
		case DialogNumber.dialog20 :
			// ssid接続しにいく。失敗したらエラーダイアログ
			positiveListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SdkLogger.debugLog("ManualConnectionActivity", "判定1：" + true, context, SdkLogger.getLogBroadcastAction(context));
					SdkLogger.debugLog("ManualConnectionActivity", "判定2：" + SdkPreferences.isPresetFlag(context), context, SdkLogger.getLogBroadcastAction(context));

					// Read at click time from the bundle the listener captured when it was built.
					String targetSsid = bundle.getString(targetSsidKey);
					
					final WifiManager wifiManager = (WifiManager)context.getSystemService(android.content.Context.WIFI_SERVICE);
					SdkLogger.debug("ManualConnectionActivity", targetSsid + "に接続");
					// The connection runs asynchronously, and the flow continues only through
					// these callbacks.
					SSIDService.connectSsidAsync(context, wifiManager, targetSsid, new SSIDService.WifiConnectListener() {

						@Override
						public void onFailure() {
							// Failure records the MCE3 KPI entry and reports ssidConnectFailed. It
							// then ends through finishDialog, showing dialog15 as an error dialog
							// with an OK button and sending a failed connect result.
							NttO2oKpi.addLog(context, "MCE3", "", "", "", "", "", "", "", "", "", "");
							
							NttO2oError.sendErrorBroadcast(context, NttO2oError.ssidConnectFailed);
							
							// This local bundle shadows the captured one; from here on, bundle
							// means the error dialog's data.
							Bundle bundle = new Bundle();
							bundle.putInt(NttO2oDialog.dialogNumber, DialogNumber.dialog15);
							bundle.putInt(dialogTypeKey, DialogType.ERROR_DIALOG);
							bundle.putBoolean(progressCancelKey, true);
							bundle.putInt(btnYesResidKey, context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
							finishDialog(context, bundle);

						}

						@Override
						public void onSuccess() {
							// On success, the current connection info is passed to startConnection
							// to carry the flow on.
							WifiConnectionManager.getInstance(context).startConnection(wifiManager.getConnectionInfo());

						}

					});

				}

			};
			break;
		case DialogNumber.dialog19 :
			positiveListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The work runs on a new thread so that the sleeping wait below does not block
					// the thread that delivers the click.
					new Thread(new Runnable() {

						@Override
						public void run() {
							final WifiManager wifiManager = (WifiManager)context.getSystemService(android.content.Context.WIFI_SERVICE);
							// Fails at once only when the enable request is refused and Wi-Fi is
							// not already enabled; a refused request with Wi-Fi already on goes on
							// to the wait.
							if (!wifiManager.setWifiEnabled(true)
									&& wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
								finishWifiEnableFailed(context, DialogNumber.dialog14);
								return;
							}
							
							// Once enabling was accepted, Wi-Fi that does not reach the enabled
							// state within the SSID service timeout ends the wait as a failure.
							long startTime = System.currentTimeMillis();
							// Milliseconds, compared with elapsed currentTimeMillis. With a
							// timeout of 10000, the state is checked about every 500 ms, roughly
							// 20 times, before the wait fails.
							long timeout = SdkPreferences.getSsidServiceTimeout(context);
							while(true) {
								if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
									break;
								}
								else if (System.currentTimeMillis() - startTime >= timeout) {
									finishWifiEnableFailed(context, DialogNumber.dialog14);
									return;
								}
								else {
									try {
										SdkLogger.debug("ManualConnectionActivity", "waiting");
										Thread.sleep(500);
									} catch (InterruptedException e) {
										// An interrupt is logged and ends the wait as a failure.
										SdkLogger.logException("ManualConnectionActivity", e);
										// Catching InterruptedException clears the thread's
										// interrupt flag, so it is set again before failure is
										// reported.
										Thread.currentThread().interrupt();
										finishWifiEnableFailed(context, DialogNumber.dialog14);
										return;
									}
								}
							}
							
							final WifiConnectionManager wifiConnectionManager = WifiConnectionManager.getInstance(context);
							// Once Wi-Fi is enabled, decideWifiConnect picks the connection. Only
							// its success callback continues here, through startConnection; its
							// failure callback does nothing here.
							wifiConnectionManager.decideWifiConnect(wifiManager, new SSIDService.WifiConnectListener() {
								
								@Override
								public void onSuccess() {
									wifiConnectionManager.startConnection(wifiManager.getConnectionInfo());
								}
								
								@Override
								public void onFailure() {
									
								}
							});
						}
					}).start();

				}
				
			};
			break;
		case DialogNumber.etcDialog19 :
			// Runs the same enable-and-wait sequence as dialog19, but its failures show
			// etcDialog14. Its last step is decideWifiEtcConnect, whose two callbacks are empty
			// here.
			positiveListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					new Thread(new Runnable() {

						@Override
						public void run() {
							final WifiManager wifiManager = (WifiManager)context.getSystemService(android.content.Context.WIFI_SERVICE);
							if (!wifiManager.setWifiEnabled(true)
									&& wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
								finishWifiEnableFailed(context, DialogNumber.etcDialog14);
								return;
							}
							
							long startTime = System.currentTimeMillis();
							long timeout = SdkPreferences.getSsidServiceTimeout(context);
							while(true) {
								if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
									break;
								}
								else if (System.currentTimeMillis() - startTime >= timeout) {
									finishWifiEnableFailed(context, DialogNumber.etcDialog14);
									return;
								}
								else {
									try {
										SdkLogger.debug("ManualConnectionActivity", "waiting");
										Thread.sleep(500);
									} catch (InterruptedException e) {
										SdkLogger.logException("ManualConnectionActivity", e);
										Thread.currentThread().interrupt();
										finishWifiEnableFailed(context, DialogNumber.etcDialog14);
										return;
									}
								}
							}
							
							WifiConnectionManager wifiConnectionManager = WifiConnectionManager.getInstance(context);
							wifiConnectionManager.decideWifiEtcConnect(wifiManager, new SSIDService.WifiConnectListener() {
								
								@Override
								public void onSuccess() {
									
								}
								
								@Override
								public void onFailure() {
									
								}
							});
						}
					}).start();
				}	
			};
			break;
		case DialogNumber.etcDialog20 :

			positiveListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final WifiManager wifiManager = (WifiManager)context.getSystemService(android.content.Context.WIFI_SERVICE);
					// connectAsync is called with the flags true and false. Its callbacks choose
					// between the success bookkeeping and the etcDialog15 error path.
					SSIDService.connectAsync(context, wifiManager, true, false, new SSIDService.WifiConnectListener() {

						@Override
						public void onSuccess() {
							// The BSSID of the new connection is used to look up APID data. When a
							// match is found, its latitude, longitude and ID fill fields of the
							// EMCN2 KPI entry; otherwise the entry is logged with every field
							// blank.
							ApidInfo apidInfo = ApidDataManager.getApidByBssid(context, wifiManager.getConnectionInfo().getBSSID());
							
							if (apidInfo != null) {
								NttO2oKpi.addLog(context, "EMCN2", "", "", "", 
										String.valueOf(apidInfo.Latitude), 
										String.valueOf(apidInfo.Longitude), 
										String.valueOf(apidInfo.ID), "", "", "", "");
							}
							else {
								NttO2oKpi.addLog(context, "EMCN2", "", "", "", "", "", "", "", "", "", "");
							}
							
							SdkLogger.debugLog(logTag, "接続成功", context, SdkLogger.getLogBroadcastAction(context));
							
							// The connecting flag is cleared before the success result is sent,
							// and getCurrentShopId is called last.
							WifiConnectionManager.getInstance(context).setConnecting(false);
							// 接続成功結果を送る
							SSIDService.sendConnectResult(context, true);
							NttO2oWifi.getCurrentShopId(context);

						}

						@Override
						public void onFailure() {
							// Failure follows the dialog20 failure path, but with EMCE6,
							// otherWifiNone and etcDialog15.
							NttO2oKpi.addLog(context, "EMCE6", "", "", "", "", "", "", "", "", "", "");
							NttO2oError.sendErrorBroadcast(context, NttO2oError.otherWifiNone);
							Bundle bundle = new Bundle();
							bundle.putInt(NttO2oDialog.dialogNumber, DialogNumber.etcDialog15);
							bundle.putInt(dialogTypeKey, DialogType.ERROR_DIALOG);
							bundle.putBoolean(progressCancelKey, true);
							bundle.putInt(btnYesResidKey, context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
							finishDialog(context, bundle);

						}

					});

				}

			};
			break;

		}
		
		return positiveListener;
	}
	
	/**
	 * Builds the cancel-button action. Only dialog19, dialog20, etcDialog19 and etcDialog20 get
	 * one; any other number returns null. Each listener logs a KPI code, broadcasts an error and
	 * ends through finishDialog with an error dialog: dialog19 and dialog20 lead to dialog14, and
	 * their etc variants to etcDialog14.
	 */
	static OnClickListener createNegativeListener(final Context context, Bundle bundle) {
		final int dialogNumber = bundle.getInt(NttO2oDialog.dialogNumber);
		OnClickListener negativeListener = null;

		switch(dialogNumber) {
		case DialogNumber.dialog19 :
			// MCE7のKPIを出す
			negativeListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					NttO2oKpi.addLog(context, "MCE7", "", "", "", "", "", "", "", "", "", "");
					
					// WiFi機能有効拒否
					NttO2oError.sendErrorBroadcast(context, NttO2oError.manualWifiFeatureDisabled);
					
					
					Bundle bundle = new Bundle();
					bundle.putInt(NttO2oDialog.dialogNumber, DialogNumber.dialog14);
					bundle.putInt(dialogTypeKey, DialogType.ERROR_DIALOG);
					bundle.putBoolean(progressCancelKey, true);
					bundle.putInt(btnYesResidKey, context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
					finishDialog(context, bundle);

				}

			};
			break;
		case DialogNumber.dialog20 :
			// MCE2のKPIを出す
			negativeListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					NttO2oKpi.addLog(context, "MCE2", "", "", "", "", "", "", "", "", "", "");
					// Declining here reports otherSsidDisconnectDenied, while dialog19 reports
					// manualWifiFeatureDisabled, yet both show dialog14.
					NttO2oError.sendErrorBroadcast(context, NttO2oError.otherSsidDisconnectDenied);
					
					Bundle bundle = new Bundle();
					bundle.putInt(NttO2oDialog.dialogNumber, DialogNumber.dialog14);
					bundle.putInt(dialogTypeKey, DialogType.ERROR_DIALOG);
					bundle.putBoolean(progressCancelKey, true);
					bundle.putInt(btnYesResidKey, context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
					finishDialog(context, bundle);

				}

			};
			break;
		case DialogNumber.etcDialog19 :
			// MCE7のKPIを出す
			negativeListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					NttO2oKpi.addLog(context, "MCE7", "", "", "", "", "", "", "", "", "", "");
					
					NttO2oError.sendErrorBroadcast(context, NttO2oError.manualWifiFeatureDisabled);
					
					Bundle bundle = new Bundle();
					bundle.putInt(NttO2oDialog.dialogNumber, DialogNumber.etcDialog14);
					bundle.putInt(dialogTypeKey, DialogType.ERROR_DIALOG);
					bundle.putBoolean(progressCancelKey, true);
					bundle.putInt(btnYesResidKey, context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
					finishDialog(context, bundle);

				}

			};
			break;
		case DialogNumber.etcDialog20 :
			// MCE2のKPIを出す
			negativeListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					NttO2oKpi.addLog(context, "MCE2", "", "", "", "", "", "", "", "", "", "");
					// エラー
					NttO2oError.sendErrorBroadcast(context, NttO2oError.otherSsidDisconnectDenied);
					
					Bundle bundle = new Bundle();
					bundle.putInt(NttO2oDialog.dialogNumber, DialogNumber.etcDialog14);
					bundle.putInt(dialogTypeKey, DialogType.ERROR_DIALOG);
					bundle.putBoolean(progressCancelKey, true);
					bundle.putInt(btnYesResidKey, context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
					finishDialog(context, bundle);
				}

			};
			break;
		}
		
		return negativeListener;
	}
	
	/**
	 * Shared ending for refused or failed flows. The error dialog is broadcast first, then the
	 * connecting flag is cleared and a failed result is sent. setConnectionInProgress is left
	 * alone here. The error bundles built in this class set the progress-cancel flag and use
	 * numbers with no switch case, so their OK listener clears it when pressed.
	 */
	private static void finishDialog(Context context, Bundle bundle) {
		// エラーダイアログを表示
		sendDialogBroadcast(context, bundle);
		// 接続ステータスOFFにする
		WifiConnectionManager.getInstance(context).setConnecting(false);
		// 接続結果（失敗）を送る
		SSIDService.sendConnectResult(context, false);
	}
	
	/**
	 * Failure path shared by the dialog19 and etcDialog19 enable waits. It reports
	 * manualWifiFeatureDisabled and shows the given error dialog number with an OK button and the
	 * progress-cancel flag.
	 */
	private static void finishWifiEnableFailed(Context context, int errorDialogNumber) {
		NttO2oError.sendErrorBroadcast(context, NttO2oError.manualWifiFeatureDisabled);
		Bundle bundle = new Bundle();
		bundle.putInt(NttO2oDialog.dialogNumber, errorDialogNumber);
		bundle.putInt(dialogTypeKey, DialogType.ERROR_DIALOG);
		bundle.putBoolean(progressCancelKey, true);
		// The "app_ok" resource is found by name, and its id travels in the bundle until
		// getDialogParams turns it into the button label.
		bundle.putInt(btnYesResidKey, context.getResources().getIdentifier("app_ok", "string", context.getPackageName()));
		finishDialog(context, bundle);
	}
	
	// 表示しているダイアログの情報取得関数
	public static DialogParams getDialogParams(Context context, Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		
		DialogParams dialogParams = new DialogParams();
		
		// No default is given, so a missing type reads as 0, which is DIALOG.
		dialogParams.type = bundle.getInt(dialogTypeKey);
		
		int dialogNumberInt = bundle.getInt(NttO2oDialog.dialogNumber, -1);
		String message = getMessage(context, dialogNumberInt);		
		dialogParams.message = message;
		
		int positiveResid = bundle.getInt(btnYesResidKey, -1);
		// -1 marks an absent key, which leaves the label null.
		if (positiveResid != -1) {
			dialogParams.positive = context.getString(positiveResid);
		}
		
		int negativeResid = bundle.getInt(btnNoResidKey, -1);
		if (negativeResid != -1) {
			dialogParams.negative = context.getString(negativeResid);
		}
		
		// Both listeners are built from the same bundle, so they see the dialog number,
		// progress-cancel flag and target SSID that were broadcast.
		dialogParams.positiveListener = createPositiveListener(context, bundle);
		dialogParams.negativeListener = createNegativeListener(context, bundle);
		
		dialogParams.delayTime = bundle.getLong(delayTimeKey, -1);
		
		return dialogParams;
	}
		


}
