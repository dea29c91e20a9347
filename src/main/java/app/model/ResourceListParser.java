/*
 * Turns a JSON resource reply into per-user records. parseResources appends one ResourceListParser
 * per user to items, each holding that user's id and sets of stamp, news, coupon, timeline and
 * ticket ids, and findByUserId looks one up later. While parsing, it also replaces the news,
 * coupon and timeline id sets on RootActivityImpl.userInfo.
 */
package app.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jp.gartador.yuzen.RootActivityImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import parser.ElementHandler;

//リソース情報Model
public class ResourceListParser extends ElementHandler {

    public String userId;

    public Set<String> stampIds;
    public Set<String> newsIds;
    public Set<String> couponIds;
    public Set<String> timelineIds;
    public Set<String> ticketIds;

    public String extraOne;
    public String extraTwo;
    public String extraThree;
    public String extraFour;
    public String extraFive;

    /**
     * Holds the records that parseResources appends. clearItems empties it and reset sets it to
     * null. After a reset, clearItems must run before the next parse, because parseResources reads
     * the list's size.
     */
    public ArrayList<ResourceListParser> items;

    public ResourceListParser() {

        items = new ArrayList<ResourceListParser>();

    }

    public void parseResources(JSONObject jsonObject, int mode) {

        // The size before this call marks where its records begin, so a failure can remove just
        // those.
        int start = this.items.size();
        try {
            // A missing root key, or a resource value of the wrong shape for the mode, throws
            // JSONException, and the handler below rolls back this call's records.
            JSONObject root = jsonObject.getJSONObject("root");

            // Mode 1 reads a single resource object; any other mode reads resource as an array of
            // them.
            if(mode == 1) {
                // 1人分のデータ取得
                JSONObject res = root.getJSONObject("resource");

                this.items.add(new ResourceListParser());
                ResourceListParser resObj = this.items.get(this.items.size() - 1);

                // The id is zero-padded to seven digits, so "123" becomes "0000123". A non-numeric
                // id throws NumberFormatException, which the JSONException handler does not catch.
                resObj.userId = String.format("%1$07d", Integer.valueOf(res.getString("users_id")));

                // An empty string means the user has no stamps, and stampIds then stays null.
                // Anything else is cast to JSONObject. A missing key throws JSONException.
                Object stmpObj = res.get("stamp");
                if (!stmpObj.equals("")) {
                    JSONObject stmpObj2 = (JSONObject)stmpObj;
                    // The JSON text of the resource value has its brackets stripped and is split
                    // on commas, so [1,2,3] gives the set {"1","2","3"}. String ids keep their
                    // quotes, and an empty array leaves a set holding one empty string.
                    String temp = String.valueOf(stmpObj2.get("resource"));
                    temp = temp.replaceAll("[\\[\\]]","");//カッコ削除
                    String ids[] = temp.split(",");
                    resObj.stampIds = new HashSet<String>(Arrays.asList(ids));
                }

                Object newsObj = res.get("news");
                if (!newsObj.equals("")) {
                    JSONObject newsObj2 = (JSONObject)newsObj;
                    String temp = String.valueOf(newsObj2.get("resource"));
                    temp = temp.replaceAll("[\\[\\]]","");
                    String ids[] = temp.split(",");
                    resObj.newsIds = new HashSet<String>(Arrays.asList(ids));
                    //新着情報見たマークのチェック
                    RootActivityImpl.userInfo.newsIds = new HashSet<String>(Arrays.asList(ids));
                }
                else{
                    // With no news, both the global set and this record's set are made empty,
                    // rather than left null as the stamp and ticket sets are.
                    RootActivityImpl.userInfo.newsIds = new HashSet<String>();
                    resObj.newsIds = new HashSet<String>();
                }
                // Coupon and timeline ids follow the same steps as news, and each also replaces
                // the matching set on RootActivityImpl.userInfo.
                Object couponObj = res.get("coupon");
                if (!couponObj.equals("")) {
                    JSONObject couponObj2 = (JSONObject)couponObj;
                    String temp = String.valueOf(couponObj2.get("resource"));
                    temp = temp.replaceAll("[\\[\\]]","");
                    String ids[] = temp.split(",");
                    resObj.couponIds = new HashSet<String>(Arrays.asList(ids));
                    // The record and the global holder each get their own HashSet built from ids,
                    // so clearing one leaves the other intact.
                    RootActivityImpl.userInfo.couponIds = new HashSet<String>(Arrays.asList(ids));
                }
                else{
                    RootActivityImpl.userInfo.couponIds = new HashSet<String>();
                    resObj.couponIds = new HashSet<String>();
                }
                Object timelineObj = res.get("timeline");
                if (!timelineObj.equals("")) {
                    JSONObject timelineObj2 = (JSONObject)timelineObj;
                    String temp = String.valueOf(timelineObj2.get("resource"));
                    temp = temp.replaceAll("[\\[\\]]","");
                    String ids[] = temp.split(",");
                    resObj.timelineIds = new HashSet<String>(Arrays.asList(ids));
                    RootActivityImpl.userInfo.timelineIds = new HashSet<String>(Arrays.asList(ids));
                }
                else{
                    RootActivityImpl.userInfo.timelineIds = new HashSet<String>();
                    resObj.timelineIds = new HashSet<String>();
                }
                // Ticket ids follow the stamp rule: an empty string leaves ticketIds null.
                Object ticketObj = res.get("ticket");
                if (!ticketObj.equals("")) {
                    JSONObject ticketObj2 = (JSONObject)ticketObj;
                    String temp = String.valueOf(ticketObj2.get("resource"));
                    temp = temp.replaceAll("[\\[\\]]","");
                    String ids[] = temp.split(",");
                    resObj.ticketIds = new HashSet<String>(Arrays.asList(ids));
                }
            } else {
                // 全員分のデータ取得
                JSONArray resources = root.getJSONArray("resource");
                // Each array entry becomes one record. Here userId is stored as sent, without the
                // padding that mode 1 applies.
                for (int i = 0; i < resources.length(); i++) {

                    this.items.add(new ResourceListParser());
                    ResourceListParser resObj = this.items.get(this.items.size() - 1);

                    JSONObject res = resources.getJSONObject(i);
                    resObj.userId = res.getString("users_id");

                    Object stmpObj = res.get("stamp");
                    if (!stmpObj.equals("")) {
                        JSONObject stmpObj2 = (JSONObject)stmpObj;
                        String temp = String.valueOf(stmpObj2.get("resource"));
                        temp = temp.replaceAll("[\\[\\]]","");//カッコ削除
                        String ids[] = temp.split(",");
                        resObj.stampIds = new HashSet<String>(Arrays.asList(ids));
                    }

                    Object newsObj = res.get("news");
                    // The global news, coupon and timeline sets are overwritten for each user, so
                    // after the loop they hold the last user's ids.
                    if (!newsObj.equals("")) {
                        JSONObject newsObj2 = (JSONObject)newsObj;
                        String temp = String.valueOf(newsObj2.get("resource"));
                        temp = temp.replaceAll("[\\[\\]]","");
                        String ids[] = temp.split(",");
                        resObj.newsIds = new HashSet<String>(Arrays.asList(ids));
                        //新着情報見たマークのチェック
                        RootActivityImpl.userInfo.newsIds = new HashSet<String>(Arrays.asList(ids));
                    }
                    else{
                        RootActivityImpl.userInfo.newsIds = new HashSet<String>();
                        resObj.newsIds = new HashSet<String>();
                    }
                    Object couponObj = res.get("coupon");
                    if (!couponObj.equals("")) {
                        JSONObject couponObj2 = (JSONObject)couponObj;
                        String temp = String.valueOf(couponObj2.get("resource"));
                        temp = temp.replaceAll("[\\[\\]]","");
                        String ids[] = temp.split(",");
                        resObj.couponIds = new HashSet<String>(Arrays.asList(ids));
                        RootActivityImpl.userInfo.couponIds = new HashSet<String>(Arrays.asList(ids));
                    }
                    else{
                        RootActivityImpl.userInfo.couponIds = new HashSet<String>();
                        resObj.couponIds = new HashSet<String>();
                    }
                    Object timelineObj = res.get("timeline");
                    if (!timelineObj.equals("")) {
                        JSONObject timelineObj2 = (JSONObject)timelineObj;
                        String temp = String.valueOf(timelineObj2.get("resource"));
                        temp = temp.replaceAll("[\\[\\]]","");
                        String ids[] = temp.split(",");
                        resObj.timelineIds = new HashSet<String>(Arrays.asList(ids));
                        RootActivityImpl.userInfo.timelineIds = new HashSet<String>(Arrays.asList(ids));
                    }
                    else{
                        RootActivityImpl.userInfo.timelineIds = new HashSet<String>();
                        resObj.timelineIds = new HashSet<String>();
                    }
                    Object ticketObj = res.get("ticket");
                    if (!ticketObj.equals("")) {
                        JSONObject ticketObj2 = (JSONObject)ticketObj;
                        String temp = String.valueOf(ticketObj2.get("resource"));
                        temp = temp.replaceAll("[\\[\\]]","");
                        String ids[] = temp.split(",");
                        resObj.ticketIds = new HashSet<String>(Arrays.asList(ids));
                    }

                }

            }
        }catch (JSONException e) {
            // This removes only the records this call added. Changes already made to
            // RootActivityImpl.userInfo stay.
            this.items.subList(start, this.items.size()).clear();
            e.printStackTrace();
        }
    }


    public String getUserId(){
        return this.userId;
    }

    /**
     * Matches by substring, not equality, and keeps scanning, so the last record whose id contains
     * userId wins: "123" matches both "0000123" and "1234". It skips null records and null ids,
     * and returns null when none match.
     */
    public ResourceListParser findByUserId(String userId) {
        ResourceListParser ret = null;

        Iterator<ResourceListParser> iter = this.items.iterator();
        while (iter.hasNext()) {
            ResourceListParser data = iter.next();
            if (data == null) continue;
            if (data.getUserId() == null) continue;
            if (data.getUserId().contains(userId)) {
                ret = data;
            }
        }

        return ret;
    }

    /**
     * Empties the current list and then installs a new one, so code still holding the old list
     * sees it empty.
     */
    public void clearItems(){

        if(this.items != null){
            if(this.items.size() != 0) {
                this.items.clear();
            }
        }

        this.items = new ArrayList<ResourceListParser>();
    }

    /**
     * Clears this object's own id sets and items before nulling them. The global userInfo sets are
     * separate objects and are not touched.
     */
    public void reset(){

        // The extra strings are set only here; parseResources never fills them.
        this.userId = "";

        this.extraOne = "";
        this.extraTwo = "";
        this.extraThree = "";
        this.extraFour = "";
        this.extraFive = "";

        if(this.stampIds != null){
            this.stampIds.clear();
            this.stampIds = null;
        }

        if(this.newsIds != null){
            this.newsIds.clear();
            this.newsIds = null;
        }

        if(this.couponIds != null){
            this.couponIds.clear();
            this.couponIds = null;
        }

        if(this.timelineIds != null){
            this.timelineIds.clear();
            this.timelineIds = null;
        }

        if(this.ticketIds != null){
            this.ticketIds.clear();
            this.ticketIds = null;
        }

        if(this.items != null){
            this.items.clear();
            this.items = null;
        }

    }

}
