/*
 * Builds two lists from a streamed document: coupon definitions from each "coupons" element and
 * the coupons the user holds from each "root" element. startElement appends an empty entry, and
 * handleValue fills the newest one. When a "root" element ends, endElement joins that held coupon
 * to the first definition with the same coupon id. It gives the held coupon its own copy of the
 * definition, an expiry and an expired flag. Date fields are reformatted into a pattern chosen by
 * the device locale and parsed back. Callers then order and trim the lists; the normalize and
 * remove methods each replace the list with a new one.
 */
package app.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import parser.ElementHandler;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

public class CouponDataParser extends ElementHandler {

	/**
	 * One coupon definition. Every field keeps its default until handleValue sees the matching
	 * name, and the date fields stay null until a value is stored.
	 */
	public class CouponInfo {
		private CouponType type;
		/**
		 * Key that endElement matches against UsedCoupon.couponId to link a held coupon to this
		 * definition.
		 */
		private int couponId;
		private Date reserveDate;
		private Date expirationStart;
		private Date expirationEnd;

		/**
		 * Stays empty if never sent. handleValue turns an empty value that was sent into
		 * "regular", and normalizeCoupons treats empty and "regular" as the same rank.
		 */
		private String stampRank 		= "";
		/**
		 * Number of months, as text, that endElement adds to a held coupon's created time to get
		 * its expiry. When not empty it must be something Integer.valueOf accepts.
		 */
		private String expirationTerm 	= "";
		private String description 		= "";
		private String title 			= "";
		/**
		 * Stays 0 when image_id is missing or empty.
		 */
		private int imageId 			= 0;
		private String content 			= "";
		private String requirement 		= "";
		private String attention 		= "";
		/**
		 * Sort key for normalizeCoupons. checkExpired treats its presence as a reason not to
		 * expire a coupon that has no end date.
		 */
		private Date created;

		public CouponType getType() {
			return type;
		}

		public int getCouponId() {
			return couponId;
		}


		public Date getExpirationStart() {
			return expirationStart;
		}


		public Date getExpirationEnd() {
			return expirationEnd;
		}


		public String getTitle() {
			return title;
		}


		public int getImageId() {
			return imageId;
		}


		public String getContent() {
			return content;
		}


		public String getRequirement() {
			return requirement;
		}


		public String getAttention() {
			return attention;
		}

	}

	/**
	 * A coupon the user holds, filled from one "root" element. coupon stays null unless endElement
	 * finds a definition with the same couponId.
	 */
	public class UsedCoupon {
		private CouponInfo coupon;
		private int id;
		private int couponId;
		/**
		 * Parsed from the same "created" text as usedDate, and it is the base that expiry is
		 * computed from.
		 */
		private Date created;
		/**
		 * Set only when the linked definition has a non-empty term and created is set. Otherwise
		 * it stays null, and checkExpired then never marks a birthday, stamp, install or introduce
		 * coupon expired.
		 */
		private Date expiry;
		private Date usedDate;
		/**
		 * Raw "created" value before reformatting. removeDuplicateUsed compares these strings
		 * exactly.
		 */
		private String createdText;
		/**
		 * This and used become true for any non-zero flag value.
		 */
		private boolean scratched;
		private boolean used;
		/**
		 * Set only by checkExpired. removeExpiredUsed drops every entry where this or used is
		 * true.
		 */
		private boolean expired;
		/**
		 * Server time from "current_time". It only counts if its value arrives before the
		 * enclosing "root" element ends; otherwise checkExpired uses the device clock.
		 */
		private Date currentTime;

		private String barcode1;
		private String barcode2;
		private String barcodeColorFlag;

		public Date getUsedDate() {
			return usedDate;
		}


		public Date getCurrentTime() {
			return currentTime;
		}


		public Date getExpiry() {
			return expiry;
		}


		public int getId() {
			return id;
		}


		public boolean isScratched() {
			return scratched;
		}


		public Date getCreated() {
			return created;
		}


		public String getBarcode1() {
			return barcode1;
		}

		public String getBarcode2() {
			return barcode2;
		}

		public String getBarcodeColorFlag() { return barcodeColorFlag; }

		public CouponInfo getCoupon() { return coupon; }

		public int getCouponId() { return couponId; }
	}

	/**
	 * Orders definitions newest created first, with null created times last.
	 */
	class CouponCreatedComparator implements Comparator<CouponInfo> {
		ArrayList<CouponInfo> coupons;
		public CouponCreatedComparator(ArrayList<CouponInfo> couponInfos) {
			coupons = couponInfos;
		}

		@Override
		public int compare(CouponInfo lhs, CouponInfo rhs) {
			// Equal created times return 0; a null created sorts after any date.
			if (lhs.created == null || rhs.created == null) {
				// Both null gives 1 - 1 = 0, so two coupons without a created time stay tied.
				return (lhs.created == null ? 1 : 0) - (rhs.created == null ? 1 : 0);
			}
			// The sign of the millisecond difference is inverted by hand. lhs at 10:00 against rhs
			// at 11:00 gives a negative diff, returns 1, and puts the 11:00 coupon first.
			long diff = lhs.created.getTime() - rhs.created.getTime();
			if (diff < 0) return 1;
			if (diff > 0) return -1;
			return 0;
		}
	}

	/**
	 * Orders held coupons by id, highest first. Ids 3 and 7 compare as 7 - 3 = 4, which is
	 * positive, so 7 comes first.
	 */
	class UsedCouponIdComparator implements Comparator<UsedCoupon> {
		ArrayList<UsedCoupon> usedCoupons;
		public UsedCouponIdComparator(ArrayList<UsedCoupon> couponInfos) {
			usedCoupons = couponInfos;
		}

		@Override
		public int compare(UsedCoupon lhs, UsedCoupon rhs) {
			return rhs.id - lhs.id;
		}
	}





	/**
	 * handleValue maps each "category" text to one of these, and an unknown category leaves the
	 * type null. Birthday, stamp, install and introduce coupons expire by the held coupon's term;
	 * the others expire by the definition's end date.
	 */
	public enum CouponType {
		COUPON_NORMAL,
		COUPON_PROMOTION,
		COUPON_BIRTH,
		COUPON_STAMP,
		COUPON_INSTALL,
		COUPON_INTRODUCE,
		COUPON_CAMPAIGN,
	}




	private String dataListName = "CouponDataList";
	/**
	 * Set to 1 when a "coupons" element starts and 2 when a "root" element starts. endElement
	 * joins only when it is 2, and sets it back to 0 at the end of every call that does not return
	 * early.
	 */
	private int level;

	/**
	 * handleValue always writes into the last entry of these lists, which startElement appended.
	 */
	private ArrayList<CouponInfo> coupons = new ArrayList<CouponInfo>();
	private ArrayList<UsedCoupon> usedCoupons = new ArrayList<UsedCoupon>();

	/**
	 * Links the most recent held coupon to its definition. Every "coupons" element it needs must
	 * therefore be read earlier in the document than the "root" element that refers to it.
	 */
	@Override
	protected void endElement(String tag) {

		if (tag.equals("root") && level == 2) {

			// A "root" end with no held coupon started has nothing to link.
			if (usedCoupons.size() <= 0) return;

			UsedCoupon currentCoupon = usedCoupons.get(usedCoupons.size() - 1);
			boolean objHasNext = false;
			// Only the first definition with a matching id is used. With none, coupon stays null
			// and removeExpiredUsed later drops the entry.
			for(CouponInfo coupon : coupons) {
				if(coupon.getCouponId()!= currentCoupon.getCouponId()){
					continue;
				}
				// The held coupon gets its own CouponInfo with the field values copied, so it
				// keeps the definition even after normalizeCoupons or clearCoupons drops that
				// entry from coupons. The Date objects are shared, not copied.
				currentCoupon.coupon = new CouponInfo();
				currentCoupon.coupon.type				= coupon.type;
				currentCoupon.coupon.stampRank			= coupon.stampRank;
				currentCoupon.coupon.couponId			= coupon.couponId;
				currentCoupon.coupon.expirationTerm 	= coupon.expirationTerm;
				currentCoupon.coupon.description 		= coupon.description;
				currentCoupon.coupon.title 				= coupon.title;
				currentCoupon.coupon.imageId 			= coupon.imageId;
				currentCoupon.coupon.content 			= coupon.content;
				currentCoupon.coupon.requirement 		= coupon.requirement;
				currentCoupon.coupon.attention 			= coupon.attention;
				currentCoupon.coupon.reserveDate 		= coupon.reserveDate;
				currentCoupon.coupon.expirationStart 	= coupon.expirationStart;
				currentCoupon.coupon.expirationEnd 		= coupon.expirationEnd;
				currentCoupon.coupon.created 			= coupon.created;
				objHasNext = true;
				break;
			}
			// This return and the one below skip checkExpired and the level reset at the end of
			// the method.
			if(objHasNext == false){
				return;
			}
            if(currentCoupon.coupon.expirationTerm == null){
                return;
            }
            // Expiry is the held coupon's created time plus the term in months, so a term of "3"
            // puts it three calendar months later. Calendar.add clamps to the last day of a
            // shorter month. A non-numeric term makes Integer.valueOf throw NumberFormatException.
            if(currentCoupon.coupon.expirationTerm.isEmpty() == false && currentCoupon.coupon.expirationTerm.equals("") == false) {
                if(currentCoupon.created != null){
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(currentCoupon.created);
                    calendar.add(Calendar.MONTH, Integer.valueOf(currentCoupon.coupon.expirationTerm));
                    currentCoupon.expiry = calendar.getTime();
                }
            }

            // Runs only once coupon is linked, because checkExpired reads its type and dates.
            checkExpired(currentCoupon);
		}
		level = 0;
	}

	/**
	 * Birthday, stamp, install and introduce coupons are judged by the held coupon's computed
	 * expiry. All other types use the definition's expirationEnd, and without one they fall back
	 * to whether a start date or created time exists.
	 */
	private void checkExpired(UsedCoupon coupon) {
        /**
         * 有効期限が現在日時よりも前になっていたら有効期限切れとする。
         */
        if(coupon.coupon.type == CouponType.COUPON_BIRTH || coupon.coupon.type == CouponType.COUPON_STAMP
                || coupon.coupon.type == CouponType.COUPON_INSTALL || coupon.coupon.type == CouponType.COUPON_INTRODUCE) {
            // Without an expiry (no term, or no created time) these types are never marked expired
            // here. created is non-null whenever expiry is set, because endElement computes expiry
            // only from a non-null created.
            if (coupon.expiry != null) {
                // 取得日時と有効期限が同じクーポンは有効期限切れとしない
                if (coupon.created.compareTo(coupon.expiry) == 0) {
                    return;
                }

                Date nowDate = new Date();
                long currentTime;
                if(coupon.getCurrentTime() != null){
                    currentTime = coupon.getCurrentTime().getTime();
                }
                else{
                    // APIから現在時刻が取れていないときは、端末時間を使用する
                    currentTime = nowDate.getTime();
                }
                long expiry = coupon.expiry.getTime();

                // The test is strictly earlier, so an expiry equal to the current millisecond is
                // not expired.
                if (expiry < currentTime) {
                    coupon.expired = true;
                }
            }
            return;
        }
        // 上記カテゴリー以外
        if (coupon.coupon.expirationEnd != null) {
            Date nowDate = new Date();
            long currentTime;
            if(coupon.getCurrentTime() != null){
                currentTime = coupon.getCurrentTime().getTime();
            }
            else{
                // APIから現在時刻が取れていないときは、端末時間を使用する
                currentTime = nowDate.getTime();
            }
            long expiry = coupon.coupon.expirationEnd.getTime();

            // Same strict comparison, but against the definition's end date rather than a computed
            // expiry.
            if (expiry < currentTime) {
                coupon.expired = true;
            }
            return;
        }
        // Without an end date, a start date or created time on the definition keeps the coupon
        // valid.
        if(coupon.coupon.expirationStart != null) {
            return;
        }
        if(coupon.coupon.created != null) {
            return;
        }
        // 有効期限終了・開始日・作成日時がいずれも無いクーポンは有効期限切れとする
        coupon.expired = true;
	}

	/**
	 * XMLのタグの要素の間の文字データのdecodeを行う
	 */
	@Override
	protected void handleValue(String tag, String name, String value) {

		// The five date names are normalized into reorderString first. The branch for the
		// element's tag then stores the value into the newest CouponInfo or UsedCoupon.
		String reorderString= value;
		Date createdTime = null;
		Date expiryTime = null;
		Date currentTime = null;
		Date reserveDate = null;
		Date expirationStart = null;
		Date expirationEnd = null;
		SimpleDateFormat sdf;

		// 日付項目は端末のロケールに合わせた書式の文字列に変換する
		if((!name.equals("reserve_date")) && (!name.equals("expiration_date_start")) && (!name.equals("expiration_date_end")) && (!name.equals("created")) && (!name.equals("current_time"))){
			// 無し
		}else{
			// Incoming dates are expected as yyyy-MM-dd HH:mm:ss. For any date field, the local
			// currentTime briefly holds that parsed value.
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try{
				currentTime = sdf.parse(reorderString);
			}catch(ParseException e){
				// 解析できない場合は null とする
			}
            // This choice must stay in step with the parse calls below, or day and month get
            // swapped on the way back. Locales containing "ja", plus zh_TW and yo, keep
            // year-month-day; th or vi give day-month-year; all others give month-day-year. Under
            // en_US, for example, the text is rewritten in MM-dd-yyyy form and then parsed back
            // with MM-dd-yyyy.
            if( (Locale.getDefault().toString().contains("ja") == false) && (Locale.getDefault().toString().equals("zh_TW") == false) && (Locale.getDefault().toString().equals("yo") == false) ) {
                if( (Locale.getDefault().toString().contains("th") == true) || (Locale.getDefault().toString().contains("vi") == true) ) {
                    sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                }
                else{
                    sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                }
            }
            else{
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }

			if(currentTime != null){
				reorderString = sdf.format(currentTime);
			}else{
				// An unparsable date leaves reorderString null, which the date branches then pass
				// to CommonMethod.parseDate.
				reorderString = null;
			}
		}


		if (tag.equals("coupons")) {
			// Values that arrive before any "coupons" element has started are ignored.
			if (coupons.size() <= 0) {
				return;
			}
			CouponInfo currentCoupon = coupons.get(coupons.size() - 1);

			// Server names differ from the enum: "sales" is PROMOTION, "expiry" is STAMP and
			// "download" is INSTALL. Anything unlisted returns and leaves the type unchanged.
			if (name.equals("category")) {
				CouponType couponType = null;
				if (value.equals("normal")) {
					couponType = CouponType.COUPON_NORMAL;
				}
				else if (value.equals("birthday")) {
					couponType = CouponType.COUPON_BIRTH;
				}
				else if (value.equals("sales")) {
					couponType = CouponType.COUPON_PROMOTION;
				}
				else if (value.equals("expiry")) {
					couponType = CouponType.COUPON_STAMP;
				}
				else if (value.equals("download")) {
					couponType = CouponType.COUPON_INSTALL;
				}
				else if (value.equals("introduce")) {
					couponType = CouponType.COUPON_INTRODUCE;
				}
				else if (value.equals("campaign")) {
					couponType = CouponType.COUPON_CAMPAIGN;
				}
				else{
					return;
				}
				currentCoupon.type = couponType;
			}
			else if (name.equals("stamp_rank")) {
				//スタンプカードのランクが取得できなかった場合
				if( (value == null) || (value.length() == 0) || (value.equals("")) ){
					//スタンプカードとして一番ランクが下位（レギュラー）として処理する
					value = "regular";
				}
				currentCoupon.stampRank = value;
			}
			else if (name.equals("id")) {
				// Integer.valueOf throws NumberFormatException on empty or non-numeric text, and
				// that exception leaves this method.
				currentCoupon.couponId = Integer.valueOf(value);
			}
			else if (name.equals("reserve_date")) {
                // Parses with the same locale pattern that built reorderString, which recovers the
                // instant the server sent.
                if( (Locale.getDefault().toString().contains("ja") == true) || (Locale.getDefault().toString().equals("zh_TW") == true) || (Locale.getDefault().toString().equals("yo") == true) ) {
                    reserveDate = CommonMethod.parseDate(reorderString, "yyyy-MM-dd HH:mm:ss");
                }
                else if( (Locale.getDefault().toString().contains("th") == true) || (Locale.getDefault().toString().contains("vi") == true) ) {
                    reserveDate = CommonMethod.parseDate(reorderString, "dd-MM-yyyy HH:mm:ss");
                }
                else{
                    reserveDate = CommonMethod.parseDate(reorderString, "MM-dd-yyyy HH:mm:ss");
                }
				currentCoupon.reserveDate = reserveDate;
			}
			else if (name.equals("expiration_date_start")) {
				// An empty start date leaves the field as it was, which is null unless it was set
				// earlier.
				if ( !value.isEmpty() && !value.equals("")) {
                    if( (Locale.getDefault().toString().contains("ja") == true) || (Locale.getDefault().toString().equals("zh_TW") == true) || (Locale.getDefault().toString().equals("yo") == true) ) {
                        expirationStart = CommonMethod.parseDate(reorderString, "yyyy-MM-dd HH:mm:ss");
                    }
                    else if( (Locale.getDefault().toString().contains("th") == true) || (Locale.getDefault().toString().contains("vi") == true) ) {
                        expirationStart = CommonMethod.parseDate(reorderString, "dd-MM-yyyy HH:mm:ss");
                    }
                    else{
                        expirationStart = CommonMethod.parseDate(reorderString, "MM-dd-yyyy HH:mm:ss");
                    }
					currentCoupon.expirationStart = expirationStart;
				}
			}
			else if (name.equals("expiration_date_end")) {// クーポンの使用可能日時(終了)
				if ( !value.isEmpty() && !value.equals("")) {
                    if( (Locale.getDefault().toString().contains("ja") == true) || (Locale.getDefault().toString().equals("zh_TW") == true) || (Locale.getDefault().toString().equals("yo") == true) ) {
                        expirationEnd = CommonMethod.parseDate(reorderString, "yyyy-MM-dd HH:mm:ss");
                    }
                    else if( (Locale.getDefault().toString().contains("th") == true) || (Locale.getDefault().toString().contains("vi") == true) ) {
                        expirationEnd = CommonMethod.parseDate(reorderString, "dd-MM-yyyy HH:mm:ss");
                    }
                    else{
                        expirationEnd = CommonMethod.parseDate(reorderString, "MM-dd-yyyy HH:mm:ss");
                    }
				}
				// Unlike the start date, an empty end date still assigns null here.
				currentCoupon.expirationEnd = expirationEnd;
			}
			else if (name.equals("expiration_term")) {// 有効期限(月)
				// Kept as text here; endElement converts it to a month count.
				currentCoupon.expirationTerm = value;
			}
			else if (name.equals("title")) {
				currentCoupon.title = value;
			}
			else if (name.equals("image_id")) {
				// A missing or empty image_id keeps the default 0.
				if(value != null){
					if(!value.equals("")){
						currentCoupon.imageId = Integer.valueOf(value);
					}
				}
			}
			else if (name.equals("content")) {
				currentCoupon.content = value;
			}
			else if (name.equals("requirement")) {
				currentCoupon.requirement = value;
			}
			else if (name.equals("attention")) {
				currentCoupon.attention = value;
			}
			else if (name.equals("created")) {
                if( (Locale.getDefault().toString().contains("ja") == true) || (Locale.getDefault().toString().equals("zh_TW") == true) || (Locale.getDefault().toString().equals("yo") == true) ) {
                    createdTime = CommonMethod.parseDate(reorderString, "yyyy-MM-dd HH:mm:ss");
                }
                else if( (Locale.getDefault().toString().contains("th") == true) || (Locale.getDefault().toString().contains("vi") == true) ) {
                    createdTime = CommonMethod.parseDate(reorderString, "dd-MM-yyyy HH:mm:ss");
                }
                else{
                    createdTime = CommonMethod.parseDate(reorderString, "MM-dd-yyyy HH:mm:ss");
                }
				currentCoupon.created = createdTime;
			}
		}
		else if (tag.equals("root")) {
			// Values that arrive before any "root" element has started are ignored.
			if (usedCoupons.size() <= 0) {
				return;
			}
			UsedCoupon currentUsedCoupon = usedCoupons.get(usedCoupons.size() - 1);
			// This is a separate if, so an "id" value also runs through the chain below without
			// matching anything there.
			if (name.equals("id")) {
				currentUsedCoupon.id = Integer.valueOf(value);
			}

			if (name.equals("coupons_id")) {
				currentUsedCoupon.couponId = Integer.valueOf(value);
			}
			else if (name.equals("created")) {

                // created and usedDate are parsed from the same text, so the used time equals the
                // held coupon's creation time.
                if( (Locale.getDefault().toString().contains("ja") == true) || (Locale.getDefault().toString().equals("zh_TW") == true) || (Locale.getDefault().toString().equals("yo") == true) ) {
                    createdTime = CommonMethod.parseDate(reorderString, "yyyy-MM-dd HH:mm:ss");
                    expiryTime = CommonMethod.parseDate(reorderString, "yyyy-MM-dd HH:mm:ss");
                }
                else if( (Locale.getDefault().toString().contains("th") == true) || (Locale.getDefault().toString().contains("vi") == true) ) {
                    createdTime = CommonMethod.parseDate(reorderString, "dd-MM-yyyy HH:mm:ss");
                    expiryTime = CommonMethod.parseDate(reorderString, "dd-MM-yyyy HH:mm:ss");
                }
                else{
                    createdTime = CommonMethod.parseDate(reorderString, "MM-dd-yyyy HH:mm:ss");
                    expiryTime = CommonMethod.parseDate(reorderString, "MM-dd-yyyy HH:mm:ss");
                }
				currentUsedCoupon.created = createdTime;
				currentUsedCoupon.usedDate = expiryTime;
				// The unformatted text is kept for the exact comparison in removeDuplicateUsed.
				currentUsedCoupon.createdText = value;
			}
			else if (name.equals("coupon_barcode1")) {
				currentUsedCoupon.barcode1 = value;
			}
			else if (name.equals("coupon_barcode2")) {
				currentUsedCoupon.barcode2 = value;
			}
			else if (name.equals("coupon_barcode1_color_flag")) {
				currentUsedCoupon.barcodeColorFlag = value;
			}
			else if (name.equals("scratched_flag")) {
				// Any non-zero integer counts as set, so "2" gives true just like "1".
				currentUsedCoupon.scratched = (Integer.valueOf(value) == 0 ? false : true);
			}
			else if (name.equals("used_flag")) {
				currentUsedCoupon.used = ((Integer.valueOf(value) == 0) ? false : true);
			}
			else if (name.equals("current_time")) {
				// An empty current_time leaves currentTime null, so checkExpired falls back to the
				// device clock.
				if ( !value.isEmpty() && !value.equals("")) {
                    // Uses the same locale checks as the formatting above.
                    if( (Locale.getDefault().toString().contains("ja") == true) || (Locale.getDefault().toString().equals("zh_TW") == true) || (Locale.getDefault().toString().equals("yo") == true) ) {
                        currentTime = CommonMethod.parseDate(reorderString, "yyyy-MM-dd HH:mm:ss");
                    }
                    else if( (Locale.getDefault().toString().contains("th") == true) || (Locale.getDefault().toString().contains("vi") == true) ) {
                        currentTime = CommonMethod.parseDate(reorderString, "dd-MM-yyyy HH:mm:ss");
                    }
                    else{
                        currentTime = CommonMethod.parseDate(reorderString, "MM-dd-yyyy HH:mm:ss");
                    }
					currentUsedCoupon.currentTime = currentTime;
				}
			}
		}
	}

	/**
	 * XMLのタグの開始を処理する
	 */
	@Override
	protected void startElement(String tag) {
		// Each "coupons" or "root" element gets a fresh entry at the end of its list before its
		// values arrive, and level records which kind of element is open.
		if (tag.equals("coupons")) {
			this.level = 1;
			CouponInfo coupon = this.new CouponInfo();
			coupons.add(coupon);
		}
		else if (tag.equals("root")) {
			this.level = 2;
			UsedCoupon usedCoupon = this.new UsedCoupon();
			usedCoupons.add(usedCoupon);
		}
	}


	/**
	 * A list is nulled only when it has entries; an empty list survives. After releasing a
	 * non-empty list, its getter returns null, and clearCoupons or clearUsedCoupons must rebuild
	 * it before the sort, normalize or remove methods are used.
	 */
	public void release() {
		if (coupons != null && coupons.size() != 0) {
			coupons.clear();
			coupons = null;
		}
		if (usedCoupons != null && usedCoupons.size() != 0) {
			usedCoupons.clear();
			usedCoupons = null;
		}
	}

	/**
	 * Sorts in place, highest id first, so a list already obtained from getUsedCoupons sees the
	 * new order.
	 */
	public void sortUsedCoupons() {
		if (usedCoupons.size() > 1) {
			CouponDataParser.UsedCouponIdComparator comparator = new CouponDataParser.UsedCouponIdComparator(usedCoupons);
			Collections.sort(usedCoupons, comparator);
		}
	}

	/**
	 * Returns the live list. normalizeCoupons clears this object and swaps in a new one, so a
	 * reference held across that call ends up empty.
	 */
	public ArrayList<CouponInfo> getCoupons() {
		return coupons;
	}

	public ArrayList<UsedCoupon> getUsedCoupons() {
		return usedCoupons;
	}

	/**
	 * Always leaves a new empty list, whatever the previous state.
	 */
	public void clearCoupons() {
		if (coupons != null && coupons.size() != 0) {
			coupons.clear();
			coupons = null;
		}
		coupons = new ArrayList<CouponInfo>();
	}
	/**
	 * Always leaves a new empty list, including after release or clearAll.
	 */
	public void clearUsedCoupons() {
		if (usedCoupons != null && usedCoupons.size() != 0) {
			usedCoupons.clear();
		}
		usedCoupons = new ArrayList<UsedCoupon>();
	}


	/**
	 * Unlike release, this nulls both lists even when they are empty.
	 */
	public void clearAll(){
		if( coupons != null ){
			coupons.clear();
			coupons = null;
		}
		if( usedCoupons != null ){
			usedCoupons.clear();
			usedCoupons = null;
		}
	}

	/**
	 * 作成日時が直前のクーポンと同じで、カテゴリーが以下のものは後ろの方を削除する。
	 * COUPON_BIRTH COUPON_STAMP COUPON_INSTALL COUPON_INTRODUCE
	 */
	public void removeDuplicateUsed() {
		// Only runs of adjacent entries count, so the result depends on the current order. For A
		// (normal), B (birthday) and C (stamp) all with the same createdText, B and C are dropped,
		// because beforeDate stays at that text while they are skipped.
		ArrayList<UsedCoupon> results = new ArrayList<UsedCoupon>();
		String beforeDate = "";
		for (UsedCoupon coupon : usedCoupons) {
			if( !beforeDate.equals("")
					&& beforeDate.equals(coupon.createdText)
					&& coupon.coupon != null
					&& (coupon.coupon.type == CouponType.COUPON_BIRTH
					|| coupon.coupon.type == CouponType.COUPON_STAMP
					|| coupon.coupon.type == CouponType.COUPON_INSTALL
					|| coupon.coupon.type == CouponType.COUPON_INTRODUCE) ) {
				beforeDate = coupon.createdText;
			}
			else{
				results.add(coupon);
				// A null createdText resets beforeDate to "", so the entry after it is always
				// kept.
				beforeDate = (coupon.createdText != null) ? coupon.createdText : "";
			}
		}
		// The old list is cleared before the swap, so a list obtained earlier from getUsedCoupons
		// ends up empty.
		usedCoupons.clear();
		usedCoupons = results;
	}

	public void normalizeCoupons() {
		// Sorting first puts the newest created first, so the single stamp coupon kept per rank is
		// the newest one.
		if (coupons.size() > 1) {
			CouponDataParser.CouponCreatedComparator comparator = new CouponDataParser.CouponCreatedComparator(coupons);
			Collections.sort(coupons, comparator);
		}

		ArrayList<CouponInfo> results = new ArrayList<CouponInfo>();
		boolean isStampNomalExist = false;
		boolean isStampBlonzeExist = false;
		boolean isStampSilverExist = false;
		boolean isStampGoldExist = false;
		boolean isStampPlatinumExist = false;

		// Non-stamp coupons, and stamp coupons with a rank outside the five listed, are always
		// kept in sorted order. The rankup setting is read from the session for each coupon.
		for (CouponInfo coupon : coupons) {
			// rankupMultipleがtrueの場合は、スタンプカードを複数表示する

			/**
			 * rankupMultipleがfalseの場合、スタンプカードはランクごとに最初の1件だけを追加する。
			 * ランクがなし・青銅・銀・金・プラチナ以外だったら重複をなくさず追加する。
			 */
			if (!RootActivityImpl.appSession.isRankupMultiple() && coupon.type == CouponType.COUPON_STAMP) {
				//ランクがなし
				if (coupon.stampRank == null || coupon.stampRank.equals("") || coupon.stampRank.length() == 0 || coupon.stampRank.equals("regular")) {
					//レギュラーのスタンプカードが既に追加されている場合は後ろを追加しない
					if (isStampNomalExist) continue;

					isStampNomalExist = true;
				}
				//ランクが青銅
				else if (coupon.stampRank.equals("bronze")) {
					//青銅ランクのスタンプカードが既に追加されている場合は後ろを追加しない
					if (isStampBlonzeExist) continue;

					isStampBlonzeExist = true;

				}
				//ランクが銀
				else if (coupon.stampRank.equals("silver")) {
					//銀ランクのスタンプカードが既に追加されている場合は後ろを追加しない
					if (isStampSilverExist) continue;

					isStampSilverExist = true;
				}
				//ランクが金
				else if (coupon.stampRank.equals("gold")) {
					//金ランクのスタンプカードが既に追加されている場合は後ろを追加しない
					if (isStampGoldExist) continue;

					isStampGoldExist = true;
				}
				//ランクがプラチナ
				else if (coupon.stampRank.equals("platinum")) {
					//プラチナランクのスタンプカードが既に追加されている場合は後ろを追加しない
					if (isStampPlatinumExist) continue;

					isStampPlatinumExist = true;
				}
			}

			results.add(coupon);
		}
		// The old list is cleared before the swap, so a list obtained earlier from getCoupons ends
		// up empty.
		coupons.clear();
		coupons = results;
	}

	/**
	 * 上記カテゴリー以外で、有効期限開始日と作成日時がともに無いクーポンを外す
	 */
	public void removeIrrelevantUsed() {
		// Reads coupon.coupon for every entry, so each entry must be linked. removeExpiredUsed
		// drops unlinked entries, which meets this when it is called first.
		ArrayList<UsedCoupon> results = new ArrayList<UsedCoupon>();
		for (UsedCoupon coupon : usedCoupons) {
			if(coupon.coupon.type == CouponType.COUPON_BIRTH
					|| coupon.coupon.type == CouponType.COUPON_STAMP
					|| coupon.coupon.type == CouponType.COUPON_INSTALL
					|| coupon.coupon.type == CouponType.COUPON_INTRODUCE
					|| coupon.coupon.expirationStart != null
					|| coupon.coupon.created != null) {
				results.add(coupon);
			}
		}
		usedCoupons.clear();
		usedCoupons = results;
	}

	/**
	 * クーポン情報が取れなかったクーポンや、使用済み・有効期限切れのクーポンを除去する
	 */
	public void removeExpiredUsed() {

		// Drops entries that are unlinked, used or expired; the rest keep their order, and the old
		// list is cleared before the swap.
		ArrayList<UsedCoupon> results = new ArrayList<UsedCoupon>();
		for (UsedCoupon coupon : usedCoupons) {
			if(coupon.coupon != null){
				// 使用した、または有効期限切れのクーポンは除外
				if (coupon.used == false && coupon.expired == false) {
					results.add(coupon);
				}
			}
		}
		usedCoupons.clear();
		usedCoupons = results;
	}
};
