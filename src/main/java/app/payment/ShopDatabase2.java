/*
 * Keeps a local SQLite table of shop records and fills a shared in-memory list with query results.
 * The single-row methods insert, update, check or fetch one record, and each opens its own
 * connection and closes it before returning. queryShopsByCodes and the private loadShops (reached
 * through searchNearby and loadDemoShops) clear and refill the shops field. getShops and takeShops
 * only read that field, so a load call has to run before them. loadShops narrows rows by keyword
 * in SQL and by category in Java, then sorts them by real distance from the given point.
 */
package app.payment;

import app.model.OmiseShopRecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.gartador.yuzen.RootActivityImpl;

/**
 * Opens the database file named shop_db at DB_VERSION. The table is built by onCreate the first
 * time the helper opens it.
 */
public class ShopDatabase2 extends SQLiteOpenHelper {

    private static int DB_VERSION = 4;
    private static final String DB_TABLE = "shops";
    /**
     * These names are concatenated into SQL and used as ContentValues keys. findShop and loadShops
     * also spell several column names as literals, such as shop_code, demo_app, latitude and
     * longitude, so changing any value here needs those literals changed too.
     */
    private String idColumn = "id";
    private String shopNameColumn = "shop_name";
    private String addressColumn = "address";
    private String latitudeColumn = "latitude";
    private String longitudeColumn = "longitude";
    private String companyNameColumn = "company_name";
    private String categoryIdColumn = "id_category";
    private String textExplainColumn = "text_explain";
    private String urlColumn = "url";
    private String phoneNumberColumn = "phone_number";
    private String workTimeColumn = "work_time";
    private String dayOffColumn = "day_off";
    private String image1Column = "image1";
    private String image2Column = "image2";
    private String image3Column = "image3";
    private String image4Column = "image4";
    private String appIconColumn = "app_icon";
    private String appIdColumn = "app_id";
    private String shopCodeColumn = "shop_code";
    private String keywordColumn = "keyword";
    private String demoAppColumn = "demo_app";

    /**
     * Shared result list. queryShopsByCodes and loadShops clear and refill it, loadDemoShops
     * filters it, and getShops and takeShops read from it.
     */
    private ArrayList<OmiseShopRecord> shops;

    private Context context;
    RootActivityImpl activity;

    public ShopDatabase2(Context context) {
        super(context, "shop_db", null, DB_VERSION);
        shops = new ArrayList<>();
        this.context = context;
        // The cast makes construction throw ClassCastException unless the context is a
        // RootActivityImpl.
        activity = (RootActivityImpl) context;
    }

    /**
     * お店情報をDBに登録
     */
    public void insertShop(OmiseShopRecord shopRecord) {
        // Every column is written, id included, so the stored row takes the record's own id rather
        // than one generated by SQLite.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(idColumn, shopRecord.getId());
        values.put(shopNameColumn, shopRecord.getShopName());
        values.put(addressColumn, shopRecord.getAddress());
        values.put(latitudeColumn, shopRecord.getLatitude());
        values.put(longitudeColumn, shopRecord.getLongitude());
        values.put(companyNameColumn, shopRecord.getCompanyName());
        values.put(categoryIdColumn, shopRecord.getCategoryId());
        values.put(textExplainColumn, shopRecord.getTextExplain());
        values.put(urlColumn, shopRecord.getUrl());
        values.put(phoneNumberColumn, shopRecord.getPhoneNumber());
        values.put(workTimeColumn, shopRecord.getWorkTime());
        values.put(dayOffColumn, shopRecord.getDayOff());
        values.put(image1Column, shopRecord.getImage1());
        values.put(image2Column, shopRecord.getImage2());
        values.put(image3Column, shopRecord.getImage3());
        values.put(image4Column, shopRecord.getImage4());
        values.put(appIconColumn, shopRecord.getAppIcon());
        values.put(appIdColumn, shopRecord.getAppId());
        values.put(shopCodeColumn, shopRecord.getShopCode());
        values.put(keywordColumn, shopRecord.getKeyword());
        values.put(demoAppColumn, shopRecord.getDemoApp());

        // SQLiteDatabase.insert reports failure by returning -1 and does not throw, and that
        // result is ignored here. If a row with the same id (the primary key) already exists, the
        // old row stays unchanged and the call returns normally, so changing an existing shop goes
        // through updateShop.
        db.insert(DB_TABLE, null, values);
        db.close();
    }

    /**
     * Rewrites every column except id for the row whose id matches shop.getId(). It returns the
     * number of rows changed, which is 0 when no such row exists; nothing is inserted in that
     * case.
     */
    public int updateShop(OmiseShopRecord shop) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(shopNameColumn, shop.getShopName());
        values.put(addressColumn, shop.getAddress());
        values.put(latitudeColumn, shop.getLatitude());
        values.put(longitudeColumn, shop.getLongitude());
        values.put(companyNameColumn, shop.getCompanyName());
        values.put(categoryIdColumn, shop.getCategoryId());
        values.put(textExplainColumn, shop.getTextExplain());
        values.put(urlColumn, shop.getUrl());
        values.put(phoneNumberColumn, shop.getPhoneNumber());
        values.put(workTimeColumn, shop.getWorkTime());
        values.put(dayOffColumn, shop.getDayOff());
        values.put(image1Column, shop.getImage1());
        values.put(image2Column, shop.getImage2());
        values.put(image3Column, shop.getImage3());
        values.put(image4Column, shop.getImage4());
        values.put(appIconColumn, shop.getAppIcon());
        values.put(appIdColumn, shop.getAppId());
        values.put(shopCodeColumn, shop.getShopCode());
        values.put(keywordColumn, shop.getKeyword());
        values.put(demoAppColumn, shop.getDemoApp());

        // The id is bound as a string argument rather than written into the SQL text.
        int count = db.update(DB_TABLE, values, idColumn + "=?",
                                new String[] {String.valueOf(shop.getId())});
        db.close();
        return count;
    }

    /**
     * DBにお店情報があるかどうかをチェック
     */
    public boolean hasShop(int shopRecordId) {
        // Reports true as soon as the query yields any row. Because id is the integer primary key,
        // at most one row can match.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + DB_TABLE + " WHERE " + idColumn + "='" + shopRecordId + "'", null);
        boolean hasObject = false;
        if(cursor.moveToFirst()) {
            hasObject = true;
        }
        db.close();
        cursor.close();
        return hasObject;
    }

    /**
     * app id, shop code でお店を検索
     */
    public OmiseShopRecord findShop(int appId, String shopCode){

        // The result is never null. When nothing matches, the caller gets a freshly constructed
        // OmiseShopRecord with all fields at their defaults, so it has to inspect the fields to
        // tell a miss from a hit.
        OmiseShopRecord shopItem = null;

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "select id,shop_name,address,latitude,longitude,company_name,id_category,text_explain," +
                "url,phone_number,work_time,day_off,image1,image2,image3,image4,app_icon,app_id,shop_code," +
                "keyword,demo_app from shops " +
                " where app_id = ? and shop_code = ?";

        // Both values are bound as arguments. String.valueOf on a null shopCode yields the text
        // "null", so a null code only matches a row whose shop_code is literally that text.
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(appId), String.valueOf(shopCode)});

        shopItem = new OmiseShopRecord();

        // Only the first matching row is read. If several rows share the same app_id and
        // shop_code, the rest are ignored.
        if (cursor.moveToFirst()) {
            shopItem.setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
            shopItem.setShopName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
            shopItem.setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
            shopItem.setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
            shopItem.setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));
            shopItem.setCompanyName(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
            shopItem.setCategoryId(cursor.getString(cursor.getColumnIndex(categoryIdColumn)));
            shopItem.setTextExplain(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
            shopItem.setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
            shopItem.setPhoneNumber(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
            shopItem.setWorkTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
            shopItem.setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
            shopItem.setImage1(cursor.getString(cursor.getColumnIndex(image1Column)));
            shopItem.setImage2(cursor.getString(cursor.getColumnIndex(image2Column)));
            shopItem.setImage3(cursor.getString(cursor.getColumnIndex(image3Column)));
            shopItem.setImage4(cursor.getString(cursor.getColumnIndex(image4Column)));
            shopItem.setAppIcon(cursor.getString(cursor.getColumnIndex(appIconColumn)));
            shopItem.setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
            shopItem.setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
            shopItem.setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
            shopItem.setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));
        }

        cursor.close();
        db.close();

        return shopItem;
    }

    /**
     * shop code でお店を検索
     */
    public void queryShopsByCodes(ArrayList<String> shopCodes) {

        // Fills the shops field with every row whose shop_code is in the given list, in whatever
        // order SQLite returns them. The method does not return the rows; getShops and takeShops
        // read them afterwards.
        SQLiteDatabase db = this.getReadableDatabase();

        StringBuilder query = new StringBuilder();

        query.append("select")
                .append(" ")
                .append(idColumn)
                .append(",")
                .append(shopNameColumn)
                .append(",")
                .append(addressColumn)
                .append(",")
                .append(latitudeColumn)
                .append(",")
                .append(longitudeColumn)
                .append(",")
                .append(companyNameColumn)
                .append(",")
                .append(categoryIdColumn)
                .append(",")
                .append(textExplainColumn)
                .append(",")
                .append(urlColumn)
                .append(",")
                .append(phoneNumberColumn)
                .append(",")
                .append(workTimeColumn)
                .append(",")
                .append(dayOffColumn)
                .append(",")
                .append(image1Column)
                .append(",")
                .append(image2Column)
                .append(",")
                .append(image3Column)
                .append(",")
                .append(image4Column)
                .append(",")
                .append(appIconColumn)
                .append(",")
                .append(appIdColumn)
                .append(",")
                .append(shopCodeColumn)
                .append(",")
                .append(keywordColumn)
                .append(",")
                .append(demoAppColumn)
                .append(" ")
                .append("from")
                .append(" ")
                .append(DB_TABLE);

        // Stays null when there is no filter, and rawQuery accepts null as "no arguments".
        String[] queryArgs = null;

        // A null or empty list adds no where clause, so the whole table is loaded.
        if (shopCodes != null && shopCodes.size() > 0) {
            queryArgs = new String[shopCodes.size()];

            query.append(" ")
                    .append("where")
                    .append(" ")
                    .append(shopCodeColumn)
                    .append(" in (");

            // Builds one placeholder per code and binds the codes in the same order. For example,
            // ["A1","B2"] produces "in (?,?)" with arguments {"A1","B2"}, and no comma follows the
            // last placeholder.
            for (int i = 0; i < shopCodes.size(); i++) {

                String item = shopCodes.get(i);
                int lastIndex = shopCodes.size() - 1;

                queryArgs[i] = String.valueOf(item);
                query.append("?");
                if (i != lastIndex) {
                    query.append(",");
                }
            }

            query.append(")");
        }

        Cursor cursor = db.rawQuery(query.toString(), queryArgs);

        OmiseShopRecord shop;
        // The list is cleared in place rather than replaced, so a reference obtained earlier from
        // getShops sees the new contents.
        if (shops.size() > 0) {
            shops.clear();
        }

        if (cursor != null) {
            // An empty result skips the loop and leaves shops empty.
            if  (cursor.moveToFirst()){
                do{
                    shop = new OmiseShopRecord();
                    shop.setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
                    shop.setShopName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
                    shop.setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
                    shop.setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
                    shop.setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));
                    shop.setCompanyName(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
                    shop.setCategoryId(cursor.getString(cursor.getColumnIndex(categoryIdColumn)));
                    shop.setTextExplain(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
                    shop.setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
                    shop.setPhoneNumber(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
                    shop.setWorkTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
                    shop.setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
                    shop.setImage1(cursor.getString(cursor.getColumnIndex(image1Column)));
                    shop.setImage2(cursor.getString(cursor.getColumnIndex(image2Column)));
                    shop.setImage3(cursor.getString(cursor.getColumnIndex(image3Column)));
                    shop.setImage4(cursor.getString(cursor.getColumnIndex(image4Column)));
                    shop.setAppIcon(cursor.getString(cursor.getColumnIndex(appIconColumn)));
                    shop.setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
                    shop.setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
                    shop.setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
                    shop.setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));

                    shops.add(shop);
                }
                while(cursor.moveToNext());
            }
        }

        // db 接続を閉じる
        cursor.close();
        db.close();
    }

    /**
     * pageIndex, pageSize を使用して、shops配列のデータ取得
     */
    public ArrayList<OmiseShopRecord> takeShops(int pageIndex, int pageSize) {

        // Returns a cumulative prefix of shops rather than a single page. pageIndex 3 with
        // pageSize 10 collects indexes 0 to 29. If shops holds only 25 items, indexes 25 to 29 are
        // skipped and 25 items come back. A pageIndex or pageSize of 0 gives an empty list.
        ArrayList<OmiseShopRecord> shopList = new ArrayList<>();

        // The bound is checked against shops.size() inside the loop, so a product larger than the
        // list is harmless.
        for (int i=0; i < (pageIndex * pageSize); i++){

            if (i < shops.size()){
                OmiseShopRecord shopItem = shops.get(i);

                shopList.add(shopItem);
            }
        }

        return shopList;
    }

    /**
     * Returns the live field itself, not a copy. Later loads that clear and refill in place change
     * what the caller holds, except when the keyword contains a percent sign: that case assigns a
     * brand-new list to the field, and the caller's old reference keeps the old items.
     */
    public ArrayList<OmiseShopRecord> getShops(){
        return shops;
    }

    /**
     * 対象の shop テーブルが存在しない場合は作成
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Dropping first lets onUpgrade reuse this method to rebuild the table from scratch. id is
        // declared "integer primary key", which in SQLite makes it the rowid and keeps it unique.
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
        // CREATE的なSQLを発行してテーブル作成
        db.execSQL("CREATE TABLE " + DB_TABLE + " (" +
                idColumn + " integer primary key, " +
                shopNameColumn + " TEXT, " +
                addressColumn + " TEXT, " +
                latitudeColumn + " FLOAT, " +
                longitudeColumn + " FLOAT, " +
                companyNameColumn + " TEXT, " +
                categoryIdColumn + " TEXT, " +
                textExplainColumn + " TEXT, " +
                urlColumn + " TEXT, " +
                phoneNumberColumn + " TEXT, " +
                workTimeColumn + " TEXT, " +
                dayOffColumn + " TEXT, " +
                image1Column + " TEXT, " +
                image2Column + " TEXT," +
                image3Column + " TEXT, " +
                image4Column + " TEXT, " +
                appIconColumn + " TEXT, " +
                appIdColumn + " integer, " +
                shopCodeColumn + " TEXT, " +
                keywordColumn + " TEXT, " +
                demoAppColumn + " TEXT)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade whose target version is 4, which is the current DB_VERSION, leaves the
        // existing table and its rows untouched.
        if (newVersion == 4) {
            return;
        }

        // Any other target version drops the table and rebuilds it empty, discarding every stored
        // shop. An SQLiteException here is only printed, so the upgrade is still treated as
        // finished.
        try {
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(db);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /*
     * お店を検索し、デモアプリ以外のお店だけを残す
     */
    public void loadDemoShops(final double srcLatitude, final double srcLongitude, String keyword, String categoryId) {

        // Runs the same keyword, category and distance pipeline as searchNearby without a row
        // limit, and then post-filters the result.
        loadShops(srcLatitude, srcLongitude, keyword, categoryId, 0, 0);

        ArrayList<OmiseShopRecord> filterList = new ArrayList<>();

        String demoApp;
        // Keeps only shops whose demo_app is exactly "0" or empty. This also removes demo shops
        // that the SQL let through via the exact shop_code branch. For example, with keyword "X9",
        // a shop whose code is "X9" and whose demo_app is "1" matches in SQL but is dropped here.
        // The distance order from loadShops is preserved because items are copied in sequence.
        for (OmiseShopRecord shopItem : shops) {
            demoApp = shopItem.getDemoApp();
            if (demoApp.equals("0") || demoApp.equals("")) {
                filterList.add(shopItem);
            }
        }

        // The field is refilled in place, so earlier getShops references stay in step.
        shops.clear();
        shops.addAll(filterList);
    }

    /**
     * Same as queryShopsByCodes; results land in shops rather than being returned.
     */
    public void loadShopsByCodes(ArrayList<String> shopCodes) {
        queryShopsByCodes(shopCodes);
    }

    /**
     * 現在地から近いお店の検索
     */
    public void searchNearby(double srcLatitude, double srcLongitude, String strKeyword, String categoryQuery) {
        // Calls loadShops with no row limit and without the extra demo_app pass that loadDemoShops
        // adds.
        loadShops(srcLatitude, srcLongitude, strKeyword, categoryQuery, 0, 0);
    }

    /**
     * Loads shops into the field in four stages: an optional SQL keyword filter, an SQL order by
     * squared coordinate difference, an optional Java category filter, and a final Java sort by
     * distance in meters. The category filter and the sort run after the connection is closed, on
     * the in-memory list.
     */
    private void loadShops(final double latitude, final double longitude,
                           final String strKeyword, final String categoryQuery, int offset, int limit) {
        SQLiteDatabase db = this.getReadableDatabase();

        // local db query
        StringBuilder queryBuff = new StringBuilder();
        String[] queryArgs = null;

        queryBuff.append("select")
                .append(" ")
                .append(idColumn)
                .append(",")
                .append(shopNameColumn)
                .append(",")
                .append(addressColumn)
                .append(",")
                .append(latitudeColumn)
                .append(",")
                .append(longitudeColumn)
                .append(",")
                .append(companyNameColumn)
                .append(",")
                .append(categoryIdColumn)
                .append(",")
                .append(textExplainColumn)
                .append(",")
                .append(urlColumn)
                .append(",")
                .append(phoneNumberColumn)
                .append(",")
                .append(workTimeColumn)
                .append(",")
                .append(dayOffColumn)
                .append(",")
                .append(image1Column)
                .append(",")
                .append(image2Column)
                .append(",")
                .append(image3Column)
                .append(",")
                .append(image4Column)
                .append(",")
                .append(appIconColumn)
                .append(",")
                .append(appIdColumn)
                .append(",")
                .append(shopCodeColumn)
                .append(",")
                .append(keywordColumn)
                .append(",")
                .append(demoAppColumn)
                .append(" ")
                .append("from")
                .append(" ")
                .append(DB_TABLE)
                .append(" ");

        // Query Search Condition
        if (strKeyword != null){
            // The where clause is added only when a keyword is given. A null keyword loads every
            // row before category filtering.
            queryBuff.append(" ")
                    .append("where")
                    .append(" ");
        }

        if (strKeyword != null) {

            // Any keyword containing a percent sign ends the search at once: no query runs, and
            // the field is replaced by a new empty list instead of being cleared.
            if (strKeyword.startsWith("%") || strKeyword.endsWith("%") || strKeyword.contains("%")){
                shops = new ArrayList<OmiseShopRecord>();
                return;
            }

            // キーワードはバインド引数で渡す
            queryBuff.append("(")           // (A
                    .append("(")            // (B
                    .append("shop_code")
                    .append(" ")
                    .append("like")
                    .append(" ")
                    .append("?")
                    .append(" ")
                    .append("and")
                    .append(" ")
                    .append("(")            // (C
                    .append("demo_app")
                    .append(" ")
                    .append("like")
                    .append(" ")
                    .append("'0'")
                    .append(" ")
                    .append("or")
                    .append(" ")
                    .append("demo_app like ''")
                    .append(")")            // C)
                    .append(")")            // B)
                    .append(" ")
                    .append("or")
                    .append(" ")
                    .append(shopCodeColumn)
                    .append(" ")
                    .append("like")
                    .append(" ")
                    .append("?")
                    .append(")")            // A)
                    .append(" ")
                    .append("or")
                    .append(" ")
                    .append("(")            // (B
                    .append(shopNameColumn)
                    .append(" ")
                    .append("like")
                    .append(" ")
                    .append("?")
                    .append(" ")
                    .append("and")
                    .append(" ")
                    .append("(")            // (C
                    .append("demo_app")
                    .append(" ")
                    .append("like")
                    .append(" ")
                    .append("'0'")
                    .append(" ")
                    .append("or")
                    .append(" ")
                    .append("demo_app like ''")
                    .append(")")            // C)
                    .append(")")            // B)
                    .append(" ")
                    .append("or")
                    .append(" ")
                    .append("(")            // (B
                    .append(addressColumn)
                    .append(" ")
                    .append("like")
                    .append(" ")
                    .append("?")
                    .append(" ")
                    .append("and")
                    .append(" ")
                    .append("(")            // (C
                    .append("demo_app")
                    .append(" ")
                    .append("like")
                    .append(" ")
                    .append("'0'")
                    .append(" ")
                    .append("or")
                    .append(" ")
                    .append("demo_app like ''")
                    .append(")")            // C)
                    .append(")")            // B)
                    .append(" ")
                    .append("or")
                    .append(" ")
                    .append("(")            // (B
                    .append(keywordColumn)
                    .append(" ")
                    .append("like")
                    .append(" ")
                    .append("?")
                    .append(" ")
                    .append("and")
                    .append(" ")
                    .append("(")            // (C
                    .append("demo_app")
                    .append(" ")
                    .append("like")
                    .append(" ")
                    .append("'0'")
                    .append(" ")
                    .append("or")
                    .append(" ")
                    .append("demo_app like ''")
                    .append(")")            // C)
                    .append(")")            // B)
                    .append(" ");

            // Wraps the keyword for substring matching. An empty keyword becomes "%%", which
            // matches any non-null value.
            String likeKeyword = "%" + strKeyword + "%";
            // The five arguments follow the placeholders from left to right. Partial shop_code
            // match (non-demo rows only), plain shop_code like with no wildcards, then partial
            // shop_name, address and keyword matches (non-demo rows only). For "abc" this is
            // {"%abc%","abc","%abc%","%abc%","%abc%"}. With the second argument, a row whose
            // shop_code equals the keyword (case-insensitive for ASCII in SQLite's like) is
            // returned even if it is a demo shop.
            queryArgs = new String[] {likeKeyword, strKeyword, likeKeyword, likeKeyword, likeKeyword};
        }

        // Orders by squared difference in degrees between each row and the given point, computed
        // in SQL. The coordinates are written into the SQL text and parenthesised so negative
        // values stay valid, as in (latitude-(-33.8)). A row at latitude 35.1 and longitude 139.0,
        // searched from 35.0 and 139.0, scores 0.1 squared, or about 0.01. This order is only
        // provisional, since the sort at the end decides the final order.
        queryBuff.append("order by (((latitude")
                .append("-")
                .append("(")
                .append(latitude)
                .append(")")
                .append(")*(latitude")
                .append("-")
                .append("(")
                .append(latitude)
                .append(")")
                .append("))+((longitude")
                .append("-")
                .append("(")
                .append(longitude)
                .append(")")
                .append(")*(longitude")
                .append("-")
                .append("(")
                .append(longitude)
                .append(")")
                .append(")))")
                .append(" ")
                .append("asc");

        // Every caller in this class passes 0 and 0, so no limit clause is added. With values such
        // as 2 and 10, the clause would read "limit 20", counting rows from the start.
        if (offset > 0 && limit > 0) {
            queryBuff.append(" ")
                    .append("limit")
                    .append(" ")
                    .append(offset * limit);
        }

        String query = queryBuff.toString();
        Cursor cursor = db.rawQuery(query, queryArgs);

        // The list is cleared in place so existing getShops references see the new rows.
        if (shops.size() > 0) {
            shops.clear();
        }

        if (cursor != null) {
            if  (cursor.moveToFirst()){
                do{
                    // Each row appends a new record and then fills the last element, so the list
                    // order matches the cursor order.
                    shops.add(new OmiseShopRecord());
                    shops.get(shops.size() -1).setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
                    shops.get(shops.size() -1).setShopName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
                    shops.get(shops.size() -1).setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
                    shops.get(shops.size() -1).setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
                    shops.get(shops.size() -1).setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));
                    shops.get(shops.size() -1).setCompanyName(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
                    shops.get(shops.size() -1).setCategoryId(cursor.getString(cursor.getColumnIndex(categoryIdColumn)));
                    shops.get(shops.size() -1).setTextExplain(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
                    shops.get(shops.size() -1).setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
                    shops.get(shops.size() -1).setPhoneNumber(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
                    shops.get(shops.size() -1).setWorkTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
                    shops.get(shops.size() -1).setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
                    shops.get(shops.size() -1).setImage1(cursor.getString(cursor.getColumnIndex(image1Column)));
                    shops.get(shops.size() -1).setImage2(cursor.getString(cursor.getColumnIndex(image2Column)));
                    shops.get(shops.size() -1).setImage3(cursor.getString(cursor.getColumnIndex(image3Column)));
                    shops.get(shops.size() -1).setImage4(cursor.getString(cursor.getColumnIndex(image4Column)));
                    shops.get(shops.size() -1).setAppIcon(cursor.getString(cursor.getColumnIndex(appIconColumn)));
                    shops.get(shops.size() -1).setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
                    shops.get(shops.size() -1).setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
                    shops.get(shops.size() -1).setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
                    shops.get(shops.size() -1).setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));

                }
                while(cursor.moveToNext());
            }
        }

        // db 接続を閉じる
        if (cursor != null){
            cursor.close();
        }
        db.close();

        // category filter
        if (categoryQuery != null) {
            // Runs only when a category query is given; a null categoryQuery keeps every loaded
            // row.
            ArrayList<OmiseShopRecord> shopArrayList = new ArrayList<>();
            // The requested categories are separated by "-", and each shop's category_id is
            // separated by "+". A shop is kept when any of its categories appears in the request.
            // For example, a request of "3-7" keeps a shop with "1+7" and drops one with "2+4".
            List<String> categoryList = Arrays.asList(categoryQuery.split("-"));
            for (OmiseShopRecord shopItem : shops) {
                // The plus sign is escaped because String.split takes a regular expression, in
                // which a bare "+" is a quantifier.
                String[] shopCategoryStringList = shopItem.getCategoryId().split("\\+");
                for (String shopCategory : shopCategoryStringList) {
                    // The break adds each shop at most once, even when several of its categories
                    // match.
                    if (categoryList.contains(shopCategory)) {
                        shopArrayList.add(shopItem);
                        break;
                    }
                }
            }

            shops.clear();
            shops.addAll(shopArrayList);
        }

        // Re-sorts by geodesic distance in meters from the search point, which supersedes the SQL
        // degree-based order. That order treats a degree of longitude as equal to a degree of
        // latitude. Collections.sort is stable, so shops at equal distance keep their SQL order.
        Collections.sort(shops, new Comparator<OmiseShopRecord>() {
            @Override
            public int compare(OmiseShopRecord shop1, OmiseShopRecord shop2) {

                // Location.distanceBetween writes the distance in meters into element 0 of the
                // array it is given. Both distances are recomputed on every comparison.
                float[] distance1 = new float[1];
                float[] distance2 = new float[1];

                Location.distanceBetween(latitude, longitude, shop1.getLatitude(),
                        shop1.getLongitude(), distance1);

                Location.distanceBetween(latitude, longitude, shop2.getLatitude(),
                        shop2.getLongitude(), distance2);

                // Sorts ascending, nearest first. Returning 0 on equal distances is what lets the
                // stable sort keep ties in their earlier order.
                if (distance1[0] > distance2[0]) {
                    return 1;

                } else if (distance1[0] < distance2[0]) {
                    return -1;
                }

                return 0;
            }
        });
    }
}
