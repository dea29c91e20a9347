/*
 * Builds a list of Reserve entries from XML through the ElementHandler callbacks: startElement
 * opens a new entry on each "root" element, setValue fills the current entry, and endElement joins
 * the stored day with the pending start and end times. Each date string is parsed in year-first
 * server form, reformatted with a pattern chosen from the default locale (year-month-day,
 * day-month-year or month-day-year), and parsed back with that same pattern. reset() must run
 * before parsing so the list exists. Afterwards sortReserves() orders entries by day and
 * removeDuplicates() keeps one entry per day.
 */
package app.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.gartador.yuzen.common.method.CommonMethod;
import parser.ElementHandler;

public class ReserveParser extends ElementHandler {

    /**
     * Target of setValue; it is always the entry most recently appended by startElement, so value
     * elements arriving before any "root" start have nowhere to go.
     */
    private Reserve current;
    private String tagName = "ReserveData";
    private ArrayList<Reserve> reserves = null;
    /**
     * Raw strings are kept between callbacks because the times only become full timestamps once
     * joined with the day in endElement. Since the join happens at the root end, the order of
     * these elements inside a root does not matter.
     */
    private String reserveDate = "";
    private String startTime = "";
    private String endTime = "";

    /**
     * One reservation; id, content and author are stored as received, while the four Date fields
     * stay null until their elements are seen.
     */
    public class Reserve{
        private int id;
        private Date reserveDate=null;
        private Date startTime=null;
        private Date endTime=null;
        private Date modified=null;
        private String content="";
        private boolean checked=false;
        private String author="";

        public Date getModified() {
            return modified;
        }

        public String getContent(){
            return content;
        }

        public Date getEndTime() {
            return endTime;
        }

        public Date getStartTime() {
            return startTime;
        }

        public boolean isChecked() {
            return checked;
        }

        public String getAuthor() {
            return author;
        }

        public Date getReserveDate() {
            return reserveDate;
        }

        public int getId() {
            return id;
        }
    }

    @Override
    protected void endElement(String strLocalName) {

        // Only the end of a "root" element finishes an entry. The joined text is the raw
        // reserve_date in yyyy-MM-dd form, a space and the time such as "09:30:00", matching the
        // parser pattern below.
        if (strLocalName.equals("root") ) {
            if(startTime != null && !startTime.equals("")){
                String strStartTime = reserveDate + " " + this.startTime;
                SimpleDateFormat aSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date startDate = null;
                try {
                    // A ParseException is ignored here, leaving startDate null for the format call
                    // that follows.
                    startDate = aSdf.parse(strStartTime);
                }catch(ParseException e){}
                SimpleDateFormat outputDate = null;
                // Locale choice used throughout: names containing "ja", or exactly "zh_TW" or
                // "yo", get year-month-day; otherwise names containing "th" or "vi" get
                // day-month-year; every other locale gets month-day-year.
                if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
                    outputDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                else {
                    if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                        outputDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    else
                        outputDate = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                }

                // The output pattern and the reparse pattern below come from identical locale
                // checks, so the two must be changed together.
                String strStartDate = outputDate.format(startDate);

                if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
                    current.startTime = CommonMethod.parseDate(strStartDate, "yyyy-MM-dd HH:mm:ss");
                else {
                    if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                        current.startTime = CommonMethod.parseDate(strStartDate, "dd-MM-yyyy HH:mm:ss");
                    else
                        current.startTime = CommonMethod.parseDate(strStartDate, "MM-dd-yyyy HH:mm:ss");
                }

                // Clearing the pending time means an entry without its own reserve_time_start
                // keeps a null startTime instead of reusing the previous entry's value.
                this.startTime = "";
            }

            // Same steps as for the start time, applied to the end time.
            if(endTime != null && !endTime.equals("")){
                String strEndTime = reserveDate + " " + this.endTime;
                SimpleDateFormat aSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date endDate = null;
                try {
                    endDate = aSdf.parse(strEndTime);
                }catch(ParseException e){}

                SimpleDateFormat outputDate = null;
                if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
                    outputDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                else {
                    if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                        outputDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    else
                        outputDate = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                }
                String strEndDate = outputDate.format(endDate);


                if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
                    current.endTime = CommonMethod.parseDate(strEndDate, "yyyy-MM-dd HH:mm:ss");
                else {
                    if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                        current.endTime = CommonMethod.parseDate(strEndDate, "dd-MM-yyyy HH:mm:ss");
                    else
                        current.endTime = CommonMethod.parseDate(strEndDate, "MM-dd-yyyy HH:mm:ss");
                }

                this.endTime = "";
            }
            reserveDate = "";
        }
    }

    @Override
    protected void setValue(String strLocalNameParent, String strLocalName, String strValue) {

        // Integer.valueOf throws NumberFormatException on a non-numeric id, and nothing in this
        // method catches it.
        if (strLocalName.equals("id")){
            current.id = Integer.valueOf(strValue);
        } else if (strLocalName.equals("content")){
            current.content = strValue;
        } else if (strLocalName.equals("author")){
            current.author = strValue;
        } else if (strLocalName.equals("reserve_date")){
            // The raw yyyy-MM-dd text is kept for endElement, which needs exactly this form to
            // build the timestamps; only the copy on the entry is locale-reformatted.
            this.reserveDate = strValue;
            SimpleDateFormat aSdf = new SimpleDateFormat("yyyy-MM-dd");
            Date _reserveDate = null;

            try {
                _reserveDate = aSdf.parse(strValue);
            }catch(ParseException e){}

            SimpleDateFormat outputDate = null;
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
                outputDate = new SimpleDateFormat("yyyy-MM-dd");
            else {
                if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                    outputDate = new SimpleDateFormat("dd-MM-yyyy");
                else
                    outputDate = new SimpleDateFormat("MM-dd-yyyy");
            }
            String strReserveDate = outputDate.format(_reserveDate);


            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
                current.reserveDate = CommonMethod.parseDate(strReserveDate, "yyyy-MM-dd");
            else {
                if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                    current.reserveDate = CommonMethod.parseDate(strReserveDate, "dd-MM-yyyy");
                else
                    current.reserveDate = CommonMethod.parseDate(strReserveDate, "MM-dd-yyyy");
            }
        } else if (strLocalName.equals("reserve_time_start")){
            // Times are only stored here; they become Dates in endElement once the day is known.
            this.startTime = strValue;
        } else if (strLocalName.equals("reserve_time_end")){
            this.endTime = strValue;
        } else if (strLocalName.equals("modified")){
            // The modified timestamp goes through the same parse, locale format and reparse steps;
            // removeDuplicates compares these values to decide which same-day entry survives.
            SimpleDateFormat aSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date modifiedDate=null;

            try {
                modifiedDate = aSdf.parse(strValue);
            }catch(ParseException e){}

            SimpleDateFormat outputDate = null;
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
                outputDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            else {
                if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                    outputDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                else
                    outputDate = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            }
            String strModifiedDate = outputDate.format(modifiedDate);

            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
                current.modified = CommonMethod.parseDate(strModifiedDate, "yyyy-MM-dd HH:mm:ss");
            else {
                if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                    current.modified = CommonMethod.parseDate(strModifiedDate, "dd-MM-yyyy HH:mm:ss");
                else
                    current.modified = CommonMethod.parseDate(strModifiedDate, "MM-dd-yyyy HH:mm:ss");
            }
        }
    }

    @Override
    protected void startElement(String strLocalName) {

        // Each "root" start appends a fresh Reserve and makes it current; reserves must already be
        // non-null, which reset() ensures.
        if (strLocalName.equals("root")) {
            // Entity tag found. Creating new entity object
            this.reserves.add(new Reserve());
            this.current = this.reserves.get(this.reserves.size() - 1);
        }
    }


    public void sortReserves(){
        // Lists of zero or one entry are already ordered. Collections.sort is stable, so entries
        // with equal reserveDate keep their parse order.
        if(this.reserves.size() > 1) {
            ReserveParser.ReserveComparator reserveComparator = new ReserveParser.ReserveComparator(reserves);
            Collections.sort(reserves, reserveComparator);
        }
    }

    class ReserveComparator implements Comparator<ReserveParser.Reserve >
    {
        ArrayList<Reserve> reserves;

        public ReserveComparator(ArrayList<Reserve> reserves) {
            this.reserves = reserves;
        }

        /**
         * Orders ascending by reserveDate in milliseconds; testing the sign of the long difference
         * avoids narrowing it to an int.
         */
        @Override
        public int compare(ReserveParser.Reserve s1, ReserveParser.Reserve s2) {
            // Equal dates return 0. A null reserveDate throws NullPointerException.
            if (s1.reserveDate.getTime() - s2.reserveDate.getTime() < 0) {
                return -1;
            } else if (s1.reserveDate.getTime() - s2.reserveDate.getTime() > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public ArrayList<Reserve> getReserves() {
        return reserves;
    }

    /**
     * The old list is emptied before being replaced, so any list earlier returned by getReserves
     * becomes empty as well.
     */
    public void reset() {
        if(this.reserves != null){
            if(this.reserves.size() != 0){
                this.reserves.clear();
            }
        }
        this.reserves = new ArrayList<ReserveParser.Reserve >();
    }

    /**
     * After clear(), getReserves returns null and startElement cannot append until reset() is
     * called again.
     */
    public void clear(){
        if(this.reserves !=null){
            this.reserves.clear();
            this.reserves = null;
        }
        this.current=null;
    }


    public void removeDuplicates(){
        // Iterates over a copy so that removals from reserves do not disturb the loop.
        ArrayList<ReserveParser.Reserve> list = new ArrayList<ReserveParser.Reserve>(this.reserves);
        ReserveParser.Reserve lastObject = null;

        SimpleDateFormat aSdf = null;
        // Days are compared as text in the locale-chosen pattern, so two entries match when they
        // fall on the same calendar day whatever their times.
        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
            aSdf = new SimpleDateFormat("yyyy-MM-dd");
        else {
            if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
                aSdf = new SimpleDateFormat("dd-MM-yyyy");
            else
                aSdf = new SimpleDateFormat("MM-dd-yyyy");
        }

        // Of two entries on the same day, the one modified later is kept
        for(ReserveParser.Reserve reserve : list) {
            if (lastObject != null) {
                if(aSdf.format(lastObject.reserveDate).equals(aSdf.format(reserve.reserveDate))){
                    // Only neighbours are compared, so same-day entries must be adjacent, as
                    // sortReserves() arranges. Example: A modified at 10:00, then B at 11:00, same
                    // day: A is not later, so A is removed and B becomes lastObject. Had A been
                    // later, B is removed and A stays lastObject. Equal times remove lastObject.
                    // Removal matches by identity, since Reserve inherits Object's equality.
                    if(lastObject.modified.getTime() > reserve.modified.getTime() ){
                        reserves.remove(reserve);
                        continue;
                    }else {
                        reserves.remove(lastObject);
                    }
                }
            }
            lastObject = reserve;
        }
    }
}
