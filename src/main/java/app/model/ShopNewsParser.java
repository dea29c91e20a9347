/*
 * Collects news entries from parsed elements, then filters, splits, formats and sorts them for
 * display. The ElementHandler hooks drive the parsing stage: beginItem appends a fresh NewsItem
 * for each "root" element, and assignField writes each attribute into the most recently appended
 * item. Callers then use filterItems to drop items whose targeting does not match the visitor,
 * separateFavorites to move items carrying favorite shop ids to a second list, formatDisplayTexts
 * to fill the date and hour texts, and sortItems to order both lists. sortItems reads the texts
 * that formatDisplayTexts writes, so formatDisplayTexts must run first. The plainReserveDate flag
 * is set during parsing and read by filterItems.
 */
package app.model;

import static java.util.Comparator.comparing;
import static java.util.Comparator.reverseOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import jp.gartador.yuzen.common.method.CommonMethod;
import parser.ElementHandler;

public class ShopNewsParser extends ElementHandler {

	private String newsListTag = "ShopNewsDataList";

	/**
	 * Holds the parsed items until filterItems, separateFavorites or sortItems clear this list and
	 * replace it with a new one.
	 */
	private ArrayList<NewsItem> items;

	private ArrayList<NewsItem> favoriteItems;

	/**
	 * Set once any reserve_date value without "-" is seen. resetLists does not reset it, so it
	 * stays true for later parses with the same instance.
	 */
	private boolean plainReserveDate = false;

	public ShopNewsParser() {
		this.items = new ArrayList<NewsItem>();
		this.favoriteItems = new ArrayList<NewsItem>();
	}

	/**
	 * Only attributes of "root" elements are stored, and values that arrive before any root has
	 * begun are dropped by the size check. Numeric attributes go through Integer.valueOf or
	 * parseInt, which throw NumberFormatException on non-numeric text. Unknown attribute names are
	 * ignored.
	 */
	@Override protected void assignField(String stackTagName, String attr, String textValue) {
		if (stackTagName.equals("root")) {

			if(this.items.size() <= 0) {
				return;
			}

			final NewsItem item = this.items.get(this.items.size()-1);

			if (attr.equals("id")) {
				item.id = Integer.valueOf(textValue);
			}
			else if (attr.equals("title")) {
				item.title = textValue;
			}
			else if (attr.equals("delete_flag")) {
				item.deleted = textValue.equals("1");
			}
			else if (attr.equals("image_id")) {
				item.imageId = Integer.valueOf(textValue);
			}
			else if (attr.equals("image_id2")) {
				item.imageId2 = Integer.valueOf(textValue);
			}
			else if (attr.equals("image_id3")) {
				item.imageId3 = Integer.valueOf(textValue);
			}
			else if (attr.equals("image_id4")) {
				item.imageId4 = Integer.valueOf(textValue);
			}
			else if (attr.equals("favorite_shops_id")) {
				// Text with a comma becomes a set of its pieces, so "3,7,3" gives {"3","7"}. Text
				// without a comma is stored whole, even when empty, as a one-element set, so
				// separateFavorites then counts the item as a favorite.
				if(textValue != null && textValue.contains(",")) {
					final String[] ids = textValue.split(",");
					item.favoriteShopIds = new HashSet<>(Arrays.asList(ids));
				} else {
					item.favoriteShopIds = new HashSet<>();
					item.favoriteShopIds.add(textValue);
				}
			}
			else if (attr.equals("content")) {
				item.content = textValue;
			}
			else if (attr.equals("gender")) {
				item.gender = textValue;
			}
			else if (attr.equals("age")) {
				item.age = textValue;
			}
			else if (attr.equals("users_property_param1")) {
				item.propertyParam1 = textValue;
			}
			else if (attr.equals("users_property_param2")) {
				item.propertyParam2 = textValue;
			}

			else if(attr.equals("reserve_year")) {
				item.year = textValue;
			}
			else if(attr.equals("reserve_month")) {
				item.month = textValue;
			}
			else if(attr.equals("reserve_date")) {
				// Text containing "-" is read as a full yyyy-MM-dd HH:mm:ss timestamp and
				// reformatted into four zero-padded parts, so a 9 a.m. time gives hour "09". Any
				// other text is taken as the day alone.
				if(textValue.contains("-")) {
					final Date date = CommonMethod.parseDate(textValue, "yyyy-MM-dd HH:mm:ss");
					final String[] reserveDate = new SimpleDateFormat("yyyy/MM/dd/HH").format(date).split("/");
					item.year = reserveDate[0];
					item.month = reserveDate[1];
					item.day = reserveDate[2];
					item.hour = reserveDate[3];
				} else {
					this.plainReserveDate = true;
					item.day = textValue;
				}
			}
			else if(attr.equals("reserve_hour")) {
				// An hour already taken from a full reserve_date is kept. The created_* branches
				// below likewise only fill gaps.
				if(item.hour == null || item.hour.equals("")) {
					item.hour = textValue;
				}
			}
			else if(attr.equals("created_year")) {
				// reserve_year, reserve_month and a plain reserve_date assign unconditionally. A
				// reserve value that arrives after its created_* fallback therefore still
				// overwrites it.
				if(item.year == null || item.year.equals("")) {
					item.year = textValue;
				}
			}
			else if(attr.equals("created_month")) {
				if(item.month == null || item.month.equals("")) {
					item.month = textValue;
				}
			}
			else if(attr.equals("created_date")) {
				if(item.day == null || item.day.equals("")) {
					item.day = textValue;
				}
			}
			else if(attr.equals("created")) {
				item.created = textValue;
			}

			else if (attr.equals("target")) {
				item.target = textValue;
			}
			else if (attr.equals("target_url")) {
				item.targetUrl = textValue;
			}
			else if (attr.equals("users_news_id")) {
				item.usersNewsId = Integer.parseInt(textValue);
			}
		}
	}

	/**
	 * Items are appended, so assignField always targets the last one begun. The hook is called for
	 * every element, and each news item is one "root" element.
	 */
	@Override protected void beginItem(String tagname) {
		if (tagname.equals("root"))
		this.items.add(new NewsItem());
	}

	/**
	 * Does nothing unless plainReserveDate was set during parsing. visitorProperties is read by
	 * position: gender, age, param1, param2. An index is read only when the matching item field is
	 * non-empty. An empty item field matches any visitor, while a non-empty field must equal the
	 * visitor's value exactly. For example, item gender "1" against visitor "2" drops the item.
	 */
	public void filterItems(String[] visitorProperties) {
		if(!this.plainReserveDate) {
			return;
		}

		final ArrayList<NewsItem> selItems = new ArrayList<>();

		for(NewsItem item : this.items) {
			/**対象指定の条件満たしてるか？**/
			if(!item.gender.isEmpty()) {
				if(!item.gender.equals(visitorProperties[0])) {
					//対象性別に含まれているが、来店者情報に含まれていない
					//→ここで終わり（条件スキップ）
					continue;
				}
			}
			if(!item.age.isEmpty()) {
				if(!item.age.equals(visitorProperties[1])) {
					//対象年齢に含まれているが、来店者情報に含まれていない
					//→ここで終わり（条件スキップ）
					continue;
				}
			}
			if(!item.propertyParam1.isEmpty()) {
				if(!item.propertyParam1.equals(visitorProperties[2])) {
					//対象属性パラメータ１に含まれているが、来店者情報に含まれていない
					//→ここで終わり（条件スキップ）
					continue;
				}
			}
			if(!item.propertyParam2.isEmpty()) {
				if(!item.propertyParam2.equals(visitorProperties[3])) {
					//対象属性パラメータ２に含まれているが、来店者情報に含まれていない
					//→ここで終わり（条件スキップ）
					continue;
				}
			}

			selItems.add(item);
		}

		// Clearing the old list before swapping it out means a list obtained earlier from getItems
		// ends up empty.
		this.items.clear();
		this.items = selItems;
	}

	/**
	 * Items whose favoriteShopIds is null or empty stay in items. Every other item is appended to
	 * favoriteItems, which keeps entries from earlier calls until resetLists runs.
	 */
	public void separateFavorites() {

		final ArrayList<NewsItem> selItems = new ArrayList<>();

		for(NewsItem item : this.items) {
			if(item.favoriteShopIds == null || item.favoriteShopIds.size() == 0) {
				selItems.add(item);
			} else {
				this.favoriteItems.add(item);
			}
		}

		this.items.clear();
		this.items = selItems;
	}

	/**
	 * With two or more entries, each list needs non-null dateText and hourText, or the comparator
	 * throws NullPointerException. Keys compare as strings, and the stream sort is stable, so
	 * items with equal keys keep their order.
	 */
	public void sortItems() {

		if(this.items.size() > 1) {

			//並び替え条件は以下
			//・投稿日（秒なし）が新しい順
			//・時間が新しい順
			//・IDが大きい順

			final Comparator<NewsItem> comperator = comparing(NewsItem::getDateText, reverseOrder())
					.thenComparing(comparing(NewsItem::getHourText, reverseOrder()))
					.thenComparing(comparing(NewsItem::getItemId, reverseOrder()));

			final List<NewsItem> orderedList = this.items.stream().sorted(comperator).collect(Collectors.toList());

			this.items.clear();
			this.items = new ArrayList<>(orderedList);
		}

		// The favorites are sorted with the same three keys, and only when there are at least two
		// of them.
		if(this.favoriteItems.size() > 1) {

			//並び替え条件は以下
			//・投稿日（秒なし）が新しい順
			//・時間が新しい順
			//・IDが大きい順

			final Comparator<NewsItem> comperator = comparing(NewsItem::getDateText, reverseOrder())
					.thenComparing(comparing(NewsItem::getHourText, reverseOrder()))
					.thenComparing(comparing(NewsItem::getItemId, reverseOrder()));

			final List<NewsItem> orderedList = this.favoriteItems.stream().sorted(comperator).collect(Collectors.toList());

			this.favoriteItems.clear();
			this.favoriteItems = new ArrayList<>(orderedList);
		}
	}

	public ArrayList<NewsItem> getFavoriteItems() {
		return this.favoriteItems;
	}

	/**
	 * Returns the live list, not a copy. A later filter, separate, sort or reset call clears it.
	 */
	public ArrayList<NewsItem> getItems() {
		return this.items;
	}

	/**
	 * Gives both lists fresh empty instances so the parser can take a new document. Any list
	 * handed out earlier is cleared.
	 */
	public void resetLists() {

		if(this.items != null && this.items.size() != 0) {
			this.items.clear();
		}
		this.items = new ArrayList<>();

		if(this.favoriteItems != null && this.favoriteItems.size() != 0) {
			this.favoriteItems.clear();
		}
		this.favoriteItems = new ArrayList<>();
	}

	/**
	 * Leaves both fields null. beginItem and the list-walking methods then throw
	 * NullPointerException until resetLists runs.
	 */
	public void releaseLists() {

		if(this.items != null) {
			this.items.clear();
			this.items = null;
		}

		if(this.favoriteItems != null) {
			this.favoriteItems.clear();
			this.favoriteItems = null;
		}
	}

	/**
	 * Only items is processed, so favorites get texts only if this runs before separateFavorites.
	 * When year, month, day and hour are all non-null, the texts come from those strings.
	 * Otherwise they come from created, which must then be non-null and parseable.
	 */
	public void formatDisplayTexts() {

		for(NewsItem item : this.items) {

			final String year = item.year;
			final String month = item.month;
			final String date = item.day;
			final String hour = item.hour;

			if(year != null && month != null && date != null && hour != null) {

				//日付フォーマットの作成（元の文字列からの生成）
				final StringBuilder dateSb = new StringBuilder();
				// Chosen from the default locale's string: "ja_JP" contains "ja" and puts the year
				// first, "th_TH" puts the day first, and "en_US" falls through to month first.
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
					//yyyy/MM/dd
					dateSb.append(year).append("/").append(month).append("/").append(date);
				} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
					//dd/MM/yyyy
					dateSb.append(date).append("/").append(month).append("/").append(year);
				} else {
					//MM/dd/yyyy
					dateSb.append(month).append("/").append(date).append("/").append(year);
				}
				item.displayText = dateSb.toString();
				// dateText keeps year/month/day order in every locale, so sortItems compares a
				// fixed layout. Only displayText follows the locale.
				item.dateText = year+"/"+month+"/"+date;
				item.hourText = hour;

			} else {
				//日付フォーマットの作成（投稿時間からの生成）

				item.dateText = item.created;

				final Date postedDate;
				// Text with "-" is read as yyyy-MM-dd HH:mm:ss. Otherwise the slash form is used,
				// which accepts unpadded hour, minute and second.
				if(item.dateText.contains("-")) {
					postedDate = CommonMethod.parseDate(item.dateText, "yyyy-MM-dd HH:mm:ss");
				} else {
					postedDate = CommonMethod.parseDate(item.dateText, "yyyy/MM/dd H:m:s");
				}

				// Reformatting zero-pads each part. The array then holds year, month, day and hour
				// in that order.
				final String[] createdDate = new SimpleDateFormat("yyyy/MM/dd/HH").format(postedDate).split("/");
				final StringBuilder dateSb = new StringBuilder();
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
					//yyyy/MM/dd
					dateSb.append(createdDate[0]).append("/").append(createdDate[1]).append("/").append(createdDate[2]);
				} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
					//dd/MM/yyyy
					dateSb.append(createdDate[2]).append("/").append(createdDate[1]).append("/").append(createdDate[0]);
				} else {
					//MM/dd/yyyy
					dateSb.append(createdDate[1]).append("/").append(createdDate[2]).append("/").append(createdDate[0]);
				}
				item.displayText = dateSb.toString();
				item.dateText = createdDate[0]+"/"+createdDate[1]+"/"+createdDate[2];
				item.hourText = createdDate[3];
			}
		}
	}

	/**
	 * reserveTime is set only for items whose four parts are all non-empty, so minutes and seconds
	 * are always zero. Every other item keeps its current reserveTime.
	 */
	public void parseReserveDates() {

		for(NewsItem item : this.items) {

			final String year = item.year;
			final String month = item.month;
			final String date = item.day;
			final String hour = item.hour;

			if(year != null && !year.equals("")
					&& month != null && !month.equals("")
					&& date != null && !date.equals("")
					&& hour != null && !hour.equals("")) {

				//元の文字列からの生成
				final String reserveDate = year+"/"+month+"/"+date+" "+hour+":00:00";

				if(reserveDate != null && !reserveDate.equals("")) {
					final Date reserveTime = CommonMethod.parseDate(reserveDate, "yyyy/MM/dd HH:mm:ss");
					item.reserveTime = reserveTime;
				} else if(item.created != null && !reserveDate.equals("")) {
					final Date reserveTime = CommonMethod.parseDate(item.created, "yyyy-MM-dd HH:mm:ss");
					item.reserveTime = reserveTime;
				} else continue;
			}
		}
	}

	/**
	 * A non-static inner class, so each instance belongs to a ShopNewsParser. The outer class
	 * writes its private fields directly.
	 */
	public class NewsItem {

		//アイテム毎のデータ

		private int id;
		private boolean deleted;
		private int imageId;
		private int imageId2;
		private int imageId3;
		private int imageId4;
		/**
		 * Null until a favorite_shops_id attribute arrives. separateFavorites treats null and
		 * empty alike.
		 */
		private Set<String> favoriteShopIds;

		private String title;

		private String content;

		private String target = "";
		private String targetUrl = "";

		/**
		 * These default to empty, which filterItems reads as no restriction on that property.
		 */
		private String gender = "";
		private String age = "";
		private String propertyParam1 = "";
		private String propertyParam2 = "";

		/**
		 * Null until formatDisplayTexts runs.
		 */
		private String dateText;
		private String hourText;
		private String displayText;

		private String year;
		private String month;
		private String day;
		private String hour;

		private String created;

		private Date reserveTime;

		/**
		 * Stays -1 when no users_news_id attribute arrives.
		 */
		private int usersNewsId = -1;

		public int getItemId() {return this.id;}
		public int getImageId() {return this.imageId;}
		public int getImageId2() {return this.imageId2;}
		public int getImageId3() {return this.imageId3;}
		public int getImageId4() {return this.imageId4;}

		public String getDateText() {return this.dateText;}
		public String getHourText() {return this.hourText;}
		public String getDisplayText() {return this.displayText;}

		/**
		 * Returns only the day part.
		 */
		public String getReserveDate() {return this.day;}
		public String getReserveMonth() {return this.month;}
		public String getReserveYear() {return this.year;}

		public String getTarget() {return this.target;}
		public String getTargetUrl() {return this.targetUrl;}

		public String getContent() {return this.content;}
		public String getTitle() {return this.title;}

		public int getUsersNewsId() {return this.usersNewsId;}
	}
}
