/*
 * Keeps shop marker data in a local SQLite table and turns query results into an in-memory list of
 * ShopRecord objects. The load methods rebuild the shared shops list: a search near a location, a
 * search limited to non-demo shops, or a fetch by shop codes. Callers then read that list with
 * getShops or getLimitedShops, so a load must come before a read. findShop works apart from that
 * list and returns a single record. Each query opens the readable database and closes it before
 * returning, except the early return on a '%' search word.
 */
package app.payment;

import app.model.ShopRecord;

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
 * マーカーリスト用にマーカー情報を保持させるDB
 */
public class ShopDatabase extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper as the schema version, so raising it makes the framework call
	 * onUpgrade on devices that hold an older database.
	 */
	private static int VERSION = 4;

	private Context context;
	RootActivityImpl activity;

	/**
	 * The context must be a RootActivityImpl, because the cast below throws ClassCastException for
	 * any other Context.
	 */
	public ShopDatabase(Context context) {
		super(context, "shop_db", null ,  VERSION);
		this.context = context;
		activity = (RootActivityImpl) context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Dropping first means onCreate always starts from an empty shops table, even when
		// onUpgrade calls it on a database that still holds rows.
		db.execSQL("DROP TABLE IF EXISTS shops");
		// The column order and names come from the column-name fields below, which the select
		// statements also use, so a renamed field changes both the schema and the queries.
		db.execSQL("CREATE TABLE shops (" +
				idColumn 			+" integer primary key, "	+
				shopNameColumn 		+" TEXT, "	+
				addressColumn 		+" TEXT, "	+
				latitudeColumn		+" FLOAT, "	+
				longitudeColumn		+" FLOAT, "	+
				companyNameColumn	+" TEXT, "	+
				categoryIdColumn	+" TEXT, "	+
				textExplainColumn	+" TEXT, "	+
				urlColumn 			+" TEXT, "	+
				phoneNumberColumn 	+" TEXT, "	+
				workTimeColumn 		+" TEXT, "	+
				dayOffColumn 		+" TEXT, "	+
				image1Column 		+" TEXT, "	+
				image2Column 		+" TEXT,"	+
				image3Column 		+" TEXT, "	+
				image4Column 		+" TEXT, "	+
				appIconColumn 		+" TEXT, "	+
				appIdColumn 		+" integer, "	+
				shopCodeColumn 		+" TEXT, "	+
				keywordColumn 		+" TEXT, "	+
				demoAppColumn 		+" TEXT"	+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// When the requested version equals VERSION the existing table is kept unchanged; any
		// other version drops the table and recreates it empty.
		if (newVersion == VERSION){
			return;
		}
		else {
			// A failure while rebuilding is only printed, so the upgrade does not throw and the
			// table may be left missing.
			try {
				db.execSQL("DROP TABLE IF EXISTS shops");
                  onCreate(db);
			} catch (SQLiteException sqlex) {
				sqlex.printStackTrace();
			}
		}
	}

	/**
	 * 店舗のリスト
	 */
	private ArrayList<ShopRecord> shops = new ArrayList<ShopRecord>();

	/**
	 * These names are shared by the CREATE TABLE statement and every select and cursor lookup in
	 * this class, so each must match a real column.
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
	 * 現在地から近い順に上位units×page件のマーカーをリストに読み込む
	 * @param latitude 緯度
	 * @param longitude 経度
	 * @param searchWord 検索窓に入力した文字列
	 * @param categoryFilter カテゴリーフィルタ
	 * @param page ページ数
	 * @param units 1ページ分の単位
	 */
	private void queryNearbyShops(final double latitude, final double longitude, String searchWord, String categoryFilter, int page, int units) {
		// Builds one select over all columns, an optional search clause and a distance ordering,
		// then fills shops, applies the category filter and sorts again by true distance.
		SQLiteDatabase db = this.getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		List<String> args = new ArrayList<String>();
		sb.append("select "+idColumn+","+shopNameColumn+","+addressColumn+","+latitudeColumn+","+longitudeColumn);
		sb.append(",");
		sb.append(companyNameColumn+","+categoryIdColumn);
		sb.append(",");
		sb.append(textExplainColumn+","+urlColumn+","+phoneNumberColumn+","+workTimeColumn+","+dayOffColumn);
		sb.append(",");
		sb.append(image1Column+","+image2Column+","+image3Column+","+image4Column);
		sb.append(",");
		sb.append(appIconColumn+","+appIdColumn+","+shopCodeColumn+","+keywordColumn+","+demoAppColumn);
		sb.append(" ");
		sb.append("from shops");
		sb.append(" ");
		if(searchWord!=null){
			sb.append(" ");	sb.append("where");	sb.append(" ");
		}
		if(searchWord!=null){
			// A search word containing '%' clears the list and returns at once, and the previous
			// list object is replaced rather than cleared, so references taken earlier from
			// getShops keep their old contents.
			if(searchWord.startsWith("%")||searchWord.endsWith("%")||searchWord.contains("%")){
				shops = new ArrayList<ShopRecord>();
				return;
			}
			// 検索文字列はバインド引数として渡す
			sb.append("(("+shopCodeColumn+" like ('%' || ? || '%') and (demo_app like '0' or demo_app like '')"+")");
			sb.append(" ");
			sb.append("or "+shopCodeColumn+" like ?) ");
			sb.append("or ("+shopNameColumn+" like ('%' || ? || '%') and (demo_app like '0' or demo_app like '')"+")");
			sb.append(" ");
			sb.append("or ("+addressColumn+" like ('%' || ? || '%') and (demo_app like '0' or demo_app like '')"+")");
			sb.append(" ");
			sb.append("or ("+keywordColumn+" like ('%' || ? || '%') and (demo_app like '0' or demo_app like '')"+")");
			sb.append(" ");
			// One binding per '?' above, in clause order, all set to the same search word.
			for(int i=0;i<5;i++){
				args.add(searchWord);
			}
		}
		// Orders by squared degree difference, e.g. position (35.0, 139.0) and shop (35.1, 139.2)
		// gives 0.1²+0.2² = 0.05; the coordinates go into the SQL as literal numbers rather than
		// bindings.
		sb.append("order by"); sb.append(" ");
		sb.append("((");
		sb.append("("+latitudeColumn+"-"+"("+latitude+")");
		sb.append(")");
		sb.append("*(");
		sb.append(latitudeColumn+"-"+"("+latitude+")");
		sb.append(")");
		sb.append(")+(");
		sb.append("("+longitudeColumn+"-"+"("+longitude+")");
		sb.append(")");
		sb.append("*(");
		sb.append(longitudeColumn+"-"+"("+longitude+")");
		sb.append(")");
		sb.append(")");
		sb.append(")");
		sb.append(" ");
		sb.append("asc");
		// No limit is added when units or page is zero or negative; otherwise at most units×page
		// rows, e.g. 20×3 = 60; both public loaders pass 0, 0.
		if(units>0&&page>0){
			sb.append(" ");	sb.append("limit");	sb.append(" ");
			sb.append(units*page);
		}
		// args is empty when there is no search word, which matches the query having no
		// placeholders.
		Cursor cursor = db.rawQuery(sb.toString(), args.toArray(new String[0]));
		if(shops.size()>0){
			shops.clear();
		}
		// Each row becomes a new ShopRecord appended to shops, keeping the SQL distance order
		// until the sort below.
		if(cursor!=null&&cursor.moveToFirst()){
			do{
				shops.add(new ShopRecord());
				shops.get(shops.size()-1).setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
				shops.get(shops.size()-1).setShopName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
				shops.get(shops.size()-1).setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
				shops.get(shops.size()-1).setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
				shops.get(shops.size()-1).setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));
				shops.get(shops.size()-1).setCompanyName(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
				shops.get(shops.size()-1).setCategoryId(cursor.getString(cursor.getColumnIndex(categoryIdColumn)));
				shops.get(shops.size()-1).setTextExplain(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
				shops.get(shops.size()-1).setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
				shops.get(shops.size()-1).setPhoneNumber(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
				shops.get(shops.size()-1).setWorkTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
				shops.get(shops.size()-1).setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
				shops.get(shops.size()-1).setImage1(cursor.getString(cursor.getColumnIndex(image1Column)));
				shops.get(shops.size()-1).setImage2(cursor.getString(cursor.getColumnIndex(image2Column)));
				shops.get(shops.size()-1).setImage3(cursor.getString(cursor.getColumnIndex(image3Column)));
				shops.get(shops.size()-1).setImage4(cursor.getString(cursor.getColumnIndex(image4Column)));
				shops.get(shops.size()-1).setAppIcon(cursor.getString(cursor.getColumnIndex(appIconColumn)));
				shops.get(shops.size()-1).setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
				shops.get(shops.size()-1).setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
				shops.get(shops.size()-1).setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
				shops.get(shops.size()-1).setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));
			}while(cursor.moveToNext());
		}
		if(cursor!=null){
			cursor.close();
		}
		// The database is closed before filtering and sorting, which work only on the in-memory
		// list.
		db.close();

		//カテゴリーフィルタがかかっていればカテゴリーフィルタをかける
		if(categoryFilter!=null){
			ArrayList<ShopRecord> shop_records = new ArrayList<ShopRecord>();

			// The filter is a '-'-separated list of category ids and each shop's category field is
			// '+'-separated; a shop stays if any id matches, e.g. filter "3-7" keeps a shop with
			// "1+7".
			List<String> category_sort = Arrays.asList(categoryFilter.split("-"));
			for(ShopRecord sr : shops){
				for(String catId : sr.getCategoryId().split("\\+")){
					if(category_sort.contains(catId)){
						shop_records.add(sr);
						break;
					}
				}
			}
			shops.clear();
			shops.addAll(shop_records);
		}

		//現在地から距離が近い順にソートする
		Collections.sort(shops,
				new Comparator<ShopRecord>() {
					@Override
					public int compare(ShopRecord shop1, ShopRecord shop2){
						// Re-sorts with Location.distanceBetween, which gives metres on the
						// earth's surface, since the SQL ordering in squared degrees only
						// approximates that; equal distances compare as 0.
						float[] dist1 = new float[1];
						float[] dist2 = new float[1];
						Location.distanceBetween(latitude, longitude, shop1.getLatitude(), shop1.getLongitude(),dist1);
						Location.distanceBetween(latitude, longitude, shop2.getLatitude(), shop2.getLongitude(),dist2);
						if(dist1[0]>dist2[0])
						{
							return 1;
						}else if(dist1[0]<dist2[0])
						{
							return -1;
						}else{
							return 0;
						}
					}
				});
	}

	/**
	 * 指定したShopRecordを返す
	 * @param app_id 指定したアプリID
	 * @param shop_id 指定したショップコード
	 * @return 指定アプリIDと指定ショップコードに対応するShopRecord
	 */
	public ShopRecord findShop(int app_id,String shop_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// Both the app id and the shop code are bound as strings and compared for equality, so the
		// code must match exactly, unlike the pattern search in queryNearbyShops.
		Cursor cursor = db.rawQuery("select "+idColumn+","+shopNameColumn+","+addressColumn+","+latitudeColumn+","+longitudeColumn+","+companyNameColumn+","+categoryIdColumn+","+textExplainColumn+","+urlColumn+","+phoneNumberColumn+","+workTimeColumn+","+dayOffColumn+","+image1Column+","+image2Column+","+image3Column+","+image4Column+","+appIconColumn+","+appIdColumn+","+shopCodeColumn+","+keywordColumn+","+demoAppColumn+" from shops " +
				" where "+this.appIdColumn+" = ? and "+this.shopCodeColumn+" = ?",
				new String[]{String.valueOf(app_id), String.valueOf(shop_id)});
		// The record is created before the lookup, so a missing shop yields an empty ShopRecord
		// rather than null.
		ShopRecord sR = new ShopRecord();

		// Only the first matching row is read; any further matches for the same app id and shop
		// code are ignored.
		if(cursor.moveToFirst()){
			sR.setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
			sR.setShopName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
			sR.setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
			sR.setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
			sR.setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));
			sR.setCompanyName(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
			sR.setCategoryId(cursor.getString(cursor.getColumnIndex(categoryIdColumn)));
			sR.setTextExplain(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
			sR.setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
			sR.setPhoneNumber(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
			sR.setWorkTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
			sR.setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
			sR.setImage1(cursor.getString(cursor.getColumnIndex(image1Column)));
			sR.setImage2(cursor.getString(cursor.getColumnIndex(image2Column)));
			sR.setImage3(cursor.getString(cursor.getColumnIndex(image3Column)));
			sR.setImage4(cursor.getString(cursor.getColumnIndex(image4Column)));
			sR.setAppIcon(cursor.getString(cursor.getColumnIndex(appIconColumn)));
			sR.setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
			sR.setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
			sR.setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
			sR.setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));
		}

		cursor.close();
		db.close();
		return sR;
	}

	/**
	 * ショップコードから絞り込んだリストを生成する
	 * @param shop_codes ショップコードのリスト
	 */
	public void loadShopsByCodes(ArrayList<String> shop_codes){
		SQLiteDatabase db = this.getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		List<String> args = new ArrayList<String>();
		sb.append("select "+idColumn+","+shopNameColumn+","+addressColumn+","+latitudeColumn+","+longitudeColumn);
		sb.append(",");
		sb.append(companyNameColumn+","+categoryIdColumn);
		sb.append(",");
		sb.append(textExplainColumn+","+urlColumn+","+phoneNumberColumn+","+workTimeColumn+","+dayOffColumn);
		sb.append(",");
		sb.append(image1Column+","+image2Column+","+image3Column+","+image4Column);
		sb.append(",");
		sb.append(appIconColumn+","+appIdColumn+","+shopCodeColumn+","+keywordColumn+","+demoAppColumn);
		sb.append(" ");
		sb.append("from shops");
		sb.append(" ");
		// A null or empty code list adds no where clause, so every row in the table is loaded.
		if(shop_codes!=null&&shop_codes.size()>0){
			sb.append(" ");	sb.append("where");	sb.append(" ");
			// Adds one placeholder per code, comma-separated, e.g. three codes give "shop_code in
			// (?,?,?)", each bound to its code in list order.
			sb.append(shopCodeColumn + " in (");
			for(int i=0;i<shop_codes.size();i++) {
				String shopCode = shop_codes.get(i);
				int last = shop_codes.size() -1;
				sb.append("?");
				args.add(shopCode);
				if (i != last) {
					sb.append(",");
				}
			}
			sb.append(")");
		}
		Cursor cursor = db.rawQuery(sb.toString(), args.toArray(new String[0]));
		// The list is cleared in place, so references from getShops see the new contents; rows
		// keep the database's order, with no distance sort.
		if(shops.size()>0){
			shops.clear();
		}
		if(cursor!=null&&cursor.moveToFirst()){
			do{
				ShopRecord sR = new ShopRecord();
				sR.setId(cursor.getInt(cursor.getColumnIndex(idColumn)));
				sR.setShopName(cursor.getString(cursor.getColumnIndex(shopNameColumn)));
				sR.setAddress(cursor.getString(cursor.getColumnIndex(addressColumn)));
				sR.setLatitude(cursor.getFloat(cursor.getColumnIndex(latitudeColumn)));
				sR.setLongitude(cursor.getFloat(cursor.getColumnIndex(longitudeColumn)));
				sR.setCompanyName(cursor.getString(cursor.getColumnIndex(companyNameColumn)));
				sR.setCategoryId(cursor.getString(cursor.getColumnIndex(categoryIdColumn)));
				sR.setTextExplain(cursor.getString(cursor.getColumnIndex(textExplainColumn)));
				sR.setUrl(cursor.getString(cursor.getColumnIndex(urlColumn)));
				sR.setPhoneNumber(cursor.getString(cursor.getColumnIndex(phoneNumberColumn)));
				sR.setWorkTime(cursor.getString(cursor.getColumnIndex(workTimeColumn)));
				sR.setDayOff(cursor.getString(cursor.getColumnIndex(dayOffColumn)));
				sR.setImage1(cursor.getString(cursor.getColumnIndex(image1Column)));
				sR.setImage2(cursor.getString(cursor.getColumnIndex(image2Column)));
				sR.setImage3(cursor.getString(cursor.getColumnIndex(image3Column)));
				sR.setImage4(cursor.getString(cursor.getColumnIndex(image4Column)));
				sR.setAppIcon(cursor.getString(cursor.getColumnIndex(appIconColumn)));
				sR.setAppId(cursor.getInt(cursor.getColumnIndex(appIdColumn)));
				sR.setShopCode(cursor.getString(cursor.getColumnIndex(shopCodeColumn)));
				sR.setKeyword(cursor.getString(cursor.getColumnIndex(keywordColumn)));
				sR.setDemoApp(cursor.getString(cursor.getColumnIndex(demoAppColumn)));
				shops.add(sR);
			}while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
	}
	/**
	 * limitが貼られたマーカーのリストを返す
	 * @param units リミット単位
	 * @param page ページ
	 * @return limited_shops リミットが付けられたマーカーのリスト
	 */
	public ArrayList<ShopRecord> getLimitedShops(int units,int page){
		ArrayList<ShopRecord> limited_shops = new ArrayList<ShopRecord>();
		// Copies the first units×page entries, e.g. units 10 and page 2 give at most 20, fewer if
		// shops is shorter, none if the product is zero or negative.
		for(int i=0;i<units*page &&i<shops.size(); i++){
			limited_shops.add(shops.get(i));
		}
		return limited_shops;
	}

	/**
	 * マーカーリストを返す
	 * @return shops マーカーリスト
	 */
	public ArrayList<ShopRecord> getShops(){
		// Returns the shared list itself, so the next load changes what the caller holds.
		return shops;
	}

	/**
	 * 与えられたパラメータの位置情報から得られたデモ店舗以外のリストを作る
	 * @param myLocLat 現在地 緯度
	 * @param myLocLng 現在地 経度
	 * @param searchStr   入力された文字列
	 * @param categoryFilter カテゴリーフィルタ
	 */
	public void loadNonDemoShops(double myLocLat,double  myLocLng, String searchStr,String categoryFilter) {
		// Loads every distance-sorted, category-filtered match with no row limit, then keeps only
		// non-demo shops.
		queryNearbyShops(myLocLat, myLocLng, searchStr, categoryFilter, 0, 0);
		ArrayList<ShopRecord> nonDemoShops = new ArrayList<ShopRecord>();
		for(ShopRecord mR : shops){
			// Needed because exact shop code matches and searches with no search word can still
			// return demo rows; only "0" or empty counts as non-demo.
			if(mR.getDemoApp().equals("0") || mR.getDemoApp().equals("")){
				nonDemoShops.add(mR);
			}
		}
		// Refills the same list object in place, keeping the distance order from the query.
		shops.clear();
		shops.addAll(nonDemoShops);
	}

	/**
	 * ショップリストをショップコードから作り直す
	 * @param shop_codes ショップコードのリスト
	 */
	public void refreshByCodes(ArrayList<String> shop_codes){
		// Replaces the shops list with the shops for the given codes; a null or empty list loads
		// every shop.
		loadShopsByCodes(shop_codes);
	}

	/**
	 * 与えられたパラメータの位置情報から得られたマーカーリストを作る
	 * @param myLocLat 現在地 緯度
	 * @param myLocLng 現在地 経度
	 * @param searchStr 検索フィールドに入力された文字列
	 * @param categoryFilter カテゴリーフィルタ
	 */
	public void loadNearbyShops(double myLocLat,double  myLocLng, String searchStr,String categoryFilter) {
		// Keeps demo shops where the query allows them, with no row limit; page-sized slices come
		// from getLimitedShops.
		queryNearbyShops(myLocLat, myLocLng, searchStr, categoryFilter, 0, 0);
	}
}
