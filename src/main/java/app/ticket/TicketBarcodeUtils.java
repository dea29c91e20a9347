/*
 * Static helpers for ticket screens: alert builders, a used-date stamp view, barcode value choice
 * and ZXing encoding, size conversion, date templates and usability checks. The barcode path runs
 * barcodeValue to pick the text and makeBarcodeBitmap to pick a format, which then calls
 * encodeBitmap. Both read the same session barcode format, which may be CODE128, JAN13 or empty.
 * Image and size scaling throughout multiplies by the activity's getScrollY().
 */
package app.ticket;

import app.model.TicketData;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Map;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

import app.util.DensityImageLoader;
import app.util.AppPreferences;

public class TicketBarcodeUtils {
	public TicketBarcodeUtils() {
		// Do nothing
	}

	/**
	 * Returns the builder unshown so callers can add buttons before show(), as showExpiredDialog
	 * does.
	 */
	public static AlertDialog.Builder createAlertBuilder(RootActivityImpl activity, String title, String message, boolean cancelable)
	{
		return new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(cancelable)
			;
	}

	/**
	 * Builds a vertical view with the use date in red as YY. MM. DD above a scaled stamp image.
	 */
	public static LinearLayout buildDateView(RootActivityImpl activity, Date use_time){
		LinearLayout convert_view = new LinearLayout(activity);
		convert_view.setOrientation(LinearLayout.VERTICAL);

		ImageView hanko = new ImageView(activity);
		Calendar currentDate = new GregorianCalendar();
		currentDate.setTime(use_time);

		TextView text_date = new TextView(activity);
		text_date.setTextColor(Color.rgb(216,41,6));
		text_date.setTextSize(activity.getScrollY() * 11);
		// Year modulo 100 keeps two digits, and MONTH is zero-based, hence the +1; year ending 7,
		// month index 0 and day 3 give 07. 01. 03.
		String time =
			String.format("%02d", (currentDate.get(Calendar.YEAR)%100)) + ". " +
			String.format("%02d", (currentDate.get(Calendar.MONTH)+1)) + ". " +
			String.format("%02d", currentDate.get(Calendar.DATE));

		text_date.setText(time);
		convert_view.addView(text_date);

		File jp = new File(AppPreferences
				.getInstance(activity.getApplicationContext())
			.getUrlCommon() + "ticket/ticket_hanko_finished_small.png");
		Bitmap image = DensityImageLoader.loadBitmap(jp.getAbsolutePath());

    	// Scales only when getScrollY() is not 1, e.g. a 100x40 image at 1.5 becomes 150x60.
    	if(activity.getScrollY() != 1.0f){
    		image = CommonMethod.scaleBitmap(
    				image,
    	        	image.getWidth() * activity.getScrollY(),
    	        	image.getHeight() * activity.getScrollY());
    	}

		hanko.setImageBitmap(image);
		convert_view.addView(hanko);

		return convert_view;
	}

	/**
	 * Encodes the given String {@link String} as a barcode of the given format,
	 * using UTF-8 when the contents contain characters above 0xFF.
	 *
	 * @param contents   The String {@link String} to be encoded in the barcode
	 * @param format The format to encode the contents to.
	 * @param img_width  The desired width (in pixels)
	 * @param img_height The desired height (in pixels)
	 * @return The bitmap of the encoded barcode, or null if it could not be encoded
	 * @throws WriterException if contents contain characters that cannot be encoded in the specified format
	 */
	public static Bitmap encodeBitmap(String contents,
			BarcodeFormat format,
			int img_width,
			int img_height) throws WriterException {
		if (contents == null) {
			return null;
		}
		// Hints stay null when every char fits within 0xFF, leaving ZXing's default encoding;
		// otherwise UTF-8 is requested.
		String encoding = hasWideChar(contents);
		Map<EncodeHintType, Object> hints = null;

		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter writer = new MultiFormatWriter();

		BitMatrix result;
		try {
			result = writer.encode(contents, format, img_width, img_height, hints);

		} catch (IllegalArgumentException iae) {
			return null;
		}
		// The bitmap takes the matrix's size, which can differ from the requested width and
		// height.
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Row-major fill: pixel (x, y) lands at y*width + x, matching the stride of width
			// passed to setPixels.
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	public static Bitmap makeBarcodeBitmap(RootActivityImpl activity, String barcode, int barcode_width, int barcode_height) {
		Bitmap bitmap = null;

		try {
			// Empty or CODE128 mode encodes CODE_128; JAN13 uses EAN_13 only for exactly 13
			// characters and CODE_128 otherwise; any other mode returns null. Sizes are multiplied
			// by getScrollY(), e.g. 600x180 at 1.5 becomes 900x270.
			String barcodeMode = RootActivityImpl.appSession.getTicketBarcodeFormat();

			if(barcodeMode.equals("")) {
				bitmap = encodeBitmap(barcode, BarcodeFormat.CODE_128,
						(int)(barcode_width * activity.getScrollY()),
						(int)(barcode_height * activity.getScrollY()));
			} else if(barcodeMode.equals("CODE128")) {
				if(barcode == null) {
					return bitmap;
				}
				bitmap = encodeBitmap(barcode, BarcodeFormat.CODE_128,
						(int)(barcode_width * activity.getScrollY()),
						(int)(barcode_height * activity.getScrollY()));
			} else if(barcodeMode.equals("JAN13")) {
				if(barcode == null) {
					return bitmap;
				}
				if(barcode.length()== 13) {
					bitmap = encodeBitmap(barcode, BarcodeFormat.EAN_13,
							(int)(barcode_width * activity.getScrollY()),
							(int)(barcode_height * activity.getScrollY()));
				} else {
					bitmap = encodeBitmap(barcode, BarcodeFormat.CODE_128,
							(int)(barcode_width * activity.getScrollY()),
							(int)(barcode_height * activity.getScrollY()));
				}
			}
		} catch (WriterException e) {

		}
		return bitmap;
	}

	public static String barcodeValue(TicketData.Ticket data) {
		// The empty mode or an empty stored value yields memberId:ticketNumber; otherwise the
		// stored value goes through formatBarcode for the mode's format, and an unrecognised mode
		// returns the empty string.
		String barcodeMode = RootActivityImpl.appSession.getTicketBarcodeFormat();

		String ret = "";
		if (barcodeMode.equals("")) {
			ret = RootActivityImpl.userInfo.getMemberId() + ":" + data.getTicketNumber();
		} else if (barcodeMode.equals("CODE128")) {
			if (data.getBarcodeValue().length() != 0) {
				ret = CommonMethod.formatBarcode(BarcodeFormat.CODE_128, data.getBarcodeValue());
			} else {
				ret = RootActivityImpl.userInfo.getMemberId() + ":" + data.getTicketNumber();
			}
		} else if (barcodeMode.equals("JAN13")) {
			if (data.getBarcodeValue().length() != 0) {
				ret = CommonMethod.formatBarcode(BarcodeFormat.EAN_13, data.getBarcodeValue());
			} else {
				ret = RootActivityImpl.userInfo.getMemberId() + ":" + data.getTicketNumber();
			}
		}
		return ret;
	}

	public static int scaledPixels(RootActivityImpl activity, DisplayMetrics displayMetrics, int pixels) {
		// Converts dp to pixels, divides by activity.density and multiplies by getScrollY(); when
		// the two densities match this is pixels times getScrollY(), e.g. 10 at 1.5 gives 15.
		return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, displayMetrics) / activity.density * activity.getScrollY());
	}

	public static String formatDate(Date start_date, Date end_date, String came_date, String hd,String hf) {
		Calendar calendar;
		// Template choice: hd when there is no start date, came_date otherwise, and hf whenever
		// end_date is null.
		String time = start_date == null ? hd : came_date;

		if (end_date == null || end_date.equals("null")) {
			time = hf;
		}


		calendar = new GregorianCalendar();
		// The first pass fills the first yyyy, MM, dd, HH and mm with the start date, or with the
		// end date when there is no start.
		if (start_date == null) {
			calendar.setTime(end_date);
		} else {
			calendar.setTime(start_date);
		}


		time = time.replaceFirst("yyyy", String.valueOf(calendar.get(Calendar.YEAR)));
		time = time.replaceFirst("MM", String.format("%02d", calendar.get(Calendar.MONTH)+1));
		time = time.replaceFirst("dd", String.format("%02d", calendar.get(Calendar.DATE)));
		// Hours get a leading space, so 9 becomes " 09".
		time = time.replaceFirst("HH", " " + String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)));
		time = time.replaceFirst("mm", String.format("%02d", calendar.get(Calendar.MINUTE)));

		// With both dates present, the second set of placeholders receives the end date, because
		// replaceFirst has already consumed the first set.
		if (start_date != null & end_date != null) {
			Calendar calendar2;
			calendar2 = new GregorianCalendar();
			calendar2.setTime(end_date);

			time = time.replaceFirst("yyyy", String.valueOf(calendar2.get(Calendar.YEAR)));
			time = time.replaceFirst("MM", String.format("%02d", calendar2.get(Calendar.MONTH)+1));
			time = time.replaceFirst("dd", String.format("%02d", calendar2.get(Calendar.DATE)));
			time = time.replaceFirst("HH", " " + String.format("%02d", calendar2.get(Calendar.HOUR_OF_DAY)));
			time = time.replaceFirst("mm", String.format("%02d", calendar2.get(Calendar.MINUTE)));
		}

		return time;
	}

	/**
	 * Opaque ARGB colours for unset and set matrix cells.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	/**
	 * Returns "UTF-8" if the contents contain a character above 0xFF, otherwise null.
	 */
	private static String hasWideChar(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			// Any char above 0xFF, beyond Latin-1, needs UTF-8.
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}

	public static boolean isEmpty(final String str){
		if (str == null || str.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * For an expired ticket this shows a non-cancelable error alert with an OK button and returns
	 * true; otherwise it shows nothing and returns false.
	 */
	private static boolean showExpiredDialog(RootActivityImpl activity, TicketData.Ticket data){
		boolean has = false;
		if(data.isExpired()){
			String buttonString = activity.getResources().getString(R.string.dialog_button_ok);
			TicketBarcodeUtils.createAlertBuilder(activity,
					activity.getResources().getString(R.string.dialog_error),
					activity.getResources().getString(R.string.ticket_use_ticket_expiried),
					false)
				.setPositiveButton(buttonString, null)
				.show();
			has = true;
		}
		return has;
	}

	private static boolean hasNoRemaining(TicketData.Ticket data){
		boolean has = false;
		// A zero or negative remaining count means none are left.
		if(data.getRemainingCount() <= 0){
			has = true;
		}
		return has;
	}

	/**
	 * A null ticket is unusable. Expiry is checked first and is the only failure that shows a
	 * dialog, so an expired ticket with no uses left gets the alert, while an unexpired exhausted
	 * one is rejected with no message.
	 */
	public static boolean isUsable(RootActivityImpl activity, TicketData.Ticket data){
		boolean ret = true;
		if(data == null)
			return false;

		if( showExpiredDialog(activity, data) ) {
			ret = false;
		}else if( hasNoRemaining(data) ){
			ret = false;
		}

		return ret;
	}
}
