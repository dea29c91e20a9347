/*
 * Turns ElementHandler callbacks into a list of reservation items plus a list of shop ids, opening
 * one item per "root" start tag. Values for id, shops_id and shop_name are written to the most
 * recently opened item.
 */
package app.model;

import java.util.ArrayList;

import parser.ElementHandler;

public class ReserveParser2 extends ElementHandler{
    public String dataListName = "ReserveData";
    private ArrayList<ReserveItem> reserves = null;
    private ArrayList<Integer> shopIds = null;

    public class ReserveItem {
        private int id;
        private String shopName;
        private int shopsId;

        public int getShopsId() {
            return shopsId;
        }
    }

    public ReserveParser2() {
        reset();
    }

    private ReserveItem currentReserve;

    /**
     * tagName is not consulted. Before any "root" start tag, currentReserve is null. A non-numeric
     * id or shops_id makes Integer.valueOf throw NumberFormatException.
     */
    @Override
    protected void onTagValue(String tagName, String tag, String value) {
        if (tag.equals("id")) {
            currentReserve.id = Integer.valueOf(value);
        } else if (tag.equals("shops_id")) {
            currentReserve.shopsId = Integer.valueOf(value);
            // Every shops_id is also appended to shopIds in arrival order, duplicates included.
            shopIds.add(Integer.valueOf(value));
        } else if (tag.equals("shop_name")) {
            currentReserve.shopName = value;
        }
    }

    @Override
    protected void onStartTag(String strTag) {
        if (strTag.equals("root")) {
            reserves.add(new ReserveItem());
            currentReserve = reserves.get(reserves.size() - 1);
        }
    }

    public ArrayList<ReserveItem> getReserves() {
        return reserves;
    }
    public ArrayList<Integer> getShopIds() { return shopIds; }

    /**
     * Lists handed out earlier by the getters are emptied and then replaced, so old references see
     * no data.
     */
    public void reset(){
        if(reserves != null && reserves.size() != 0){
            reserves.clear();
        }
        reserves = new ArrayList<ReserveItem>();

        if(shopIds != null && shopIds.size() != 0){
            shopIds.clear();
        }
        shopIds = new ArrayList<Integer>();
    }
}
