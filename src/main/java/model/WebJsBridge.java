/*
 * Messages from the page arrive on a WebView background thread and are posted to the main looper
 * before handle runs them. createBridge must be called before getBridge, which returns null until
 * then. dispatch and setPendingScript both overwrite the single pending script, so only the latest
 * answer waits to be run.
 */
package model;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * The "android" object that the in-app web page (WebPageFragment) gives its pages. A page calls
 * android.postMessage(action, param); the bridge hands the action to its listener on the main thread.
 * Answers to the page (the biometric result) wait in the pending script until the fragment runs it.
 */
public class WebJsBridge {
	/**
	 * These constants are also the switch labels in handle, so the page must send exactly these
	 * action names for QR and barcode requests.
	 */
	public static final String QR_MESSAGE = "qrcode";
	public static final String BARCODE_MESSAGE = "barcode";

	public interface BiometricEventListener {
		void onStoreCheckRequested();
		void onBiometricRequested();
		void onQrCodeRequested();
		void onBarcodeRequested();
		void onSmsRequested(String smsParam);
		void onMemberRequested();
		void onNavigationLeft();
	}

	/** The actions of the biometric answer sent back to the page. */
	public static class BiometricActionKeys {
		public static String successKey() { return "biometric_success"; }
		public static String failedKey() { return "biometric_failed"; }
		public static String errorKey() { return "biometric_error"; }
		public static String unavailableKey() { return "biometric_unavailable"; }
	}

	private BiometricEventListener listener;
	private Object bridge;
	private String pendingScript = "";
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void setListener(BiometricEventListener listener) { this.listener = listener; }
	public Object getBridge() { return bridge; }
	public String getPendingScript() { return pendingScript; }
	public void setPendingScript(String script) { pendingScript = script; }

	public void createBridge() {
		bridge = new Object() {
			@JavascriptInterface
			public void postMessage(final String action, final String param) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						handle(action, param);
					}
				});
			}
		};
	}

	/** What the page asks for, by its action name. */
	public void handle(String action, String param) {
		// A null action is refused before the switch would throw on it, unknown actions are
		// ignored, and only "sms" passes param on.
		if (listener == null || action == null) return;
		switch (action) {
			case "store_check": listener.onStoreCheckRequested(); break;
			case "biometric": listener.onBiometricRequested(); break;
			case QR_MESSAGE: listener.onQrCodeRequested(); break;
			case BARCODE_MESSAGE: listener.onBarcodeRequested(); break;
			case "sms": listener.onSmsRequested(param); break;
			case "member": listener.onMemberRequested(); break;
			case "navigation_left": listener.onNavigationLeft(); break;
		}
	}

	/** Keeps the page's answer (its onAppMessage(action, param) call) for the fragment to run. */
	public void dispatch(String action, Object params) {
		// JSONObject.quote escapes and double-quotes both values, and a null params becomes the
		// text "null"; for example dispatch("biometric_success", true) stores
		// onAppMessage("biometric_success","true");.
		pendingScript = "onAppMessage(" + JSONObject.quote(action) + "," + JSONObject.quote(String.valueOf(params)) + ");";
	}
}
