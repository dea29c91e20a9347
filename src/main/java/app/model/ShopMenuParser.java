/*
 * Builds groups from ElementHandler callbacks, each with an id, name, sort order and image id,
 * together with the menu items listed inside each group. A "root" element describes a group, and
 * each "menu" element adds a MenuItem2 to the list keyed by the current group name. At a root end
 * tag, the group id is linked to its sort order and name. Callers read groups by their position in
 * ids through getShopName and getMenuItems; reset() prepares for a new parse, while release()
 * drops every container.
 */
package app.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import parser.ElementHandler;

public class ShopMenuParser extends ElementHandler {
    private String dataListName = "ShopMenuDataList";

    /**
     * Group ids in the order their id values arrived. A position here is the num that getShopName
     * and getMenuItems accept.
     */
    private ArrayList<Integer> ids = new ArrayList<Integer>();
    /**
     * Group image ids in arrival order, kept apart from ids, so positions line up only when each
     * group has both tags.
     */
    private ArrayList<Integer> imageIds = new ArrayList<Integer>();
    private HashMap<Integer, Integer> idToSortOrder = new HashMap<Integer, Integer>();
    /**
     * Filled only by sortByOrder; until then it is the empty map made here or in reset().
     */
    private TreeMap<Integer, Integer> sortedSortOrder = new TreeMap<Integer, Integer>();
    private HashMap<Integer, String> idToName = new HashMap<Integer, String>();
    /**
     * Menu lists keyed by group name, not id. Two groups with the same name end up sharing the
     * latest list, because a repeated name tag replaces the earlier one.
     */
    private HashMap<String, ArrayList<MenuItem2>> nameToMenus;

    public class MenuItem2 {
        private int id = -1;                    //メニューID
        private int imageId = 0;                //画像ID
        private String content = "";           //コンテント
        private String subComment = "";        //サブコメント
        /**
         * Set true by any one of the four detail_* tags, even when the others are missing.
         */
        private boolean hasDetail = false;      //ディテールの有無
        private int detailImageId;              //ディテール画像ID
        private String detailTitle = "";        //ディテールタイトル
        private String detailContent = "";      //ディテールコンテント
        private String detailSubComment = "";   //ディテールサブコメント
        private String target = "";             //ターゲット
        private String targetUrl = "";          //ターゲットURL
        private String sortOrder;               //ソートオーダー
        /**
         * True for any delete_flag value other than the text "0".
         */
        private boolean deleted;                //削除フラグ
        private String phoneNumbers = "";       //電話番号
        private String shopNames = "";          //店舗名

        public int getId() {return id;}
        public int getImageId() {return imageId;}
        public String getSubComment() {return subComment;}
        public String getContent() {return content;}

        public String getPhoneNumbers() {return phoneNumbers;}
        public String getShopNames() {return shopNames;}

        public boolean hasDetail() {return hasDetail;}
        public int getDetailImageId() {return detailImageId;}
        public String getDetailSubComment() {return detailSubComment;}
        public String getDetailContent() {return detailContent;}
        public String getDetailTitle() {return detailTitle;}
        public String getTarget() {return target;}
        public String getTargetUrl() {return targetUrl;}
    }

    public ShopMenuParser() {
        nameToMenus = new HashMap<String, ArrayList<MenuItem2>>();
    }

    @Override
    protected void onStartTag(String strTag) {
        // Opens a new item at the end of the current group's list. If the name tag has not come
        // yet, the item is filed under a null key instead of the group.
        if (strTag.equals("menu")) {
            if (!nameToMenus.containsKey(currentName))
                nameToMenus.put(currentName, new ArrayList<MenuItem2>());
            nameToMenus.get(currentName).add(new MenuItem2());
        }
    }

    private int currentId = -1;
    private int currentSortOrder = -1;
    /**
     * Per-group state, reset at each root end tag that had an id.
     */
    private String currentName = null;

    @Override
    protected void onTagValue(String tagName, String tag, String value) {
        // Any exception, such as a non-numeric value or a missing list, drops only that one value,
        // and parsing continues with the next callback.
        try {
            // tagName tells which element a value belongs to: group fields for "root", and fields
            // of the last opened item for "menu".
            if (tagName.equals("root")) {
                if (tag.equals("id")) {
                    currentId = Integer.valueOf(value);
                    ids.add(Integer.valueOf(value));
                } else if (tag.equals("name")) {
                    currentName = value;
                    if (nameToMenus == null)
                        nameToMenus = new HashMap<String, ArrayList<MenuItem2>>();
                    // Replaces any list already stored under this name with a fresh empty one.
                    nameToMenus.put(currentName, new ArrayList<MenuItem2>());
                } else if (tag.equals("sort_order")) {
                    currentSortOrder= Integer.valueOf(value);
                } else if (tag.equals("image_id")) {
                    imageIds.add(Integer.valueOf(value));
                }
            }
            else if (tagName.equals("menu")) {
                ArrayList<MenuItem2> item = nameToMenus.get(currentName);
                // A value for a menu with no open item is ignored.
                if (item.size()==0)return;
                MenuItem2 target = item.get(item.size()-1);
                if (tag.equals("id")) {
                    target.id=Integer.valueOf(value);
                } else if (tag.equals("image_id")) {
                    target.imageId =Integer.valueOf(value);
                } else if (tag.equals("content")) {
                    target.content =value;
                } else if (tag.equals("sub_comment")) {
                    target.subComment =value;
                } else if (tag.equals("detail_image_id")) {
                    target.detailImageId =Integer.valueOf(value);
                    target.hasDetail =true;
                } else if (tag.equals("detail_title")) {
                    target.detailTitle =value;
                    target.hasDetail =true;
                } else if (tag.equals("detail_content")) {
                    target.detailContent =value;
                    target.hasDetail =true;
                } else if (tag.equals("detail_sub_comment")) {
                    target.detailSubComment =value;
                    target.hasDetail =true;
                } else if (tag.equals("sort_order")) {
                    target.sortOrder =value;
                } else if (tag.equals("delete_flag")) {
                    target.deleted = !value.equals("0");
                } else if (tag.equals("target")) {
                    target.target =value;
                } else if (tag.equals("target_url")) {
                    target.targetUrl =value;
                } else if (tag.equals("phone_numbers")) {
                    target.phoneNumbers =value;
                } else if (tag.equals("shop_names")) {
                    target.shopNames =value;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onEndTag(String strTag) {
        if (strTag.equals("root")) {
            // A group without an id is not recorded, and its name and sort order carry over. For
            // example, a next group without a sort_order tag inherits this one's.
            if (currentId != -1) {
                // A group with no sort_order tag is stored with -1.
                idToSortOrder.put(currentId, currentSortOrder);
                idToName.put(currentId, currentName);
                currentId = -1;
                currentSortOrder = -1;
                currentName = null;
            }
        }
    }

    /**
     * Orders group ids by their sort order. Example: idToSortOrder {7=2, 3=1} iterates as 3, 7.
     * Ties never compare equal, so ids that share a sort order are all kept.
     */
    public void sortByOrder() {
        ValueComparator vc = new ValueComparator(idToSortOrder);
        sortedSortOrder = new TreeMap<Integer, Integer>(vc);
        sortedSortOrder.putAll(idToSortOrder);

    }
    public String getShopName(int num) {
        // A num at or past the end gives an empty string; a known id without a name gives null.
        if (ids.size() <= num) return "";
        int id = ids.get(num);
        return idToName.get(id);
    }

    public ArrayList<Integer> getImageIds() {
        return imageIds;
    }

    public ArrayList<Integer> getIds() {
        return ids;
    }

    public ArrayList<MenuItem2> getMenuItems(int num) {
        // Past the end gives a new empty list. Otherwise it returns the stored list itself, or
        // null when the group's name has no list.
        if (ids.size() <= num) return new ArrayList<MenuItem2>();
        int id = ids.get(num);
        String name = idToName.get(id);
        return nameToMenus.get(name);
    }

    private class ValueComparator implements Comparator<Integer> {

        Map<Integer, Integer> base;

        public ValueComparator(Map<Integer, Integer> base) {
            this.base = base;
        }

        // Note: this comparator imposes orderings that are inconsistent with equals.
        public int compare(Integer a, Integer b) {
            // Ties answer 1, so no comparison ever returns 0. As a result, key lookups such as get
            // or containsKey on the sorted map never match.
            if (base.get(a) >= base.get(b)) {
                return 1;
            } else {
                return -1;
            } // returning 0 would merge keys
        }
    }

    /**
     * Empties each menu list and container before replacing them, so lists or maps obtained
     * earlier from getters come back empty.
     */
    public void reset(){
        if(this.nameToMenus != null){
            //Clear each menu list in nameToMenus.
            for (String key: nameToMenus.keySet()){
                ArrayList<MenuItem2> menus = nameToMenus.get(key);
                if(menus != null && (menus.size()!=0)){
                    menus.clear();
                }
            }
            this.nameToMenus.clear();
            this.nameToMenus = null;
        }
        this.nameToMenus = new HashMap<String, ArrayList<MenuItem2>>();

        if(this.idToSortOrder != null){
            this.idToSortOrder.clear();
            this.idToSortOrder = null;
        }
        this.idToSortOrder = new HashMap<Integer, Integer>();

        if(this.sortedSortOrder != null){
            this.sortedSortOrder.clear();
            this.sortedSortOrder = null;
        }
        this.sortedSortOrder = new TreeMap<Integer, Integer>();

        if(this.idToName != null) {
            this.idToName.clear();
            this.idToName = null;
        }
        this.idToName = new HashMap<Integer, String>();

        if(this.ids != null) {
            this.ids.clear();
            this.ids = null;
        }
        this.ids = new ArrayList<Integer>();

        if(this.imageIds != null) {
            this.imageIds.clear();
            this.imageIds = null;
        }
        this.imageIds = new ArrayList<Integer>();
    }

    /**
     * Clears and nulls every container without making new ones, so getIds and getImageIds then
     * return null. reset() is what builds the containers again.
     */
    public void release(){
        if(this.nameToMenus != null){
            this.nameToMenus.clear();
            this.nameToMenus = null;
        }

        if(this.idToSortOrder != null){
            this.idToSortOrder.clear();
            this.idToSortOrder = null;
        }

        if(this.sortedSortOrder != null){
            this.sortedSortOrder.clear();
            this.sortedSortOrder = null;
        }

        if(this.idToName != null) {
            this.idToName.clear();
            this.idToName = null;
        }

        if(this.ids != null) {
            this.ids.clear();
            this.ids = null;
        }

        if(this.imageIds != null) {
            this.imageIds.clear();
            this.imageIds = null;
        }
    }
}
