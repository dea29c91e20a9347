/*
 * Static helpers used across the screens, grouped by the section headers below: bitmap scaling and
 * rounding, alert and dialog layout, unit conversion, dates and strings, URL tests and the member
 * query parameter, barcode values and screen brightness, and permission, network, version and file
 * access. There is no instance state. The URL helpers read static settings and member data from
 * RootActivityImpl, and several methods exist only as other names for one of the others.
 */
package jp.gartador.yuzen.common.method;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.ui.SettingsSpinner;
import app.util.DensityImageLoader;
import japanese.width.KanaWidthConverter;
import jp.gartador.yuzen.RootActivityImpl;

//共通処理
public class CommonMethod {

    // The build tag shown beside the version name on the settings screens.
    public static final String VERSION_TAG = "release";

    //--------------------------------
    // 画像
    //--------------------------------

    /**
     * 画像サイズ変更: returns src drawn at width x height pixels (at least 1 x 1).
     */
    public static Bitmap scaleBitmap(Bitmap src, float width, float height) {
        // Casting truncates the float sizes and max keeps them at least 1, since
        // createScaledBitmap rejects 0; for example 99.9 x 0.4 becomes 99 x 1. The last argument
        // turns on bilinear filtering.
        return Bitmap.createScaledBitmap(src, Math.max(1, (int) width), Math.max(1, (int) height), true);
    }

    public static Bitmap scaleBitmap(Bitmap src, double width, double height) {
        return scaleBitmap(src, (float) width, (float) height);
    }

    // 指定枚率でビットマップのリサイズ: the callers pass the scaled sizes, so this is scaleBitmap.
    public static Bitmap resizeBitmap(Bitmap src, float width, float height) {
        return scaleBitmap(src, width, height);
    }

    // Loads an image file and scales it by the given factor (1.0 leaves it as it is).
    public static Bitmap loadScaledBitmap(String path, float scale) {
        Bitmap bmp = DensityImageLoader.loadBitmap(path);
        // A missing file gives null, and a scale of exactly 1 returns the loaded bitmap itself
        // with no copy; 0.5 on a 640 x 200 image gives 320 x 100.
        if (bmp == null || scale == 1.0f) {
            return bmp;
        }
        return scaleBitmap(bmp, bmp.getWidth() * scale, bmp.getHeight() * scale);
    }

    // A copy of src with its corners rounded by radii rx and ry.
    public static Bitmap roundCorners(Bitmap src, int rx, int ry) {
        // The output is always ARGB_8888 so the cut-off corners can be transparent.
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        // The rounded rectangle is drawn first as a mask; with SRC_IN the bitmap drawn next keeps
        // its pixels only where the mask is, so the order of these two draws matters.
        canvas.drawRoundRect(new RectF(rect), rx, ry, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);
        return out;
    }

    //--------------------------------
    // ダイアログ・UI
    //--------------------------------

    // An alert whose title and message are centred, with one button that closes it.
    public static void showCenteredAlert(Context context, String title, String message, String button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.isEmpty()) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(18);
            // 16 dp in pixels, so 48 px on a density-3 screen; the bottom padding is 0.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            titleView.setPadding(pad, pad, pad, 0);
            builder.setCustomTitle(titleView);
        }
        builder.setMessage(message);
        // A null listener is enough: the dialog closes itself when the button is tapped.
        builder.setPositiveButton(button, null);
        AlertDialog dialog = builder.show();
        // The message view exists only once the dialog has been shown, which is why it is looked
        // up after show().
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setGravity(Gravity.CENTER);
        }
    }

    public static void showAlertDialog(Context context, String title, String message, String button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    // 3行で末尾を省略する: cuts the text so that it fits in maxLines, ending with an ellipsis.
    public static void ellipsizeLines(TextView view, int maxLines, TextUtils.TruncateAt where) {
        view.setMaxLines(maxLines);
        view.setEllipsize(where);
        // getLayout() is null until the view has been laid out; then only maxLines and the
        // ellipsize mode are set and the text is left whole.
        Layout layout = view.getLayout();
        if (layout == null || layout.getLineCount() <= maxLines) {
            return;
        }
        int end = layout.getLineEnd(maxLines - 1);
        CharSequence text = view.getText();
        int cut = Math.max(0, Math.min(end, text.length()) - 1);
        view.setText(text.subSequence(0, cut) + "\u2026");
    }

    // The text of a field, "" when the field or its text is null.
    public static String getTextSafe(TextView view) {
        if (view == null || view.getText() == null) {
            return "";
        }
        return view.getText().toString();
    }

    // Shows the dialog with its buttons sharing the full width of the button bar.
    public static void showFullWidthButtons(TimePickerDialog dialog) {
        // The buttons only exist after show(), so it must come first; getButton returns null for a
        // button the dialog lacks, which is skipped.
        dialog.show();
        int[] ids = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
        for (int id : ids) {
            Button button = dialog.getButton(id);
            if (button != null && button.getParent() instanceof LinearLayout) {
                // Width 0 with weight 1 on every button makes the parent split the bar into equal
                // shares.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                button.setLayoutParams(params);
            }
        }
    }

    //--------------------------------
    // 画面サイズ
    //--------------------------------

    // dpに変換: a size in pixels as dp (pixels / display density), rounded.
    public static int pxToDp(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Math.round rounds halves up: 45 px at density 2 is 22.5 and gives 23.
        return Math.round(px / density);
    }

    /**
     * How many screen pixels one pixel of a loaded artwork image takes before the screen's own
     * artwork scale is applied. DensityImageLoader loads the artwork at its file's pixel size
     * (no density scaling), so this is 1: a 640 px design then maps to the screen by that scale.
     */
    public static float getScaleRatio(Context context) {
        return 1.0f;
    }

    //--------------------------------
    // 日付・文字列
    //--------------------------------

    // The date in text read by pattern, or null when the text does not match it.
    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            // A new format per call avoids sharing a SimpleDateFormat, which keeps mutable state,
            // and Locale.US fixes month and day names regardless of the device language.
            // parse(String) reads from the start and ignores text left after a match, and the
            // default lenient mode rolls an out-of-range day into the next month.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    // Joins a base URL and a path with exactly one '/' between them.
    public static String concat(String base, String path) {
        if (base == null || base.isEmpty()) {
            return path;
        }
        if (path == null || path.isEmpty()) {
            return base;
        }
        // Examples: "a/" and "/b" give "a/b", "a" and "b" give "a/b", and "a/" with "b" stays
        // "a/b"; only one slash is ever removed, so "a//" with "b" keeps both.
        boolean slashEnd = base.endsWith("/");
        boolean slashStart = path.startsWith("/");
        if (slashEnd && slashStart) {
            return base + path.substring(1);
        }
        if (!slashEnd && !slashStart) {
            return base + "/" + path;
        }
        return base + path;
    }

    // The month (0-11) that lies the given number of months before now.
    public static int getMonthOffset(int monthsBack) {
        Calendar calendar = Calendar.getInstance();
        // add rolls into the previous year when needed: three months back from March (2) gives
        // December (11); the year itself is not returned.
        calendar.add(Calendar.MONTH, -monthsBack);
        return calendar.get(Calendar.MONTH);
    }

    // The text before its first surrogate character (emoji and the like); all of it when there is none.
    public static String getPrefixBeforeSurrogate(String text) {
        // The test is per UTF-16 char, so a text whose third char is the first half of a surrogate
        // pair gives its first two chars.
        for (int i = 0; i < text.length(); i++) {
            if (Character.isSurrogate(text.charAt(i))) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    public static boolean isDigitsOnly(String text) {
        // TextUtils.isDigitsOnly is true for the empty string, so "" counts as digits only; null
        // gives false.
        return text != null && TextUtils.isDigitsOnly(text);
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    // Code A: letters, digits, symbols, spaces and half-width katakana become full-width.
    public static String encodeWithCodeA(String text) {
        // The option bits for each letter are OR-ed into one mask for a single conversion pass;
        // Code B uses the lower-case letters of the same set.
        return KanaWidthConverter.convert(text, KanaWidthConverter.optionFlags.get('A')
                | KanaWidthConverter.optionFlags.get('R') | KanaWidthConverter.optionFlags.get('N')
                | KanaWidthConverter.optionFlags.get('S') | KanaWidthConverter.optionFlags.get('K'));
    }

    // Code B: letters, digits, symbols, spaces and katakana become half-width.
    public static String encodeWithCodeB(String text) {
        return KanaWidthConverter.convert(text, KanaWidthConverter.optionFlags.get('a')
                | KanaWidthConverter.optionFlags.get('r') | KanaWidthConverter.optionFlags.get('n')
                | KanaWidthConverter.optionFlags.get('s') | KanaWidthConverter.optionFlags.get('k'));
    }

    //--------------------------------
    // URL
    //--------------------------------

    // True when one of the two URLs contains the other (an empty one matches nothing).
    public static boolean containsEither(String url, String other) {
        if (url == null || other == null || url.isEmpty() || other.isEmpty()) {
            return false;
        }
        // The test works in both directions: "a/b" and "a/b/c" match in either order.
        return url.contains(other) || other.contains(url);
    }

    // The same test under the name MyCarWebFragment uses.
    public static boolean matchesUrl(String url, String other) {
        return containsEither(url, other);
    }

    // True when the URL contains one of the member URL keys of the app's settings (an empty key matches nothing).
    public static boolean containsAnyConfigValue(String url) {
        // appSettings2 is static on RootActivityImpl, so before it is loaded every URL fails the
        // test.
        if (url == null || RootActivityImpl.appSettings2 == null) {
            return false;
        }
        String[] keys = {RootActivityImpl.appSettings2.getMemberUrlKey1(),
                RootActivityImpl.appSettings2.getMemberUrlKey2(),
                RootActivityImpl.appSettings2.getMemberUrlKey3()};
        for (String key : keys) {
            if (key != null && !key.isEmpty() && url.contains(key)) {
                return true;
            }
        }
        return false;
    }

    // The same test under the name MyCarWebFragment uses.
    public static boolean isConvertibleUrl(String url) {
        return containsAnyConfigValue(url);
    }

    /**
     * The URL with the member number as its "members" query parameter, zero-padded to 7 digits
     * (12 gives "members=0000012"). A URL that already has the parameter, or a member without a
     * number, is returned as it is.
     */
    public static String appendMemberParam(Context context, String url) {
        String member = RootActivityImpl.memberInfo == null ? null : RootActivityImpl.memberInfo.getMemberNo();
        // Both "?members=" and "&members=" are checked so an existing parameter in first or later
        // position is not added twice.
        if (url == null || member == null || member.isEmpty() || url.contains("?members=") || url.contains("&members=")) {
            return url;
        }
        if (TextUtils.isDigitsOnly(member)) {
            // Only all-digit numbers are padded; a number with other characters is appended
            // unchanged.
            member = String.format(Locale.US, "%1$07d", Long.parseLong(member));
        }
        // "&" is used when the URL already has a query, so page?a=1 becomes
        // page?a=1&members=0000012.
        return url + (url.contains("?") ? "&" : "?") + "members=" + member;
    }

    // 条件に合うURLを変換する: the same conversion under the name MyCarWebFragment uses.
    public static String convertUrl(Context context, String url) {
        return appendMemberParam(context, url);
    }

    //--------------------------------
    // バーコード・画面の明るさ
    //--------------------------------

    // CODABAR変換: Codabar data must start and end with one of the letters A-D.
    public static String ensureLetterEnds(String barcode) {
        String code = barcode;
        // A value is wrapped only where it lacks a start or end letter: "123" becomes "A123A",
        // "A12B" stays, and "" becomes "A" and then "AA", since a single letter can't be both
        // ends.
        if (code.isEmpty() || "ABCDabcd".indexOf(code.charAt(0)) < 0) {
            code = "A" + code;
        }
        if ("ABCDabcd".indexOf(code.charAt(code.length() - 1)) < 0 || code.length() == 1) {
            code = code + "A";
        }
        return code;
    }

    // The value to encode for the format: EAN-13 gets its check digit when given 12 digits.
    public static String formatBarcode(BarcodeFormat format, String value) {
        String code = value.trim();
        if (format == BarcodeFormat.EAN_13 && code.length() == 12 && TextUtils.isDigitsOnly(code)) {
            int sum = 0;
            for (int i = 0; i < 12; i++) {
                int digit = code.charAt(i) - '0';
                // Weights 1 and 3 alternate from the first digit: for 000000000001 the sum is 3
                // and the check digit is (10 - 3) % 10 = 7, giving 0000000000017; the outer % 10
                // turns a check of 10 into 0.
                sum += (i % 2 == 0) ? digit : digit * 3;
            }
            code = code + ((10 - sum % 10) % 10);
        }
        return code;
    }

    // Full screen brightness while a code is shown; false gives the brightness back to the system.
    public static void setBrightnessMax(Activity activity, boolean max) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE returns the window to the user's brightness setting; the change
        // applies to this window only.
        params.screenBrightness = max ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        // The params are written back with setAttributes, which is what makes the window apply the
        // change.
        activity.getWindow().setAttributes(params);
    }

    // A barcode dialog being shown: the screen is at full brightness while it is.
    public static void setBarcodeShowing(Activity activity, boolean showing) {
        // setBarcodeShowing, setBarcodeMode and setDialogOpen all only set the brightness.
        setBrightnessMax(activity, showing);
    }

    public static void setBarcodeMode(Activity activity, boolean on) {
        setBrightnessMax(activity, on);
    }

    public static void setDialogOpen(Activity activity, boolean open) {
        setBrightnessMax(activity, open);
    }

    //--------------------------------
    // 権限・通信・端末・ファイル
    //--------------------------------

    public static boolean hasLocationPermission(Context context) {
        // Either precise or approximate location is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline, as does having no active network.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getVersionTag() {
        return VERSION_TAG;
    }

    // The app's GNote option: account deletion then also goes through the GNote service.
    public static boolean isOptionEnabled() {
        return RootActivityImpl.appSettings.gnoteEnabled;
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Both a missing package and a null version name give "".
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // The text of the asset dir/file (UTF-8).
    public static String readAssetText(Context context, String dir, String file) throws IOException {
        // try-with-resources closes the stream on every path; a missing asset surfaces as the
        // IOException thrown by open.
        try (InputStream in = context.getAssets().open(dir + "/" + file)) {
            return readAll(in);
        }
    }

    // The text of the app file dir/name under the app's files directory (UTF-8).
    public static String readFileText(Context context, String dir, String name) throws IOException {
        // A missing file makes FileInputStream throw FileNotFoundException, an IOException passed
        // to the caller.
        File file = new File(new File(context.getFilesDir(), dir), name);
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    /**
     * A file path for a picked content Uri: the file itself for file:// Uris, the media store's
     * path when it gives one, otherwise a copy in the cache directory. Null when it can't be read.
     */
    public static String getFilePathFromUri(Context context, Uri uri, ContentResolver resolver) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // A null cursor is allowed as a resource and is then not closed. A provider without the
        // data column throws a RuntimeException, which is caught below so the copy path runs.
        try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    // A stored path is used only if the file is readable from the app; otherwise
                    // the bytes are copied.
                    if (path != null && new File(path).canRead()) {
                        return path;
                    }
                }
            }
        } catch (RuntimeException e) {
            // no data column: copy below
        }
        // The copy is named by the current time in ms and is not deleted here, so it stays in the
        // cache directory.
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    // the settings spinner over a list of choices; a tap opens its SpinnerDialogFragment
    public static SettingsSpinner buildDropdownView(Context context, java.util.List<String> items) {
        SettingsSpinner spinner = new SettingsSpinner(context);
        // The adapter shows each string with the platform's simple spinner item layout.
        spinner.setAdapter(new android.widget.ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items));
        return spinner;
    }

    public static SettingsSpinner createSpinner(Context context, java.util.ArrayList<String> items) {
        return buildDropdownView(context, items);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // The bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
        // between two reads still decodes correctly.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
