/*
 * Talks to a remote member service over HTTPS with Digest authentication and delivers each
 * response to a CtcCallback. Each public request method shows the loading dialog, packs URL, HTTP
 * method and params into a Bundle, and starts a loader under its own fixed id. onCreateLoader
 * turns that Bundle into a CtcLoader, which builds an Authorization header by first probing the
 * same URL for a Digest challenge and then runs the GET or POST off the main thread.
 * onLoadFinished destroys the loader, stores credentials from register/login replies, shows an
 * error dialog for "STATUS_CODE:" results, routes the result by loader id and hides the loading
 * dialog. All state lives in the static activity and in one preference file keyed by prefKey and
 * containerAppId, which holds CTC_ID, CTC_PASS and the nonce counter CTC_NC.
 */
package app.ctc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CryptoUtil;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.AppConfig;
import app.util.AppPreferences;

public class CtcService implements LoaderManager.LoaderCallbacks<String> {

	private String logTag = "CTCService";

	/**
	 * Static so that CtcLoader.buildDigestAuth can reach it as CtcService.activity; each new
	 * CtcService overwrites it for every instance.
	 */
	private static FragmentActivity activity;
	private Context context;

	/**
	 * These ids serve both as LoaderManager ids and as the routing keys in onLoadFinished and
	 * showErrorDialog, so they must stay distinct from each other and from other loaders on the
	 * same activity.
	 */
	private final int registerLoaderId = 300000;
	private final int loginLoaderId = 300001;
	private final int refreshLoaderId = 300002;
	private final int fetchLoaderId = 300003;
	private final int memberLoaderId = 300004;
	private final int cardCheckLoaderId = 300005;
	private int timeout = 20000;

	private HashMap<Integer, String> errorMessages = new HashMap<>();
	private HashMap<Integer, String> responseMessages = new HashMap<>();

	private CtcCallback listener;

	/**
	 * Every method receives either the raw response body or an error string that starts with
	 * "STATUS_CODE:", except onRegisterResult, which gets errors only after the error dialog is
	 * closed.
	 */
	public interface CtcCallback {
		void onRegisterResult(String result);
		void onLoginResult(String result);
		void onFetchDetails(String result);
		void onFetchSummary(String result);
		void onCardCheckResult(String result);
		void onMemberInfo(String result);
	}

	public CtcService(FragmentActivity activity, CtcCallback listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * Uses the same preference file as saving and reading, so hasSavedCredentials reports false
	 * right after this runs.
	 */
	private void clearCtcCredentials() {
		final String PREF_KEY = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
		SharedPreferences ctc_pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = ctc_pref.edit();
		editor.remove("CTC_ID");
		editor.remove("CTC_PASS");
		editor.apply();
	}

	/**
	 * The quoting assumes "lastMemberLogin" comes right after "user"; for example
	 * {"user":123,"lastMemberLogin":…} becomes {"user":"123","lastMemberLogin":…}. Returns false
	 * without touching preferences when user or api is missing or JSON null, since isNull is true
	 * for absent keys too.
	 */
	private boolean saveCtcCredentials(String result) throws JSONException {
		// userの値がクォートされていない数値のため、文字列として取り出せるようダブルクォートを付加する
		result = result.replace("user\":", "user\":\"").replace(",\"lastMemberLogin", "\",\"lastMemberLogin");
		JSONObject json = new JSONObject(result.toString());
		if(!json.isNull("user") && !json.isNull("api")) {
			String user = json.getString("user");
			String api = json.getString("api");
			final String PREF_KEY = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
			SharedPreferences ctc_pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = ctc_pref.edit();
			// 暗号化保存
			String enc_user = CryptoUtil.encrypt(activity, user);
			String enc_api = CryptoUtil.encrypt(activity, api);
			editor.putString("CTC_ID", enc_user);
			editor.putString("CTC_PASS", enc_api);
			editor.apply();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Picks the message from the result: STATUS_CODE:400 or 401 use the error404 text,
	 * STATUS_CODE:CARDNO_NONE uses the card number text, and anything else, including "" and
	 * "STATUS_CODE:-1", uses the generic text.
	 */
	private void showErrorDialog(final long code, final String result) {
		String message = activity.getResources().getString(R.string.ctc_mypage_dialog_error_others);
		if(result.equals("STATUS_CODE:400") || result.equals("STATUS_CODE:401")) {
			message = activity.getResources().getString(R.string.ctc_mypage_dialog_error404);
		} else if(result.equals("STATUS_CODE:CARDNO_NONE")) {
			message = activity.getResources().getString(R.string.ctc_mypage_dialog_cardno_error);
		}
		new AlertDialog.Builder(activity)
				.setTitle("")
				.setMessage(message)
				.setPositiveButton(activity.getResources().getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only a failed registration does extra work on close: it drops any stored
						// credentials and then tells the listener, because onLoadFinished does not
						// pass register errors on. Calls made with -1 or other ids only close the
						// dialog.
						if((int)code == registerLoaderId) {
							clearCtcCredentials();
							listener.onRegisterResult(result);
						}
					}
				})
				.show()
				.setCancelable(false); // アラートダイアログ外のタッチは無効化
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		if(args != null) {
			try {
				String url = args.getString("url");	// URL文字列を受け取る
				if(args.containsKey("params")) {
					String method = args.getString("method");
					String params = args.getString("params");
					return new CtcLoader(activity, url, method, params);
				}
			} catch (Exception e) {

			}
		}
		return null;
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {}

	/**
	 * With no stored FCM device id, the error dialog is shown with code -1, so nothing is cleared
	 * and no request is sent.
	 */
	public void registerDevice() {
		((RootActivityImpl)activity).showLoadingDialog(true);
		String deviceAuth = AppConfig.getInstance().getCtcDeviceAuth();
		String appUserId = ((RootActivityImpl)activity).userInfo.getAppUserId();
		String notificationId = ((RootActivityImpl)activity).userInfo.getNotificationId();
		String deviceId = AppPreferences.getInstance(context).getDeviceFcm();
		if(TextUtils.isEmpty(deviceId)) {
			((RootActivityImpl)activity).showLoadingDialog(false);
			showErrorDialog(-1, "");
			return;
		}
		// JSON形式のパラメータとして、notificaitonIdとdeviceIdを設定する
		String version = ((RootActivityImpl)activity).userInfo.getVersion();
		// appUserId is zero-padded to seven digits, e.g. "42" becomes "0000042"; a non-numeric id
		// makes Integer.parseInt throw NumberFormatException here.
		String params = "{ \"appUserId\":\""+String.format("%07d",Integer.parseInt(appUserId))+"\",\"notificationId\":\""+notificationId+"\",\"deviceId\":\"" + deviceId + "\", \"version\":\"" + version + "\" }";
		// An empty or null notificationId is left out of the body instead of being sent as "" or
		// "null".
		if(notificationId == null || notificationId.length() == 0) {
			params = "{ \"appUserId\":\""+String.format("%07d",Integer.parseInt(appUserId))+"\",\"deviceId\":\"" + deviceId + "\", \"version\":\"" + version + "\" }";
		}
		Bundle bundle = new Bundle();
		bundle.putString("url", deviceAuth);
		bundle.putString("method", "POST");
		bundle.putString("params", params);
		// initLoader reuses an existing loader with the same id instead of starting a new one;
		// onLoadFinished destroys the loader so the next call starts a fresh request.
		activity.getSupportLoaderManager().initLoader(registerLoaderId, bundle, this);
	}

	/**
	 * ユーザーIDとパスワードでログインする
	 * @param id ログインID
	 * @param password パスワード
	 */
	public void login(String id, String password) {
		((RootActivityImpl)activity).showLoadingDialog(true);
		// 保存済みの認証情報を事前に削除する
		clearCtcCredentials();
		// Credentials are cleared first, so a failed login leaves none stored and buildDigestAuth
		// falls back to the asset credentials.
		String url = AppConfig.getInstance().getCtcMembersAuth();
		String appUserId = ((RootActivityImpl)activity).userInfo.getAppUserId();
		String notificationId = ((RootActivityImpl)activity).userInfo.getNotificationId();
		String deviceId = AppPreferences.getInstance(context).getDeviceFcm();
		if(TextUtils.isEmpty(deviceId)) {
			((RootActivityImpl)activity).showLoadingDialog(false);
			showErrorDialog(-1, "");
			return;
		}
		// JSON形式のパラメータとして、notificaitonIdとdeviceIdを設定する
		String version = ((RootActivityImpl)activity).userInfo.getVersion();
		// JSONObject.quote adds the surrounding quotes and escapes the user's id and password;
		// "os" is sent as the bare number 2.
		String params = "{ \"appUserId\":\""+String.format("%07d",Integer.parseInt(appUserId))+"\",\"notificationId\":\""+notificationId+"\",\"loginId\":"+JSONObject.quote(id)+",\"password\":"+JSONObject.quote(password)+",\"deviceId\":\"" + deviceId + "\", \"version\":\"" + version + "\", \"os\":"+"2"+" }";
		if(notificationId == null || notificationId.length() == 0) {
			params = "{ \"appUserId\":\""+String.format("%07d",Integer.parseInt(appUserId))+"\",\"loginId\":"+JSONObject.quote(id)+",\"password\":"+JSONObject.quote(password)+",\"deviceId\":\"" + deviceId + "\", \"version\":\"" + version + "\", \"os\":"+"2"+" }";
		}

		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("method", "POST");
		bundle.putString("params", params);
		activity.getSupportLoaderManager().initLoader(loginLoaderId, bundle, this);
	}

	/**
	 * CTC認証用に必要なユーザー IDとパスワードがprefに保存されているかを確認する
	 * @return 認証情報保存の有無
	 */
	public boolean hasSavedCredentials() {
		// Checks only that both encrypted values are non-empty; it does not decrypt them.
		final String PREF_KEY = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
		SharedPreferences ctc_pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		String id = ctc_pref.getString("CTC_ID", "");
		String pass = ctc_pref.getString("CTC_PASS", "");
		if(id != null && id.length() > 0
				&& pass != null && pass.length() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String result) {
		try {
			// The id is read before destroyLoader, and destroying first lets the same request
			// method start a new loader later.
			final long code = loader.getId();
			activity.getSupportLoaderManager().destroyLoader(loader.getId());
			// A null result skips both the callback and the dialog, but the finally block still
			// hides the loading dialog.
			if (result == null) {
				return;
			}
			// Credentials are saved only from successful register/login bodies. A JSONException
			// here jumps to the catch, skipping both the error dialog and the callback.
			if ((code == registerLoaderId || code == loginLoaderId) && !result.startsWith("STATUS_CODE:")) {
				// 登録時・ログイン時のレスポンスの中にCTC認証用のユーザー IDとパスワードがJSONで記載されているので、
				// 該当箇所を抜き取ってsharedPreferencesに保持する
				saveCtcCredentials(result);
			}
			if(result.startsWith("STATUS_CODE:")) {
				showErrorDialog(code, result);
			}
			// For registration only, error results stop here and reach the listener when the
			// dialog is closed; every other id gets the error string right after the dialog opens.
			if (code == registerLoaderId) {
				if(!result.startsWith("STATUS_CODE:")) {
					listener.onRegisterResult(result);
				}
			} else if (code == loginLoaderId) {
				listener.onLoginResult(result);
			} else if (code == refreshLoaderId) {
				listener.onFetchDetails(result);
			} else if (code == fetchLoaderId) {
				listener.onFetchSummary(result);
			} else if (code == cardCheckLoaderId) {
				listener.onCardCheckResult(result);
			} else if (code == memberLoaderId) {
				listener.onMemberInfo(result);
			}
		} catch (JSONException e) {
			;
		} finally {
			((RootActivityImpl) activity).showLoadingDialog(false);
		}
	}

	/**
	 * Sent on refreshLoaderId, so its reply arrives through onFetchDetails.
	 */
	public void requestCardList() {
		((RootActivityImpl)activity).showLoadingDialog(true);
		String url = AppConfig.getInstance().getCtcAmount();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("method", "POST");
		bundle.putString("params", ""); 	// カードリスト取得のためのパラメータはない。設定は必須
		activity.getSupportLoaderManager().initLoader(refreshLoaderId, bundle, this);
	}

	// RequestCode 取得処理
	public void requestCardInfo() {
		((RootActivityImpl)activity).showLoadingDialog(true);
		// Sent on fetchLoaderId, so its reply arrives through onFetchSummary.
		String url = AppConfig.getInstance().getCtcRequestCode();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("method", "GET");
		bundle.putString("params", ""); 	// パラメータはない。設定は必須
		activity.getSupportLoaderManager().initLoader(fetchLoaderId, bundle, this);
	}

	public void requestCardCheck(String cardno) {
		// An empty card number shows the card number error without a request; because the code is
		// cardCheckLoaderId, closing the dialog does nothing further.
		if(cardno == null || cardno.length() == 0) {
			showErrorDialog(cardCheckLoaderId, "STATUS_CODE:" + "CARDNO_NONE");
			return;
		}
		((RootActivityImpl)activity).showLoadingDialog(true);
		final String PREF_KEY = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
		SharedPreferences ctc_pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		String id = ctc_pref.getString("CTC_ID", "");
		// With no stored id the query carries "userId=" with an empty value; a stored id is
		// decrypted first.
		if(id != null && id.length() > 0) {
			id = CryptoUtil.decrypt(activity, id);
		}
		String url = AppConfig.getInstance().getCtcLinksCard();
		// Only the card number goes through Uri.encode; the decrypted user id is added as it is.
		String params = "userId=" + id + "&cardNo=" + Uri.encode(cardno);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("method", "GET");
		bundle.putString("params", params);
		activity.getSupportLoaderManager().initLoader(cardCheckLoaderId, bundle, this);
	}

	public void requestMemberInfo() {
		((RootActivityImpl)activity).showLoadingDialog(true);
		final String PREF_KEY = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
		SharedPreferences ctc_pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		String id = ctc_pref.getString("CTC_ID", "");
		// Same stored-id lookup as requestCardCheck; the result arrives through onMemberInfo.
		if(id != null && id.length() > 0) {
			id = CryptoUtil.decrypt(activity, id);
		}
		String url = AppConfig.getInstance().getCtcLinksNews();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("method", "GET");
		bundle.putString("params", "userId=" + id);
		activity.getSupportLoaderManager().initLoader(memberLoaderId, bundle, this);
	}

	/**
	 * Gives the same answer as hasSavedCredentials, so "logged in" means both encrypted values are
	 * stored.
	 */
	public boolean isLoggedIn() {
		boolean logined = false;
		if(hasSavedCredentials()) {
			logined = true;
		}
		return logined;
	}

	/**
	 * Does one HTTP exchange per instance and returns either the body or an error string for
	 * onLoadFinished to interpret.
	 */
	private static class CtcLoader extends AsyncTaskLoader<String> {

		private String logTag = "CTCLoader";

		private final FragmentActivity activity;
		private final Resources resources;
		private final String baseUrl;
		private final String requestUrl;
		private final String httpMethod;
		private String requestParams;

		public CtcLoader(FragmentActivity activity, String url, String method, String params) {
			super(activity);
			this.activity = activity;
			this.resources = activity.getResources();
			baseUrl = AppConfig.getInstance().getCtcBase();
			requestUrl = url;
			httpMethod = method;
			requestParams = params;
			buildUserAgent();
		}

		/**
		 * Returns the stored hex counter and saves the next value, e.g. "00000001" is returned and
		 * "00000002" stored, "0000000f" is followed by "00000010". commit writes synchronously, so
		 * the next request sees the new value; the count persists across requests and nonces.
		 */
		private String nextNonceCount() {
			final String PREF_KEY = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
			SharedPreferences ctc_pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = ctc_pref.edit();
			String count = ctc_pref.getString("CTC_NC", "00000001");
			int ret = Integer.parseInt(count, 16);
			editor.putString("CTC_NC", String.format("%08x", ret+1));
			editor.commit();
			return count;
		}

		/**
		 * Query params are appended after "?" only when non-empty. The Digest probe runs before
		 * connect, so each request opens two connections.
		 */
		private String doGetRequest() {

			StringBuilder sb = null;
			Map<String, List<String>> headerfields = null;
			HttpsURLConnection conn = null;
			InputStream in = null;
			int statusCode = -1;

			try {
				URL url = new URL(baseUrl + requestUrl + (requestParams != null && requestParams.length() > 0 ? "?" + requestParams : ""));
				conn = (HttpsURLConnection)url.openConnection();
				conn.setRequestMethod(httpMethod);
				conn.setRequestProperty("Accept-Language", "jp");
				conn.setRequestProperty("Accept-Type", "application/json");
				conn.setRequestProperty("User-Agent", buildUserAgent());
				// Redirects are not followed: for 301, 303 and 307 the result is the concatenated
				// Location header values, not a body.
				conn.setInstanceFollowRedirects(false);
				conn.setDoOutput(false);
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(10 * 1000);
				conn.setUseCaches(true);
				String authHeader = buildDigestAuth();
				if(authHeader.length() > 0) conn.setRequestProperty("Authorization", authHeader);

				conn.connect();
				int status = conn.getResponseCode();
				if(status == HttpURLConnection.HTTP_SEE_OTHER		// 303
					|| status == HttpURLConnection.HTTP_MOVED_PERM	// 301
					|| status == 307) {	// 307
					String response = "";

					// Locationヘッダーを読み取る
					headerfields = conn.getHeaderFields();
					Iterator<String> headerkeys = headerfields.keySet().iterator();
					sb = new StringBuilder();
					while(headerkeys.hasNext()) {
						String key = headerkeys.next();
						if(key != null && key.equals("Location")) {
							List<String> values = headerfields.get(key);
							Iterator<String> valueitr = values.iterator();
							while(valueitr.hasNext()) {
								String val = valueitr.next();
								response += val.toString();
							}
						}
					}
					sb.append(response);
				} else if(status == HttpURLConnection.HTTP_OK) {
					in = conn.getInputStream();
					InputStreamReader reader = null;
					// getContentLength is -1 when unknown; ensureCapacity ignores values that are
					// not positive, so this only pre-sizes the buffer.
					int contentLength = conn.getContentLength();
					reader = new InputStreamReader(in);
					sb = new StringBuilder();
					sb.ensureCapacity(contentLength);
					int len = 0;
					char[] cbuf = new char[1024];
					while((len = reader.read(cbuf)) >= 0) {
						sb.append(cbuf, 0, len);
					}
					in.close();
				} else {
					sb = new StringBuilder();
					sb.append("error");
				}
			} catch (SocketTimeoutException e) {
				try { statusCode = conn.getResponseCode(); } catch (IOException e1) {}
				// タイムアウト時は途中まで読んだ応答を返さない
				sb = null;
			} catch (MalformedURLException e) {
			} catch (IOException e) {
				try { statusCode = conn.getResponseCode(); } catch (IOException e1) {}
			} catch (OutOfMemoryError e) {
				try { statusCode = conn.getResponseCode(); } catch (IOException e1) {}
				System.exit(-1);
			} finally {
				try {
					if (in != null) in.close();
				} catch (IOException e) {}
				if (sb != null) sb.trimToSize();
				if (conn != null) conn.disconnect();
			}
			// statusCode is set only in the catch blocks, so a redirect with no Location header or
			// an empty 200 body gives "STATUS_CODE:-1".
			if (sb == null || sb.toString().length() <= 0) {
				return "STATUS_CODE:" + String.valueOf(statusCode);
			}
			return sb.toString();
		}

		/**
		 * The JSON body is sent as-is; unlike GET, no status is checked before reading, so
		 * HttpURLConnection's IOException for error statuses is what turns a 401 into
		 * "STATUS_CODE:401".
		 */
		private String doPostRequest() {

			StringBuilder sb = null;
			HttpsURLConnection conn = null;
			InputStream in = null;
			int statusCode = -1;

			try {
				URL url = new URL(baseUrl + requestUrl);
				conn = (HttpsURLConnection)url.openConnection();
				conn.setRequestMethod(httpMethod);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				conn.setRequestProperty("Accept-Type", "application/json");
				conn.setRequestProperty("User-Agent", buildUserAgent());
				conn.setDoOutput(true);
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(10 * 1000);
				conn.setUseCaches(true);
				String authHeader = buildDigestAuth();
				if(authHeader.length() > 0) conn.setRequestProperty("Authorization", authHeader);

				conn.connect();
				// An empty body is not written at all, as for requestCardList.
				if(!(requestParams.isEmpty() || requestParams.equals(""))) {
					OutputStream os = conn.getOutputStream();
					// String.getBytes() uses the platform default charset, UTF-8 on Android, which
					// matches the Content-Type header.
					os.write(requestParams.getBytes());
					os.flush();
					os.close();
				}

				in = conn.getInputStream();

				InputStreamReader reader = null;
				int contentLength = conn.getContentLength();
				reader = new InputStreamReader(in);
				sb = new StringBuilder();
				sb.ensureCapacity(contentLength);
				int len = 0;
				char[] cbuf = new char[1024];
				while((len = reader.read(cbuf)) >= 0) {
					sb.append(cbuf, 0, len);
				}
				in.close();

				// WWW-Authenticateヘッダーを読み取る
				Iterator<String> keys = conn.getHeaderFields().keySet().iterator();
				String response = "";
				while (keys.hasNext()) {
					String key = keys.next();
					if(key != null && key.equals("WWW-Authenticate")) {
						List<String> values = conn.getHeaderFields().get(key);
						Iterator<String> vitr = values.iterator();
						while(vitr.hasNext()) {
							String val = vitr.next();
							response += val.toString();
						}
					}
				}
			} catch (SocketTimeoutException e) {
				try { statusCode = conn.getResponseCode(); } catch (IOException e1) {}
				// タイムアウト時は途中まで読んだ応答を返さない
				sb = null;
			} catch (MalformedURLException e) {
			} catch (IOException e) {
				try { statusCode = conn.getResponseCode(); } catch (IOException e1) {}
			} catch (OutOfMemoryError e) {
				try { statusCode = conn.getResponseCode(); } catch (IOException e1) {}
				System.exit(-1);
			} finally {
				if (sb != null) sb.trimToSize();
				if (conn != null) conn.disconnect();
			}
			if (sb == null || sb.length() == 0) {
				return "STATUS_CODE:" + String.valueOf(statusCode);
			}
			return sb.toString();
		}

		/**
		 * ダイジェスト認証に必要な値を事前に取得し、Authorizationヘッダーの値を生成する
		 * @return Authorizationヘッダーの値。Digest認証でない場合や失敗時は空文字
		 */
		private String buildDigestAuth() {
			HttpsURLConnection conn = null;
			try {
				URL url = new URL(baseUrl + requestUrl);
				conn = (HttpsURLConnection)url.openConnection();
				conn.setRequestMethod(httpMethod);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				conn.setRequestProperty("Accept-Type", "application/json");
				conn.setDoOutput(true);
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(10 * 1000);
				conn.setUseCaches(true);

				conn.connect();
				// WWW-Authenticateヘッダーを読み取る (header names are case-insensitive: servers may send Www-authenticate)
				Map<String, List<String>> headerFields = conn.getHeaderFields();
				Iterator<String> keys = headerFields.keySet().iterator();
				String response = "";
				while (keys.hasNext()) {
					String key = keys.next();
					if(key != null && key.equalsIgnoreCase("WWW-Authenticate")) {
						List<String> values = headerFields.get(key);
						Iterator<String> vitr = values.iterator();
						while(vitr.hasNext()) {
							String val = vitr.next().toString();
							response += val;
						}
					}
				}
				if(!response.contains("Digest")) {
					conn.disconnect();
					return "";
				}
				// The fixed offsets assume the layout Digest realm="R", qop="Q", nonce="N",
				// algorithm="A" with ", " separators: offset 14 skips `Digest realm="`, 6 skips `
				// qop="`, 8 skips ` nonce="`, 12 skips ` algorithm="`, and each end index drops
				// the closing quote.
				String[] splits = response.split(",");
				String realm="", qop="", alg="MD5";
				String nonce="";
				for(String value: splits) {
					if(value.contains("realm")) {
						realm = value.substring(14, value.length()-1);
					} else if(value.contains("qop")) {
						qop = value.substring(6, value.length() - 1);
					} else if(value.contains("nonce")) {
						nonce = value.substring(8, value.length() - 1);
					} else if(value.contains("algorithm")) {
						alg = value.substring(12, value.length() - 1);
					}
				}
				// カスタム暗号化済みデータの復号
				String ctc = CryptoUtil.loadEncryptedAsset(CtcService.activity, "data/ctc.dat");
				// The asset gives default credentials, user on the first line and password on the
				// second; they are used until stored credentials decrypt to non-empty values.
				String[] ctcs = ctc.split("\n");
				String user = ctcs[0];
				String pass = ctcs[1];
				final String PREF_KEY = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getContainerAppId();
				SharedPreferences ctc_pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
				String usr = ctc_pref.getString("CTC_ID", "");
				String pas = ctc_pref.getString("CTC_PASS", "");
				if(usr != null && usr.length() > 0 && pas != null && pas.length() > 0) {
					String de_usr = CryptoUtil.decrypt(CtcService.activity, usr);
					String de_pas = CryptoUtil.decrypt(CtcService.activity, pas);
					if(de_usr != null && de_usr.length() > 0 && de_pas != null && de_pas.length() > 0) {
						user = de_usr;
						pass = de_pas;
					}
				}
				// Each header built uses the next nonce count and a new 16-character client nonce.
				String nc = nextNonceCount();
				String cnonce = generateCnonce(16);
				// A1 hashes user:realm:password, A2 hashes method:uri, and the response hashes
				// A1:nonce:nc:cnonce:qop:A2. The uri is requestUrl only, without base URL or query
				// string, and matches the uri field sent below.
				String A1 = CryptoUtil.md5Hex(user + ":" + realm + ":" + pass);
				String A2 = CryptoUtil.md5Hex(httpMethod + ":" + requestUrl);
				String res = CryptoUtil.md5Hex(A1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + A2);

				return "Digest " + "username=\"" + user + "\", "
						+ "realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + requestUrl+ "\""
						+ ", algorithm=" + alg
						+ ", response=\"" + res + "\""
						+ ", qop=" + qop
						+ ", nc=" + nc
						+ ", cnonce=\"" + cnonce + "\"";
			} catch (MalformedURLException e) {
			} catch (NoSuchAlgorithmException e) {
			} catch (UnsupportedEncodingException e) {
			} catch (ProtocolException e) {
			} catch (IOException e) {
			} finally {
				if (conn != null) conn.disconnect();
			}
			return "";
		}

		/**
		 * Each character is drawn by SecureRandom from the 36 lowercase letters and digits.
		 */
		private String generateCnonce(int len) {
			StringBuffer sb = new StringBuffer();
			String letter = new String("abcdefghijklmnopqrstuvwxyz0123456789");
			SecureRandom rand = new SecureRandom();
			for (int i = 0; i < len; i++) {
				int idx = rand.nextInt(letter.length());
				sb.append(letter.charAt(idx));
			}
			return sb.toString();
		}

		// User Agent設定
		@SuppressLint("MissingPermission")
		private String buildUserAgent() {
			String deviceId = AppPreferences.getInstance(getContext()).getDeviceFcm();
			if(TextUtils.isEmpty(deviceId)) return "";

			String default_ua = System.getProperty("http.agent");
			int i = default_ua.length()-1;
			boolean isBracket = false;
			// Scans back from the end over spaces and ')' (noting whether one was seen) and stops
			// at the first other character; the text before that index is kept, ",<deviceId>" is
			// appended, and ')' is added back if one was removed.
			for(; i>0; i--) {
				char c = default_ua.charAt(i);
				if(c == ')') {
					isBracket = true;
				} else if(c == ' ') {
					continue;
				} else {
					break;
				}
			}
			default_ua = default_ua.substring(0, i);
			default_ua += "," + deviceId;
			if(isBracket) default_ua += ")";

			return default_ua;
		}

		@Override
		public void deliverResult(String data) {
			try {
				super.deliverResult(data);
			} catch (Exception e) {
				;
			}
		}

		@Override
		public String loadInBackground() {
			if(httpMethod.equals("GET")) {
				return doGetRequest();
			} else if(httpMethod.equals("POST")) {
				return doPostRequest();
			}
			return "";
		}

		@Override
		public void onStartLoading() {
			super.forceLoad(); // (minified super.p(): an AsyncTaskLoader loads only when forced here)
		}

		@Override
		public void onStopLoading() {
			// Also used by onReset, so a reset loader cancels any background load still running.
			cancelLoad();
		}

		@Override
		public void onReset() {
			onStopLoading();
		}
	}
}
