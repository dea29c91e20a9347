/*
 * Parses a paged list of apps and shops, using instances of this same class both as the parser and
 * as one row per "list" element. startElement appends an empty row, and handleValue fills the
 * newest row from "list" values. handleValue also stores page numbers from "paginator" on the
 * parser object itself, while endElement does nothing. Callers read rows through getApps and each
 * row's getters.
 */
package app.model;

import java.util.ArrayList;

import parser.ElementHandler;

public class ShopAppInfoParser extends ElementHandler {
	// XMLの最上位タグ
	// 店舗情報一覧データ部ルートタグ
	private String listTag = "ShopAppInfoList";

	/**
	 * Set only from outside through setPageSize; parsing never changes it.
	 */
	private int pageSize = 0;

	private int appId = 0;						// APP ID
	private String appName = "";				// APP 名
	private String industryType = "";			// 業種区分
	private int iconFilesId = 0;				// アイコン画像ファイルID
	private String appDetail = "";				// APP 詳細
	private String introductionUrl = "";		// 紹介URL
	private String shopCode = "";			// ショップコード

	private int shopsId = 0;					// 店舗ID
	private String shopName = "";				// 店舗名

	private float latitude = 0;					// 緯度
	private float longitude = 0;				// 経度
	private String distance = ""; 				// 距離

	public String sortOrder = "";
	/**
	 * currentPage and nextPage come from the paginator element and are stored on the parser
	 * object, not on the rows.
	 */
	public int currentPage = 0;
	public int nextPage = 0;

	private ArrayList<ShopAppInfoParser> apps = new ArrayList<ShopAppInfoParser>();

	/**
	 * XMLタグの終了を処理する
	 */
	@Override
	protected void endElement(String tag) {
	}

	/**
	 * XMLのタグの要素の間の文字データのdecodeを行う
	 */
	@Override
	protected void handleValue(String tag, String name, String value) {

		if (tag.equals("list")) {
			// Values that arrive before the first "list" element starts are dropped.
			if (apps.size() <= 0) return;

			ShopAppInfoParser currentApp = apps.get(apps.size() - 1);
			if (name.equals("id")) {
				// Integer.valueOf and Float.valueOf throw NumberFormatException on empty or
				// non-numeric text, so the numeric fields must be sent filled.
				currentApp.appId = Integer.valueOf(value);
			} else if (name.equals("app_name")) {
				currentApp.appName = value;
			} else if (name.equals("industry_type")) {
				currentApp.industryType = value;
			} else if (name.equals("icon_files_id")) {
				currentApp.iconFilesId = Integer.valueOf(value);
			} else if (name.equals("app_detail")) {
				currentApp.appDetail = value;
			} else if (name.equals("introduction_url")) {
				currentApp.introductionUrl = value;
			} else if (name.equals("shops_id")) {
				currentApp.shopsId = Integer.valueOf(value);
			} else if (name.equals("shop_name")) {
				currentApp.shopName = value;
			} else if (name.equals("shop_code")) {
				currentApp.shopCode = value;
			} else if (name.equals("latitude")) {
				currentApp.latitude = Float.valueOf(value);
			} else if (name.equals("longitude")) {
				currentApp.longitude = Float.valueOf(value);
			} else if (name.equals("distance")) {
				currentApp.distance = value;
			}
		} else if (tag.equals("paginator")) {
			if (name.equals("current")) {
				currentPage = Integer.valueOf(value);
			} else if (name.equals("next")) {
				nextPage = Integer.valueOf(value);
			}
		}
	}

	/**
	 * XMLタグの開始を処理する
	 */
	@Override
	protected void startElement(String tag) {
		if (tag.equals("list")) {
			// Each row is a separate parser object with its own empty apps list and default
			// fields.
			ShopAppInfoParser app = new ShopAppInfoParser();
			apps.add(app);
		}
	}

	// Getter
	//
	public String getAppDetail() {
		return appDetail;
	}

	public String getAppName() {
		return appName;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public String getDistance() {
		return distance;
	}

	public int getIconFilesId() {
		return iconFilesId;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getAppId() {
		return appId;
	}

	public String getIndustryType() {
		return industryType;
	}

	public String getIntroductionUrl() {
		return introductionUrl;
	}

	public int getNextPage() {
		return nextPage;
	}

	public ArrayList<ShopAppInfoParser> getApps() {
		return apps;
	}

	public String getShopCode() {
		return shopCode;
	}

	public int getShopId() {
		return shopsId;
	}

	public String getShopName() {
		return shopName;
	}

	// the icon file is the row's image
	public int getImageId() {
		return iconFilesId;
	}

	// the industry type holds the category name
	public String getCategoryName() {
		return industryType;
	}

	/**
	 * 格納済みデータを削除する。
	 */
	public void clearApps() {
		// Only the rows are reset; currentPage and nextPage keep their last parsed values.
		if (apps != null && apps.size() != 0) {
			apps.clear();
		}
		apps = new ArrayList<ShopAppInfoParser>();
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
