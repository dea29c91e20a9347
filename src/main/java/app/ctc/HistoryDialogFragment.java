/*
 * Shows a transparent, title-less dialog that lists monthly usage counts and amounts, either for
 * store use (five rows) or for delivery (six rows), chosen by the "DialogType" argument. onCreate
 * builds the Dialog itself and draws a scaled background box image and a close button into the
 * layout's frame. It then adds one row of three tagged TextViews per month, holding zero
 * placeholders, and calls fillHistory. fillHistory finds those TextViews by tag and writes values
 * from the JSON stored by parseData, so parseData has to run before onCreate for real values to
 * appear. onCreateDialog only hands back the prebuilt dialog, and onActivityCreated sizes its
 * window.
 */
package app.ctc;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

public class HistoryDialogFragment extends DialogFragment {
    private String tag = "CTCMypageHistoryDialog";
    private RootActivityImpl activity;
    /**
     * Container inside the dialog's inflated layout; assigned by whichever build method runs, then
     * searched by tag in fillHistory.
     */
    private FrameLayout frame;
    /**
     * Parsed JSON set by parseData; while it is null, fillHistory returns at once and the zero
     * placeholders stay.
     */
    private JSONObject data;
    private Dialog dialog;
    private Button closeButton;
    private ImageView imageView;
    private Resources resources;
    private DetailCallback callback = null;
    /**
     * Set from the arguments in onCreate before any layout is built; 0 selects the store layout
     * and the "store" array, and in fillHistory any other value reads the "delivery" array.
     */
    private int type = 0;

    /**
     * Builds six delivery rows over a box placed 100dp plus the bar height below the frame top; it
     * needs the dialog's content view already set, since frame is looked up in it.
     */
    public void buildDeliveryLayout() {
        final int pTotal = 6;

        frame = (FrameLayout) dialog.findViewById(R.id.ctc_detail_dialog_frame);

        FrameLayout flay = new FrameLayout(getActivity());

        String filename = AppPreferences.getInstance(activity.getApplicationContext()).getImageDir() + "coopdeli/mypage_popup_box_delivery.png";

        File file2 = new File(filename);
        Bitmap bmpQR = DensityImageLoader.loadBitmap(file2.getAbsolutePath());

        // Kept from the unscaled bitmap and used later only to center the close button.
        int imgMargin = bmpQR.getWidth();
        Bitmap background;

        // When getScrollY() is not 1, both sides are multiplied by it, e.g. 300x400 with factor 2
        // becomes 600x800; every proportion below uses the scaled size.
        if (activity.getScrollY() != 1) {
            Bitmap backgroundScal = CommonMethod.scaleBitmap(bmpQR, bmpQR.getWidth() * activity.getScrollY(), bmpQR.getHeight() * activity.getScrollY());
            background = backgroundScal;
        } else {
            background = bmpQR;
        }
        int backDuraWidth = background.getWidth();
        int backDuraHeight = background.getHeight();
        // Gap before the count column is 2% of the width, and the vertical step between rows is
        // 12.35% of the height, truncated; for a 400x400 box these are 8 and 49.
        int pMonthLeftG = (int) (0.02 * backDuraWidth);
        int pMonthlySpanG = (int) (0.1235 * backDuraHeight);

        BitmapDrawable backDura = new BitmapDrawable(getResources(), background);
        imageView = new ImageView(this.getActivity());
        imageView.setBackground(backDura);

        // The image view is sized exactly to the bitmap, so percentage offsets line up with the
        // drawn box.
        FrameLayout.LayoutParams listContentsLp = new FrameLayout.LayoutParams(
                background.getWidth()
                , background.getHeight());

        listContentsLp.gravity = Gravity.CENTER_HORIZONTAL;

        imageView.setLayoutParams(listContentsLp);

        flay.addView(imageView);


        String fileNameClose = AppPreferences.getInstance(activity.getApplicationContext()).getCommonImageDir() + "coopdeli/mypage_popup_btn_close.png";
        File file = new File(fileNameClose);
        Bitmap bmpClose = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (activity.getScrollY() != 1) {
            Bitmap bmpCloseScal = CommonMethod.scaleBitmap(bmpClose, bmpClose.getWidth() * activity.getScrollY(), bmpClose.getHeight() * activity.getScrollY());
            bmpClose = bmpCloseScal;
        }
        BitmapDrawable cBackDra = new BitmapDrawable(getResources(), bmpClose);

        closeButton = new Button(getActivity());
        closeButton.setBackground(cBackDra);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        // The close button sits 92dp down plus the bar height, 8dp above the box's own 100dp
        // offset.
        int closeTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, getActivity().getResources().getDisplayMetrics());

        int closeLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams closeButtonLp = new FrameLayout.LayoutParams(
                bmpClose.getWidth()
                , bmpClose.getHeight());
        closeButtonLp.gravity = Gravity.CENTER_HORIZONTAL;
        closeButtonLp.topMargin = closeTopMargin + activity.fragmentV2.getBarHeight();
        // With CENTER_HORIZONTAL gravity, leftMargin shifts the button right of center; e.g. box
        // width 300 and button 40 gives 130 plus 8dp.
        closeButtonLp.leftMargin = (int) ((imgMargin - (bmpClose.getWidth())) / 2) + closeLeftMargin;
        closeButton.setLayoutParams(closeButtonLp);
        // Added straight to frame rather than to flay, so its position does not depend on the box
        // container.
        frame.addView(closeButton);


        for (int i = 0; i < pTotal; i++) {
            // Placeholder month label, getMonthOffset(i + 1) plus one; fillHistory replaces it
            // when data exists.
            int month = CommonMethod.getMonthOffset(i + 1);
            month += 1;
            LinearLayout round = new LinearLayout(getActivity());
            round.setOrientation(LinearLayout.HORIZONTAL);

            TextView monthTextView = new TextView(getActivity());
            monthTextView.setTextSize(11 * activity.getScrollY());
            // Delivery tags are 20020+i (month), 20000+i (count) and 20010+i (amount); fillHistory
            // adds +20, +0 and +10 to offset 20000, so row i reads array index i, and both must
            // stay in sync.
            monthTextView.setTag(String.valueOf(20000 + i + 20));
            monthTextView.setTextColor(Color.rgb(249, 112, 17));
            monthTextView.setTypeface(null, Typeface.BOLD);
            monthTextView.setGravity(Gravity.RIGHT);
            monthTextView.setText(String.valueOf(month) + "月");
            // Column widths of 14%, 31% (plus the 2% gap) and 44% take up 91% of the box width.
            LinearLayout.LayoutParams monthTextViewLp = new LinearLayout.LayoutParams(
                    (int) (backDuraWidth * 0.14)
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            monthTextView.setLayoutParams(monthTextViewLp);

            TextView monthUseTextView = new TextView(getActivity());
            monthUseTextView.setTag(String.valueOf(20000 + i));
            monthUseTextView.setTextSize(11 * activity.getScrollY());
            monthUseTextView.setTextColor(Color.rgb(32, 32, 32));
            monthUseTextView.setTypeface(null, Typeface.BOLD);
            monthUseTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            // The "0" text stays visible if fillHistory never reaches this row.
            monthUseTextView.setText("0" + resources.getString(R.string.ctc_mypage_info_use_unit));

            LinearLayout.LayoutParams monthUseTextViewLp = new LinearLayout.LayoutParams(
                    (int) (backDuraWidth * 0.31)
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            monthUseTextViewLp.leftMargin = pMonthLeftG;
            monthUseTextView.setLayoutParams(monthUseTextViewLp);

            TextView monthPriceTextView = new TextView(getActivity());
            monthPriceTextView.setTag(String.valueOf(20010 + i));
            monthPriceTextView.setTextSize(11 * activity.getScrollY());
            monthPriceTextView.setTextColor(Color.rgb(32, 32, 32));
            monthPriceTextView.setTypeface(null, Typeface.BOLD);
            monthPriceTextView.setGravity(Gravity.RIGHT);
            monthPriceTextView.setText("0" + resources.getString(R.string.ctc_mypage_info_amount_unit));

            LinearLayout.LayoutParams monthPriceTextViewLp = new LinearLayout.LayoutParams(
                    (int) (backDuraWidth * 0.44)
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            monthPriceTextView.setLayoutParams(monthPriceTextViewLp);


            round.addView(monthTextView);
            round.addView(monthUseTextView);
            round.addView(monthPriceTextView);


            // The first row starts at 26% of the height and each later row adds one step; for
            // height 400 the tops are 104, 153, 202 … 349.
            int rowTopMargin = (int) (backDuraHeight * 0.26);
            if (i > 0) {
                rowTopMargin += (i * pMonthlySpanG);
            }
            // With centered gravity, a 10dp right margin shifts the row 10dp to the left.
            int rowRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            FrameLayout.LayoutParams rowLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            rowLp.gravity = Gravity.CENTER_HORIZONTAL;
            rowLp.topMargin = rowTopMargin;
            rowLp.rightMargin = rowRightMargin;

            round.setLayoutParams(rowLp);
            flay.addView(round);
        }

        // The box container is offset 100dp plus the bar height and sized to the scaled bitmap.
        int bmpTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams bmpLp = new FrameLayout.LayoutParams(
                backDuraWidth
                , backDuraHeight);
        bmpLp.gravity = Gravity.CENTER_HORIZONTAL;
        bmpLp.topMargin = bmpTopMargin + activity.fragmentV2.getBarHeight();
        flay.setLayoutParams(bmpLp);
        frame.addView(flay);
        // flay was added after the button and would draw over it; bringToFront keeps the button
        // visible and clickable.
        closeButton.bringToFront();
    }

    /**
     * Store variant with five rows: box at 118dp, close button at 110dp, rows starting at 30% of
     * the height with a 14% step.
     */
    public void buildStoreLayout() {
        final int pTotal = 5;


        frame = (FrameLayout) dialog.findViewById(R.id.ctc_detail_dialog_frame);

        FrameLayout flay = new FrameLayout(getActivity());

        String filename = AppPreferences.getInstance(activity.getApplicationContext()).getImageDir() + "coopdeli/mypage_popup_box_store.png";

        File file2 = new File(filename);
        Bitmap bmpQR = DensityImageLoader.loadBitmap(file2.getAbsolutePath());

        int imgMargin = bmpQR.getWidth();
        Bitmap background;
        if (activity.getScrollY() != 1) {
            Bitmap backgroundScal = CommonMethod.scaleBitmap(bmpQR, bmpQR.getWidth() * activity.getScrollY(), bmpQR.getHeight() * activity.getScrollY());
            background = backgroundScal;
        } else {
            background = bmpQR;
        }
        int backDuraWidth = background.getWidth();
        int backDuraHeight = background.getHeight();
        int pMonthLeftG = (int) (0.02 * backDuraWidth);
        int pMonthlySpanG = (int) (0.14 * backDuraHeight);

        BitmapDrawable backDura = new BitmapDrawable(getResources(), background);
        imageView = new ImageView(this.getActivity());
        imageView.setBackground(backDura);

        int listTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 118, getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams listContentsLp = new FrameLayout.LayoutParams(
                background.getWidth()
                , background.getHeight());

        listContentsLp.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(listContentsLp);

        flay.addView(imageView);


        String fileNameClose = AppPreferences.getInstance(activity.getApplicationContext()).getCommonImageDir() + "coopdeli/mypage_popup_btn_close.png";
        File file = new File(fileNameClose);
        Bitmap bmpClose = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (activity.getScrollY() != 1) {
            Bitmap bmpCloseScal = CommonMethod.scaleBitmap(bmpClose, bmpClose.getWidth() * activity.getScrollY(), bmpClose.getHeight() * activity.getScrollY());
            bmpClose = bmpCloseScal;
        }

        BitmapDrawable cBackDra = new BitmapDrawable(getResources(), bmpClose);

        closeButton = new Button(getActivity());
        closeButton.setBackground(cBackDra);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        int closeTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getActivity().getResources().getDisplayMetrics());

        int closeLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams closeButtonLp = new FrameLayout.LayoutParams(
                bmpClose.getWidth()
                , bmpClose.getHeight());
        closeButtonLp.gravity = Gravity.CENTER_HORIZONTAL;
        closeButtonLp.topMargin = closeTopMargin + activity.fragmentV2.getBarHeight();
        closeButtonLp.leftMargin = (int) ((imgMargin - (bmpClose.getWidth())) / 2) + closeLeftMargin;
        closeButton.setLayoutParams(closeButtonLp);
        frame.addView(closeButton);


        for (int i = 0; i < pTotal; i++) {
            int month = CommonMethod.getMonthOffset(i + 1);
            month += 1;
            LinearLayout round = new LinearLayout(getActivity());
            round.setOrientation(LinearLayout.HORIZONTAL);

            TextView monthTextView = new TextView(getActivity());
            monthTextView.setTextSize(11 * activity.getScrollY());
            // Store tags 10020+i, 10000+i and 10010+i are read by fillHistory with offset 9999 and
            // i from 1, so row 0 takes array index 1 and row 4 takes index 5.
            monthTextView.setTag(String.valueOf(10000 + i + 20));
            monthTextView.setTextColor(Color.rgb(249, 112, 17));
            monthTextView.setTypeface(null, Typeface.BOLD);
            monthTextView.setGravity(Gravity.RIGHT);
            monthTextView.setText(String.valueOf(month) + "月");
            LinearLayout.LayoutParams monthTextViewLp = new LinearLayout.LayoutParams(
                    (int) (backDuraWidth * 0.14)
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            monthTextView.setLayoutParams(monthTextViewLp);

            TextView monthUseTextView = new TextView(getActivity());
            monthUseTextView.setTextSize(11 * activity.getScrollY());
            monthUseTextView.setTag(String.valueOf(10000 + i));
            monthUseTextView.setTextColor(Color.rgb(32, 32, 32));
            monthUseTextView.setTypeface(null, Typeface.BOLD);
            monthUseTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            monthUseTextView.setText("0" + resources.getString(R.string.ctc_mypage_info_use_unit));

            LinearLayout.LayoutParams monthUseTextViewLp = new LinearLayout.LayoutParams(
                    (int) (backDuraWidth * 0.31)
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            monthUseTextViewLp.leftMargin = pMonthLeftG;
            monthUseTextView.setLayoutParams(monthUseTextViewLp);

            TextView monthPriceTextView = new TextView(getActivity());
            monthPriceTextView.setTag(String.valueOf(10010 + i));
            monthPriceTextView.setTextSize(11 * activity.getScrollY());
            monthPriceTextView.setTextColor(Color.rgb(32, 32, 32));
            monthPriceTextView.setTypeface(null, Typeface.BOLD);
            monthPriceTextView.setGravity(Gravity.RIGHT);
            monthPriceTextView.setText("0" + resources.getString(R.string.ctc_mypage_info_amount_unit));

            LinearLayout.LayoutParams monthPriceTextViewLp = new LinearLayout.LayoutParams(
                    (int) (backDuraWidth * 0.44)
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            monthPriceTextView.setLayoutParams(monthPriceTextViewLp);


            round.addView(monthTextView);
            round.addView(monthUseTextView);
            round.addView(monthPriceTextView);

            // For height 400 the row tops are 120, 176, 232, 288 and 344.
            int rowTopMargin = (int) (backDuraHeight * 0.3);

            if (i > 0) {
                rowTopMargin += (i * pMonthlySpanG);
            }
            int rowRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());


            FrameLayout.LayoutParams rowLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT
                    , FrameLayout.LayoutParams.WRAP_CONTENT);
            rowLp.gravity = Gravity.CENTER_HORIZONTAL;
            rowLp.topMargin = rowTopMargin;
            rowLp.rightMargin = rowRightMargin;

            round.setLayoutParams(rowLp);
            flay.addView(round);
        }

        int bmpTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 118, getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams bmpLp = new FrameLayout.LayoutParams(
                backDuraWidth
                , backDuraHeight);
        bmpLp.gravity = Gravity.CENTER_HORIZONTAL;
        bmpLp.topMargin = bmpTopMargin + activity.fragmentV2.getBarHeight();
        flay.setLayoutParams(bmpLp);
        frame.addView(flay);
        // The same reordering as in the delivery layout keeps the close button above the box.
        closeButton.bringToFront();


    }

    /**
     * Invalid JSON is swallowed and data keeps its previous value; this has to be called before
     * onCreate, where fillHistory runs.
     */
    public void parseData(String json_str) {
        try {
            data = new JSONObject(json_str);
        } catch (JSONException e) {
        }
    }

    /**
     * A missing "store" or "delivery" key, or an array shorter than needed, throws JSONException;
     * it is caught, and the remaining rows keep their placeholders.
     */
    public void fillHistory() {
        if (data == null) return;
        try {
            JSONArray arr;
            final String keys[] = {"store", "delivery"};
            // store rows are tagged from 10000 but filled from array index 1
            int offset = 9999;
            if (type == 0) {
                arr = data.getJSONArray(keys[0]);
            } else {
                arr = data.getJSONArray(keys[1]);
                offset = 20000;
            }
            if (arr == null) return;
            for (int i = 0; i < 6; i++) {
                // Index 0 is skipped for store, so its five rows use array indices 1 to 5.
                if (type == 0 && i == 0) continue;
                TextView monthText = (TextView) frame.findViewWithTag(String.valueOf(offset + i + 20));
                TextView numText = (TextView) frame.findViewWithTag(String.valueOf(offset + i));
                TextView amountText = (TextView) frame.findViewWithTag(String.valueOf(offset + i + 10));
                if (numText == null || amountText == null) continue;
                JSONObject monthEntry = arr.getJSONObject(i);
                if (monthEntry == null) return;
                // Only the second slash-separated field is shown, as an integer; a value whose
                // second field is "04" is displayed as "4月".
                String month[] = monthEntry.getString("month").split("/");
                String num = monthEntry.getString("count");
                String amount = monthEntry.getString("amount");
                monthText.setText(String.format("%d月", Integer.valueOf(month[1])));
                // "%,d" groups digits per the default locale, e.g. "12345" becomes "12,345" in an
                // English locale, followed by the unit string.
                numText.setText(String.format("%,d", Integer.valueOf(num)) + resources.getString(R.string.ctc_mypage_info_use_unit));
                amountText.setText(String.format("%,d", Integer.valueOf(amount)) + resources.getString(R.string.ctc_mypage_info_amount_unit));
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Runs after onCreate, so the dialog exists; the window width and height come from
     * getZoomLevel() and getZoomScale(), truncated to int.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();


        params.width    =(int)activity.getZoomLevel();
        params.height    =(int)activity.getZoomScale();

        dialog.getWindow().setAttributes(params);
    }


    /**
     * activity and resources are set first because both build methods read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();


        dialog = new Dialog(getActivity());
        // requestFeature has to come before setContentView, or Android rejects it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        // The transparent window background leaves only the box and button images visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.fragment_ctc_detail_dialog);

        // The arguments must carry "DialogType"; 0 builds the store layout, 1 builds delivery, and
        // any other value builds none.
        type = getArguments().getInt("DialogType");
        if (type == 0) {
            buildStoreLayout();
        } else if (type == 1) {
            buildDeliveryLayout();
        }
        // Runs after building so the tagged TextViews can be found.
        fillHistory();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the dialog built in onCreate instead of creating a new one.
        return dialog;
    }



    public interface DetailCallback {
    }




}
