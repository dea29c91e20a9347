/*
 * Serializable record for one shop with the same field set as OmiseShopRecord, including an
 * optional nested list of records of its own type. Setters and getters read and write the fields
 * directly, storing any value, null included, as given. Numbers start at zero and most strings
 * start empty. The nested list stays null until clearAppleCarShops creates it.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ShopRecord implements Serializable {

    private int ID = 0;
    private String SHOP_NAME = "";
    private String ADDRESS = "";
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
    /**
     * Unlike the other string fields, this one has no initializer, so getShopCode returns null
     * until setShopCode runs.
     */
    private String SHOP_CODE;
    private String KEYWORD = "";
    private String DEMO_APP = "";

    /**
     * Null after construction, so getAppleCarShops returns null until clearAppleCarShops has run.
     * Being reachable from a Serializable record, the list and its records are serialized with it.
     */
    private ArrayList<ShopRecord> SHOP_DATA_APPLE_CAR = null;

    /**
     * Page number stored for callers; only setCurrentPage and getCurrentPage touch it.
     */
    private int currentPage = 0;
    private int nextPage = 0;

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

    /**
     * Stored as a float; 0 is also what an unset record reports.
     */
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
     * Returns the field itself rather than a copy, so changes to the returned list change this
     * record.
     */
    public ArrayList<ShopRecord> getAppleCarShops() {
        return SHOP_DATA_APPLE_CAR;
    }

    public String getShopName() {
        return SHOP_NAME;
    }

    public String getWorkTime() {
        return WORK_TIME;
    }

    /**
     * A non-empty list is emptied in place and keeps its identity, while a null or empty list is
     * swapped for a new one. A caller holding an empty list from getAppleCarShops therefore keeps
     * a list the record no longer uses.
     */
    public void clearAppleCarShops() {
        if (SHOP_DATA_APPLE_CAR != null && SHOP_DATA_APPLE_CAR.size() > 0) {
            SHOP_DATA_APPLE_CAR.clear();
        } else {
            SHOP_DATA_APPLE_CAR = new ArrayList<ShopRecord>();
        }
    }

    public void setAddress(String address) {
        ADDRESS = address;
    }

    public void setAppIcon(String appIcon) {
        APP_ICON = appIcon;
    }

    public void setAppId(int appId) {
        APP_ID = appId;
    }

    public void setCompanyName(String companyName) {
        COMPANY_NAME = companyName;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
}
