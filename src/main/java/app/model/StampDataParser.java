/*
 * Builds stamp card data from parsed elements. Each element start, or only each "list" start in
 * list mode, appends a new StampEntry, and text callbacks fill the most recent entry's author, QR
 * id and display date. Per-tier values (bronze, silver, gold, platinum, add1 to add3) for count,
 * explanation and sheet size go into a string map, while the "stamp" element sets the regular
 * sheet size and recomputes the goal count. Getters map a tier name to its explanation, its sheet
 * size or an image path under "stamp/". resetData or reset clears authors and entries between
 * parses. release nulls all three collections, so the parser cannot be used after it.
 */
package app.model;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

import org.json.JSONArray;
import org.json.JSONException;

public class StampDataParser extends parser.ElementHandler {

    private String tagName = "StampData";

    /**
     * When true, only "list" element starts create entries. When false, every element start
     * creates one, so entries can outnumber authors.
     */
    private boolean inList = false;

    /**
     * スタンプカードの情報.
     */
    public class StampEntry {
        private String author = "";
        /**
         * Stays null when no "created" element arrives, or when the timestamp or its re-parse
         * fails.
         */
        private String displayDate;
        /**
         * Stays 0 when the entry receives no "qr_stamps_id" element.
         */
        private int qrStampsId = 0;

        public String getDisplayDate(){
            return displayDate;
        }

        public int getQrStampsId() {
            return qrStampsId;
        }
    }

    /** authorリスト. */
    private ArrayList<String> authors = new ArrayList<String>();

    /** スタンプカードリスト. */
    private ArrayList<StampEntry> entries
            = new ArrayList<StampEntry>();

    /**
     * スタンプシートのサイズ.
     */
    private String stampType;
    /**
     * Stays null until updateGoalCount matches a size, and is kept as text such as "25".
     */
    private String goalCount;
    /**
     * Keys combine a tier prefix (BRONZE, SILVER, GOLD, PLATINUM, ADD1 to ADD3) with _COUNT,
     * _EXPLAIN or _SHEET. Values are the raw element text, apart from the 5×20 substitution for
     * sheets.
     */
    private HashMap<String, String> valuesByKey = new HashMap<String, String>();

    /** 説明文 */
    private String explain = "";

    /**
     * Constructor.
     */
    public StampDataParser() {

    }

    /**
     * Builds an asset path from a "rows×cols" size and a tier name. For example, ("3×2", "gold")
     * gives "stamp/stampcard_base3_2_gold.png", and ("3×2", "regular") gives
     * "stamp/stampcard_base3_2.png". The add tiers use the "_additionalN" suffix. type must not be
     * null, because both branches call type.equals.
     */
    private String buildImagePath(String size, String type){
        String path = "stamp/stampcard_base5_5.png";
        if (size != null) {
            // Splits on the multiplication sign "×". A size written with a plain letter x produces
            // one part and falls back to the 5_5 base.
            String[] array = size.split("×");
            if (array.length == 2) {
                path = String.format("stamp/stampcard_base%s_%s", array[0], array[1]);
            } else {
                path = "stamp/stampcard_base5_5";
            }
            if (type.equals("bronze")) {
                path += "_bronze.png";
            } else if (type.equals("silver")) {
                path += "_silver.png";
            } else if (type.equals("gold")) {
                path += "_gold.png";
            } else if(type.equals("platinum")){
                path += "_platinum.png";
            } else if(type.equals("add1")){
                path += "_additional1.png";
            } else if(type.equals("add2")){
                path += "_additional2.png";
            } else if(type.equals("add3")){
                path += "_additional3.png";
            } else {
                path += ".png";
            }
        } else {
            // A null size takes these fixed 5_5 paths, which give the same result as passing
            // "5×5".
            if (type.equals("bronze")) {
                path = "stamp/stampcard_base5_5_bronze.png";
            } else if (type.equals("silver")) {
                path = "stamp/stampcard_base5_5_silver.png";
            } else if (type.equals("gold")) {
                path = "stamp/stampcard_base5_5_gold.png";
            }else if (type.equals("platinum")) {
                path = "stamp/stampcard_base5_5_platinum.png";
            } else if(type.equals("add1")){
                path = "stamp/stampcard_base5_5_additional1.png";
            } else if(type.equals("add2")){
                path = "stamp/stampcard_base5_5_additional2.png";
            } else if(type.equals("add3")){
                path = "stamp/stampcard_base5_5_additional3.png";
            } else {
                path = "stamp/stampcard_base5_5.png";
            }
        }
        return path;
    }

    /**
     * "REGULAR" matches none of the lower-case tier names, so updateGoalCount derives the goal
     * from stampType.
     */
    private void applyRegularSheet() {
        String type = "REGULAR";
        updateGoalCount(type);
    }

    @Override
    protected void onElementStart(String name) {
        // In list mode, elements other than "list" open no entry, so their text goes to the
        // current entry.
        if (inList) {
            if (name.equals("list")) {
                entries.add(new StampEntry());
            }
        } else {
            entries.add(new StampEntry());
        }
    }

    @Override
    protected void onElementText(String path, String elementName, String elementText) {

        // Author, QR id and created text always land on the most recently started entry. Before
        // any element start there is no entry, and only the authors list is updated.
        int entryCount = entries.size();
        StampEntry entry = null;
        if(entryCount > 0){
            entry = entries.get(entries.size() - 1);
        }

        if(elementName.equals("author")){
            // The author is recorded even when there is no entry, so getAuthorCount counts author
            // elements rather than entries.
            authors.add(elementText);
            if (entry != null){
                entry.author = elementText;
            }
        } else if (elementName.equals("qr_stamps_id")) {
            if (entry != null){
                // Integer.valueOf throws NumberFormatException on non-numeric text, and this
                // method does not catch it.
                entry.qrStampsId = Integer.valueOf(elementText);
            }

        } else if(elementName.equals("created")){
            if (entry != null){
                // The server timestamp is read as "yyyy-MM-dd HH:mm:ss". If parsing fails, the
                // entry gets no display date.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The server pattern and the display patterns below are built with the default
                // locale, as SimpleDateFormat does without an explicit Locale.
                Date date = null;
                try {
                    date = dateFormat.parse(elementText);
                } catch (ParseException e) {
                    return;
                }

                String createdDate = null;
                // Locale strings containing "ja", or exactly "zh_TW" or "yo", use year-month-day;
                // strings containing "th" or "vi" use day-month-year; all others use
                // month-day-year. contains matches anywhere in the locale string, for example
                // "ja_JP".
                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                }
                else {
                    dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                }
                createdDate = dateFormat.format(date);

                // The reformatted text is parsed back with the same pattern that produced it. If
                // CommonMethod.parseDate yields null, displayDate is left unset.
                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                    date = CommonMethod.parseDate(createdDate, "yyyy-MM-dd HH:mm:ss");
                } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    date = CommonMethod.parseDate(createdDate, "dd-MM-yyyy HH:mm:ss");
                }
                else {
                    date = CommonMethod.parseDate(createdDate, "MM-dd-yyyy HH:mm:ss");
                }
                if (date != null){
                    String dateStr = null;
                    // Only locale strings containing "th" show day/month, as "dd/MM". Every other
                    // locale, including "vi", shows "MM/dd", so a date on day 7 of month 3 appears
                    // as "03/07".
                    if(Locale.getDefault().toString().contains("th")) {
                        dateFormat = new SimpleDateFormat("dd/MM");
                    }
                    else {
                        dateFormat = new SimpleDateFormat("MM/dd");
                    }
                    dateStr = dateFormat.format(date);
                    entry.displayDate = dateStr;
                }
            }

        } else if (elementName.equals("stamp")) {
            String type = elementText;
            // A 5×20 sheet is kept only when the current language is "ja". Otherwise it becomes
            // 5×5, and the goal computed next is 25 instead of 100.
            if(type.equals("5×20")){
                if(!RootActivityImpl.currentLanguage.equals("ja")){
                    type = "5×5";
                }
            }
            this.stampType = type;
            // The goal count is recomputed only here, when the regular sheet size arrives. Tier
            // sheet elements store their size but do not update goalCount.
            applyRegularSheet();
            return;

        } else if (elementName.equals("stamp_explain")) {
            explain = elementText;
        } else if (elementName.equals("stamp_bronze")) {
            // Counts are stored as raw text. No getter in this class reads the _COUNT keys.
            valuesByKey.put("BRONZE_COUNT", elementText);
        } else if (elementName.equals("stamp_bronze_explain")) {
            valuesByKey.put("BRONZE_EXPLAIN", elementText);
        } else if (elementName.equals("stamp_bronze_seet")) {
            String size = elementText;
            // Tier sheets get the same 5×20 to 5×5 substitution as the regular "stamp" size.
            if(elementText.equals("5×20")){
                if(!RootActivityImpl.currentLanguage.equals("ja")){
                    size = "5×5";
                }
            }
            valuesByKey.put("BRONZE_SHEET", size);
        } else if (elementName.equals("stamp_silver")) {
            valuesByKey.put("SILVER_COUNT", elementText);
        } else if (elementName.equals("stamp_silver_explain")) {
            valuesByKey.put("SILVER_EXPLAIN", elementText);
        } else if (elementName.equals("stamp_silver_seet")) {
            String size = elementText;
            if(elementText.equals("5×20")){
                if(!RootActivityImpl.currentLanguage.equals("ja")){
                    size = "5×5";
                }
            }
            valuesByKey.put("SILVER_SHEET", size);
        } else if (elementName.equals("stamp_gold")) {
            valuesByKey.put("GOLD_COUNT", elementText);
        } else if (elementName.equals("stamp_gold_explain")) {
            valuesByKey.put("GOLD_EXPLAIN", elementText);
        } else if (elementName.equals("stamp_gold_seet")) {
            String goldSheet = elementText;
            if(elementText.equals("5×20")){
                if(!RootActivityImpl.currentLanguage.equals("ja")){
                    goldSheet = "5×5";
                }
            }
            valuesByKey.put("GOLD_SHEET", goldSheet);
        } else if (elementName.equals("stamp_platinum")) {
            valuesByKey.put("PLATINUM_COUNT", elementText);
        } else if (elementName.equals("stamp_platinum_explain")) {
            valuesByKey.put("PLATINUM_EXPLAIN", elementText);
        } else if (elementName.equals("stamp_platinum_seet")) {
            String size = elementText;
            if(elementText.equals("5×20")){
                if(!RootActivityImpl.currentLanguage.equals("ja")){
                    size = "5×5";
                }
            }
            valuesByKey.put("PLATINUM_SHEET", size);
        } else if (elementName.equals("stamp_add1")) {
            valuesByKey.put("ADD1_COUNT", elementText);
        } else if (elementName.equals("stamp_add1_explain")) {
            valuesByKey.put("ADD1_EXPLAIN", elementText);
        } else if (elementName.equals("stamp_add1_seet")) {
            String size = elementText;
            if(elementText.equals("5×20")){
                if(!RootActivityImpl.currentLanguage.equals("ja")){
                    size = "5×5";
                }
            }
            valuesByKey.put("ADD1_SHEET", size);
        } else if (elementName.equals("stamp_add2")) {
            valuesByKey.put("ADD2_COUNT", elementText);
        } else if (elementName.equals("stamp_add2_explain")) {
            valuesByKey.put("ADD2_EXPLAIN", elementText);
        } else if (elementName.equals("stamp_add2_seet")) {
            String size = elementText;
            if(elementText.equals("5×20")){
                if(!RootActivityImpl.currentLanguage.equals("ja")){
                    size = "5×5";
                }
            }
            valuesByKey.put("ADD2_SHEET", size);
        } else if (elementName.equals("stamp_add3")) {
            valuesByKey.put("ADD3_COUNT", elementText);
        } else if (elementName.equals("stamp_add3_explain")) {
            valuesByKey.put("ADD3_EXPLAIN", elementText);
        } else if (elementName.equals("stamp_add3_seet")) {
            String size = elementText;
            if(elementText.equals("5×20")){
                if(!RootActivityImpl.currentLanguage.equals("ja")){
                    size = "5×5";
                }
            }
            valuesByKey.put("ADD3_SHEET", size);
        }else if(elementName.equals("multiple_coupon_current_step")){
            // Writes to the shared user info rather than to this parser. Integer.parseInt throws
            // on non-numeric text, and nothing here catches it.
            RootActivityImpl.userInfo.setMultipleCouponCurrentStep(Integer.parseInt(elementText));
        }
    }

    public String getAuthor(int index) {
        // index must be below getAuthorCount(), otherwise ArrayList throws
        // IndexOutOfBoundsException.
        return authors.get(index);
    }

    public int getAuthorCount() {
        return authors.size();
    }

    /** The number of stamps on the card, as the stamp card's count shows it. */
    public String getStampCountText() {
        // Counts author elements, not entries. For example, seven author elements give "7".
        return String.valueOf(authors.size());
    }

    public StampEntry getStamp(int index) {
        // entries and authors grow separately, so an index valid for one list may not be valid for
        // the other.
        return entries.get(index);
    }

    public String getGoalCount(){
        // Returns null until a "stamp" element arrives or updateGoalCount matches a size.
        return goalCount;
    }

    public String getExplain(String type) {
        // Known tier names select the tier's explanation from the map. Any other type, such as
        // "regular", keeps the general explanation. type must not be null.
        String explainString = explain;
        if(type.equals("bronze")){
            explainString = valuesByKey.get("BRONZE_EXPLAIN");
        } else if(type.equals("silver")){
            explainString = valuesByKey.get("SILVER_EXPLAIN");
        } else if(type.equals("gold")){
            explainString = valuesByKey.get("GOLD_EXPLAIN");
        } else if(type.equals("platinum")){
            explainString = valuesByKey.get("PLATINUM_EXPLAIN");
        } else if(type.equals("add1")){
            explainString = valuesByKey.get("ADD1_EXPLAIN");
        } else if(type.equals("add2")){
            explainString = valuesByKey.get("ADD2_EXPLAIN");
        } else if(type.equals("add3")){
            explainString = valuesByKey.get("ADD3_EXPLAIN");
        }

         // A missing or empty explanation returns "" before any JSON handling.
         if(TextUtils.isEmpty(explainString)){
            return "";
        }

        // In multi-language mode the text is a JSON array indexed by the user's language index.
        // For example, ["A","B"] with index 1 gives "B". Text that is not a JSON array, or an
        // index outside it, makes JSONException and yields "".
        if(RootActivityImpl.appConfig.isMultiLanguage()){
            try {
                int index = RootActivityImpl.userInfo.getLanguageIndex();
                JSONArray jsonArray = new JSONArray(explainString);
                explainString = jsonArray.getString(index);
            } catch (JSONException e) {
                explainString = "";
            }
        }

        return explainString;
    }

    public String getSheetImagePath(String type){
        // A null or empty type becomes "regular". That name matches no tier, so the regular
        // stampType is used.
        if(type == null || type.isEmpty() || type.length() == 0){
            type = "regular";
        }

        String fileName = stampType;
        if(type.equals("bronze")){
            fileName = valuesByKey.get("BRONZE_SHEET");
        } else if(type.equals("silver")){
            fileName = valuesByKey.get("SILVER_SHEET");
        } else if(type.equals("gold")){
            fileName = valuesByKey.get("GOLD_SHEET");
        } else if(type.equals("platinum")){
            fileName = valuesByKey.get("PLATINUM_SHEET");
        } else if(type.equals("add1")){
            fileName = valuesByKey.get("ADD1_SHEET");
        } else if(type.equals("add2")){
            fileName = valuesByKey.get("ADD2_SHEET");
        } else if(type.equals("add3")){
            fileName = valuesByKey.get("ADD3_SHEET");
        }

        // A tier without a stored sheet size, or a regular sheet before "stamp" arrives, gets the
        // 5×5 image for that type.
        if(fileName == null || fileName.isEmpty()){
            return buildImagePath("5×5", type);
        } else {
            if (fileName.equals("3×1")) {
                return buildImagePath(fileName, type);
            } else if (fileName.equals("3×2")) {
                return buildImagePath(fileName, type);
            } else if (fileName.equals("3×3")) {
                return buildImagePath(fileName, type);
            } else if (fileName.equals("4×4")){
                return buildImagePath(fileName, type);
            } else if (fileName.equals("5×2")){
                // A 5×2 sheet uses the 4×3 image. For example, ("5×2", "silver") gives
                // "stamp/stampcard_base4_3_silver.png", while updateGoalCount gives 10 for 5×2.
                return buildImagePath("4×3", type);
            } else if (fileName.equals("5×4")){
                return buildImagePath(fileName, type);
            } else if (fileName.equals("5×5")){
                return buildImagePath(fileName, type);
            } else if (fileName.equals("5×8")){
                return buildImagePath(fileName, type);
            } else if (fileName.equals("5×6")){
                return buildImagePath(fileName, type);
            } else if (fileName.equals("5×10")){
                return buildImagePath(fileName, type);
            } else if (fileName.equals("4×3＋1")){
                if (type.equals("bronze")) {
                    return "stamp/stampcard_base4_4-3_bronze.png";
                } else if (type.equals("silver")) {
                    return "stamp/stampcard_base4_4-3_silver.png";
                } else if (type.equals("gold")) {
                    return "stamp/stampcard_base4_4-3_gold.png";
                } else if(type.equals("platinum")){
                    return "stamp/stampcard_base4_4-3_platinum.png";
                } else if(type.equals("add1")){
                    return "stamp/stampcard_base4_4-3_additional1.png";
                } else if(type.equals("add2")){
                    return "stamp/stampcard_base4_4-3_additional2.png";
                } else if(type.equals("add3")){
                    return "stamp/stampcard_base4_4-3_additional3.png";
                } else {
                    return "stamp/stampcard_base4_4-3.png";
                }
            } else if (fileName.equals("5×20")){
                return buildImagePath(fileName, type);
            } else if (fileName.equals("3＋2")){
                // Only the bronze, silver, gold and platinum tiers have their own 3＋2 images. The
                // add tiers and regular get the plain one.
                if (type.equals("bronze")) {
                    return "stamp/stampcard_base3_2_5_bronze.png";
                } else if (type.equals("silver")) {
                    return "stamp/stampcard_base3_2_5_silver.png";
                } else if (type.equals("gold")) {
                    return "stamp/stampcard_base3_2_5_gold.png";
                } else if(type.equals("platinum")){
                    return "stamp/stampcard_base3_2_5_platinum.png";
                } else{
                    return "stamp/stampcard_base3_2_5.png";
                }
            } else {
                // Any size not listed above, for example "6×6", gets the 5×5 image for the type.
                return buildImagePath("5×5", type);
            }
        }
    }

    public String getSheetValue(String type){
        // Returns the raw stored size, which can be null when the tier or the regular sheet has
        // not been received. type must not be null.
        String size = stampType;
        if(type.equals("bronze")){
            size = valuesByKey.get("BRONZE_SHEET");
        } else if(type.equals("silver")){
            size = valuesByKey.get("SILVER_SHEET");
        } else if(type.equals("gold")){
            size = valuesByKey.get("GOLD_SHEET");
        } else if(type.equals("platinum")){
            size = valuesByKey.get("PLATINUM_SHEET");
        } else if(type.equals("add1")){
            size = valuesByKey.get("ADD1_SHEET");
        } else if(type.equals("add2")){
            size = valuesByKey.get("ADD2_SHEET");
        } else if(type.equals("add3")){
            size = valuesByKey.get("ADD3_SHEET");
        }
        return size;
    }

    public void clearValues(){
        // Replaces the tier map with an empty one. stampType, explain and goalCount are left
        // unchanged.
        if(valuesByKey != null) {
            valuesByKey.clear();
            valuesByKey = null;
        }
        valuesByKey = new HashMap<String, String>();
    }

    /**
     * 初期化
     */
    public void reset() {
        // Same as resetData(false), so every element start opens a new entry afterwards.
        this.resetData(false);
    }

    /**
     * 初期化
     * @param inList true:listの場合
     */
    public void resetData(boolean inList) {
        // Only inList, authors and entries are reset. The tier map, stampType, goalCount and
        // explain carry over until clearValues or new elements replace them.
        this.inList = inList;
        if (authors.size() != 0) {
            authors.clear();
        }
        authors = new ArrayList<String>();

        if (entries.size() != 0) {
            entries.clear();
        }
        entries = new ArrayList<StampEntry>();

    }

    /**
     * 解放
     */
    public void release() {
        // All three collections become null. Any later element callback, getter or reset that
        // touches them throws NullPointerException.
        if (authors != null) {
            authors.clear();
            authors = null;
        }

        if (entries != null) {
            entries.clear();
            entries = null;
        }

        if(valuesByKey != null) {
            valuesByKey.clear();
            valuesByKey = null;
        }
    }

    /**
     * シートのサイズからゴール数を更新する
     * @param type シートの種類
     */
    public void updateGoalCount(String type){
        // The goal is the number of cells on the sheet. For example, "5×8" gives 40, "4×3＋1" gives
        // 13 and "3＋2" gives 5.
        String fileName = stampType;
        if(type.equals("bronze")){
            fileName = valuesByKey.get("BRONZE_SHEET");
        } else if(type.equals("silver")){
            fileName = valuesByKey.get("SILVER_SHEET");
        } else if(type.equals("gold")){
            fileName = valuesByKey.get("GOLD_SHEET");
        } else if(type.equals("platinum")){
            fileName = valuesByKey.get("PLATINUM_SHEET");
        } else if(type.equals("add1")){
            fileName = valuesByKey.get("ADD1_SHEET");
        } else if(type.equals("add2")){
            fileName = valuesByKey.get("ADD2_SHEET");
        } else if(type.equals("add3")){
            fileName = valuesByKey.get("ADD3_SHEET");
        }

        // A missing size counts as 5×5 and gives 25. A size matching none of the branches leaves
        // goalCount at its previous value.
        if(fileName == null || fileName.equals("") || fileName.equals("5×5")){
            goalCount = "25";
        } else if(fileName.equals("3×1")){
            goalCount = "3";
        } else if(fileName.equals("3×2")){
            goalCount = "6";
        } else if(fileName.equals("3×3")){
            goalCount = "9";
        } else if(fileName.equals("4×4")){
            goalCount = "16";
        } else if(fileName.equals("5×2")){
            goalCount = "10";
        } else if(fileName.equals("5×4")){
            goalCount = "20";
        } else if(fileName.equals("5×8")){
            goalCount = "40";
        } else if(fileName.equals("5×6")){
            goalCount = "30";
        } else if(fileName.equals("5×10")){
            goalCount = "50";
        } else if(fileName.equals("4×3＋1")){
            goalCount = "13";
        } else if(fileName.equals("5×20")){
            goalCount = "100";
        } else if(fileName.equals("3＋2")){
            goalCount = "5";
        }
    }

}
