/*
 * Serves both as a parser handler and as a shop record. When the parser reports a shop element, a
 * fresh child ShopCategoryData is appended to shops, and each key and value under shop fills the
 * newest child. The handling instance therefore acts as a container whose children carry the
 * parsed fields, while its own fields stay at their defaults unless set elsewhere. sortShops
 * orders the children by sortOrder, findShop looks a shop up by id in this object and its
 * children, and getExtensionValue reads one key from that shop's extension JSON.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import parser.ElementHandler;

public class ShopCategoryData extends ElementHandler {
    /**
     * True only when the parsed shop_reservation_flag is exactly "1".
     */
    private boolean reservationFlag;
    private String reservationUrl = "";
    /**
     * Stays null until a non-empty shop_extension string parses as a JSON object.
     */
    private JSONObject extension = null;

    private ArrayList<ShopCategoryData> shops = new ArrayList<ShopCategoryData>();

    @SuppressWarnings("unused")
    private String tag = "ShopCategoryData";

    private boolean selected = false;

    private int id = 0;
    private String shopName = "";
    private int categoryId = 0;
    private String explain = "";
    private String zip = "";
    private String address = "";
    private String tel = "";
    private String openHours = "";
    private String holiday = "";
    private String url = "";
    private String email = "";
    private String lineId = "";
    private String twitterUrl = "";
    private String facebookUrl = "";
    private String blogUrl = "";
    private String imageId = "";
    private String topImageLink = "";
    private float latitude = 0;
    private float longitude = 0;
    /**
     * Parsing does not set this; only setSortOrder changes it. Parsed shops therefore all share 0
     * and sort by id alone until callers assign values.
     */
    private double sortOrder = 0;
    private boolean firstShop = false;

    public String getZip() {
        return zip;
    }

    public String getTel() { return tel; }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getUrl() {
        return url;
    }

    public boolean getReservationFlag() {
        return reservationFlag;
    } // [予約]

    public String getReservationUrl() {
        return reservationUrl;
    } // [予約]

    /**
     * Always ends with a new empty list. A non-empty old list is emptied first, so lists obtained
     * earlier from getShops become empty as well.
     */
    public void clearShops()

    {
        if ( shops != null && shops.size() != 0 ) {
            shops.clear();
        }

        shops = new ArrayList<ShopCategoryData>();
    }

    // [店舗情報]一覧の先頭に表示する店舗か

    public boolean getFirstShop()
    { return firstShop; }

    /**
     * Leaves shops null, so sortShops, findShop and further parsing need clearShops to be called
     * first.
     */
    public void release () {

        if ( shops != null ) {
            shops.clear();
            shops = null;
        }

    }

    public void setSortOrder(double so)
    { sortOrder = so; }

    public void sortShops () {

        // Lists of zero or one shop are already ordered.
        if( shops.size() <= 1 ) { return; }

        ShopSortComparator shopComparator = new ShopSortComparator(shops);
        Collections.sort(shops, shopComparator);


    } // [店舗情報]

    @Override
    protected void startElement(String elementName) {
        if (elementName.equals("shop")) {
            shops.add(new ShopCategoryData());
        }
    }

    @Override
    protected void endElement(String elementName) {

    }

    @Override
    protected void handleValue(String parent, String key,
                               final String value) {

        ShopCategoryData last;
        boolean bWork;

        if (parent.equals("shop")) {
            if (shops.size() > 0) {
                last = shops.get(shops.size() - 1);
            } else {
                return;
            }

            if (key.equals("id")) {
                // Integer.valueOf throws NumberFormatException on a non-numeric id, and nothing
                // here catches it.
                last.id = Integer.valueOf(value);
            } else if (key.equals("shop_name")) {
                last.shopName = value;
            } else if (key.equals("category_id")) {
                last.categoryId = Integer.valueOf(value);
            } else if (key.equals("shop_url")) {
                last.url = value;
            } else if (key.equals("shop_zip")) {
                last.zip = value;
            } else if (key.equals("shop_email")) {
                last.email = value;
            } else if (key.equals("shop_address")) {
                last.address = value;
            } else if (key.equals("shop_tel")) {
                last.tel = value;
            } else if (key.equals("shop_open_hours")) {
                last.openHours = value;
            } else if (key.equals("shop_holiday")) {
                last.holiday = value;
            } else if (key.equals("shop_blog_url")) {
                last.blogUrl = value;
            } else if (key.equals("shop_line_id")) {
                last.lineId = value;
            } else if (key.equals("shop_twitter_url")) {
                last.twitterUrl = value;
            } else if (key.equals("shop_facebook_url")) {
                last.facebookUrl = value;
            } else if (key.equals("shop_explain")) {
                last.explain = value;
            } else if (key.equals("latitude")) {
                // Float.valueOf accepts decimal text like "35.68" and throws NumberFormatException
                // on text it cannot parse.
                last.latitude = Float.valueOf(value);
            } else if (key.equals("longitude")) {
                last.longitude = Float.valueOf(value);
            } else if (key.equals("shop_image_id")) {
                last.imageId = value;
            } else if (key.equals("top_image_link")) {
                last.topImageLink = value;
                if (value.contains("http")) {
                    last.topImageLink = value;
                } else {
                    last.topImageLink = "https://" + value;
                }
            } else if (key.equals("first_shop_flag")) // [店舗選択]
            {
                bWork = false;
                // Only the exact string "1" sets the flag; "true" or "01" leave it false.
                if (value.equals("1")) {
                    bWork = true;
                }
                last.firstShop = bWork;

            } else if (key.equals("shop_reservation_url")) {
                last.reservationUrl = value;
            } else if (key.equals("shop_reservation_flag")) {
                bWork = false;
                if (value.equals("1")) bWork = true;
                last.reservationFlag = bWork;
            } else if (key.equals("shop_extension")) {
                // A malformed string is ignored and leaves the previous extension, or null, in
                // place.
                if (value != null && value.length() > 0) {
                    try {
                        last.extension = new JSONObject(value);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Returns null when the key is absent or JSON null, or when findShop finds no shop for the id.
     */
    public String getExtensionValue(int inShopId, String inExKey) {

        JSONObject ex = null;
        String ret = null;

        ShopCategoryData scd = findShop(inShopId);
        ex = (scd != null) ? scd.getExtension() : null;

        // isNull is true both for a missing key and for a JSON null value.
        if (ex != null && ex.isNull(inExKey) != true) {
            try {
                ret = ex.getString(inExKey);
            } catch (JSONException e) {
            }
        }

        return ret;

    }

    public double getSortOrder()
    { return sortOrder; } // [店舗情報]

    public String getAddress() {
        return address;
    }

    public String getBlogUrl() {
        return blogUrl;
    }

    /** The access screen reads the shops under this name. */
    public ArrayList<ShopCategoryData> getShopCategories() { return getShops(); }
    /** The legacy settings screen reads them under this name. */
    public ArrayList<ShopCategoryData> getCategoryList() { return getShops(); }
    /** The member screen reads a shop's id under this name. */
    public int getShopId() { return getId(); }
    public String getName() { return getShopName(); }

    public ArrayList<ShopCategoryData> getShops() {
        return shops;
    }

    /**
     * Checks this object's own id before the children, so a container left at the default id 0
     * returns itself when inShopId is 0. If ids repeat among the children, the first match wins,
     * and no match gives null.
     */
    public ShopCategoryData findShop(int inShopId) {

        ShopCategoryData result = null;

        if (id == inShopId) {
            return this;
        }

        for (ShopCategoryData shop : shops) {
            if (shop.getId() == inShopId) {
                result = shop;
                break;
            }
        }

        return result;
    }

    public String getExplain() {
        return explain;
    }

    public JSONObject getExtension() {
        return extension;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getHoliday() {
        return holiday;
    }

    public int getId() {
        return id;
    }

    public String getImageId() {
        return imageId;
    }

    public String getTopImageLink() {
        return topImageLink;
    }

    public float getLatitude() {
        return latitude;
    }

    public String getLineId() {
        return lineId;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getEmail() {
        return email;
    }

    public String getShopName() {
        return shopName;
    }

    public String getOpenHours() {
        return openHours;
    }

    class ShopSortComparator implements Comparator<ShopCategoryData> {
        ArrayList<ShopCategoryData> shops;

        public ShopSortComparator(ArrayList<ShopCategoryData> ss) {
            shops = ss;
        }

        /**
         * Orders by sortOrder ascending, then by id descending on ties. For example, sortOrder 1.0
         * against 2.0 gives -1, so the 1.0 shop comes first; equal sortOrder with ids 3 and 7
         * gives 7 - 3 = 4, so id 7 comes first.
         */
        public int compare(ShopCategoryData inLeft, ShopCategoryData inRight) {

            int ret = 0;

            if (inLeft.sortOrder == inRight.sortOrder) {
                ret = (inRight.id - inLeft.id); // ％注意％ 降順( inLeft.id と inRight.id が逆！）
            } else {
                // The sign is chosen from the difference instead of casting it to int, since a gap
                // like 0.5 would truncate to 0 and look equal.
                if ((inLeft.sortOrder - inRight.sortOrder) > 0) {
                    ret = 1;
                } else {
                    ret = -1;
                }
            }

            return ret;
        }
    } // [店舗情報]

}
