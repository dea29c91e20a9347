/*
 * Keeps the SDK's shared state and handles its setup handshake with the license server. An init
 * call builds an encrypted device payload, sends it through a NetworkThread, and DefaultHandler
 * passes the reply to onHandleResults. That method checks the app id and stores the server's dot
 * thresholds, pattern and magic-finger flags, DPI values and message text in static fields, then
 * calls the listener. The touch code reads those fields through the static getters. enQueueLog
 * later posts touch logs to the log server, and helpers cover the device id, error text and
 * images.
 */
package com.nortadex.echosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.ImageView;

import com.nortadex.echosdk.net.NetworkCheck;
import com.nortadex.echosdk.net.NetworkThread;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EchossManager {

	/**
	 * Set on every init from the integer type: 0 gives DEV, 1 gives TEST, anything else gives
	 * LIVE.
	 */
	private static SERVER_TYPES SERVER_TYPE; //DEV, TEST, Live
	private static boolean IS_DEV = true; //DEV, Live
	private static boolean IS_MANAGER;

	//서버주소
	private static String NATIONAL_CODE = EchossManager.NATION_JAPAN;
	protected final static String NATION_JAPAN = "nationJapan";	//국가서버주소
	protected final static String NATION_CHINA = "nationChina";	//국가서버주소
	protected final static String NATION_KOREA = "nationKorea"; //국가서버주소

	private static EchossManager _instance;

	/**
	 * Only pattern type 0 is allowed until an SB4010 reply with ptnTyp rewrites every slot of the
	 * static array.
	 */
	protected EchossManager() {
		// 패턴 유형 0은 기본 허용
		_allowedPatternType[0] = true;
	}

	/**
	 * Creates the shared instance on first use; every static helper and handler reaches instance
	 * state through this.
	 */
	protected static EchossManager getInstance(){
		if(_instance == null) {
			synchronized (EchossManager.class) {
				_instance = new EchossManager();
			}
		}
		return _instance;
	}
	/**
	 * Unlike the plain getter, this one replaces the static _context on every call, even when the
	 * instance already exists.
	 */
	protected static EchossManager getInstance(Context context) {

		_context = context;
		if(_instance == null) {
			synchronized (EchossManager.class) {
				_instance = new EchossManager();
			}
		}
		return _instance;
	}


	private NetworkThread _networkThread = null;

	protected static final String LOG_TAG = "echosdk";
	protected static final boolean LOG_FLAG = false;
	
	//키설정
	private static String _key = "";
	/**
	 * Sent as "version" in init requests, folded into the encryption digest, and sent as "sdkVer"
	 * in touch logs.
	 */
	private static String VERSION = "050005";
	private static void setKey(String key){_key = key;}

	private static AssetFileDescriptor _stampAssetFD;
	public static void setStampSound(AssetFileDescriptor assetFD){_stampAssetFD = assetFD;}

	/**
	 * When false, encryptStampData returns its input list unchanged and the fields go out in plain
	 * form.
	 */
	private static boolean USE_ENCRYPT = true;

	protected static final String RESULT_CODE_NOMAL = "0000";
	
	protected static final String TOUCH_LOG_TYPE_STAMP = "1";
	protected static final String TOUCH_LOG_TYPE_NOT_STAMP = "2";

	//Touch Dot 정보. 터치검출점수, 최대 지원 점수 수
	protected static int MAX_POINT_COUNT = 5;
	protected static int DADAC_TIME_INTERVAL_GAP = 5;
	/**
	 * These defaults stay in force unless an SB4010 reply gives a value greater than 1 for the
	 * matching key.
	 */
	private static int _touchDetectDotCount = 3;		//터치인식 처리 점수 : 3
	private static int _allowAuthDotCount = 5;			//승인처리 점수 : 5
	private static int _logHandleDotCount = 3;			//로그 전송 점수 : 3
	private static int _showMsgDotCount = 3;			//메시지 점수 : 3
	/**
	 * Both flag arrays hold MAX_POINT_COUNT slots, and the getters return false for any index at
	 * or above that.
	 */
	private static boolean[] _allowedPatternType = new boolean[MAX_POINT_COUNT];	//허용 패턴 유형
	private static boolean[] _magicFingerDotInfo = new boolean[MAX_POINT_COUNT];
	
	protected final static String ERROR_NETWORK_EXCEPTION = "A001";
	protected final static String ERROR_APPID_NOTAVALIABLE = "A002";
	protected final static String ERROR_NOT_SUPPORT_MODEL = "A003";
	
	private static Context _context;
	protected static boolean USE_SOUND_CRADLE = false;
	protected static boolean USE_TOUCHMOVE = true;
	//사운드 재생 모드 (서버에서 내려받는 값)
	private static String _cradleUseType = "X";
	private static String _locUseType = "X"; //위치 수집 사용 여부
	/**
	 * Auto-retry settings. initEchossLibAutoRetry sets them, and stopEchossLibAutoRetry sets the
	 * stop flag.
	 */
	static long _autoRetryTimeInterval;
	static boolean _bInitEchossAutoRetry = false;
	static boolean _bStopEchossLibAutoRetry = false;
	protected static String SVC_CD = "";

	//Touch Sensor Area
	private static float _xdpi;
	private static float _ydpi;
	
	//통신위치정보
	protected static String _mcc = "";
	protected static String _mnc = "";
	protected static String _lac = "";
	protected static String _cellId = "";
	protected static String _baseStationId = "";
	protected static String _baseStationLat = "";
	protected static String _baseStationLng = "";
	protected static String _netTyp = "";
	
	/**
	 * Set to true only when the SB4010 app list contains PACKAGE_NAME. A network failure or an
	 * excepted model clears it.
	 */
	private static boolean ENABLED = false;		//true가 수신되면 유효 
	protected static String PACKAGE_NAME;
	
	private Location myLocation		= null;
	private double latPoint;
	private double lngPoint;

	protected String getCrdlUseType(){return _cradleUseType;};

	private static boolean _bExceptModel = false;

	/**
	 * In auto-retry mode the network error reaches the listener only while _bAlertRetryMsgOnce is
	 * false, and after that a retry is scheduled on a Handler unless stop was requested. new
	 * Handler() needs a Looper on the calling thread, which may be the init caller's thread or the
	 * DefaultHandler's thread. Without auto-retry, every failure is reported.
	 */
	private void handleAutoRetry() {
		String strErrMsg = getInstance().getErrorMsg(ERROR_NETWORK_EXCEPTION);
		if(_bInitEchossAutoRetry){
			if(_bAlertRetryMsgOnce == false){
				_EchossManagerListener.OnInitError(ERROR_NETWORK_EXCEPTION, strErrMsg);
				_bAlertRetryMsgOnce = true;
			}
			if(_bStopEchossLibAutoRetry==false){
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						retryEchossInit();
					}
				}, _autoRetryTimeInterval);
			}
		}
		else{
			_EchossManagerListener.OnInitError(ERROR_NETWORK_EXCEPTION, strErrMsg);
		}
	}

	protected static int getAllowAuthDotCount(){ return _allowAuthDotCount; }
	protected static int getTouchDetectDotCount(){ return _touchDetectDotCount; }
	protected static int getLogHandleDotCount(){ return _logHandleDotCount; }
	protected static int getShowMsgDotCount(){ return _showMsgDotCount; }
	/**
	 * Index 3 with the default "3,4" flags returns true, and index 5 returns false because it is
	 * past MAX_POINT_COUNT.
	 */
	protected static boolean getMagicFingerDotInfo(int index){
		if(index >= MAX_POINT_COUNT)
			return false;

		return _magicFingerDotInfo[index];
	}

	protected static AssetFileDescriptor getStampSound(){return  _stampAssetFD;}
	protected static boolean allowPatternType(int index){
		if(index < MAX_POINT_COUNT)
			return _allowedPatternType[index];

		return false;
	}

	protected static float getXdpi(){return _xdpi;}
	protected static float getYdpi(){return _ydpi;}

	protected static Context getContext(){	return _context;}
	protected static boolean isEnabled(){
		return ENABLED;
	}
	protected static boolean isExceptModel(){ return _bExceptModel; }
	/**
	 * Returns false only when the national code is the China constant.
	 */
	protected static boolean needCheckPointsDistance(){ return !NATIONAL_CODE.equals(NATION_CHINA);}

	/**
	 * JSON keys read from the SB4010 result object in onHandleResults.
	 */
	protected final String LOCATION_USE_TYPE = "locUseTyp";
	protected final String CRADLE_USE_TYPE = "crdlUseTyp";
	protected final String STAMP_PATTERN_TYPE = "ptnTyp";

	//Touch Sensor Area
	protected final String XDPI = "xdpi";
	protected final String YDPI = "ydpi";

	protected final String EXPO_MESSAGE = "expoMsg";
	protected final String EXCEPT_MODEL = "excptModlYn";

	protected final String LOG_HANDLE_DOT_COUNT = "logTrsmDotCnt";
	protected final String TOUCH_DETECT_DOT_COUNT = "tchDtectDotCnt";
	protected final String ALLOW_AUTH_DOT_COUNT = "authProcDotCnt";
	protected final String SHOW_MSG_DOT_COUNT = "efectAplyDotCnt";

	protected final String MAGIC_FINGER_DOT_INFO = "mgcFgrDotInfo";

	/**
	 * 초기화이벤트 리스너
	 */
	public interface OnEchossManagerListener {
		void OnInit(String cradleUseType, String locUseType);
		void OnInitError(String error_code, String error_msg);
	}
	private static OnEchossManagerListener _EchossManagerListener;
	private HashMap<String, String> _errorMsgs = null;
	private HashMap<String, Bitmap> bitmapStreams = new HashMap<String, Bitmap>();
	/**
	 * Once set, later auto-retry failures stop reaching the listener, but retries keep being
	 * scheduled.
	 */
	static boolean _bAlertRetryMsgOnce = false;
	/**
	 * 국가서버 Default, 라이센스 센터
	 * 로그 서버 정보
	 */
	
	protected static String SERVER_DOMAIN_AUTH(){
		// The value returned is AppConfig's auth URL, and onHandleResults removes exactly its
		// length from a reply's url, so both must name the same base.
		String authServerName = "";
		if(NATIONAL_CODE == NATION_JAPAN ){
			if(SERVER_TYPE == SERVER_TYPES.DEV_SERVER){
				authServerName = "";
			}
			else if(SERVER_TYPE == SERVER_TYPES.TEST_SERVER){
				authServerName = "https://auth-jp-dev.example";
			}
			else if(SERVER_TYPE == SERVER_TYPES.LIVE_SERVER){
				authServerName = "https://auth-jp.example/auth";
			}
		}
		else if(NATIONAL_CODE == NATION_CHINA ){
			if(SERVER_TYPE == SERVER_TYPES.DEV_SERVER){
				authServerName = "";
			}
			else if(SERVER_TYPE == SERVER_TYPES.TEST_SERVER){
				authServerName = "http://203.0.113.10:12200";
			}
			else if(SERVER_TYPE == SERVER_TYPES.LIVE_SERVER){
				authServerName = "";
			}
		}
		else{
			if(SERVER_TYPE == SERVER_TYPES.DEV_SERVER){
				authServerName = "http://203.0.113.20:12200";
			}
			else if(SERVER_TYPE == SERVER_TYPES.TEST_SERVER){
				authServerName = "http://auth-dev.example";
			}
			else if(SERVER_TYPE == SERVER_TYPES.LIVE_SERVER){
				authServerName = "http://auth.example";
			}
		}
		
		// the servers are set in the app's settings (ECHOSS), not the fixed hosts above
		return app.model.AppConfig.getInstance().getEchossAuthUrl();
	}
	
	protected static String SERVER_DOMAIN_LOG(){
		String logServerName = "";
		if(NATIONAL_CODE == NATION_JAPAN ){
			if(SERVER_TYPE == SERVER_TYPES.DEV_SERVER){
				logServerName = "";
			}
			else if(SERVER_TYPE == SERVER_TYPES.TEST_SERVER){
				logServerName = "https://api-jp-dev.example";
			}
			else if(SERVER_TYPE == SERVER_TYPES.LIVE_SERVER){
				logServerName = "https://auth-jp.example/log";
			}
		}
		else if(NATIONAL_CODE == NATION_CHINA ){
			if(SERVER_TYPE == SERVER_TYPES.DEV_SERVER){
				logServerName = "";
			}
			else if(SERVER_TYPE == SERVER_TYPES.TEST_SERVER){
				logServerName = "http://203.0.113.10:12300";
			}
			else if(SERVER_TYPE == SERVER_TYPES.LIVE_SERVER){
				logServerName = "";
			}
		}
		else{
			if(SERVER_TYPE == SERVER_TYPES.DEV_SERVER){
				logServerName = "http://203.0.113.20:12300";
			}
			else if(SERVER_TYPE == SERVER_TYPES.TEST_SERVER){
				logServerName = "http://log-dev.example";
			}
			else if(SERVER_TYPE == SERVER_TYPES.LIVE_SERVER){
				logServerName = "http://log.example";
			}
		}
		
		// The value returned is AppConfig's log URL, which reqDataLog joins with the sub-path.
		return app.model.AppConfig.getInstance().getEchossLogUrl();
	}

	/**
	 * 초기화 코드
	 * AppID, 테스트서버여부<true:테스트, false:라이브>
	 */
	public static void initEchossLib(Context context, String svcId, boolean bUseTest, boolean bUseDev, OnEchossManagerListener eventListener) {

		// bUseTest true passes type 1 (TEST_SERVER), and false passes 2 (LIVE_SERVER).
		// PACKAGE_NAME stays null and is filled from the context later.
		initEchossLibWithPackageName(context, svcId, bUseTest ? 1 : 2, bUseDev, false, null, eventListener);
	}

	/**
	 * 초기화 코드(자동 재초기화 실행)
	 * @param interval 재시도 간격
     */
	public static void initEchossLibAutoRetry(Context context, String svcId, boolean bUseTest, boolean bUseDev, OnEchossManagerListener eventListener, long interval) {

		// The flags are set before the shared init so that a failure during this same call already
		// takes the retry path.
		_bStopEchossLibAutoRetry	= false;
		_bInitEchossAutoRetry = true;
		_autoRetryTimeInterval = interval;
		initEchossLibWithPackageName(context, svcId, bUseTest ? 1 : 2, bUseDev, false, null, eventListener);
	}

	/**
	 * 초기화 코드
	 * 초기화 리스너 콜백
	 */
	public static void initEchossMngrLib(Context context, String svcId, boolean bUseTest, boolean bUseDev, OnEchossManagerListener eventListener) {

		// Same as initEchossLib except that IS_MANAGER becomes true, so the request sends equipTyp
		// "MA".
		initEchossLibWithPackageName(context, svcId, bUseTest ? 1 : 2, bUseDev, true, null, eventListener);
	}

	/**
	 * 초기화 코드
	 */
	protected static void initEchossLibWithPackageName(Context context, String svcId, int bTestDevOrLiveType, boolean bUseDev, boolean bUseMngr, String packageName, OnEchossManagerListener eventListener) {
		
		// Order matters here. getInstance(context) stores the context, which getDeviceId needs for
		// its preferences, and the key hash must be set before encryptStampData uses _key for AES.
		getInstance(context).initData(context);
		setKey(getKeyHash(context));
		
		_context = context;
		SVC_CD = svcId;
		IS_DEV = bUseDev;
		IS_MANAGER = bUseMngr;
		// For example, type 1 gives TEST_SERVER and type 2 falls through to LIVE_SERVER.
		SERVER_TYPE = bTestDevOrLiveType == 0 ? SERVER_TYPES.DEV_SERVER : bTestDevOrLiveType == 1 ?SERVER_TYPES.TEST_SERVER : SERVER_TYPES.LIVE_SERVER;
		_EchossManagerListener = eventListener;

		PACKAGE_NAME = packageName;
		// With no network the request is not sent and the auto-retry or error path runs at once.
		if (!NetworkCheck.isAvailable(_context)) {
			getInstance().handleAutoRetry();
		}
		else {
			ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
			postData.add(new BasicNameValuePair("equipNo", getInstance().getDeviceId()));
			postData.add(new BasicNameValuePair("modlNm", android.os.Build.MODEL));

			// The encrypted list replaces equipNo and modlNm, then the plain fields are appended,
			// so "version" appears twice in the request.
			postData = getInstance().encryptStampData(postData);
			postData.add(new BasicNameValuePair("version", VERSION));
			postData.add(new BasicNameValuePair("sysGbn", IS_DEV == true ? "D" : "R"));
			postData.add(new BasicNameValuePair("equipTyp", IS_MANAGER == true ? "MA" : "SA"));
			postData.add(new BasicNameValuePair("svcCd", SVC_CD));

			getInstance().reqDataAuth("/auth/SB4010.action", postData);
		}
	}

	/**
	 * 재초기화 여부 설정
	 */
	public static void stopEchossLibAutoRetry(){
		_bStopEchossLibAutoRetry = true;
	}

	private static enum SERVER_TYPES { DEV_SERVER, TEST_SERVER, LIVE_SERVER };

	/**
	 * HTTP 요청 실행부분
	 */
	void reqDataAuth(String subUrl, ArrayList<NameValuePair> param) {
		// The handler keeps the sub-path, and the full URL is rebuilt from AppConfig on each call,
		// so a change in settings affects the next request.
		String url = SERVER_DOMAIN_AUTH() + subUrl;
		DefaultHandler handler = new DefaultHandler();
		handler._url = subUrl;
		_networkThread = new NetworkThread(url, param, handler);
		_networkThread.start();
	}

	void reqDataLog(Context context, String subUrl, ArrayList<NameValuePair> param) {
		// 로그 전송
		if (!NetworkCheck.isAvailable(context)) return;
		// Returns quietly when there is no network; log requests are never retried.
		String url = SERVER_DOMAIN_LOG() + subUrl;
		LogHandler handler = new LogHandler();
		handler._url = subUrl;
		_networkThread = new NetworkThread(url, param, handler);
		_networkThread.start();
	}

	@SuppressLint("HandlerLeak")
	protected class DefaultHandler extends Handler {
		public String _url = "";

		public DefaultHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			// -1 and -2 are failure results, which clear ENABLED and go through the retry logic. 1
			// carries the JSON reply. Other codes are ignored.
			switch (msg.what) {
			case -1:
			case -2:
				ENABLED = false;
				EchossManager.getInstance().handleAutoRetry();

				break;
			case 1:
				onHandleResults((JSONObject) msg.obj);
				break;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	protected class LogHandler extends Handler {
		public String _url = "";

		public LogHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			// Log replies are only written to the debug log; the result does not change any state.
			EchossLog.d("Log Result : " + msg.what);
		}
	}

	/**
	 * HTTP 응답결과(JSON) 처리
	 */
	private void onHandleResults(final JSONObject root) {
		// The transaction id comes from trxCd, or else from the url with the auth base removed. If
		// both are missing, the JSONException leaves the key as "" and no branch runs.
		String url = "";
		try {
			if(root.isNull("trxCd")){
				url = root.getString("url");
				url = url.substring(SERVER_DOMAIN_AUTH().length());
			}
			else{
				url = root.getString("trxCd");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			url = "";
		}

		//SB4010.action 처리 (결과처리)
		if(url.equals("SB4010") || url.indexOf("SB4010") > -1){
			String resCode = "";
			String resMsg = "";
			JSONObject result = null;
			try {
				resCode = root.getString("resCd");
				// Only result code "0000" is parsed. Any other code sends the server's resMsg to
				// the listener.
				if(resCode != null && resCode.equals(RESULT_CODE_NOMAL)){
					result = root.getJSONObject("result");
					EchossLog.d("SB4010.action Result : " + result.toString());

					JSONArray arr = result.getJSONArray("rec");
					if(arr == null){
						if(_EchossManagerListener != null){
							_EchossManagerListener.OnInitError(ERROR_APPID_NOTAVALIABLE, getErrorMsg(ERROR_APPID_NOTAVALIABLE));
						}
						return;
					}

					// Callers that passed no package name are checked against the app's own
					// package.
					if(PACKAGE_NAME == null)
						PACKAGE_NAME = _context.getPackageName();

					// Stops at the first appId equal to PACKAGE_NAME. An empty array leaves
					// ENABLED unchanged.
					for(int i = 0; i < arr.length(); i ++){
						JSONObject obj = arr.getJSONObject(i);
						String item = obj.getString("appId");
						if(item != null && item.equals(PACKAGE_NAME)) {
							ENABLED = true;
							break ;
						}
					}

					//checkpoint 체크하고 enabled 이면 다음단계 진행
					if(!ENABLED) {
						if (_EchossManagerListener != null) {
							_EchossManagerListener.OnInitError(ERROR_APPID_NOTAVALIABLE, getErrorMsg(ERROR_APPID_NOTAVALIABLE));
						}
						return;
					}

					// "Y" marks the model as unsupported. The SDK is disabled and init ends with
					// error A003.
					if(result.has(EXCEPT_MODEL) ){
						String modelInfo = result.getString(EXCEPT_MODEL);
						if(modelInfo != null){
							if(modelInfo.equals("Y")){
								ENABLED = false;
								_bExceptModel = true;

								if (_EchossManagerListener != null) {
									_EchossManagerListener.OnInitError(ERROR_NOT_SUPPORT_MODEL, getErrorMsg(ERROR_NOT_SUPPORT_MODEL));
								}
								return;
							}
						}
					}

					// getString throws when locUseTyp or crdlUseTyp is missing, and the catch
					// below reports that as code 9999.
					String locUseTyp = result.getString(LOCATION_USE_TYPE); //locUseTyp
					_locUseType = locUseTyp;

					String crdlUseTyp = result.getString(CRADLE_USE_TYPE);
					_cradleUseType = crdlUseTyp;

					//패턴 유형 컨트롤
					if(result.has(STAMP_PATTERN_TYPE)){
						// A slot is allowed when its digit appears anywhere in the string. For
						// example, "0,2" gives true, false, true, false, false.
						String ptnTypStr = result.getString(STAMP_PATTERN_TYPE);
						for(int i = 0; i < MAX_POINT_COUNT ; i ++){
							_allowedPatternType[i] = ptnTypStr.indexOf(String.valueOf(i)) > -1 ? true : false;
						}
					}

					// A null or missing count keeps the current value, and so does a value of 1 or
					// less. For example, 1 leaves the touch threshold at 3.
					if(result.has(TOUCH_DETECT_DOT_COUNT) && !result.isNull(TOUCH_DETECT_DOT_COUNT)){
						int tchCDotCnt = result.getInt(TOUCH_DETECT_DOT_COUNT);
						if(tchCDotCnt > 1){
							_touchDetectDotCount = tchCDotCnt;
						}
					}


					if(result.has(ALLOW_AUTH_DOT_COUNT) && !result.isNull(ALLOW_AUTH_DOT_COUNT)){
						int autDotCnt = result.getInt(ALLOW_AUTH_DOT_COUNT);
						if(autDotCnt > 1){
							_allowAuthDotCount = autDotCnt;
						}
					}

					if(result.has(LOG_HANDLE_DOT_COUNT) && !result.isNull(LOG_HANDLE_DOT_COUNT)){
						int logDotCnt = result.getInt(LOG_HANDLE_DOT_COUNT);
						if(logDotCnt > 1){
							_logHandleDotCount = logDotCnt;
						}
					}

					//노출 메시지 코드 컨트롤
					if(result.has(SHOW_MSG_DOT_COUNT) && !result.isNull(SHOW_MSG_DOT_COUNT)){
						int nShowMsgCnt = result.getInt(SHOW_MSG_DOT_COUNT);
						if(nShowMsgCnt > 1){
							_showMsgDotCount = nShowMsgCnt;
						}
					}

					if(result.has(EXPO_MESSAGE) && !result.isNull(EXPO_MESSAGE)){
						String retyString = result.getString(EXPO_MESSAGE);
						if(!retyString.equals("")){
							// Building the default map first makes sure the put has a map to write
							// to. The server text then replaces the default S001 message.
							if(_errorMsgs == null){
								getErrorMsg("S001");
							}
							_errorMsgs.put("S001", retyString);
						}
					}

					// With no mgcFgrDotInfo, or an empty one, the flags come from "3,4", so
					// indexes 3 and 4 become true.
					String dotInfFlagsStr = "3,4";
					if (result.has(MAGIC_FINGER_DOT_INFO) && !result.isNull(MAGIC_FINGER_DOT_INFO)) {
						String retyString = result.getString(MAGIC_FINGER_DOT_INFO);
						if (!retyString.equals("")) {
							dotInfFlagsStr = retyString;
						}
					}
					// Every flag is cleared before the new list is applied, so indexes the server
					// leaves out end up false.
					for(int i = 0 ; i < _magicFingerDotInfo.length ; i ++)
						_magicFingerDotInfo[i] = false;

					String[] flags = dotInfFlagsStr.split(",");
					for(int i = 0; i < flags.length ; i ++){
						// A non-numeric entry throws NumberFormatException, and the outer catch
						// reports it as 9999. Entries of 5 or more are skipped.
						int index = Integer.valueOf(flags[i]);
						if(index < MAX_POINT_COUNT) {
							_magicFingerDotInfo[index] = true;
						}
					}


					//Touch Dot AREA
					String xdpiStr = result.getString(XDPI);
					// Both DPI keys are required. A missing one throws and becomes error 9999,
					// while an empty string keeps the previous DPI value.
					String ydpiStr = result.getString(YDPI);
					if (xdpiStr != null && !xdpiStr.equals(""))
						_xdpi = (float) result.getDouble(XDPI);
					if (ydpiStr != null && !ydpiStr.equals(""))
						_ydpi = (float) result.getDouble(YDPI);

					if(_cradleUseType != null && !_cradleUseType.equals("M")){
						_cradleUseType.equals("O");
					}


					EchossLog.d("DPI : (" + xdpiStr + "," + ydpiStr + ")\n"
									+ "터치 인식 허용 점수 : " + _touchDetectDotCount + "점 이상\n"
									+ "승인처리 점수 : " + _allowAuthDotCount + "점 이상\n"
									+ "로그 전송 점수 : " + _logHandleDotCount + "점 이상\n"
									+ "메시지 점수 : " + _showMsgDotCount + "점 이상\n"
									+ "매직핑거 실행 점수들 : " + dotInfFlagsStr + "\n"
																			+ "전송메시지 : " + getErrorMsg("S001")

					);

                    // Success is signalled only after every setting above has been stored, so the
                    // listener can read the getters right away.
                    if(_EchossManagerListener != null){
						_EchossManagerListener.OnInit(_cradleUseType, _locUseType);
					}
				}
				else{
					// resMsg is read only when a listener is present; with no listener the failure
					// is silent.
					if(_EchossManagerListener != null){
						resMsg = root.getString("resMsg");
						_EchossManagerListener.OnInitError(resCode, resMsg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse or lookup failure in this block, such as a missing key or a bad
				// number, is reported as code 9999 with the exception message.
				_EchossManagerListener.OnInitError("9999", e.getMessage());	
			}
		}
	}

	/**
	 * Rebuilds the same payload as the initial request, with a fresh timestamp, so any change to
	 * the init fields has to be made in both places.
	 */
	private void retryEchossInit(){
		ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("equipNo", getDeviceId()));
		postData.add(new BasicNameValuePair("modlNm", android.os.Build.MODEL));

		postData = encryptStampData(postData);
		postData.add(new BasicNameValuePair("version", VERSION));
		postData.add(new BasicNameValuePair("sysGbn", IS_DEV == true ? "D" : "R"));
		postData.add(new BasicNameValuePair("equipTyp", IS_MANAGER == true ? "MA" : "SA"));
		postData.add(new BasicNameValuePair("svcCd", SVC_CD));

		getInstance().reqDataAuth("/auth/SB4010.action", postData);
	}
	/**
	 * Returns the Base64 text of the SHA digest of the first signature that can be hashed, or ""
	 * when the package cannot be found.
	 */
	protected static String getKeyHash(final Context context) {
		PackageInfo packageInfo;
		String key = "";
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

			for (Signature signature : packageInfo.signatures) {
				try{
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
					return key;
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return key;
	}

	protected double getLatPoint(){ return latPoint; }
	protected double getLngPoint(){ return lngPoint; }
	protected void setLatPoint(double lat){ this.latPoint = lat; }
	protected void setLngPoint(double lng){ this.lngPoint = lng; }

	public static void setLoc(Location loc){
		getInstance().setLocation(loc);
	}
	/**
	 * A null location keeps the last latitude and longitude, which start at 0.
	 */
	protected void setLocation(Location loc) {
		myLocation = loc; 
		if(loc != null){ 
			setLatPoint(myLocation.getLatitude()); 
			setLngPoint(myLocation.getLongitude());
		}
	}

	/**
	 * Gives 14 digits, date then time, which enQueueLog splits at position 8.
	 */
	private String getCurrentDateTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(System.currentTimeMillis());
	}

	/**
	 * 암호화(AES128)
	 */
	private byte[] aes(byte[] pData, byte[] pKey, int pMode) {
		// The key is padded with zero bytes or cut to 16 bytes. For example, a 10-byte key keeps
		// bytes 0 to 9 and fills 10 to 15 with zeros. Any crypto failure is rethrown unchecked.
		byte[] sEKey = new byte[16];
		int sLen = pKey.length;
		for (int i = 0; i < 16; i++) {
			if(i < sLen)
				sEKey[i] = pKey[i];
			else
				sEKey[i] = 0x00;
		}
		try {
			SecretKeySpec sKey = new SecretKeySpec(sEKey, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(pMode, sKey);
			return  cipher.doFinal(pData);
		} catch (GeneralSecurityException e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	/**
	 * Replaces the given fields with four parameters: version; s, the hex of a digest over the
	 * timestamp and device id; p, the AES ciphertext of the timestamp followed by the form string;
	 * and c, the hex of a digest over the timestamp, the form string, s's raw bytes and the
	 * version.
	 */
	protected ArrayList<NameValuePair> encryptStampData(ArrayList<NameValuePair> data) {
		if (!USE_ENCRYPT) return data;
		String urlParam = formDataToString(data);
		String v = VERSION;
		String e = getDeviceId();
		String s = String.valueOf(System.currentTimeMillis());
		byte[] se = SecureUtil.newDigest().digest((s + e).getBytes());
		byte[] sse = SecureUtil.newDigest().digest(se);
		MessageDigest md = SecureUtil.newDigest();
		md.update(sse);
		md.digest(v.getBytes());
		String p = "";
		try {
			// The AES key is the signature hash set during init. If encryption fails, p is sent as
			// "".
			p = AES.encrypt(s + urlParam, _key);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Input order matters here: timestamp, then the form string, then se, then the version.
		// Changing it changes the c value.
		md = SecureUtil.newDigest();
		md.update(s.getBytes());
		md.update(urlParam.getBytes());
		md.update(se);

		byte[] hashC = md.digest(v.getBytes());
		String c = SecureUtil.tohex(se);
		
		String cm = SecureUtil.tohex(hashC);
		
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("version", v));
		param.add(new BasicNameValuePair("s", c));
		param.add(new BasicNameValuePair("p", p));
		param.add(new BasicNameValuePair("c", cm));
		
		return param;
	}
	/**
	 * Joins pairs as name=value with "&" and no URL encoding. For example, equipNo=a and modlNm=b
	 * give "equipNo=a&modlNm=b", and an empty list gives "".
	 */
	protected String formDataToString(ArrayList<NameValuePair> data) {
		String sendData = "";
		for (int i=0; i<data.size(); i++) {
			if (i == 0) sendData = "";
			else sendData += "&";
			sendData += data.get(i).getName() + "=" + data.get(i).getValue();
		}
		return sendData;
	}

	/**
	 * Does nothing when no context has been stored yet.
	 */
	private void saveData(String key, String val) {
		if(_context == null)
			return ;
		
		SharedPreferences pref = _context.getSharedPreferences("echossCache", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, val);
		editor.apply();
	}

	/**
	 * Returns "" when there is no context or the key has not been stored.
	 */
	String loadData(String key) {
		if(_context == null)
			return "";
		
		SharedPreferences pref = _context.getSharedPreferences("echossCache", Context.MODE_PRIVATE);
		return pref.getString(key, "");	
	}

	protected void initData(Context context) {
	}

	/**
	 * A random UUID is created once and kept in the "echossCache" preferences. With no context
	 * stored, nothing persists and each call returns a new UUID.
	 */
	protected String getDeviceId() {

		String uuid = getInstance().loadData("echossDeviceId");
		if(uuid.equals("")) {
			uuid = UUID.randomUUID().toString();
			getInstance().saveData("echossDeviceId", uuid);
		}
		EchossLog.d("EQUIP NO - UUID : " + uuid);

		return uuid;
	}

	protected String getErrorMsg(String code)
	{
		// The message table is built on first use; S001 may later be replaced by the server's
		// expoMsg.
		if(_errorMsgs == null)
		{
			String netError = "接続中のネットワークがありません Wi-Fiかモバイルデータを実行してからリトライしてください。";
			String appIdError = "App IDが正しくないため SDKはご利用いただけません。初期化を実施し、再度お試しください。";
			String model = "支援されていない携帯電話です 利用に不便をお掛けして申し訳ありません。";
			
			String mgErrA = "正確な承認のために再入力が必要です 改めて押してください。";
			String mgErrB = "認証中です。結果を確認した後スタンプをください。";
			String mgErrC = "ネットワーク状態が不安定です。ネットワーク状態を再確認し再度試してください。";
			
			String sdkError = "SDKが正常に初期化されず、SDK使用できません。";
			String sdkModel = "支援されていない携帯電話です 利用に不便をお掛けして申し訳ありません。";
			
			_errorMsgs = new HashMap<String, String>();
			_errorMsgs.put(ERROR_NETWORK_EXCEPTION, netError);
			_errorMsgs.put(ERROR_APPID_NOTAVALIABLE, appIdError);
			_errorMsgs.put(ERROR_NOT_SUPPORT_MODEL, model);
			_errorMsgs.put("S001", mgErrA);
			_errorMsgs.put("S002", mgErrB);
			_errorMsgs.put("S003", mgErrC);
			
			_errorMsgs.put("B001", sdkError);
			_errorMsgs.put("B002", sdkModel);
		}

		// An unknown code gives "" rather than null.
		String errorMsg = _errorMsgs.get(code);
		if(errorMsg==null) errorMsg = "";

		return errorMsg;
	}
	
	/**
	 * Bitmaps are cached by name. A name with no classpath resource returns null and is not
	 * cached, so every later call looks it up again.
	 */
	protected Bitmap getBitmapStream(String name) {
		Bitmap ret = bitmapStreams.get(name);
		if(ret==null) {
			InputStream is = EchossManager.class.getClassLoader().getResourceAsStream(name);
			if(is!=null) {
				ret = BitmapFactory.decodeStream(is);
				bitmapStreams.put(name, ret);
			}
		}
		return ret;
	}
	
	protected void setBitmapStream(String name, Bitmap bitmap) {
		if(bitmap!=null && name!=null) bitmapStreams.put(name, bitmap);
	}
	/**
	 * Tries three sources in order: the cache or classpath, then the drawable field of the app's R
	 * class, then the classpath image "default_" + name + ".png".
	 */
	protected static void setImageView(String src, ImageView imgView, String imgName) {
		if (imgView == null) return;
		if (imgName == null) return;
		
		Bitmap loadedBitmap = getInstance().getBitmapStream(imgName);
		if(loadedBitmap != null){
			imgView.setImageBitmap(loadedBitmap);
			EchossLog.d("Image Load From EchossManager : " + imgName);
		}
		else{
			int drwableid = 0;
			try {
				// For example, src "com.app" and imgName "stamp" look for the field
				// com.app.R$drawable.stamp. Any reflection error is swallowed and leaves the id at
				// 0.
				Class<?>[] innerclasses = Class.forName(src + ".R").getClasses();
				Class<?> foundDrawable = null;
				for (int i = 0; i < innerclasses.length; i++) {
					// A nested class name such as "com.app.R$drawable" is split on "$", and the
					// part after it is compared.
					if (innerclasses[i].getName().split("\\$")[1].equals("drawable")) {
						foundDrawable = innerclasses[i];
						break;
					}
				}// end for
				if (foundDrawable != null) drwableid = foundDrawable.getField(imgName).getInt(foundDrawable);
			} catch (ClassNotFoundException e) {}
			catch (IllegalArgumentException e) {}
			catch (SecurityException e) {}
			catch (IllegalAccessException e) {}
			catch (NoSuchFieldException e) {}
	
			// A bitmap found through the resource id is cached under imgName, so the next call
			// uses the first branch.
			if (drwableid > 0) {
				Bitmap bitmap = BitmapFactory.decodeResource(_context.getResources(), drwableid);
				imgView.setImageBitmap(bitmap);

				getInstance().setBitmapStream(imgName, bitmap);
				EchossLog.d("Image Load From Resource : " + drwableid);
			} else {
				String defaultName = "default_" + imgName + ".png";
				imgView.setImageBitmap(getInstance().getBitmapStream(defaultName));
			}
		}
	}


	protected void enQueueLog(final Context context, final int maxTouchCnt, final boolean isMagicFinger, final String code) {

		// Touches below the log threshold are not logged. With the default of 3, a maximum count
		// of 2 sends nothing.
		if (maxTouchCnt < EchossManager.getLogHandleDotCount()) return;

		final String date = getCurrentDateTime();
		EchossLog.d("LOG -- max Count : " + maxTouchCnt + " Magic Finger : " + isMagicFinger + " code : " + code);

		// 로그 전송
		try {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
					postData.add(new BasicNameValuePair("svcCd", SVC_CD));
					postData.add(new BasicNameValuePair("equipNo", getDeviceId()));
					postData.add(new BasicNameValuePair("osTyp", "A"));
					postData.add(new BasicNameValuePair("osVer", android.os.Build.VERSION.RELEASE));
					postData.add(new BasicNameValuePair("modlNm", android.os.Build.MODEL));
					postData.add(new BasicNameValuePair("sdkVer", VERSION));
					postData.add(new BasicNameValuePair("tchTyp", code));
					postData.add(new BasicNameValuePair("inputDotCnt", String.valueOf(maxTouchCnt)));
					postData.add(new BasicNameValuePair("mgcFgrYn", isMagicFinger ? "Y" : "N"));
					// The timestamp is split into tchDt (yyyyMMdd) and tchTm (HHmmss).
					postData.add(new BasicNameValuePair("tchDt", date.substring(0, 8)));
					postData.add(new BasicNameValuePair("tchTm", date.substring(8, 14)));

					// The network and cell fields are static values that start as ""; this code
					// sends whatever they hold.
					postData.add(new BasicNameValuePair("netTyp", _netTyp));
					postData.add(new BasicNameValuePair("mcc", _mcc));
					postData.add(new BasicNameValuePair("mnc", _mnc));
					postData.add(new BasicNameValuePair("lac", _lac));
					postData.add(new BasicNameValuePair("cellId", _cellId));
					postData.add(new BasicNameValuePair("basestationId", _baseStationId));
					postData.add(new BasicNameValuePair("cdmaLati", _baseStationLat));
					postData.add(new BasicNameValuePair("cdmaLongti", _baseStationLng));
					LocationManager service = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
					double latPoint = 0;
					double lngPoint = 0;
					// Coordinates are sent only when the GPS or network provider is enabled, and
					// they come from the last setLoc call; otherwise 0 is sent.
					boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if(enabledGPS==true || service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						latPoint = EchossManager.getInstance(EchossManager.getContext()).getLatPoint();
						lngPoint = EchossManager.getInstance(EchossManager.getContext()).getLngPoint();
					}
					postData.add(new BasicNameValuePair("lati", String.valueOf(latPoint)));
					postData.add(new BasicNameValuePair("longti", String.valueOf(lngPoint)));

					// reqDataLog checks connectivity itself and sends the request through a
					// NetworkThread.
					reqDataLog(context, "/log/SL0010.action", postData);

				}
			});
			thread.run();
		}catch (Exception e){
			return;
		}

	}
}
