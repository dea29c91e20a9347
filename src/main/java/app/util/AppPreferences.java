/*
 * Keeps the app's settings in Android SharedPreferences and hands out one shared instance through
 * getInstance. The constructor opens two private preference files, and the accessors read and
 * write the second one. Each accessor uses either a fixed key, or a key prefix joined to an index
 * string so that one value of a kind is kept per index. For example, "ThemeColor" + "7" gives the
 * key "ThemeColor7". Getters return a fixed default when a key is absent. Setters save with
 * commit(), which writes to disk before returning, or with apply(), which updates memory at once
 * and writes in the background.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * After the first getInstance call, the same object serves every caller in the process. Its fields
 * hold the open preference files and an in-memory copy of the device token.
 */
public class AppPreferences {
    /**
     * The geo permission getter and setter join this prefix to the index, so index "4" gives the
     * key "geo_permission_4".
     */
    final String geoPermissionPrefix = "geo_permission_";
    /**
     * Set by the first getInstance call and not replaced afterwards.
     */
    private static AppPreferences instance;
    private SharedPreferences prefs;
    private SharedPreferences prefsSecondary;
    private String prefsName = "screenmanager_play";
    /**
     * Name of the file behind prefsSecondary, where the values below are kept; under another name,
     * earlier saved values would no longer be found.
     */
    private String prefsNameSecondary = "screenmanager_play1";
    private Context context;
    /**
     * Copy of the last token passed to setDeviceFcm. It starts as "", lives only as long as the
     * process, and clearAll leaves it untouched.
     */
    private String deviceFcmCache = "";

    /**
     * Opens both files in MODE_PRIVATE, which keeps them readable only by this app, and keeps the
     * given context.
     */
    private AppPreferences(Context ctx) {
        prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsSecondary = ctx.getSharedPreferences(prefsNameSecondary, Context.MODE_PRIVATE);
        context = ctx;
    }

    /**
     * Creates the instance from the first context passed in. Later calls return that same object
     * and ignore their ctx argument.
     */
    public static AppPreferences getInstance(Context ctx) {

        if (instance == null) {
            instance = new AppPreferences(ctx);
        }

        return instance;
    }

    public void setUserMycar(String userMycar) {
        // Saved with apply(), so getUserMycar on this instance sees the new value at once, even
        // before the disk write ends.
        prefsSecondary.edit().putString("USER_MYCAR", userMycar).apply();
    }
    public String getUserMycar() {
        // Falls back to "{}" when nothing is stored, not to the "" that most getters here return.
        return prefsSecondary.getString("USER_MYCAR", "{}");
    }

    public String getVersionCsvOmiseSearch() {
        return prefsSecondary.getString("VERSION_CSV_OMISE_SEARCH", "");
    }

    public void setVersionCsvOmiseSearch(String version) {
        prefsSecondary.edit().putString("VERSION_CSV_OMISE_SEARCH", version).commit();
    }

    public String getBikeMarketToken(String index) {
        return prefsSecondary.getString("ZuttorideMarketToken" + index, "");
    }

    public void setBikeMarketToken(String index, String value) {
        // The index is appended with no separator, so each index string keeps its own token; index
        // "3" gives a key ending in 3.
        prefsSecondary.edit().putString("ZuttorideMarketToken" + index, value).commit();
    }

    public String getBikeMarketHiddenBikes() {
        return prefsSecondary.getString("ZUTTORIDE_MARKET_HIDE_BIKE", "");
    }

    public void setBikeMarketHiddenBikes(String hideBikes) {
        prefsSecondary.edit().putString("ZUTTORIDE_MARKET_HIDE_BIKE", hideBikes).apply();
    }

    public String getBikeServiceTitle() {
        return prefsSecondary.getString("ZuttorideTtitle", "");
    }

    public void setBikeServiceTitle(String title) {
        prefsSecondary.edit().putString("ZuttorideTtitle", title).commit();
    }

    public String getEncodeHeaderImg(String index) {
        return prefsSecondary.getString("encode_header_img" + index, "");
    }

    public void setEncodeHeaderImg(String index, String encode) {
        prefsSecondary.edit().putString("encode_header_img" + index, encode).commit();
    }

    public String getVersionThemeApp(String index) {
        // An absent entry reads as "1.0", while getVersionThemeServer falls back to "". Before any
        // value is saved for an index, the two strings are therefore not equal.
        return prefsSecondary.getString("version_theme_app" + index, "1.0");
    }

    public void setVersionThemeApp(String index, String version) {
        prefsSecondary.edit().putString("version_theme_app" + index, version).commit();
    }

    public String getVersionThemeServer(String index) {
        return prefsSecondary.getString("version_theme_server" + index, "");
    }

    public void setVersionThemeServer(String index, String version) {
        prefsSecondary.edit().putString("version_theme_server" + index, version).commit();
    }

    public int getVersionAppLocal() {
        // Defaults to 0 when no version has been saved.
        return prefsSecondary.getInt("version_app_local", 0);
    }

    public void setVersionAppLocal(int version) {
        prefsSecondary.edit().putInt("version_app_local", version).commit();
    }

    public String getVersionApp(String index) {
        // Like the theme version, an absent entry reads as "1.0", while getVersionServer gives ""
        // for the same index.
        return prefsSecondary.getString("version_app" + index, "1.0");
    }

    public void setVersionApp(String index, String version) {
        prefsSecondary.edit().putString("version_app" + index, version).commit();
    }

    public String getFavouriteMemberShop() {
        return prefsSecondary.getString("FavouriteMemberShop", "");
    }

    public void setFavouriteMemberShop(String favouriteMemberShop) {
        prefsSecondary.edit().putString("FavouriteMemberShop", favouriteMemberShop).commit();
    }

    public String getVersionServer(String index) {
        return prefsSecondary.getString("version_server" + index, "");
    }

    public void setVersionServer(String index, String version) {
        prefsSecondary.edit().putString("version_server" + index, version).commit();
    }

    public String getUrlTemplateCommon() {
        return prefsSecondary.getString("urlTemplateCommon", "");
    }

    public void setUrlTemplateCommon(String urlTemplateCommon) {
        prefsSecondary.edit().putString("urlTemplateCommon", urlTemplateCommon).commit();
    }

    public String getUrlCommonCommon() {
        return prefsSecondary.getString("urlCommonCommon", "");
    }

    public void setUrlCommonCommon(String urlCommonCommon) {
        prefsSecondary.edit().putString("urlCommonCommon", urlCommonCommon).commit();
    }

    public String getImageOmise() {
        return prefsSecondary.getString("Image_Omise", "");
    }

    public void setImageOmise(String imageOmise) {
        prefsSecondary.edit().putString("Image_Omise", imageOmise).commit();
    }

    public String getImageUpload() {
        return prefsSecondary.getString("ImageUpload", "");
    }

    public void setImageUpload(String imageUpload) {
        prefsSecondary.edit().putString("ImageUpload", imageUpload).commit();
    }

    public String getUrlTemplate() {
        return prefsSecondary.getString("urlTemplate", "");
    }

    public void setUrlTemplate(String urlTemplate) {
        prefsSecondary.edit().putString("urlTemplate", urlTemplate).commit();
    }

    public String getNavigationIconPath() {
        return prefsSecondary.getString("navigationIconPath", "");
    }

    public void setNavigationIconPath(String path) {
        prefsSecondary.edit().putString("navigationIconPath", path).commit();
    }

    public String getDrawerImagePath() {
        return prefsSecondary.getString("drawerImagePath", "");
    }

    public void setDrawerImagePath(String path) {
        prefsSecondary.edit().putString("drawerImagePath", path).commit();
    }

    public String getNavigationImagePath() {
        return prefsSecondary.getString("navigationImagePath", "");
    }

    public void setNavigationImagePath(String path) {
        prefsSecondary.edit().putString("navigationImagePath", path).commit();
    }

    /** The badge key stored for an app; "" turns the drawer badges off. */
    public String getBadgeKey(String index) {
        return prefsSecondary.getString("BadgeKey" + index, "");
    }

    public void setBadgeKey(String index, String key) {
        prefsSecondary.edit().putString("BadgeKey" + index, key).commit();
    }

    public String getTemplateRootPath() {
        return prefsSecondary.getString("templateRootPath", "");
    }

    public void setTemplateRootPath(String path) {
        prefsSecondary.edit().putString("templateRootPath", path).commit();
    }

    public String getTimeZone() {
        return prefsSecondary.getString("TimeZone", "");
    }

    public void setTimeZone(String timeZone) {
        prefsSecondary.edit().putString("TimeZone", timeZone).apply();
    }

    public void setUrlFolder(String urlFolder) {
        prefsSecondary.edit().putString("urlFolder", urlFolder).commit();
    }

    /**
     * Several aliases below, getImageDir, getAssetPath and getImagePath, forward here, so they all
     * read this one entry.
     */
    public String getUrlCommon() {
        return prefsSecondary.getString("urlCommon", "");
    }

    // A value kept under a key of its own (the Fenledex member id "fenledex_id_" + app id)
    public String getString(String key) {
        // Reads whatever key the caller builds and returns "" when it is absent. Fixed-key entries
        // live in the same file, so a caller key equal to one of them reads that entry.
        return prefsSecondary.getString(key, "");
    }

    /**
     * Saves with apply(). The raw-key store methods further down do the same, some of them with
     * commit().
     */
    public void putString(String key, String value) {
        prefsSecondary.edit().putString(key, value).apply();
    }

    // The same folders under the names of the shop-app, coupon and CTC screens
    public String getImageDir() { return getUrlCommon(); }
    /**
     * Forwards to getUrlCommon, so it returns exactly what getImageDir returns.
     */
    public String getAssetPath() { return getUrlCommon(); }
    /**
     * These two read the urlCommonCommon entry, which is a separate key from the urlCommon entry
     * the two aliases above read.
     */
    public String getImageDirectory() { return getUrlCommonCommon(); }
    public String getCommonImageDir() { return getUrlCommonCommon(); }
    // The app's content folder of the guide pages
    public String getContentPath() { return getUrlTemplate(); }

    public void setUrlCommon(String url) {
        // Saved with commit(). Every alias of getUrlCommon sees the new value on its next call.
        prefsSecondary.edit().putString("urlCommon", url).commit();
    }

    /**
     * Returns the stored token when it is non-empty; otherwise it returns deviceFcmCache. Example:
     * setDeviceFcm("abc") followed by clearAll() removes the file entry, yet this still returns
     * "abc" until the process ends. If nothing was ever set, it returns "".
     */
    public String getDeviceFcm() {
        if (prefsSecondary.getString("Device_FCM", "").equals("")) {
            return deviceFcmCache;
        } else {
            return prefsSecondary.getString("Device_FCM", "");
        }
    }

    public void setDeviceFcm(String token) {
        // The file is written first and the cache second, so both hold the token by the time this
        // returns.
        prefsSecondary.edit().putString("Device_FCM", token).commit();
        deviceFcmCache = token;
    }

    public void setDeviceIdFcm(String deviceId) {
        prefsSecondary.edit().putString("DeviceId_FCM", deviceId).apply();
    }


    public String getArrayShop() {
        return prefsSecondary.getString("Array_Shop", "");
    }

    public void setArrayShop(String shops) {
        prefsSecondary.edit().putString("Array_Shop", shops).commit();
    }

    public String getArrayUser() {
        return prefsSecondary.getString("Array_User", "");
    }

    public void setArrayUser(String users) {
        prefsSecondary.edit().putString("Array_User", users).commit();
    }

    public String getGeoPermission(String index) {
        // Example: index "12" reads "geo_permission_12" and gives "" when no permission has been
        // saved.
        return prefsSecondary.getString(geoPermissionPrefix +  index, "");
    }

    public void setGeoPermission(String index, String permission) {
        prefsSecondary.edit().putString(geoPermissionPrefix + index, permission).commit();
    }

    public void setAppNameOfuro(String appName) {
        prefsSecondary.edit().putString("AppNameOfuro", appName).commit();
    }

    public String getAppNameOfuro() {
        return prefsSecondary.getString("AppNameOfuro", "");
    }

    public boolean isOnPush(int threadId) {
        // Keyed by the integer thread id, so thread 12 uses "OnPush12". An absent entry reads as
        // false.
        return prefsSecondary.getBoolean("OnPush" + threadId, false);
    }

    public void setOnPush(int threadId, boolean isFlag) {
        prefsSecondary.edit().putBoolean("OnPush" + threadId, isFlag).commit();
    }

    public boolean isStartActivitySuccess() {
        return prefsSecondary.getBoolean("StartActivitySuccess", false);
    }

    public void setStartActivitySuccess(boolean isFlag) {
        prefsSecondary.edit().putBoolean("StartActivitySuccess", isFlag).commit();
    }

    public int getNumberRetry(String index) {
        // Gives 3 for an index that was never set. Any stored value, 0 included, replaces that
        // default.
        return prefsSecondary.getInt("number_retry" + index, 3);
    }

    public void setNumberRetry(String index, int numberRetry) {
        prefsSecondary.edit().putInt("number_retry" + index, numberRetry).commit();
    }

    public void setRetryMessage(String index, String message) {
        prefsSecondary.edit().putString("retry_message" + index, message).commit();
    }

    public String getFuelTutorialEnd(String index) {
        // This getter and the TRANSPER_CODE_, APP_ID_, APP_USER_LOGIN_ and APP_TOKEN_ ones put an
        // underscore before the index. Their setters all save with apply().
        return prefsSecondary.getString("TELTALOR_TUTORIAL_END_" + index, "");
    }

    public void setFuelTutorialEnd(String index, String data) {
        prefsSecondary.edit().putString("TELTALOR_TUTORIAL_END_" + index, data).apply();
    }

    public String getTransperCode(String index) {
        return prefsSecondary.getString("TRANSPER_CODE_" + index, "");
    }

    public void setTransperCode(String index, String data) {
        prefsSecondary.edit().putString("TRANSPER_CODE_" + index, data).apply();
    }

    public String getAppId(String index) {
        return prefsSecondary.getString("APP_ID_" + index, "");
    }

    public void setAppId(String index, String data) {
        prefsSecondary.edit().putString("APP_ID_" + index, data).apply();
    }

    public boolean isAppUserLogin(String index) {
        return prefsSecondary.getBoolean("APP_USER_LOGIN_" + index, false);
    }

    public void setAppUserLogin(String index, boolean data) {
        prefsSecondary.edit().putBoolean("APP_USER_LOGIN_" + index, data).apply();
    }

    public String getAppToken(String index) {
        return prefsSecondary.getString("APP_TOKEN_" + index, "");
    }

    public void setAppToken(String index, String data) {
        prefsSecondary.edit().putString("APP_TOKEN_" + index, data).apply();
    }

    public String getUserId(String index) {
        return prefsSecondary.getString("UserID" + index, "");
    }

    public void setUserId(String index, String idUser) {
        // Saved with commit(), so the id is on disk before the caller goes on.
        prefsSecondary.edit().putString("UserID" + index, idUser).commit();
    }

    public String getAuthToken(String index) {
        return prefsSecondary.getString("auth_token" + index, "");
    }

    public void setAuthToken(String index, String authToken) {
        prefsSecondary.edit().putString("auth_token" + index, authToken).commit();
    }

    // The web pages' tokens (external site, member page, cart)
    public String getExternalToken(String index) {
        return prefsSecondary.getString("external_token" + index, "");
    }

    public void setMemberToken(String index, String token) {
        prefsSecondary.edit().putString("member_token" + index, token).commit();
    }

    public void setTokenCartPlus(String index, String token) {
        // Writes the same key as setPointCardToken, so either setter replaces the value that
        // getPointCardToken returns for that index.
        prefsSecondary.edit().putString("TokenCartPlus" + index, token).commit();
    }

    public String getThemeColor(String index) {
        return prefsSecondary.getString("ThemeColor" + index, "");
    }

    public void setThemeColor(String index, String themeColor) {
        prefsSecondary.edit().putString("ThemeColor" + index, themeColor).commit();
    }

    public String getThemeName(String index) {
        return prefsSecondary.getString("ThemeName" + index, "");
    }

    public void setThemeName(String index, String themeName) {
        prefsSecondary.edit().putString("ThemeName" + index, themeName).commit();
    }

    public String getThemeId(String index) {
        return prefsSecondary.getString("ThemeID" + index, "");
    }

    public void setThemeId(String index, String themeId) {
        prefsSecondary.edit().putString("ThemeID" + index, themeId).commit();
    }

    public String getShopId(String index) {
        return prefsSecondary.getString("shop_id" + index, "");
    }

    public void setShopId(String index, String shop_id) {
        prefsSecondary.edit().putString("shop_id" + index, shop_id).commit();
    }

    public int getId() {
        // Falls back to 1, not 0, when no id has been saved.
        return prefsSecondary.getInt("id", 1);
    }

    public void setId(int id) {
        prefsSecondary.edit().putInt("id", id).commit();
    }
    
    public String getDrawer(String index) {
        return prefsSecondary.getString("Drawer" + index, "");
    }

    public void setDrawer(String index, String value) {
        prefsSecondary.edit().putString("Drawer" + index, value).commit();
    }

    public boolean isOncePopup() {
        return prefsSecondary.getBoolean("OncePopup", false);
    }

    public void setOncePopup(boolean OncePopup) {
        prefsSecondary.edit().putBoolean("OncePopup", OncePopup).commit();
    }

    public boolean isUpdateOmise() {
        // The only boolean flag here that defaults to true. Callers see true until false is saved.
        return prefsSecondary.getBoolean("IS_UPDATE_OMISE", true);
    }

    public void setUpdateOmise(boolean updateOmise) {
        prefsSecondary.edit().putBoolean("IS_UPDATE_OMISE", updateOmise).apply();
    }

    public boolean isShowPushMessageDialog() {
        return prefsSecondary.getBoolean("IS_SHOW_PUSH_MESSAGE_DIALOG", false);
    }

    public void setShowPushMessageDialog(boolean isShow) {
        prefsSecondary.edit().putBoolean("IS_SHOW_PUSH_MESSAGE_DIALOG", isShow).apply();
    }

    public String getAddress(String index) {
        // Address, Gender, Age and Work all fall back to the string "1" when absent, not to "".
        return prefsSecondary.getString("Address" + index, "1");
    }

    public void setAddress(String index, String address) {
        prefsSecondary.edit().putString("Address" + index, address).commit();
    }

    public String getGender(String index) {
        return prefsSecondary.getString("Gender" + index, "1");
    }

    public void setGender(String index, String gender) {
        prefsSecondary.edit().putString("Gender" + index, gender).commit();
    }

    public String getAge(String index) {
        return prefsSecondary.getString("Age" + index, "1");
    }

    public void setAge(String index, String age) {
        prefsSecondary.edit().putString("Age" + index, age).commit();
    }

    public long getTimeApp(String index) {
        // Read with getLong and a default of 1. If a value of another type is put under the same
        // key, for example through a raw-key string setter, getLong throws ClassCastException.
        return prefsSecondary.getLong("TimeApp" + index, 1);
    }

    public void setTimeApp(String index, long timeApp) {
        prefsSecondary.edit().putLong("TimeApp" + index, timeApp).commit();
    }

    public String getWork(String index) {
        return prefsSecondary.getString("Work" + index, "1");
    }

    public void setWork(String index, String work) {
        prefsSecondary.edit().putString("Work" + index, work).commit();
    }

    public String getEndTime(String index) {
        return prefsSecondary.getString("EndTime" + index, "");
    }

    public void setEndTime(String index, String endTime) {
        prefsSecondary.edit().putString("EndTime" + index, endTime).commit();
    }

    public String getEndTimeCoupon(String index) {
        return prefsSecondary.getString("EndTimeCoupon" + index, "");
    }

    public void setEndTimeCoupon(String index, String endtime) {
        prefsSecondary.edit().putString("EndTimeCoupon" + index, endtime).commit();
    }

    public boolean isPointSystem(String index) {
        // Like the other per-index flags nearby, an absent entry reads as false.
        return prefsSecondary.getBoolean("Point_System" + index, false);
    }

    public void setPointSystem(String index, boolean isPoint) {
        prefsSecondary.edit().putBoolean("Point_System" + index, isPoint).commit();
    }

    public boolean isTicket(String index) {
        return prefsSecondary.getBoolean("Ticket" + index, false);
    }

    public void setTicket(String index, boolean pop) {
        prefsSecondary.edit().putBoolean("Ticket" + index, pop).commit();
    }

    public boolean isSolvaRen(String index) {
        return prefsSecondary.getBoolean("SolvaRen" + index, false);
    }

    public void setSolvaRen(String index, boolean pop) {
        prefsSecondary.edit().putBoolean("SolvaRen" + index, pop).commit();
    }

    public boolean isOpenPop(String index) {
        return prefsSecondary.getBoolean("OpenPOP" + index, false);
    }

    public void setOpenPop(String index, boolean pop) {
        prefsSecondary.edit().putBoolean("OpenPOP" + index, pop).commit();
    }

    public String getTopRightButton(String index) {
        return prefsSecondary.getString("TopRightButton" + index, "");
    }

    public void setTopRightButton(String index, String topRightButton) {
        prefsSecondary.edit().putString("TopRightButton" + index, topRightButton).commit();
    }

    public String getTopCenterButton(String index) {
        return prefsSecondary.getString("TopCenterButton" + index, "");
    }

    public void setTopCenterButton(String index, String topCenterButton) {
        prefsSecondary.edit().putString("TopCenterButton" + index, topCenterButton).commit();
    }

    public String getLanguage(String index) {
        return prefsSecondary.getString("lanugage" + index, "");
    }

    public void setLanguage(String index, String language) {
        prefsSecondary.edit().putString("lanugage" + index, language).commit();
    }

    public String getListSortedDataId() {
        return prefsSecondary.getString("list_sorted_data_id", "");
    }

    public void setListSortedDataId(String sortedDataId) {
        prefsSecondary.edit().putString("list_sorted_data_id", sortedDataId).commit();
    }

    public void setDownloadSuccess(String index, boolean isSuccess) {
        prefsSecondary.edit().putBoolean("DownloadSuccess" + index, isSuccess).commit();
    }

    public boolean isFinishDownload(String index) {
        // A separate entry from the one setDownloadSuccess writes; the two flags are saved and
        // read on their own.
        return prefsSecondary.getBoolean("FinishDownload" + index, false);
    }

    public void setFinishDownload(String index, boolean isSuccess) {
        prefsSecondary.edit().putBoolean("FinishDownload" + index, isSuccess).commit();
    }

    public boolean isRemoveFolder(String index) {
        return prefsSecondary.getBoolean("RemoveFolder" + index, false);
    }

    public void setRemoveFolder(String index, boolean isSuccess) {
        prefsSecondary.edit().putBoolean("RemoveFolder" + index, isSuccess).commit();
    }

    public boolean isReadWritePermisstion() {
        return prefsSecondary.getBoolean("ReadWritePermisstion", false);
    }

    public void setReadWritePermisstion(boolean isAllow) {
        prefsSecondary.edit().putBoolean("ReadWritePermisstion", isAllow).commit();
    }

    public boolean isOpenAppIdOmise() {
        return prefsSecondary.getBoolean("setOpenAppIDOmise", false);
    }

    public void setOpenAppIdOmise(boolean isOpen) {
        prefsSecondary.edit().putBoolean("setOpenAppIDOmise", isOpen).commit();
    }

    public String getNewsId(String index) {
        // When nothing is stored, this returns the four-letter string "null", not a null
        // reference. The TicketID, NotificationID, TimelineID and CouponID getters do the same, so
        // a null check does not detect a missing id.
        return prefsSecondary.getString("NewsID" + index, "null");
    }

    public void setNewsId(String index, String notifiId) {
        prefsSecondary.edit().putString("NewsID" + index, notifiId).commit();
    }

    public String getTicketId(String index) {
        return prefsSecondary.getString("TicketID" + index, "null");
    }

    public void setTicketId(String index, String ticketid) {
        prefsSecondary.edit().putString("TicketID" + index, ticketid).commit();
    }

    public String getNotificationId(String index) {
        return prefsSecondary.getString("NotificationID" + index, "null");
    }

    public void setNotificationId(String index, String notifiId) {
        prefsSecondary.edit().putString("NotificationID" + index, notifiId).commit();
    }

    public String getTimelineId(String index) {
        return prefsSecondary.getString("TimelineID" + index, "null");
    }

    public void setTimelineId(String index, String notifiId) {
        prefsSecondary.edit().putString("TimelineID" + index, notifiId).commit();
    }

    public int getPageId(String index) {
        // Int entry with a default of 0.
        return prefsSecondary.getInt("PageID" + index, 0);
    }

    public void setPageId(String index, int pageId) {
        prefsSecondary.edit().putInt("PageID" + index, pageId).commit();
    }

    public String getCouponId(String index) {
        return prefsSecondary.getString("CouponID" + index, "null");
    }

    public void setCouponId(String index, String couponId) {
        prefsSecondary.edit().putString("CouponID" + index, couponId).commit();
    }

    public String getCardNumber(String index) {
        // Also read through getCardNumber1, so both return the same value for an index.
        return prefsSecondary.getString("CardNumber" + index, "");
    }

    public void setCardNumber(String index, String idUser) {
        prefsSecondary.edit().putString("CardNumber" + index, idUser).commit();
    }

    // The member screens read the same folders, numbers and favourite shops under these names,
    // and keep the member's interest / dislike choices per app
    public String getImagePath() { return getUrlCommon(); }
    public String getCommonImagePath() { return getUrlCommonCommon(); }
    /**
     * These two forward to the plain card number methods. The numbered getters below, from 2 to 4,
     * use keys of their own.
     */
    public String getCardNumber1(String index) { return getCardNumber(index); }
    public void setCardNumber1(String index, String number) { setCardNumber(index, number); }
    /**
     * Returns the shop_id entry for the index, the same value getShopId gives.
     */
    public String getFavoriteShopIds(String index) { return getShopId(index); }

    public String getInterest(String index) {
        return prefsSecondary.getString("Interest" + index, "");
    }

    public void setInterest(String index, String interest) {
        prefsSecondary.edit().putString("Interest" + index, interest).commit();
    }

    public String getDislike(String index) {
        return prefsSecondary.getString("Dislike" + index, "");
    }

    public void setDislike(String index, String dislike) {
        prefsSecondary.edit().putString("Dislike" + index, dislike).commit();
    }

    public String getCardNumber2(String index) {
        return prefsSecondary.getString("CardNumber2" + index, "");
    }

    public void setCardNumber2(String index, String number2) {
        prefsSecondary.edit().putString("CardNumber2" + index, number2).commit();
    }

    public String getCardNumber3(String index) {
        return prefsSecondary.getString("CardNumber3" + index, "");
    }

    public void setCardNumber3(String index, String number3) {
        prefsSecondary.edit().putString("CardNumber3" + index, number3).commit();
    }

    public String getCardNumber4(String index) {
        return prefsSecondary.getString("CardNumber4" + index, "");
    }

    public void setCardNumber4(String index, String number4) {
        prefsSecondary.edit().putString("CardNumber4" + index, number4).commit();
    }

    public String getBikeServiceData() {
        return prefsSecondary.getString("DataZuttoride", "");
    }

    public void setBikeServiceData(String data) {
        prefsSecondary.edit().putString("DataZuttoride", data).commit();
    }

    public String getPointCardToken(String index) {
        // Reads the key that setPointCardToken, setTokenCartPlus and removePointCardToken all
        // share.
        return prefsSecondary.getString("TokenCartPlus" + index, "");
    }

    public void setPointCardToken(String index, String token) {
        prefsSecondary.edit().putString("TokenCartPlus" + index, token).commit();
    }

    public void removePointCardToken(String index) {
        // Removes the entry with apply(), so a following getPointCardToken on this instance
        // already returns "".
        prefsSecondary.edit().remove("TokenCartPlus" + index).apply();
    }

    public String getShopPointToken(String index) {
        return prefsSecondary.getString("TokenUniva" + index, "");
    }

    public void setShopPointToken(String index, String token) {
        prefsSecondary.edit().putString("TokenUniva" + index, token).commit();
    }

    public String getBikeServiceToken(String index) {
        return prefsSecondary.getString("ZuttorideToken" + index, "");
    }

    public void setBikeServiceToken(String index, String bikeServiceToken) {
        prefsSecondary.edit().putString("ZuttorideToken" + index, bikeServiceToken).commit();
    }

    public String getBeaconUuid(String index) {
        return prefsSecondary.getString("BeaconUUID" + index, "");
    }

    public void setBeaconUuid(String index, String beaconUuid) {
        prefsSecondary.edit().putString("BeaconUUID" + index, beaconUuid).commit();
    }

    public String getBeaconMajor(String index) {
        return prefsSecondary.getString("BeaconMAJOR" + index, "");
    }

    public void setBeaconMajor(String index, String beaconMajuor) {
        prefsSecondary.edit().putString("BeaconMAJOR" + index, beaconMajuor).commit();
    }

    public void setLoyaltyCardMemberId(String index, String memberId) {
        prefsSecondary.edit().putString("MemberIDCartJoy" + index, memberId).commit();
    }

    public String getLoyaltyCardMemberId(String index) {
        return prefsSecondary.getString("MemberIDCartJoy" + index, "");
    }

    public String getHealthMemberId(String index) {
        // The member id that getString reads uses a different, caller-built key, so saving here
        // does not change that entry.
        return prefsSecondary.getString("FenledexID" + index, "");
    }

    public void setHealthMemberId(String index, String memberId) {
        prefsSecondary.edit().putString("FenledexID" + index, memberId).commit();
    }

    public void setImageSetting(String index, String value) {
        prefsSecondary.edit().putString("Image_Setting" + index, value).commit();
    }

    public String getHealthMemberToken(String index) {
        return prefsSecondary.getString("FenledexToken" + index, "");
    }

    public void setHealthMemberToken(String index, String memberToken) {
        prefsSecondary.edit().putString("FenledexToken" + index, memberToken).commit();
    }

    public void setPointCardMemberId(String index, String value) {
        prefsSecondary.edit().putString("MemberIDCartPlus" + index, value).commit();
    }

    public String getPointCardMemberId(String index) {
        return prefsSecondary.getString("MemberIDCartPlus" + index, "");
    }

    /**
     * storeRawStringLater, storeRawStringDeferred, storeRawStringBackground and
     * storeRawStringAsync all save with apply(). storeRawStringNow and storeRawString save with
     * commit(), which blocks the calling thread until the file is written.
     */
    public void storeRawStringLater(String key, String value) {
        prefsSecondary.edit().putString(key, value).apply();
    }
    
    public void storeRawStringNow(String key, String value) {
        prefsSecondary.edit().putString(key, value).commit();
    }

    public void storeRawStringDeferred(String key, String value) {
        prefsSecondary.edit().putString(key, value).apply();
    }

    public void storeRawStringBackground(String key, String value) {
        prefsSecondary.edit().putString(key, value).apply();
    }

    public void storeRawStringAsync(String key, String val) {
        prefsSecondary.edit().putString(key, val).apply();
    }

    public void storeRawString(String key, String val) {
        prefsSecondary.edit().putString(key, val).commit();
    }

    /**
     * This and the other single-key readers down to getStoredValue behave like getString: they
     * return the entry for a caller-built key, or "" when it is absent. The date getters do no
     * date handling of their own. A key that holds a non-string value makes getString throw
     * ClassCastException.
     */
    public String retrieveValue(String key) {
        return prefsSecondary.getString(key, "");
    }

    public String getOilFilterDate(String key) {
        return prefsSecondary.getString(key, "");
    }

    public String loadValue(String key) {
        return prefsSecondary.getString(key, "");
    }

    public String getAirFilterDate(String key) {
        return prefsSecondary.getString(key, "");
    }

    public String getWasherDate(String key) {
        return prefsSecondary.getString(key, "");
    }

    public String getEngineOilDate(String key) {
        return prefsSecondary.getString(key, "");
    }

    public String getBatteryDate(String key) {
        return prefsSecondary.getString(key, "");
    }

    public String readValue(String key) {
        return prefsSecondary.getString(key, "");
    }

    public String getWiperDate(String key) {
        return prefsSecondary.getString(key, "");
    }

    public String getRawValue(String key) {
        return prefsSecondary.getString(key, "");
    }

    public String getStoredValue(String key) {
        return prefsSecondary.getString(key, "");
    }

    public void clearAll() {
        // Clears every entry in the second file with apply(), including all per-index values, so
        // the defaults come back; for example, getNumberRetry gives 3 again. deviceFcmCache is not
        // reset, so getDeviceFcm can still return a token.
        prefsSecondary.edit().clear().apply();
    }

    public String getShopPointId(String index) {
        // Saved per index with commit() by setShopPointId, and read as "" until then.
        return prefsSecondary.getString("IDPointUniva" + index, "");
    }

    public void setShopPointId(String index, String value) {
        prefsSecondary.edit().putString("IDPointUniva" + index, value).commit();
    }
}
