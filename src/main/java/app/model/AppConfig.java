/*
 * Holds one shared set of settings parsed from the JSON text returned by CryptoUtil.loadData, and
 * answers every lookup from that parsed tree. init(context) must run before getInstance, which
 * returns the shared object; until then getInstance returns null. Each getter reads one key from a
 * named section: API, APP_BASE, URL_GET_POINT_UNIVA, CONTAINER_SETTING, ZUTTORIDE, GOOGLE or
 * ECHOSS. A missing section or key is caught as JSONException and turned into a fallback. The
 * fallback is "" for most strings, null for APP_BASE strings, 0 for the container number and false
 * for the analytics flag. The short methods near the end only delegate to earlier getters, so they
 * share those fallbacks.
 */
package app.model;

import android.content.Context;

import java.io.IOException;

import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.CryptoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ設定値保持
 */
public class AppConfig {
    // インスタンス
    private static AppConfig instance = null;
    /**
     * Empty if loadConfig failed on first load, so every getter returns its fallback.
     */
    private JSONObject config;

    /*
     * インスタンス初期化
     */
    static public void init(Context context) {
        // Only the first call does any work; later calls return at once whatever context they
        // pass, and leave the loaded config as it is.
        if (instance == null) {
            // Assigned before loadConfig runs, so a failed load still leaves a non-null instance
            // with an empty config. A second init will not retry the load.
            instance = new AppConfig();
            instance.loadConfig(context);
        }
    }

    /*
     * インスタンス取得
     */
    static public AppConfig getInstance() {
        // Returns null until init has run, so calling a getter through this result before init
        // throws NullPointerException.
        return instance;
    }

    /*
     * クーポン使用
     */
    public String getCouponUseRequest() {
        // getJSONObject throws JSONException when the API section is absent or is not an object,
        // and getString throws when the key is absent; both cases land in the catch below. For
        // example, a config of {"API":{}} yields "".
        try {
            return config.getJSONObject("API").getString("coupon_use_request");
        } catch (JSONException e) {
            // The API getters fall back to "", never null, so a missing setting looks the same as
            // one set to an empty string; test isEmpty to detect it.
            return "";
        }
    }

    /*
     * 共通データダウンロード設定値取得
     */
    public String getDownloadCommon() {
        try {
            // getString on Android's org.json coerces non-string values, so
            // {"API":{"download_common":5}} returns "5" rather than the fallback.
            return config.getJSONObject("API").getString("download_common");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getDownloadLanguage() {
        try {
            return config.getJSONObject("API").getString("download_laguage");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getDownloadTemplateUpdate() {
        try {
            return config.getJSONObject("API").getString("download_template_update");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * お気に入り設定値取得
     */
    public String getFavoriteRequest() {
        try {
            return config.getJSONObject("API").getString("favorite_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * お気に入り削除設定値取得
     */
    public String getFavoriteDeleteRequest() {
        try {
            return config.getJSONObject("API").getString("favorite_delete_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * お気に入り登録設定値取得
     */
    public String getFavoriteRegistRequest() {
        try {
            return config.getJSONObject("API").getString("favorite_regist_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * フューチャーペイ設定値取得
     */
    public String getSolvarenApi() {
        try {
            // This key and solvaren_api_regist below are read from the same API section as the
            // other endpoints.
            return config.getJSONObject("API").getString("solvaren_api");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * フューチャーペイ登録設定値取得
     */
    public String getSolvarenApiRegist() {
        try {
            return config.getJSONObject("API").getString("solvaren_api_regist");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 言語情報取得
     */
    public String getLanguageApi() {
        try {
            // The JSON key carries a get_ prefix that the method name drops, so the data must use
            // get_language exactly.
            return config.getJSONObject("API").getString("get_language");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ポイント取得
     */
    public String getPointApi() {
        try {
            // The key is get_point, with the get_ prefix; a plain "point" key would not be found
            // and would give "".
            return config.getJSONObject("API").getString("get_point");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ユーザーID取得
     */
    public String getUserId() {
        try {
            // APP_BASE getters return null on failure, unlike the API getters. A caller that calls
            // methods on the result must null-check it first.
            return config.getJSONObject("APP_BASE").getString("user_id");
        } catch (JSONException e) {
            return null;
        }
    }

    /*
     * 投稿画像登録設定値取得
     */
    public String getImageRegist() {
        try {
            return config.getJSONObject("API").getString("image_regist");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 投稿画像取得設定値取得
     */
    public String getImageRequest() {
        try {
            return config.getJSONObject("API").getString("image_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * メニュー情報取得
     */
    public String getMenuRequest() {
        try {
            return config.getJSONObject("API").getString("menu_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * DB設定値取得
     */
    public String getNewDbUrl() {
        try {
            return config.getJSONObject("API").getString("new_db_url");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * お知らせ既読設定値取得
     */
    public String getNewsReadRequest() {
        try {
            return config.getJSONObject("API").getString("news_read_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * お知らせ取得設定値取得
     */
    public String getNewsRequest() {
        try {
            return config.getJSONObject("API").getString("news_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ユーザーパスワード取得
     */
    public String getUserPass() {
        try {
            // Same APP_BASE section and null fallback as getUserId; getAuthPassword delegates
            // here.
            return config.getJSONObject("APP_BASE").getString("user_pass");
        } catch (JSONException e) {
            return null;
        }
    }

    /*
     * プリファレンスキー取得
     */
    public String getPrefKey() {
        try {
            // getPrefsPrefix returns this same value, so both yield null when APP_BASE or pref_key
            // is missing.
            return config.getJSONObject("APP_BASE").getString("pref_key");
        } catch (JSONException e) {
            return null;
        }
    }

    /*
     * QRコードチェック実行設定値取得
     */
    public String getQrcodeCheck() {
        try {
            return config.getJSONObject("API").getString("qrcode_check");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 予約作成設定値取得
     */
    public String getReserveAddRequest() {
        try {
            return config.getJSONObject("API").getString("reserve_add_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 予約履歴取得設定値取得
     */
    public String getReserveRequest() {
        try {
            return config.getJSONObject("API").getString("reserve_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * DL再実行設定値取得
     */
    public String getRetryDownload() {
        try {
            // The key in the data is get_retry_download, with a get_ prefix that the method name
            // does not carry.
            return config.getJSONObject("API").getString("get_retry_download");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * アプリ情報検索設定値取得
     */
    public String getSearchAppOmise() {
        try {
            return config.getJSONObject("API").getString("search_app_omise");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 設定情報読込
     */
    public void loadConfig(Context context) {
        try {
            // Runs before decryption. Any IOException it throws skips the parse, leaving config
            // empty on first load.
            CommonMethod.readAssetText(context, "data", "data.dat");
            // The text to parse comes only from this call's return value. The JSONObject
            // constructor on the next line throws JSONException for text that is not a JSON
            // object, for example "[1,2]" or "".
            String json = CryptoUtil.loadData(context);

            // config is set only when parsing succeeds. On any IOException or JSONException it
            // keeps its previous value, or is set empty on first load.
            config = new JSONObject(json);
        } catch (IOException | JSONException e) {
            if (config == null) {
                config = new JSONObject();
            }
        }
    }

    /*
     * 店舗情報取得
     */
    public String getShopInfoRequest() {
        try {
            return config.getJSONObject("API").getString("shop_info_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 店舗一覧情報取得
     */
    public String getAppsRequest() {
        try {
            return config.getJSONObject("API").getString("apps_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * スタンプ設定値取得
     */
    public String getStampAddRequest() {
        try {
            return config.getJSONObject("API").getString("stamp_add_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 基本設定値取得
     */
    public String getBaseUrl() {
        try {
            return config.getJSONObject("API").getString("base_url");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * スタンプクーポン取得
     */
    public String getStampCouponRequest() {
        try {
            return config.getJSONObject("API").getString("stamp_coupon_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 基本設定値取得
     */
    public String getBasisRequest() {
        try {
            return config.getJSONObject("API").getString("basis_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * スタンプ必要数
     */
    public String getStampQuantity() {
        try {
            // The value comes back as a String even when the JSON holds a number: 10 is returned
            // as "10", so callers that need a count must parse it. A missing key gives "", which
            // Integer.parseInt would reject.
            return config.getJSONObject("API").getString("stamp_quantity");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ビーコン設定値取得
     */
    public String getBeaconRequest() {
        try {
            return config.getJSONObject("API").getString("beacon_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * スタンプ取得
     */
    public String getStampRequest() {
        try {
            return config.getJSONObject("API").getString("stamp_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ビーコン広告取得
     */
    public String getBeaconAdRequest() {
        try {
            return config.getJSONObject("API").getString("beacon_ad_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * テーマ設定値取得
     */
    public String getThemeId() {
        try {
            // The key is get_theme_id, with the get_ prefix, in the API section.
            return config.getJSONObject("API").getString("get_theme_id");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ビーコンお知らせ取得
     */
    public String getBeaconNoticeRequest() {
        try {
            return config.getJSONObject("API").getString("beacon_notice_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * チケット取得
     */
    public String getTicketRequest() {
        try {
            return config.getJSONObject("API").getString("ticket_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ＣＴＣ金額
     */
    public String getCtcAmount() {
        try {
            // As with stamp_quantity, a numeric JSON value is coerced to its string form here, and
            // a missing key gives "".
            return config.getJSONObject("API").getString("ctc_amount");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * チケット既読設定値取得
     */
    public String getTicketReadRequest() {
        try {
            return config.getJSONObject("API").getString("ticket_read_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ＣＴＣ基本
     */
    public String getCtcBase() {
        try {
            return config.getJSONObject("API").getString("ctc_base");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * タイムライン設定値取得
     */
    public String getTimelineAddRequest() {
        try {
            return config.getJSONObject("API").getString("timeline_add_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * デバイス認証
     */
    public String getCtcDeviceAuth() {
        try {
            return config.getJSONObject("API").getString("ctc_device_auth");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * タイムライン取得
     */
    public String getTimelineRequest() {
        try {
            return config.getJSONObject("API").getString("timeline_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ＣＴＣパスワード忘れ
     */
    public String getCtcForgetPassword() {
        try {
            return config.getJSONObject("API").getString("ctc_forget_password");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * トケン取得
     */
    public String getTokenNew() {
        try {
            return config.getJSONObject("API").getString("token_new");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ＣＴＣカード連携
     */
    public String getCtcLinksCard() {
        try {
            return config.getJSONObject("API").getString("ctc_links_card");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * トラッキング
     */
    public String getTrackingUrl() {
        try {
            return config.getJSONObject("API").getString("tracking_url");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ＣＴＣニュース
     */
    public String getCtcLinksNews() {
        try {
            return config.getJSONObject("API").getString("ctc_links_news");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 多言語化
     */
    public String getUpdateLanguage() {
        try {
            return config.getJSONObject("API").getString("update_language");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 会員認証
     */
    public String getCtcMembersAuth() {
        try {
            return config.getJSONObject("API").getString("ctc_members_auth");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ポイント取得ＵＲＬ
     */
    public String getUrlGetPoint() {
        try {
            // URL_GET_POINT_UNIVA is a separate top-level section. A missing section or key gives
            // "", not the null that APP_BASE lookups return.
            return config.getJSONObject("URL_GET_POINT_UNIVA").getString("url_get_point");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ＣＴＣリクエストコード
     */
    public String getCtcRequestCode() {
        try {
            return config.getJSONObject("API").getString("ctc_request_code");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ストアＵＲＬ
     */
    public String getUrlStoreUniva() {
        try {
            return config.getJSONObject("URL_GET_POINT_UNIVA").getString("url_store_univa");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * Ｅファインズ
     */
    public String getCtcEfiendsRegist() {
        try {
            return config.getJSONObject("API").getString("ctc_efiends_regist");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ユーザーログインＵＲＬ
     */
    public String getUrlUserLogin() {
        try {
            return config.getJSONObject("URL_GET_POINT_UNIVA").getString("url_user_login");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * クライアントＩＤ
     */
    public String getClientIdUniva() {
        try {
            return config.getJSONObject("URL_GET_POINT_UNIVA").getString("client_id_univa");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ユーザ状態
     */
    public String getUserCheckRequest() {
        try {
            return config.getJSONObject("API").getString("user_check_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 設定値取得
     */
    public String getConfigBase() {
        try {
            return config.getJSONObject("API").getString("config_base");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ユーザ登録ＵＲＬ
     */
    public String getUserRegistUrl() {
        try {
            return config.getJSONObject("API").getString("user_regist_url");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 設定値ＩＶ
     */
    public String getConfigIv() {
        try {
            // CONTAINER_SETTING holds config_iv, config_key, container and container_app_id. Each
            // string one falls back to "" when the section is missing.
            return config.getJSONObject("CONTAINER_SETTING").getString("config_iv");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ユーザ情報取得
     */
    public String getUserRequest() {
        try {
            return config.getJSONObject("API").getString("user_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 設定値キー
     */
    public String getConfigKey() {
        try {
            // Falls back to "" like config_iv, so a caller cannot tell an absent key from an empty
            // one without checking the raw section.
            return config.getJSONObject("CONTAINER_SETTING").getString("config_key");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ユーザ情報未読件数取得
     */
    public String getUserUnread() {
        try {
            return config.getJSONObject("API").getString("user_unread");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * コンテナ
     */
    public int getContainer() {
        try {
            // getInt coerces numeric values: the string "2" gives 2, and 2.7 is truncated to 2. A
            // non-numeric value such as "yes" throws JSONException and falls to 0.
            return config.getJSONObject("CONTAINER_SETTING").getInt("container");
        } catch (JSONException e) {
            // 0 is also a value the data could hold, so a missing container setting cannot be told
            // apart from one set to 0; getCombinedApp returns the same value.
            return 0;
        }
    }

    /*
     * ユーザ情報変更設定値取得
     */
    public String getUserUpdateRequest() {
        try {
            return config.getJSONObject("API").getString("user_update_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * コンテナアプリＩＤ
     */
    public String getContainerAppId() {
        // getAppId delegates here, so the app id also comes from CONTAINER_SETTING and falls back
        // to "".
        try {
            return config.getJSONObject("CONTAINER_SETTING").getString("container_app_id");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * バージョンアップ確認
     */
    public String getVersionUpdate() {
        try {
            // The key is get_version_update, with the get_ prefix that the method name keeps as
            // "get".
            return config.getJSONObject("API").getString("get_version_update");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * クーポン追加設定値取得
     */
    public String getCouponAddRequest() {
        try {
            return config.getJSONObject("API").getString("coupon_add_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 圧縮ファイルパスワード取得
     */
    public String getZipPassword() {
        // zip_password is read from APP_BASE and shares that section's null fallback.
        try {
            return config.getJSONObject("APP_BASE").getString("zip_password");
        } catch (JSONException e) {
            return null;
        }
    }

    /*
     * クーポン情報取得
     */
    public String getCouponBaseRequest() {
        try {
            return config.getJSONObject("API").getString("coupon_base_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ズットライドユーザーＩＤ
     */
    public String getZuttorideUserId() {
        try {
            // The ZUTTORIDE credentials fall back to "", while the APP_BASE credentials fall back
            // to null. getBasicAuthUser and getAuthUserId therefore fail differently when their
            // data is missing.
            return config.getJSONObject("ZUTTORIDE").getString("zuttoride_user_id");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * クーポンリスト取得
     */
    public String getCouponRequest() {
        try {
            return config.getJSONObject("API").getString("coupon_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * ズットライドユーザーパス
     */
    public String getZuttorideUserPass() {
        try {
            // getBasicAuthPassword delegates here and returns "" when the ZUTTORIDE section or key
            // is absent.
            return config.getJSONObject("ZUTTORIDE").getString("zuttoride_user_pass");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * クーポンスクラッチ
     */
    public String getCouponScratchRequest() {
        try {
            return config.getJSONObject("API").getString("coupon_scratch_request");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * Google アナリティクスオプト設定取得
     */
    public Boolean getAnalyticsOpt() {
        // getBoolean accepts JSON true or false and the strings "true" or "false" in any case;
        // anything else throws JSONException. The key is read exactly as spelled here, in the
        // GOOGLE section.
        try {
            return config.getJSONObject("GOOGLE").getBoolean("ANALITICS_OPT");
        } catch (JSONException e) {
            // The false literal is autoboxed, so this boxed Boolean getter never returns null and
            // is safe to unbox.
            return false;
        }
    }

    /*
     * 画像サーバURL
     */
    public String getServerUrl() {
        try {
            // server_url and image_path are separate API keys. This getter does not join them, so
            // any joining, and the handling of "" for either one, is left to the caller.
            return config.getJSONObject("API").getString("server_url");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 画像取得パス
     */
    public String getImagePath() {
        try {
            return config.getJSONObject("API").getString("image_path");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * 画像保存フォルダ名
     */
    public String getImageDirName() {
        try {
            // Another APP_BASE lookup, so a missing image_dir_name gives null rather than "".
            return config.getJSONObject("APP_BASE").getString("image_dir_name");
        } catch (JSONException e) {
            return null;
        }
    }

    /*
     * ポイント交換URL
     */
    public String getPointExchangeUrl() {
        try {
            // The JSON key is url_point_exchange, whose word order differs from the method name,
            // in the URL_GET_POINT_UNIVA section.
            return config.getJSONObject("URL_GET_POINT_UNIVA").getString("url_point_exchange");
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * アプリID (the container app's id)
     */
    public String getAppId() {
        // This adds no lookup of its own: it returns container_app_id from CONTAINER_SETTING, or
        // "" when that is missing.
        return getContainerAppId();
    }

    /*
     * プリファレンス接頭辞 (the preference key)
     */
    public String getPrefsPrefix() {
        // It inherits getPrefKey's null fallback from the APP_BASE section.
        return getPrefKey();
    }

    /*
     * 統合アプリ (the container setting)
     */
    public int getCombinedApp() {
        // It returns getContainer's int, including its 0 fallback.
        return getContainer();
    }

    /*
     * WebView Basic認証 (the ZUTTORIDE credentials)
     */
    public String getBasicAuthUser() {
        // Returns zuttoride_user_id from the ZUTTORIDE section, which falls back to "" when
        // absent.
        return getZuttorideUserId();
    }

    public String getBasicAuthPassword() {
        // Returns zuttoride_user_pass, with the same "" fallback as the user.
        return getZuttorideUserPass();
    }

    /*
     * WebView Basic認証 (the APP_BASE credentials)
     */
    public String getAuthUserId() {
        // Returns APP_BASE user_id, which falls back to null, unlike getBasicAuthUser.
        return getUserId();
    }

    public String getAuthPassword() {
        // Returns APP_BASE user_pass, which falls back to null when absent.
        return getUserPass();
    }
    /*
     * Echoss stamp SDK: auth and log servers
     */
    public String getEchossAuthUrl() {
        try {
            // The ECHOSS section holds the two server addresses, auth_url and log_url. Each falls
            // back to "" when the section or key is missing.
            return config.getJSONObject("ECHOSS").getString("auth_url");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getEchossLogUrl() {
        try {
            // Reads log_url from the same ECHOSS section as auth_url above; the same "" fallback
            // applies.
            return config.getJSONObject("ECHOSS").getString("log_url");
        } catch (JSONException e) {
            return "";
        }
    }
}
