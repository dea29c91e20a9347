/*
 * Sends requests to the server through the host activity's LoaderManager and routes each reply to
 * a single ResultCallback. startRequest maps a request name to a URL and puts the URL and payload
 * into a Bundle. It then starts a loader under a fresh id and records the name, extra info and
 * payload in three maps under that id. onCreateLoader turns the Bundle into an XML-upload loader
 * or a parameter loader. onLoadFinished looks the id up in the maps, classifies the reply, and
 * either hands it to the callback or starts a "TokenNew" request carrying the original request's
 * details. setCallback and startRequest must both run before any load finishes, because
 * onLoadFinished uses the callback, activity and manager they set.
 */
package app.api;

import loader.ParamsLoader;
import app.model.AppConfig;
import app.model.ResponseParser;
import app.util.AppPreferences;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

import org.xmlpull.v1.XmlPullParserException;

/**
 * クライアントとサーバー間の通信を実行するネットワーククライアントクラス。
 */
public class RequestLoader implements LoaderManager.LoaderCallbacks<String> {

    /**
     * レスポンスの結果を示す列挙型。
     */
    public enum ResponseStatus {
        SUCCESS,      // 成功
        TOKEN_ERROR,  // トークンエラー
        INVALID_PARAM // 不正なパラメータエラー
    }

    /**
     * リクエストの結果を通知するコールバック。
     */
    public interface ResultCallback {
        /**
         * requestName is the name given to startRequest, or "TokenNewError" after too many token
         * retries, or the logTag value when the loader produced null. params is the extra given to
         * startRequest, or null in the last two cases.
         */
        public void onResult(String requestName, String response, String params);
    }

    /**
     * レスポンスが null の場合にコールバックへ渡す識別名。
     */
    private String logTag = "NetworkClient";

    /**
     * リクエストIDを生成するためのカウンタ。
     * Shared by every RequestLoader: they all start loaders in the activity's one LoaderManager,
     * where two loaders with the same id would be taken for one.
     */
    private static int counter = 10000;

    /**
     * リクエストの結果を通知するコールバック。
     */
    private ResultCallback callback;

    /**
     * ロード実行時に使用するID、リクエストの種類を示す文字列
     */
    private HashMap<Integer, String> requestType = new HashMap<Integer, String>();

    /**
     * ロード実行時に使用するID、コールバックへ返す付加情報
     */
    private HashMap<Integer, String> requestParam = new HashMap<Integer, String>();

    /**
     * ロード実行時に使用するID、リクエストの送信データ（パラメータまたはURI）
     */
    private HashMap<Integer, String> requestUri = new HashMap<Integer, String>();

    /**
     * トークン再取得の試行回数
     */
    private int retry = 0;

    /**
     * ローダーを管理するLoaderManager
     */
    private LoaderManager manager;

    /**
     * 実行時点でいるActivityのインスタンス
     */
    private RootActivityImpl activity;

    /**
     * リソースの取得やローダーの生成に使用するコンテキスト
     */
    private Context mContext;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public RequestLoader(Context context) {
        // Only the context is stored here; activity and manager stay null until the first
        // startRequest, so buildAuthQuery and onLoadFinished depend on that call having happened.
        mContext = context;
    }


    /**
     * レスポンスの内容を解析します。
     * @param response レスポンスの内容
     * @return レスポンスの解析結果
     */
    private ResponseStatus parseResponse(String response) {
        // Only the two statuses "token error" and "invalid parameter" map to non-success values. A
        // reply whose parser reports any other error status, or whose parsing throws IOException
        // or XmlPullParserException, comes back as SUCCESS and is then passed to the callback by
        // onLoadFinished.
        try {
            ResponseParser parser = new ResponseParser();
            parser.parse(response);

            if (parser.hasError()) {
                if (parser.getResultStatus().equals("token error") == true) {
                    return ResponseStatus.TOKEN_ERROR;
                }
                if (parser.getResultStatus().equals("invalid parameter") == true) {
                    return ResponseStatus.INVALID_PARAM;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        }

        return ResponseStatus.SUCCESS;
    }

    /**
     * 文字列のSHA-256ハッシュを16進数文字列で返します。
     *
     * @param src ハッシュ化する文字列
     * @return ハッシュ値の16進数文字列（失敗時は空文字）
     */
    private String sha256Hex(String src) {
        // Stays empty when the digest cannot be produced; the exception is only printed, so
        // callers get "" rather than an error.
        String sha256hex = "";
        try{
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            md.update(src.getBytes());
            byte[] bytes = md.digest();
            StringBuilder strBuilder = new StringBuilder(bytes.length * 2);
            for(byte b : bytes) {
                // Masking with 0xff turns the signed byte into 0 to 255 so %02x writes exactly two
                // lowercase hex digits; for example byte -1 becomes 255, giving "ff", and the
                // 32-byte digest yields 64 characters.
                strBuilder.append(String.format("%02x", b & 0xff));
            }
            sha256hex = strBuilder.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return sha256hex;
    }

    /***** LoaderManager *****/
    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // Every Bundle built by startRequest has a "url" and exactly one of "params" or "uri", so
        // this null branch and the final else are not reached from startRequest.
        if (args == null) { return null; }
        try {
            final String DOMAIN = args.getString("url");
            String uid = AppConfig.getInstance().getUserId();
            String upass = AppConfig.getInstance().getUserPass();
            // Only IMAGE_REGIST stores its payload under "uri"; that payload is parsed as a Uri
            // and handed to PalletXmlLoader with the stored user id and password.
            if (args.containsKey("uri") == true) {
                Uri uri = Uri.parse(args.getString("uri", ""));
                return new PalletXmlLoader(mContext, DOMAIN, uri, uid, upass, "1");
            } else if (args.containsKey("params") == true) {
                String params = args.getString("params");
                return new ParamsLoader(mContext, DOMAIN, params, uid, upass);
            } else {
                return new ParamsLoader(mContext, DOMAIN, null, uid, upass);
            }
        } catch (Exception ex) {
            // Any exception while reading the config or building a loader yields a null loader
            // instead of propagating.
            return null;
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    /**
     * Builds the query sent with a TokenNew request. It reads the stored user id and code for
     * activity.appId and hashes the three values joined by colons in forward and reverse order;
     * the first hash becomes a parameter name and the second its value. With appId A, user id
     * "007" and code C the result is "apps_id=A&users_id=7&" followed by sha256("A:7:C") + "=" +
     * sha256("C:7:A"). Needs activity, so it only works after startRequest.
     */
    public String buildAuthQuery() {
        String str_userid = AppPreferences.getInstance(mContext).getUserId(activity.appId);
        String str_transper_code = AppPreferences.getInstance(mContext).getTransperCode(activity.appId);

        // Round-tripping through parseInt drops leading zeros ("007" becomes "7"); a non-numeric
        // or null stored id throws NumberFormatException here.
        String str_users_id = String.valueOf(Integer.parseInt(str_userid));
        String src1 = activity.appId + ":" + str_users_id + ":" + str_transper_code;
        String src2 = str_transper_code + ":" + str_users_id + ":" + activity.appId;
        String key = sha256Hex(src1);
        String data = sha256Hex(src2);
        String params = "apps_id=" + activity.appId + "&users_id=" + str_users_id + "&" + key + "=" + data;
        return params;
    }
    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        // The loader is destroyed before its reply is handled so it does not stay registered in
        // the activity's LoaderManager. The map entries for its id are still read below and are
        // never removed.
        manager.destroyLoader(loader.getId());
        if (data != null) {
            ResponseStatus status = this.parseResponse(data);
            // Boxing the id gives a key equal by value to the autoboxed counter stored in
            // startRequest, so the lookup finds that request's entries.
            String dataType = requestType.get(new Integer(loader.getId()));
            String params = requestParam.get(new Integer(loader.getId()));
            String uri = requestUri.get(new Integer(loader.getId()));
            // An invalid-parameter reply never reaches the callback; only the activity's
            // first-launch flag is cleared and its loading dialog hidden.
            if (status == ResponseStatus.INVALID_PARAM) {
                activity.isFirstLaunch = false;
                activity.showLoadingDialog(false);
            } else if (status == ResponseStatus.SUCCESS) {
                callback.onResult(dataType, data, params);
            } else {
                // Any other non-success status is a token error: a new auth query is built and a
                // TokenNew request is started in place of the failed one.
                String authQ = buildAuthQuery();
                // retry counts token errors across all requests of this instance and is only reset
                // when a loader yields null. The check runs before the increment, so errors
                // arriving with retry 0 to 10 retry, and the twelfth consecutive one (retry 11)
                // reports "TokenNewError" instead.
                if (retry > 10) {
                    callback.onResult("TokenNewError", data, null);
                } else if (dataType.equals("TokenNew")) {
                    this.startRequest("TokenNew",activity, authQ, params);
                } else {
                    // トークンを再取得し、元のリクエスト情報を引き継ぐ
                    this.startRequest("TokenNew",activity, authQ,  dataType + ":" + params + ":" + uri);
                }
                retry++;
            }
        } else {
            // A null reply means the loader produced nothing; the token retry count starts again
            // at 0, and the callback gets logTag as the request name with null response and
            // params.
            retry = 0;
            callback.onResult(this.logTag, data, null);
        }
    }

    /**
     * 保持している参照とデータを解放します。
     */
    public void release() {
        // After this, the maps, activity and callback are null, so a later startRequest or
        // onLoadFinished on this instance throws NullPointerException; call it only once no loads
        // are pending.
        mContext = null;
        activity = null;
        callback = null;
        if (requestType != null) {
            requestType.clear();
            requestType = null;
        }
        if (requestParam != null) {
            requestParam.clear();
            requestParam = null;
        }
        if (requestUri != null) {
            requestUri.clear();
            requestUri = null;
        }
    }

    /**
     * リクエスト種別に応じたURLでリクエストを実行します。
     * @param requestName リクエスト種別
     * @param myactivity 実行元のActivity
     * @param params リクエストの送信データ（画像送信時はURI）
     * @param extra 結果のコールバックへ返す付加情報
     */
    public void startRequest(String requestName, FragmentActivity myactivity, String params, String extra) {
        // The activity must be a RootActivityImpl or the cast throws ClassCastException. Activity
        // and manager are overwritten on every call, so replies are handled against the most
        // recent caller.
        this.activity = (RootActivityImpl) myactivity;
        this.manager = myactivity.getSupportLoaderManager();

        Resources res = mContext.getResources();
        String appId = activity.appId;
        String URLBASE = AppConfig.getInstance().getBaseUrl();
        // An unrecognized request name is sent to the bare base URL.
        String baseUrl = URLBASE;
        boolean useUri = false;
        // Endpoints differ in how the app id is sent: some append "apps_id/" plus the id as a path
        // segment, some add a "?apps_id=" query, some append the id directly, and the rest expect
        // it inside params.
        if (requestName.equals("USER_REGIST")) { //ユーザー登録
            baseUrl = URLBASE + AppConfig.getInstance().getUserRegistUrl() + "apps_id/" + appId;
        } else if (requestName.equals("BASE_REQUEST")) { //アプリ詳細情報取得
            baseUrl = URLBASE + AppConfig.getInstance().getBasisRequest();
        } else if (requestName.equals("APPS_REQUEST")) { //アプリトップ取得
            baseUrl = URLBASE + AppConfig.getInstance().getAppsRequest() + "?apps_id=" + appId;
        } else if (requestName.equals("APPS_REQUEST_COUPON")) { //アプリ情報取得（クーポン）
            baseUrl = URLBASE + AppConfig.getInstance().getCouponBaseRequest() + "?apps_id=" + appId;
        } else if (requestName.equals("USER_REQUEST")) { //ユーザ情報取得
            baseUrl = URLBASE + AppConfig.getInstance().getUserRequest();
        } else if (requestName.equals("USER_CHECK_REQUEST")) { //ユーザ確認
            baseUrl = URLBASE + AppConfig.getInstance().getUserCheckRequest() + "apps_id/" + appId;
        } else if (requestName.equals("LIST_SHOP_CODE")) { //店舗コード一覧取得
            baseUrl = URLBASE + AppConfig.getInstance().getSearchAppOmise();
        } else if (requestName.equals("LOAD_MORE_APP")) { //アプリ追加読み込み
            baseUrl = URLBASE + AppConfig.getInstance().getSearchAppOmise();
        } else if (requestName.equals("USER_UPDATE_REQUEST")) { //ユーザ情報更新
            baseUrl = URLBASE + AppConfig.getInstance().getUserUpdateRequest();
        } else if (requestName.equals("IMAGE_REGIST")) { //画像送信
            baseUrl = URLBASE + AppConfig.getInstance().getImageRegist();
            useUri = true;
        } else if (requestName.equals("IMAGE_REQUEST")) { //画像取得
            baseUrl = URLBASE + AppConfig.getInstance().getImageRequest();
        } else if (requestName.equals("STAMP_REQUEST")) { //スタンプカード取得
            baseUrl = URLBASE + AppConfig.getInstance().getStampRequest();
        } else if (requestName.equals("STAMP_ADD_REQUEST")) { //スタンプカード追加
            baseUrl = URLBASE + AppConfig.getInstance().getStampAddRequest();
        } else if (requestName.equals("STAMP_COUPON_REQUEST")) { //スタンプクーポン詳細
            baseUrl = URLBASE + AppConfig.getInstance().getStampCouponRequest() + "apps_id/" + appId;
        } else if (requestName.equals("RESERVE_REQUEST")) { //予約取得
            baseUrl = URLBASE + AppConfig.getInstance().getReserveRequest();
        } else if (requestName.equals("RESERVE_ADD_REQUEST")) { //予約追加
            baseUrl = URLBASE + AppConfig.getInstance().getReserveAddRequest() + "apps_id/" + appId;
        } else if (requestName.equals("TIMELINE_REQUEST")) { //タイムライン取得
            baseUrl = URLBASE + AppConfig.getInstance().getTimelineRequest();
        } else if (requestName.equals("TIMELINE_ADD_REQUEST")) { //タイムライン追加
            baseUrl = URLBASE + AppConfig.getInstance().getTimelineAddRequest() + "apps_id/" + appId;
        } else if (requestName.equals("NEWS_REQUEST")) { //お知らせ情報取得
            baseUrl = URLBASE + AppConfig.getInstance().getNewsRequest();
        } else if (requestName.equals("NEWS_READ_REQUEST")) { //お知らせ既読更新
            baseUrl = URLBASE + AppConfig.getInstance().getNewsReadRequest() + "apps_id/" + appId;
        } else if (requestName.equals("MENU_REQUEST")) { //メニュー情報取得
            baseUrl = URLBASE + AppConfig.getInstance().getMenuRequest();
            // MENU_REQUEST discards the caller's params and sends only the app id.
            params =  "apps_id=" + appId;
        } else if (requestName.equals("COUPON_REQUEST")) { //クーポン一覧取得
            baseUrl = URLBASE + AppConfig.getInstance().getCouponRequest();
        } else if (requestName.equals("COUPON_ADD_REQUEST")) { //クーポン追加
            baseUrl = URLBASE + AppConfig.getInstance().getCouponAddRequest();
        } else if (requestName.equals("COUPON_USE_REQUEST")) { //クーポン使用
            baseUrl = URLBASE + AppConfig.getInstance().getCouponUseRequest();
        } else if (requestName.equals("COUPON_SCRATCH_REQUEST")) { //クーポンスクラッチ
            baseUrl = URLBASE + AppConfig.getInstance().getCouponScratchRequest();
        } else if (requestName.equals("SHOP_INFO_REQUEST") || requestName.equals("GET_SHOP")) { //店舗情報取得
            baseUrl = URLBASE + AppConfig.getInstance().getShopInfoRequest() + "?apps_id=" + appId;
        } else if (requestName.equals("FAVORITE_REQUEST")) { //お気に入り一覧取得
            baseUrl = URLBASE + AppConfig.getInstance().getFavoriteRequest();
        } else if (requestName.equals("FAVORITE_REGIST_REQUEST")) { //お気に入り追加
            baseUrl = URLBASE + AppConfig.getInstance().getFavoriteRegistRequest();
        } else if (requestName.equals("FAVORITE_DELETE_REQUEST")) { //お気に入り削除
            baseUrl = URLBASE + AppConfig.getInstance().getFavoriteDeleteRequest();
        } else if (requestName.equals("BEACON_REQUEST")) { // Beaconリスト取得
            baseUrl = URLBASE + AppConfig.getInstance().getBeaconRequest() + "apps_id/" + appId;
        } else if (requestName.equals("BEACON_AD_REQUEST")) { // Beacon広告取得
            baseUrl = URLBASE + AppConfig.getInstance().getBeaconAdRequest() + "apps_id/" + appId;
        } else if (requestName.equals("BEACON_NOTICE_REQUEST")) { // Beaconお知らせ取得
            baseUrl = URLBASE + AppConfig.getInstance().getBeaconNoticeRequest() + "apps_id/" + appId;
        } else if (requestName.equals("UPDATE_LANGUAGE")) { //設定した言語をAPIを使用してサーバに反映
            baseUrl = URLBASE + AppConfig.getInstance().getUpdateLanguage();
        } else if (requestName.equals("GET_TEMPLATE_ID") || requestName.equals("GET_TEMPLATE_ID_NO_CONTAINER")) { //サーバから言語リソースのtemplate_idを取得
            baseUrl = URLBASE + AppConfig.getInstance().getThemeId() + appId;
        } else if (requestName.equals("RETRY_DOWNLOAD")) { //ダウンロード再試行
            baseUrl = URLBASE + AppConfig.getInstance().getRetryDownload() + appId;
        } else if (requestName.equals("GET_VERSION_UPDATE")) { //アプリのバージョンを取得
            baseUrl = URLBASE + AppConfig.getInstance().getVersionUpdate();
        } else if (requestName.equals("QRCODE_STAMP_REQUEST")) { //スタンプカードQRコードのチェック
            baseUrl = URLBASE + AppConfig.getInstance().getQrcodeCheck();
        } else if (requestName.equals("GET_LANGUAGE")) { //言語取得
            baseUrl = URLBASE + AppConfig.getInstance().getLanguageApi() + appId;
        } else if (requestName.equals("GET_POINT")) { //ポイント取得
            baseUrl = URLBASE + AppConfig.getInstance().getPointApi() + "apps_id/" + appId;
        } else if (requestName.equals("TICKET_REQUEST")) { //ticket取得
            baseUrl = URLBASE + AppConfig.getInstance().getTicketRequest() + "apps_id/" + appId;
        } else if (requestName.equals("TICKET_USE_REQUEST")) { //ticket消費
            baseUrl = URLBASE +  res.getString(R.string.ticket_use) + "apps_id/" + appId;
        } else if (requestName.equals("QRCODE_TICKET_REQUEST")) { //ticketのQRコードチェック
            baseUrl = URLBASE +  res.getString(R.string.ticket_qrcode) + "apps_id/" + appId;
        } else if (requestName.equals("TICKET_READ_REQUEST")) { //ticket読込済にUpdate
            baseUrl = URLBASE + AppConfig.getInstance().getTicketReadRequest() + "apps_id/" + appId;
        } else if (requestName.equals("SOLVAREN_REGIST")) { //Futurepay登録
            baseUrl = URLBASE +  AppConfig.getInstance().getSolvarenApiRegist() + "apps_id/" + appId;
        } else if (requestName.equals("APP_SETING_OMISE")) { //APP SETTING OMISE
            baseUrl = URLBASE + AppConfig.getInstance().getConfigBase();
        } else if (requestName.equals("SEND_MAIL_ZUTTORIDE")) { //メール送信
            baseUrl = URLBASE + res.getString(R.string.send_mail_zuttoride) + "apps_id/" + appId;
        } else if (requestName.equals("SEND_MAIL_LOAD_SERVICE")) { //メール送信
            baseUrl = URLBASE + RootActivityImpl.contactConfig.getSendMailUrl() + "apps_id/" + appId;
        } else if (requestName.equals("ZUTTORIDE_LOGIN")) { //会員ログイン
            // The login and member-info requests use a complete URL from string resources without
            // the configured base URL.
            baseUrl = res.getString(R.string.member_login_zuttoride);
        } else if (requestName.equals("ZUTTORIDE_MEMBER_INFO")) { //会員情報取得
            baseUrl = res.getString(R.string.get_info_member_zuttoride);
        } else if (requestName.equals("UMEDIA_LOGIN")) { //会員ログイン
            baseUrl = res.getString(R.string.member_login_umedia);
        } else if (requestName.equals("UMEDIA_MEMBER_INFO")) { //会員情報取得
            baseUrl = res.getString(R.string.get_info_member_umedia);
        } else if (requestName.equals("SUZUKI_WORLD_LOGIN")) { //会員ログイン
            baseUrl = res.getString(R.string.member_login_suzuki_world);
        } else if (requestName.equals("SUZUKI_WORLD_MEMBER_INFO")) { //会員情報取得
            baseUrl = res.getString(R.string.get_info_member_suzuki_world);
        } else if (requestName.equals("STAMP_QUANTITY")) { //スタンプ数取得
            baseUrl = URLBASE + AppConfig.getInstance().getStampQuantity();
        } else if (requestName.equals("TokenNew")) { //トークン再取得
            // This is the endpoint onLoadFinished targets when a reply reports a token error.
            baseUrl = URLBASE + AppConfig.getInstance().getTokenNew();
        }

        // Null or empty payloads become "", so the Bundle and requestUri never hold null for this
        // key.
        if (params == null || params.isEmpty() == true) { params = ""; }
        Bundle args = new Bundle();
        args.putString("url", baseUrl);
        // Only IMAGE_REGIST sets useUri, which makes onCreateLoader build the XML upload loader
        // rather than a parameter loader.
        args.putString((useUri == false) ? "params" : "uri", params);
        myactivity.getSupportLoaderManager().initLoader(counter, args, this);
        // All three maps are keyed by the id just passed to initLoader, which is the id
        // onLoadFinished reads from the loader. Incrementing afterwards gives the next request an
        // id not yet used in the LoaderManager.
        this.requestType.put(counter, requestName);
        this.requestParam.put(counter, extra);
        this.requestUri.put(counter, params);
        counter++;
    }

    /**
     * レスポンスを受け取るコールバックを設定します。
     * @param callback コールバック
     */
    public void setCallback(ResultCallback callback) {
        // One callback per instance receives every reply; setting another replaces it, including
        // for requests already in flight.
        this.callback = callback;
    }

}
