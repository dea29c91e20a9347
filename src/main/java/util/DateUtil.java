/*
 * Decides whether a stored "yyyy/MM/dd" date lies before the start of today, in the device's
 * default time zone, and treats an unreadable one as past.
 */
package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date checks for stored dates written as "yyyy/MM/dd".
 */
public class DateUtil {

    /** True when the date is before today; a date that cannot be read counts as past. */
    public static boolean isPastDate(String date) {
        try {
            Date day = new SimpleDateFormat("yyyy/MM/dd", Locale.US).parse(date);
            // Today is cut back to midnight, so a date equal to today parses to that same instant,
            // is not before it, and gives false; only earlier days give true.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            return day.before(today.getTime());
        } catch (ParseException e) {
            return true;
        }
    }
}
