/*
 * Serializable record for one shop, holding its name, address, coordinates, company, category,
 * contact, hours, four image references, app icon and id, shop code, keyword and demo-app values,
 * plus an optional nested list of records of the same type. Setters and getters read and write the
 * fields directly with no checks, so any value, null included, is stored as given. Strings start
 * empty and numbers start at zero. The nested list stays null until clearOmiseShops creates it.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class OmiseShopRecord implements Serializable {

    /**
     * Zero until setId is called; nothing else in this class assigns it.
     */
    private int ID = 0;
    private String SHOP_NAME = "";
    private String ADDRESS = "";
    /**
     * Coordinates are floats, and 0 is also the value reported before any setter runs.
     */
    private float LATITUDE = 0;
    private float LONGITUDE = 0;
    private String COMPANY_NAME = "";
    private String ID_CATEGORY = "";
    private String TEXT_EXPLAIN = "";
    private String URL = "";
    private String PHONE_NUMBER = "";
    private String WORK_TIME = "";
    private String DAY_OFF = "";
    private String IMAGE1 = "";
    private String IMAGE2 = "";
    private String IMAGE3 = "";
    private String IMAGE4 = "";
    private String APP_ICON = "";
    private int APP_ID = 0;
    private String SHOP_CODE = "";
    private String KEYWORD = "";
    private String DEMO_APP = "";

    /**
     * Null after construction, so getOmiseShops returns null until clearOmiseShops has run once.
     * Because the record is Serializable, this list and every record in it are serialized along
     * with the record.
     */
    private ArrayList<OmiseShopRecord> SHOP_DATA_OMISE_2_LIST = null;

    /**
     * Page number held as a value for callers; setCurrentPage and getCurrentPage are its only
     * users here.
     */
    private int currentPage = 0;
    private int nextPage = 0;

    public void setAppId(int appId) {
        APP_ID = appId;
    }

    public void setCompanyName(String companyName) {
        COMPANY_NAME = companyName;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setDayOff(String dayOff) {
        DAY_OFF = dayOff;
    }

    public void setDemoApp(String demoApp) {
        DEMO_APP = demoApp;
    }

    public void setId(int id) {
        ID = id;
    }

    public void setCategoryId(String categoryId) {
        ID_CATEGORY = categoryId;
    }

    public void setImage1(String image1) {
        IMAGE1 = image1;
    }

    public void setImage2(String image2) {
        IMAGE2 = image2;
    }

    public void setImage3(String image3) {
        IMAGE3 = image3;
    }

    public void setImage4(String image4) {
        IMAGE4 = image4;
    }

    public void setKeyword(String keyword) {
        KEYWORD = keyword;
    }

    public void setLatitude(float latitude) {
        LATITUDE = latitude;
    }

    public void setLongitude(float longitude) {
        LONGITUDE = longitude;
    }

    public void setPhoneNumber(String phoneNumber) {
        PHONE_NUMBER = phoneNumber;
    }

    public void setShopCode(String shopCode) {
        SHOP_CODE = shopCode;
    }

    public void setShopName(String shopName) {
        SHOP_NAME = shopName;
    }

    public void setTextExplain(String textExplain) {
        TEXT_EXPLAIN = textExplain;
    }

    public void setUrl(String url) {
        URL = url;
    }

    public void setWorkTime(String workTime) {
        WORK_TIME = workTime;
    }

    public String getAddress() {
        return ADDRESS;
    }

    public String getAppIcon() {
        return APP_ICON;
    }

    public int getAppId() {
        return APP_ID;
    }

    public String getCompanyName() {
        return COMPANY_NAME;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public String getDayOff() {
        return DAY_OFF;
    }

    public String getDemoApp() {
        return DEMO_APP;
    }

    public int getId() {
        return ID;
    }

    public String getCategoryId() {
        return ID_CATEGORY;
    }

    public String getImage1() {
        return IMAGE1;
    }

    public String getImage2() {
        return IMAGE2;
    }

    public String getImage3() {
        return IMAGE3;
    }

    public String getImage4() {
        return IMAGE4;
    }

    public String getKeyword() {
        return KEYWORD;
    }

    public float getLatitude() {
        return LATITUDE;
    }

    public float getLongitude() {
        return LONGITUDE;
    }

    public String getPhoneNumber() {
        return PHONE_NUMBER;
    }

    public String getShopCode() {
        return SHOP_CODE;
    }

    /**
     * Returns the field itself, not a copy, so adding to the returned list changes this record.
     */
    public ArrayList<OmiseShopRecord> getOmiseShops() {
        return SHOP_DATA_OMISE_2_LIST;
    }

    public String getShopName() {
        return SHOP_NAME;
    }

    public String getTextExplain() {
        return TEXT_EXPLAIN;
    }

    public String getUrl() {
        return URL;
    }

    public String getWorkTime() {
        return WORK_TIME;
    }

    /**
     * A non-empty list is cleared in place and keeps its identity, while a null or empty list is
     * replaced by a new one. For example, a caller holding an empty list from getOmiseShops still
     * holds that old object after the call, but the record now uses a different list.
     */
    public void clearOmiseShops() {
        if (SHOP_DATA_OMISE_2_LIST != null && SHOP_DATA_OMISE_2_LIST.size() > 0) {
            SHOP_DATA_OMISE_2_LIST.clear();
        } else {
            SHOP_DATA_OMISE_2_LIST = new ArrayList<OmiseShopRecord>();
        }
    }

    public void setAddress(String address) {
        ADDRESS = address;
    }

    public void setAppIcon(String appIcon) {
        APP_ICON = appIcon;
    }
}
