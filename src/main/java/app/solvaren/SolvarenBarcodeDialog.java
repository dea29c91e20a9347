/*
 * Shows a popup with an explanation text, a CODE_128 barcode of the user's barcode number, that
 * number as text, and a close button. onCreate builds a title-less Dialog with a transparent
 * background and fills it in buildLayout, and onCreateDialog hands that Dialog back.
 * createBarcodeBitmap encodes the number into a ZXing BitMatrix and copies it into a
 * black-and-white bitmap. It returns null when there is no number or the writer rejects the input,
 * and in that case the image view is left empty. Sizes come from dp values scaled by the
 * activity's getScrollY() factor, or from fractions of its getZoomLevel() value.
 */
package app.solvaren;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

import org.json.JSONObject;

public class SolvarenBarcodeDialog extends DialogFragment {
    private String tag = "SolvarenBarcodeDialog";
    private RootActivityImpl activity;
    private DisplayMetrics metrics;
    Resources resources;
    private Dialog dialog;
    private JSONObject data = null;
    private FrameLayout frame;
    private LinearLayout container;

    /**
     * Opaque ARGB colours for set and unset barcode modules.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Encodes data at the requested size. It returns null for null input or when the writer throws
     * IllegalArgumentException, and a WriterException passes up to the caller.
     */
    private Bitmap createBarcodeBitmap(String data, BarcodeFormat format, int width,
                                       int height) throws WriterException {
        if (data == null) return null;

        BitMatrix result;
        // For plain digits this is null, so the hints map stays null as well.
        String desc = utf8CharsetIfNeeded(data);

        // the hints are filled but not handed to the writer
        Map<EncodeHintType, Object> hints = desc == null ? null : new EnumMap<>(EncodeHintType.class);
        if (hints != null) hints.put(EncodeHintType.CHARACTER_SET, desc);
        MultiFormatWriter writer = new MultiFormatWriter();

        try {
            result = writer.encode(data, format, width, height);
        } catch (IllegalArgumentException e) {
            return null;
        }

        // The bitmap takes the matrix's own size, which can be larger than the requested size when
        // the code needs more room.
        int xSize = result.getWidth();
        int ySize = result.getHeight();
        // Pixels are filled row-major at index y × xSize + x, so a 600 × 180 matrix needs 108,000
        // ints.
        int[] pixels = new int[xSize * ySize];
        for (int y = 0; y < ySize; y++) {
            int offset = y * xSize;
            for (int x = 0; x < xSize; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(xSize, ySize, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, xSize, 0, 0, xSize, ySize);
        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as any char is above 0xFF, and null otherwise. For example, "0123"
     * gives null.
     */
    private static String utf8CharsetIfNeeded(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return this.dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();
        this.metrics = getActivity().getResources().getDisplayMetrics();

        this.dialog = new Dialog(getActivity());
        // requestFeature has to come before setContentView, or Android throws.
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.dialog.setContentView(R.layout.fragment_solvaren_dialog);

        buildLayout();
    }

    private void buildLayout() {
        frame = this.dialog.findViewById(R.id.solvaren_dialog_frame);
        container = this.dialog.findViewById(R.id.solvaren_dialog_layout);
        container.setBackgroundResource(R.drawable.frame_border);

        ViewGroup.LayoutParams params;
        String text = resources.getString(R.string.future_pay_barcode_explain);
        TextView textview = new TextView(this.activity);
        textview.setTextColor(Color.parseColor("#000000"));
        // The explanation text is 17 sp times the factor.
        textview.setTextSize(activity.getScrollY() * 17.0F);
        textview.setGravity(Gravity.CENTER_HORIZONTAL);
        textview.setText(text);

        // The 40 dp value is used only as the top margin and the 30 dp value as the bottom margin,
        // both scaled by the factor. The text is 90 percent of getZoomLevel() wide.
        int leftTopRightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics) * activity.getScrollY());
        int buttomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics) * activity.getScrollY());
        int width = (int) (activity.getZoomLevel() * 0.9);
        params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
        ((LinearLayout.LayoutParams) params).topMargin = leftTopRightMargin;
        ((LinearLayout.LayoutParams) params).bottomMargin = buttomMargin;
        textview.setLayoutParams(params);
        container.addView(textview);

        // A null number makes createBarcodeBitmap return null, which leaves the image view empty.
        String number = RootActivityImpl.userInfo.getBarcodeNumber();
        ImageView barcode = new ImageView(getActivity());
        Bitmap bitmap = null;
        try {
            // The requested barcode size is 60 percent by 18 percent of getZoomLevel(), so 1000
            // gives 600 × 180.
            int _width = (int) (activity.getZoomLevel() * 0.6);
            int _height = (int) (activity.getZoomLevel() * 0.18);
            bitmap = createBarcodeBitmap(number, BarcodeFormat.CODE_128, _width, _height);
            barcode.setImageBitmap(bitmap);
        } catch (WriterException ignored) {}

        // The barcode view is sized to the bitmap returned above, or wraps its content when there
        // is no bitmap.
        params = bitmap == null
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER;
        barcode.setLayoutParams(params);
        container.addView(barcode);

        TextView numberView = new TextView(getActivity());
        numberView.setTextColor(Color.parseColor("#000000"));
        numberView.setText(number);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER;
        ((LinearLayout.LayoutParams) params).bottomMargin = buttomMargin;
        numberView.setLayoutParams(params);
        container.addView(numberView);

        String base_path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon();
        File file = new File(base_path + "/point/point_popup_close.png");
        bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (activity.getScrollY() != 1) {
            float _width = bitmap.getWidth() * activity.getScrollY();
            float _height = bitmap.getHeight() * activity.getScrollY();
            bitmap = CommonMethod.scaleBitmap(bitmap, _width, _height);
        }
        ImageButton btn = new ImageButton(getActivity());
        btn.setBackground(null);
        btn.setImageBitmap(bitmap);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The close button is 10 px taller than its bitmap and sits at the right of the outer
        // frame. The container is then inset by a quarter of the bitmap's width on each side.
        int height = bitmap.getHeight() + 10;
        width = bitmap.getWidth();
        params = new FrameLayout.LayoutParams(width, height);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL | Gravity.RIGHT;
        btn.setLayoutParams(params);
        frame.addView(btn);

        int topMargin = bitmap.getWidth() / 4;
        int rightMargin = bitmap.getWidth() / 4;
        int bottomMargin = bitmap.getWidth() / 4;
        int lefttMargin = bitmap.getWidth() / 4;
        ViewGroup.LayoutParams layout_container = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) layout_container).setMargins(lefttMargin, topMargin, rightMargin, bottomMargin);
        container.setLayoutParams(layout_container);
    }

    /**
     * Creates an instance with no arguments, since all content is read in onCreate from the
     * activity and RootActivityImpl.userInfo.
     */
    public static SolvarenBarcodeDialog newInstance() {
        return new SolvarenBarcodeDialog();
    }
}
