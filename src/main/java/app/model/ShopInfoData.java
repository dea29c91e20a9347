/*
 * Parses shop entries into a container: each shops element appends a fresh child ShopInfoData, and
 * every key and value under shops fills the newest child. copyLastShopFields then lets the
 * container itself expose the last parsed shop's fields, and reverseShops flips the order of the
 * children. clearShops prepares the list for another parse, and release drops it.
 */
package app.model;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

import parser.ElementHandler;

public class ShopInfoData extends ElementHandler {

    @SuppressWarnings("unused")
    private String tag = "ShopInfoData";
    /**
     * Overwritten with the parent name on every handleValue call, including parents other than
     * shops.
     */
    private String parentTag;

    private boolean selected = false;

    private int id = 0;
    private String shopName = "";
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
     * Kept as text here, unlike the integer category id in ShopCategoryData.
     */
    private String categoryId = "";
    private JSONObject extension = null;

    private ArrayList<ShopInfoData> shops = new ArrayList<ShopInfoData>();

    /**
     * Needs at least one parsed shop; with an empty list, get(-1) throws
     * IndexOutOfBoundsException. categoryId and extension are not copied, so this object keeps its
     * own values for them.
     */
    public void copyLastShopFields() {

        ShopInfoData last = shops.get(shops.size() - 1);

        this.id = last.id;
        this.shopName = last.shopName;
        this.explain = last.explain;
        this.zip = last.zip;
        this.address = last.address;
        this.tel = last.tel;
        this.openHours = last.openHours;
        this.holiday = last.holiday;
        this.url = last.url;
        this.email = last.email;
        this.lineId = last.lineId;
        this.twitterUrl = last.twitterUrl;
        this.facebookUrl = last.facebookUrl;
        this.blogUrl = last.blogUrl;
        this.imageId = last.imageId;
        this.topImageLink = last.topImageLink;
        this.latitude = last.latitude;
        this.longitude = last.longitude;

    }

    public void reverseShops() {

        // Lists of fewer than two shops already read the same reversed.
        if (shops.size() < 2) return;

        // Built by walking a ListIterator backwards from the end, so A, B, C becomes C, B, A.
        ArrayList<ShopInfoData> worker = new ArrayList<ShopInfoData>();

        int last = shops.size();
        ListIterator lIt = shops.listIterator(last);

        while (lIt.hasPrevious()) {
            ShopInfoData data = (ShopInfoData) lIt.previous();

            worker.add(data);
        }

        // The old list is emptied before being replaced, so references taken earlier through
        // getShops see an empty list.
        shops.clear();
        shops = worker;

    }

    @Override
    protected void startElement(String elementName) {
        // Only the shops element name opens a new entry; all other element names are ignored.
        if (elementName.equals("shops")) {
            shops.add(new ShopInfoData());
        }
    }

    @Override
    protected void endElement(String elementName) {
    }

    @Override
    protected void handleValue(String parent, String key,
                               final String value) {



        ShopInfoData last;
        parentTag = parent;
        if (parent.equals("shops") ) {
            // Values that arrive before the first shops element have no shop to fill and are
            // dropped.
            if (shops.size() > 0) {
                last = shops.get(shops.size() - 1);
            } else {
                return;
            }

            if (key.equals("id")) {
                // Non-numeric id, latitude or longitude text makes valueOf throw
                // NumberFormatException, which is not caught here.
                last.id = Integer.valueOf(value);
            } else if (key.equals("shop_name")) {
                last.shopName = value;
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
                last.latitude = Float.valueOf(value);
            } else if (key.equals("longitude")) {
                last.longitude = Float.valueOf(value);
            } else if (key.equals("image_id")) {
                last.imageId = value;
            } else if (key.equals("top_image_link")) {
                // Stored as given, without the https prefix that ShopCategoryData adds.
                last.topImageLink = value;
            } else if (key.equals("category_id")) {
                last.categoryId = value;
            } else if (key.equals("shop_extension")) {
                // Malformed JSON is ignored, leaving the previous extension or null in place.
                if (value != null && value.length() > 0) {
                    try {
                        last.extension = new JSONObject(value);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    } // [店舗情報]shops要素が存在する場合

    public String getCategoryId() {
        return categoryId;
    }

    public String getAddress() {
        return address;
    }

    public String getBlogUrl() {
        return blogUrl;
    }

    public ArrayList<ShopInfoData> getShops() {
        return shops;
    }

    public String getExplain() {
        return explain;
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

    public String getZip() {
        return zip;
    }

    public String getTel() {
        return tel;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Always ends with a new empty list, emptying a non-empty old one first.
     */
    public void clearShops() {

        if ( shops != null && shops.size() != 0 ) {
            shops.clear();
        }

        shops = new ArrayList<ShopInfoData>();
    }

    /**
     * Clears only this object's extension and list, so children keep their own extension values.
     * Afterwards shops is null, so parsing, copyLastShopFields and reverseShops need clearShops to
     * be called first.
     */
    public void release ()
    {
        extension = null;

        if ( shops != null ) {
            shops.clear();
            shops = null;
        }

    }

}
