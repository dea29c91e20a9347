/*
 * Page calls arrive on a WebView background thread, and postMessage only posts them to the main
 * looper, where handle picks the listener method. createJsInterface must run before
 * getJsInterface, which returns null until then. The pending script is only stored and returned
 * here.
 */
package model;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The "android" object of the my-car web page (WebFragment). A page calls android.postMessage(action, param);
 * the bridge hands the action to its listener on the main thread.
 */
public class PalletJsBridge {

	public interface BiometricEventListener {
		void onBlankTask();
		void onBlankAction();
		void onBlankEvent();
		void moveHome();
		void moveMember();
		void moveSmsTel(String tel);
		void moveTutorial();
	}

	private BiometricEventListener listener;
	private Object jsInterface;
	private String pendingScript = "";
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void setListener(BiometricEventListener listener) { this.listener = listener; }
	public Object getJsInterface() { return jsInterface; }
	public String getPendingScript() { return pendingScript; }
	public void setPendingScript(String script) { pendingScript = script; }

	public void createJsInterface() {
		jsInterface = new Object() {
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
		// The listener is read when the posted message runs, not when it was sent. A null action
		// is refused because the switch would throw on it, unknown actions are ignored, and only
		// "sms" passes param on.
		if (listener == null || action == null) return;
		switch (action) {
			case "task": listener.onBlankTask(); break;
			case "action": listener.onBlankAction(); break;
			case "event": listener.onBlankEvent(); break;
			case "home": listener.moveHome(); break;
			case "member": listener.moveMember(); break;
			case "sms": listener.moveSmsTel(param); break;
			case "tutorial": listener.moveTutorial(); break;
		}
	}
}
