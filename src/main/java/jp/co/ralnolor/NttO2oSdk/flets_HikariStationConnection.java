/*
 * Reaches a Wi-Fi hotspot service through plain HTTP GETs to the log_Servers endpoints, each
 * answering with XML whose code element decides the outcome. The fetchApId variants ask the AP
 * endpoint for an ap_id. bindWifiAndFetchApId first binds the whole process to a Wi-Fi network and
 * then runs fetchApIdAsync, which retries and maps the ap_id to a stored shop row. login runs its
 * own AsyncTask chain: a connectivity check, encrypted identity authentication, a task_id request,
 * then polling the connect-check endpoint. Results reach listener interfaces through AsyncTask's
 * main-thread callbacks, and the only shared state is the static networkCallback.
 */
package jp.co.ralnolor.NttO2oSdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import jp.co.ralnolor.NttO2oSdk.data.ApidInfo;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class flets_HikariStationConnection {

	/** AP_ID取得失敗*/
	public static final int RESULT_ERROR               = -1;
	/** AP_ID取得失敗(対象外)*/
	public static final int RESULT_ERROR_OUT_OF_RANGE  = -2;

	/** Login Identity認証失敗*/
	public static final int RESULT_ERROR_LOGIN         = -3;
	/** TASK_ID取得失敗*/
	public static final int RESULT_ERROR_TASK_ID       = -4;

	/** インターネット接続確認失敗*/
	public static final int RESULT_ERROR_RETRY_TIMEOUT = -5;
	public static final int RESULT_ERROR_INTERNAL      = -6;
	

	/** 処理開始*/
	public static final int PROGRESS_START             = 100;
	/** インターネット接続可否確認開始*/
	public static final int PROGRESS_CHECK_CONNECTION  = 101;
	/** インターネット接続成功*/
	public static final int PROGRESS_CONNECTED         = 102;
	/** ログイン開始*/
	public static final int PROGRESS_LOGIN             = 103;
	
	/** ログイン成功*/
	public static final int PROGRESS_LOGIN_WAIT        = 104;

	/** TASK_ID取得成功*/
	public static final int PROGRESS_TASK              = 105;
	/** 1回目のインターネット接続待ち*/
	public static final int PROGRESS_RETRY_START       = 106;
	/** 2回目のインターネット接続待ち*/
	public static final int PROGRESS_RETRY_1           = 107;
	/** 3回目のインターネット接続待ち*/
	public static final int PROGRESS_RETRY_2           = 108;
	/** 4回目のインターネット接続待ち*/
	public static final int PROGRESS_RETRY_3           = 109;
	/** 5回目のインターネット接続待ち*/
	public static final int PROGRESS_RETRY_4           = 110;
	/** インターネット接続済みのため終了*/
	public static final int PROGRESS_FINISHED          = 111;
	
	public static final int TRANSPORT_WIFI          = 1;
	public static final int TRANSPORT_CELLULAR		= 2;
	
	private static String TAG = "HikariStationConnection";
	/**
	 * Set by bindWifiAndFetchApId so onAvailable can unregister it; a later call replaces it, and
	 * that method is synchronized so assignment and registration don't interleave.
	 */
	private static ConnectivityManager.NetworkCallback networkCallback;

	/**
	 * 既定のタイムアウト(15秒)でap_idを取得する.
	 */
	static String fetchApId(int transport) {
		return fetchApIdFromServer(transport, 15000);
	}
	
	/**
	 * A non-positive timeout falls back to the default, so 0 or -1 both end in
	 * fetchApIdFromServer(transportType, 15000).
	 */
	public static  String fetchApIdWithTimeout(int transportType, int connectionTimeout) {
		if (connectionTimeout > 0) {
			return fetchApIdFromServer(transportType, connectionTimeout);
		} else {
			return fetchApId(transportType);
		}
	}
	
	/**
	 * Reports 0 through onSuccess; otherwise onFailure gets RESULT_ERROR_LOGIN,
	 * RESULT_ERROR_TASK_ID or RESULT_ERROR_RETRY_TIMEOUT. A null listener still lets the task run
	 * but drops every callback.
	 */
	public static void login(final Context context, final int transport, final connectApResultListner listener) {
		SdkLogger.verboseLog(TAG, "ログイン開始:mode=" + transport
				, context, SdkLogger.getLogBroadcastAction(context));
		AsyncTask<Void,Integer, Integer> task = new AsyncTask<Void, Integer, Integer>(){
			
			@Override
			protected Integer doInBackground(Void... params) {
				
				publishProgress(flets_HikariStationConnection.PROGRESS_START);

				publishProgress(flets_HikariStationConnection.PROGRESS_CHECK_CONNECTION);	
				//HTTP インターネット疎通確認
				if (flets_HikariStationConnection.isHttpConnectionAvailable()) {
					publishProgress(flets_HikariStationConnection.PROGRESS_FINISHED);
					return 0;
				}
				
				// This one identity is sent as login_identity in clear, as auth_password after
				// encryption, and again for the task_id request.
				String baseUrl = log_Servers.buildUidUrl(context);
				String identity = flets_HikariStationConnection.encryptRequest(baseUrl);
				publishProgress(flets_HikariStationConnection.PROGRESS_LOGIN);	
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					SdkLogger.logException(TAG, e);
				}
				if (flets_HikariStationConnection.authenticate(baseUrl, identity, transport)) {
					publishProgress(flets_HikariStationConnection.PROGRESS_LOGIN_WAIT);	
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						SdkLogger.logException(TAG, e);
					}
					String taskId = flets_HikariStationConnection.requestTaskId(baseUrl, transport);
					SdkLogger.verboseLog(TAG, "task_id=" + taskId
							, context, SdkLogger.getLogBroadcastAction(context));
					// requestTaskId turns the server's already-connected code 0010 into 0000,
					// which ends as success without polling; an empty string means the task_id
					// request failed.
					if (taskId.equals("0000")) {
						//接続済みなので正常値で抜ける
						return 0;
					} else if (!taskId.equals("")) {
						publishProgress(flets_HikariStationConnection.PROGRESS_TASK);	
						try {
							Thread.sleep(500L);
						} catch (InterruptedException e) {
							SdkLogger.logException(TAG, e);
						}
						//インターネット疎通チェック
						int retry_count = 0;
						// Each failed check bumps retry_count and reports PROGRESS_RETRY_START +
						// (retry_count - 1), i.e. 106 to 110 for counts 1 to 5, then waits 5 s.
						// The sixth failure returns RESULT_ERROR_RETRY_TIMEOUT, so there are at
						// most six checks over 25 s of waiting; an interrupted sleep returns the
						// same code.
						while (flets_HikariStationConnection.checkInternetConnectStatus(taskId, transport) != 0) {
							retry_count++;					
							if (retry_count == 6) {
								return flets_HikariStationConnection.RESULT_ERROR_RETRY_TIMEOUT;
							}
							SdkLogger.verbose(TAG, "Retry internet_connect_check=" + retry_count);	
							publishProgress(flets_HikariStationConnection.PROGRESS_RETRY_START + (retry_count-1));
							try {
								Thread.sleep(5000L);
							} catch (InterruptedException e) {
								SdkLogger.logException(TAG, e);
								return flets_HikariStationConnection.RESULT_ERROR_RETRY_TIMEOUT;
							}			
						}
						//接続完了
						publishProgress(flets_HikariStationConnection.PROGRESS_CONNECTED);
						return 0;
					} else {
						return flets_HikariStationConnection.RESULT_ERROR_TASK_ID; 
					}
				} else {
					return flets_HikariStationConnection.RESULT_ERROR_LOGIN;
				}				
			}
			
			@Override
			protected void onPostExecute(Integer resultStatus) {
				if (listener == null) {
					return;
				}
				if (resultStatus == 0) {
					SdkLogger.verboseLog(TAG, "ログイン成功"
							, context, SdkLogger.getLogBroadcastAction(context));
					listener.onSuccess();
				} else {
					SdkLogger.verboseLog(TAG, "ログイン失敗"
							, context, SdkLogger.getLogBroadcastAction(context));
					listener.onFailure(resultStatus);
				}
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				if (listener == null) {
					return;
				}
				listener.onProgress(values[0]);
			}
		};
		
		task.execute();
	}

	/**
	 * Requests a Wi-Fi network and, once one is available, binds the process to it so the HTTP
	 * calls below go over Wi-Fi even when another network is the default. The callback unregisters
	 * itself on the first onAvailable, so each call starts the fetch once.
	 */
	public synchronized static void bindWifiAndFetchApId(final Context context, final int transport, final getApResultListner listener) {
		SdkLogger.error(TAG, "**getAp**" + " Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
		final ConnectivityManager connectivityManager = (ConnectivityManager)context .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkRequest.Builder builder = new NetworkRequest.Builder();
		builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				super.onAvailable(network);
				boolean bindSuccess = connectivityManager.bindProcessToNetwork(network);
				connectivityManager.unregisterNetworkCallback(networkCallback);
				SdkLogger.verbose(TAG, "ネットワーク切替：" + bindSuccess);
				// When binding fails, all networks are scanned for one with Wi-Fi transport, up to
				// five rounds one second apart. After the fifth failed round the binding is
				// cleared with null, so traffic uses the default network, and the fetch starts in
				// every case.
				if (!bindSuccess) {
					for (int i = 0; i < 5; i ++) {
						SdkLogger.error(TAG, "getAllNetworks():retry = " + (i + 1));
						boolean successReBind = false;
						for (Network n : connectivityManager.getAllNetworks()) {
							NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(n);
							if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
									connectivityManager.bindProcessToNetwork(n)) {
								successReBind = true;
								break;
							}
						}
						if (successReBind) {
							break;
						} else {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if (i == 4) { // 5回失敗したらバインドを解除する
							connectivityManager.bindProcessToNetwork(null);
						}
					}
				}
				fetchApIdAsync(context, transport, listener);
			}

			@Override
			public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
				super.onCapabilitiesChanged(network, networkCapabilities);
			}

			@Override
			public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
				super.onLinkPropertiesChanged(network, linkProperties);
			}

			@Override
			public void onLosing(Network network, int maxMsToLive) {
				super.onLosing(network, maxMsToLive);
			}

			@Override
			public void onLost(Network network) {
				super.onLost(network);
			}
		};
		connectivityManager.requestNetwork(builder.build(), networkCallback);
	}
	
	/**
	 * True only for an HTTP 200 with a non-empty body within 5 s. A non-200 status gives null and
	 * a thrown request gives an empty string, so both return false.
	 */
	public static boolean isHttpConnectionAvailable() {
		SdkLogger.verbose(TAG, "checkHttpConnection");	
		String result = executeHttpGet(log_Servers.INTERNET_CONNECTION_STATUS_URL, 5000);
		if (result == null) {
			return false;
		}

		if (result.length() > 0) {
			return true;
		}
		return false;
	}

	public static String fetchApIdSimple(int transport) {
		return fetchApId(transport);
	}

	/**
	 * Returns the ap_id only when the code is 0000 and the value differs from the literal k4rrm. A
	 * transport error, non-200 status, missing code, other code or that literal all yield an empty
	 * string.
	 */
	private static String fetchApIdFromServer(int transport, int connectionTimeout) {
		String url = log_Servers.AP_URL;
		String result = executeHttpGet(url, connectionTimeout);
		if (result == null) {
			return "";
		}			

		HashMap<String, String> data = parseXmlResponse(result);
		String code = data.get("code"); //リザルトコード
		if (code == null) {
			//通信エラー
			return "";
		}			
		if (code.equals("0000")) {
			String apId = data.get("ap_id"); //AP_ID
			if (!apId.equals("k4rrm")) {
				return apId;					
			}
			SdkLogger.verbose(TAG, "k4rrmエラー");	
			return "";
		} else {
			return "";
		}
	}

	//XML解析関数
	private static HashMap<String, String> parseXmlResponse(String result) {
		// Flattens the XML into a tag-to-text map. Each END_TAG stores the last text under the
		// latest start tag and resets both, so only leaf elements keep values:
		// <r><code>0000</code></r> gives code=0000, while </r> finds tag already empty and adds
		// nothing. A repeated tag keeps its last value, and a parse error returns what was
		// collected so far.
		String attrValue = "";		//テキスト値
		String tag = "";			//現在のTAG名
		HashMap<String, String> data = new HashMap<String, String>();


		try {
			XmlPullParserFactory fac = XmlPullParserFactory.newInstance();
			fac.setNamespaceAware(true);
			XmlPullParser pullParser = fac.newPullParser();

			pullParser.setInput(new StringReader(result));
			int eventType = pullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType){
				case 0:	// START_DOCUMENT
					break;
				case 2:	// START_TAG
					tag = pullParser.getName();
					break;
				case 3:	// END_TAG
					if (!tag.equals("")) {
						data.put(tag, attrValue);
					}
					tag = "";	//タグをリセット
					attrValue = "";	//値をリセット
					break;
				case 4:	// TEXT
					attrValue = pullParser.getText();
					break;
				}
				eventType = pullParser.next();
			}		
		} catch (Exception e) {
			SdkLogger.logException(TAG, e);	
		}

		return data;
	}

	/**
	 * The background result decides the callback: null after four empty answers gives
	 * RESULT_ERROR, an empty string when no stored row matches gives RESULT_ERROR_OUT_OF_RANGE,
	 * and otherwise onSuccess gets the ap_id and shopId.
	 */
	static void fetchApIdAsync(final Context context, final int transport, final getApResultListner listener) {
		SdkLogger.verboseLog(TAG, "ap_id取得開始"
				, context, SdkLogger.getLogBroadcastAction(context));
		AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
			// Carries the matched row ID from doInBackground to onPostExecute; -1 means no match.
			int shopId;

			@Override
			protected String doInBackground(Void... params) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					SdkLogger.logException(TAG, e);
				}
				int fetch_ap_failed = 0;
				String apId;	
				while (true) {
					apId = fetchApId(transport);
					SdkLogger.verboseLog(TAG, "ap_id=" + apId
							, context, SdkLogger.getLogBroadcastAction(context));

					// Only an empty ap_id counts as a failure. The counter runs 1, 2, 3 with
					// onProgress and a 10 s pause each time, and the fourth empty answer returns
					// null, so at most four requests are made.
					if (apId != null && apId.equals("")) {
						SdkLogger.verbose(TAG, "失敗：" + fetch_ap_failed);
						fetch_ap_failed++;					
						if (fetch_ap_failed == 4) {
							//リトライ回数超えたら終了
							return null;
						}
						//Progress Loading Set
						publishProgress((Integer)fetch_ap_failed);
						SdkLogger.verbose(TAG, "Retry ap=" + fetch_ap_failed);
						try {
							Thread.sleep(10000L);
						} catch (InterruptedException e) {
							SdkLogger.logException(TAG, e);
							return null;
						}
						continue;
					} else {
						SdkLogger.verboseLog(TAG, "NTT ap_id=" + apId
								, context, SdkLogger.getLogBroadcastAction(context));
						shopId = -1;
						// A single stored row wins outright. With several rows for one ap_id, the
						// row whose BSSID matches the connected access point is taken, else the
						// first. If the current BSSID is unknown, none is taken and the ap_id
						// counts as out of range.
						ApidInfo[] apidData = ApidDataManager.getApidsByNttShopId(context, apId);						
						if (apidData != null && apidData.length == 1) {
							shopId = apidData[0].ID;
						} else if (apidData != null && apidData.length > 1) {
							WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
							WifiInfo info = wifiManager.getConnectionInfo();
							if (!HttpUtil.isNullOrEmpty(info.getBSSID())) {
								for (int i = 0 ; i < apidData.length ; i++) {
									if (info.getBSSID().equals(apidData[i].BSSID)) {
										shopId = apidData[i].ID;
										break;
									}
								}
								if (shopId < 0) {
									shopId = apidData[0].ID;
								}
							}
						}
						if (shopId < 0) {
							SdkLogger.verboseLog(TAG, apId + ":対象以外"
									, context, SdkLogger.getLogBroadcastAction(context));
							return "";
						} else {
							SdkLogger.verboseLog(TAG, "shopId=" + shopId
									, context, SdkLogger.getLogBroadcastAction(context));
							return apId;
						}
					}
				}				
			}

			@Override
			protected void onPostExecute(String result) {
				if (listener == null) {
					return;
				}
				if(result == null) {
					SdkLogger.verboseLog(TAG, "ap_id取得失敗"
							, context, SdkLogger.getLogBroadcastAction(context));
					listener.onFailure(flets_HikariStationConnection.RESULT_ERROR);
				} else if(!result.equals("")){
					SdkLogger.verboseLog(TAG, "ap_id取得成功"
							, context, SdkLogger.getLogBroadcastAction(context));
					listener.onSuccess(result, shopId);
				} else {
					listener.onFailure(flets_HikariStationConnection.RESULT_ERROR_OUT_OF_RANGE);
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (listener == null) {
					return;
				}
				listener.onProgress(values[0]);
			}
			
		};

		task.execute();

	}
	
	/**
	 * Succeeds only on a 200 response whose code is 0000. The encrypted identity is URL-encoded
	 * because Base64 output can hold +, / and =, while the plain identity is appended as is.
	 */
	private static boolean authenticate(String baseUrl, String identity, int transport) {	
		try {
			String mac_add = URLEncoder.encode(identity, "UTF-8");
			String url = log_Servers.INTERNET_AUTH_REDUCE_URL + 
					"&login_identity=" + baseUrl +
					"&auth_password=" + mac_add;	

			String result = executeHttpGet(url, 10000);
			if (result == null) {
				return false;
			} 

			HashMap<String, String> data = parseXmlResponse(result);
			String code = data.get("code"); //リザルトコード
			if (code == null) {
				//HTTP通信エラー
				return false;
			}			
			if (code.equals("0000")) {		
				return true;
			} else {
				return false;
			}

		} catch (UnsupportedEncodingException e) {
			SdkLogger.logException(TAG, e);
		}				

		return false;	
	}

	/**
	 * AES/CBC with NoPadding needs whole 16-byte blocks, so the string's bytes are copied into a
	 * buffer rounded up to a multiple of 16 with a zero tail. For example, 20 bytes become 32,
	 * giving 32 bytes of ciphertext and 44 Base64 characters. Any failure is logged and null is
	 * returned.
	 */
	private static String encryptRequest(String inputData) {					
		byte[] iv = Base64.decode(util_FletsKeys.IV_BASE64, Base64.DEFAULT); 
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
		SecretKey key = new SecretKeySpec(util_FletsKeys.AES_KEY, "AES");
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

			byte[] src = inputData.getBytes();	

			// 16バイト境界までゼロ埋めする
			int input_size = src.length / 16;
			if (src.length % 16 > 0) {
				input_size++;
			}
			byte[] input = new byte[input_size * 16];
			for (int i = 0; i < src.length; i++) {
				input[i] = src[i];
			}
			for (int i = inputData.length(); i < input.length; i++) {
				input[i] = 0;
			}			
			byte[] dst = cipher.doFinal(input);
			return Base64.encodeToString(dst, Base64.NO_WRAP);
		} catch (Exception e) {
			SdkLogger.logException(TAG, e);
		}	
		return null;
	}

	/**
	 * Each call builds its own DefaultHttpClient with the timeout used for both connect and read,
	 * then shuts it down. The logged URL masks the auth_password value. It returns the UTF-8 body
	 * on 200 and null on other statuses. If the request throws, it returns an empty string,
	 * because result starts as "" and only a completed handler replaces it.
	 */
	private static String executeHttpGet(String url, int connectionTimeout) {
		SdkLogger.verbose(TAG, "ExcuteApi request=" + url.replaceAll("auth_password=[^&]*", "auth_password=***"));
		HttpGet httpGet = new HttpGet(url);

		AbstractHttpClient httpClient = new DefaultHttpClient();

		//リクエストタイムアウトを設定
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, connectionTimeout);
		httpClient.setParams(params);

		String result = "";
		try {
			result = httpClient.execute(httpGet, new ResponseHandler<String>(){
				@Override
				public String handleResponse(HttpResponse response)
						throws IOException {					
					SdkLogger.verbose(TAG, "statusCode:" + response.getStatusLine().getStatusCode());
					switch (response.getStatusLine().getStatusCode()){
					case HttpStatus.SC_OK:
						return EntityUtils.toString(response.getEntity(), "UTF-8");
					default:
						return null;
					}	
				}
			});
		}catch (SSLException e) {
			SdkLogger.logException(TAG, e);
		}catch (Exception e) {
			SdkLogger.logException(TAG, e);
		}


		SdkLogger.verbose(TAG, "result="+ result);
		httpClient.getConnectionManager().shutdown();	
		return result;
	}

	/**
	 * Code 0000 yields the task_id, code 0010 yields the marker 0000 that login treats as already
	 * connected, and anything else yields an empty string.
	 */
	private static String requestTaskId(String baseUrl, int transport) {      
		String url = log_Servers.INTERNET_CONNECT_REDUCE_URL + 
				"&login_identity=" + baseUrl;	

		String result = executeHttpGet(url, 20000);
		if (result == null) {
			return "";
		}

		HashMap<String, String> data = parseXmlResponse(result);
		String code = data.get("code"); //リザルトコード
		if (code == null) {
			//通信エラー
			return "";
		}			
		if (code.equals("0000")) {			
			return data.get("task_id");
		}else if (code.equals("0010")) {
			//接続済みを意味する0000
			return "0000";
		} else {
			return "";
		}
	}

	/**
	 * Returns 0 for code 0000, 1 for 0012 and -1 for errors or other codes; login keeps polling on
	 * any non-zero value, so 1 and -1 act alike there.
	 */
	private static int checkInternetConnectStatus(String taskId, int transport) {
		String url = log_Servers.INTERNET_CONNECT_CHECK_URL + 
				"&task_id=" + taskId;

		String result = executeHttpGet(url, 10000);
		if (result == null) {
			return -1;
		}			

		SdkLogger.verbose(TAG, "result:" + result);

		HashMap<String, String> data = parseXmlResponse(result);
		String code = data.get("code"); //リザルトコード
		if (code == null) {
			//通信エラー
			return -1;
		}							
		if (code.equals("0000")) {
			return 0;
		}else if (code.equals("0012")) {			
			return 1;
		} else {
			return -1;
		}
	}

	public interface connectApResultListner {
		/**
		 * インターネット接続完了.
		 * 
		 */
		void onSuccess();

		/**
		 * インターネット接続失敗
		 * @param errorCode
		 * {@link #RESULT_ERROR_LOGIN}, {@link #RESULT_ERROR_TASK_ID}, {@link #RESULT_ERROR_RETRY_TIMEOUT}のいずれか
		 */
		void onFailure(int errorCode);

		/**
		 * 非同期処理の進捗状況を通知します.
		 * @param status 以下のステータスに基づいた進捗状况
		 * {@link #PROGRESS_START}, {@link #PROGRESS_CHECK_CONNECTION}, {@link #PROGRESS_CONNECTED}, 
		 * {@link #PROGRESS_LOGIN}, {@link #PROGRESS_LOGIN_WAIT},  {@link #PROGRESS_TASK},  {@link #PROGRESS_RETRY_START},  
		 * {@link #PROGRESS_RETRY_1},  {@link #PROGRESS_RETRY_2},  {@link #PROGRESS_RETRY_3},  {@link #PROGRESS_RETRY_4},  {@link #PROGRESS_FINISHED}
		 */
		void onProgress(int status);
	}

	/**
	 * onProgress gets fetchApIdAsync's failure count 1 to 3, not a PROGRESS_* constant.
	 */
	public interface getApResultListner {
		/**
		 * 正常にap_idを取得.
		 * @param apId  ap_id
		 * @param shopId  ショップID
		 */
		void onSuccess(String apId, int shopId);

		/**
		 * ap_idの取得に失敗.
		 * @param errorCode
		 * {@link #RESULT_ERROR}, {@link #RESULT_ERROR_OUT_OF_RANGE}のいずれか
		 */
		void onFailure(int errorCode);

		/**
		 * リトライカウントを通知します.
		 * 最大3回まで。
		 * @param retryCount  リトライカウント
		 */
		void onProgress(int retryCount);

	}

}
