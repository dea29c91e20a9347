/*
 * Shows a popup with a large total balance over a header image, followed by three balance rows
 * (basic, bonus and coupon) with their expiry dates, and a close button. onCreate builds a
 * title-less Dialog with a transparent background, fills it through buildLayout, then calls
 * updateBalances(null), and onCreateDialog hands back that prebuilt Dialog. updateBalances keeps
 * the last JSON it was given in a field, binds each sub-object to one BalanceRow and writes the
 * sum of the three balances into the header text. Most pixel sizes are a dp value or a bitmap size
 * multiplied by the activity's getScrollY() factor, so the whole panel scales together.
 */
package app.solvaren;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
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

import java.io.File;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.method.CommonMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class SolvarenBalanceDialog extends DialogFragment {
    private String tag = "SolvarenBalanceDialog"; //タグ
    private RootActivityImpl activity;
    private DisplayMetrics metrics;
    Resources resources;
    private Dialog dialog;
    /**
     * Last JSON passed to updateBalances, kept so that a later call with null can redraw from it.
     */
    private JSONObject data = null;
    private FrameLayout frame;
    private LinearLayout container;
    private ImageView imageView;
    private TextView balanceText;
    private BalanceRow basicRow, bonusRow, couponRow;

    /**
     * Returns the Dialog built in onCreate. The DialogFragment lifecycle runs onCreate before
     * onCreateDialog, so the field is already set at this point.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return this.dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a RootActivityImpl, because its getScrollY() and
        // getZoomLevel() values drive the sizing below.
        this.activity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();
        this.metrics = getActivity().getResources().getDisplayMetrics();

        this.dialog = new Dialog(getActivity());
        // Android requires requestFeature to be called before setContentView and throws otherwise,
        // so these window calls must keep this order.
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The layout resource must contain the frame and container ids that buildLayout looks up.
        this.dialog.setContentView(R.layout.fragment_solvaren_dialog);

        buildLayout();
        // With null this redraws from the stored data field. If updateBalances received JSON
        // before the rows existed, that JSON is applied now; otherwise the call returns at once.
        updateBalances(null);
    }

    /**
     * Horizontal row of three black text views holding the label, the amount and the expiry.
     * initRow must run before bind, because bind writes to the views that initRow creates.
     */
    private class BalanceRow extends LinearLayout {
        private TextView labelView, valueView, expiryView;

        public BalanceRow(Activity activity) {
            super(activity);
        }

        public void initRow() {
            setOrientation(HORIZONTAL);
            ViewGroup.LayoutParams params;
            int padding, leftMargin, rightMargin;

            this.labelView = new TextView(getActivity());
            this.labelView.setTextColor(Color.parseColor("#000000"));
            // The left padding is 5 dp scaled by the factor. For example, density 2.0 and factor
            // 1.5 give 5 × 2.0 × 1.5 = 15 px after the int cast.
            padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics) * activity.getScrollY());
            this.labelView.setPadding(padding, 0, 0, 0);
            this.labelView.setGravity(Gravity.LEFT);
            // Unlike the dp-based sizes, this margin is 5 percent of the activity's getZoomLevel()
            // value, so 1080 gives 54 px.
            leftMargin = (int) (activity.getZoomLevel() * 0.05);
            activity.getZoomLevel();
            // All three views get MATCH_PARENT with weight 1, so the row gives each of them an
            // equal share of its width.
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            ((LinearLayout.LayoutParams) params).leftMargin = leftMargin;
            this.labelView.setLayoutParams(params);
            addView(this.labelView);

            this.valueView = new TextView(getActivity());
            this.valueView.setTextColor(Color.parseColor("#000000"));
            this.valueView.setGravity(Gravity.RIGHT);
            // The amount view gets a 15 dp left margin and a 12 dp right margin, both multiplied
            // by the factor.
            leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics) * activity.getScrollY());
            rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics) * activity.getScrollY());
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            ((LinearLayout.LayoutParams) params).leftMargin = leftMargin;
            ((LinearLayout.LayoutParams) params).rightMargin = rightMargin;
            this.valueView.setLayoutParams(params);
            addView(this.valueView);

            this.expiryView = new TextView(getActivity());
            this.expiryView.setTextColor(Color.parseColor("#000000"));
            this.expiryView.setGravity(Gravity.RIGHT);
            // The expiry view mirrors the label's margin on the right side, again 5 percent of
            // getZoomLevel().
            rightMargin = (int) (activity.getZoomLevel() * 0.05);
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            ((LinearLayout.LayoutParams) params).rightMargin = rightMargin;
            this.expiryView.setLayoutParams(params);
            addView(this.expiryView);
        }

        /**
         * Fills the row from one balance object: base_label goes to the label, "balance" to the
         * amount and "expiration" to the expiry text. A JSONException stops binding at that step
         * and leaves the remaining views as they were.
         */
        public void bind(JSONObject json, String base_label) {
            try {
                this.labelView.setText(base_label);

                String yen_label = activity.getResources().getString(R.string.future_pay_balance_currency);
                // A missing or null balance leaves the amount view unchanged. Otherwise the string
                // is parsed as an int and grouped in the default locale, so "12345" shows as
                // 12,345 followed by the currency string in comma-grouping locales.
                if (!json.isNull("balance")) {
                    int balance = Integer.valueOf(json.getString("balance"));
                    this.valueView.setText(String.format("%,d", balance) + yen_label);
                }

                String[] expired;
                String date, expire = activity.getResources().getString(R.string.future_pay_emoney_expired_format);
                if (!json.isNull("expiration")) {
                    // The expiration is split on dashes and is expected to give three parts, which
                    // replace YYYY, MM and DD in the format string in that order.
                    expired = json.getString("expiration").split("-");
                    date = expire.replace("YYYY", expired[0]).replace("MM", expired[1]).replace("DD", expired[2]);
                } else {
                    // Without an expiration each placeholder becomes a single dash, so the row
                    // still shows the fixed text of the format.
                    date = expire.replace("YYYY", "-").replace("MM", "-").replace("DD", "-");
                }
                this.expiryView.setText(date);
            } catch (JSONException ignored) {}
        }
    }

    /**
     * Appends to the container, top to bottom: a header frame holding the balance image with the
     * total text laid over it, a band image, the basic row, a dotted divider, the bonus row,
     * another divider and the coupon row. It then adds the close button to the outer frame. It
     * needs the dialog's content view to be set, because it starts by looking up views by id.
     */
    public void buildLayout() {
        frame = this.dialog.findViewById(R.id.solvaren_dialog_frame);
        container = this.dialog.findViewById(R.id.solvaren_dialog_layout);
        container.setBackgroundResource(R.drawable.frame_border);

        ImageView imageview;
        ViewGroup.LayoutParams params;

        FrameLayout layout = new FrameLayout(getActivity());

        String base_path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon();
        File file = new File(base_path + "/orix/login-popup_balance.png");
        // Each image is read from the common asset path. When the factor is not 1 it is scaled by
        // that factor, so a 400 × 200 bitmap with factor 1.5 becomes 600 × 300.
        Bitmap bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (activity.getScrollY() != 1) {
            float width = bitmap.getWidth() * activity.getScrollY();
            float height = bitmap.getHeight() * activity.getScrollY();
            bitmap = CommonMethod.scaleBitmap(bitmap, width, height);
        }
        // The imageView field is reassigned for every image, so after buildLayout it holds the
        // view of the last divider.
        imageview = imageView = new ImageView(getActivity());
        imageview.setImageBitmap(bitmap);

        int topMargin, rightMargin, leftMargin, bottomMargin;
        topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics) * activity.getScrollY());
        leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics) * activity.getScrollY());
        rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics) * activity.getScrollY());
        bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics) * activity.getScrollY());

        // The header image is sized exactly to its scaled bitmap and centred at the top of the
        // header frame.
        params = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        ((FrameLayout.LayoutParams) params).topMargin = topMargin;
        ((FrameLayout.LayoutParams) params).leftMargin = leftMargin;
        ((FrameLayout.LayoutParams) params).rightMargin = rightMargin;
        ((FrameLayout.LayoutParams) params).bottomMargin = bottomMargin;
        imageview.setLayoutParams(params);
        layout.addView(imageview);

        balanceText = new TextView(getActivity());
        balanceText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        balanceText.setTextColor(Color.parseColor("#000000"));
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        balanceText.setTypeface(typeFace);
        // setTextSize(float) takes sp, so the total is 70 sp times the factor.
        balanceText.setTextSize(activity.getScrollY() * 70.0F);
        // Shows 0 until updateBalances writes the sum.
        balanceText.setText(String.valueOf(0));

        leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics) * activity.getScrollY());
        rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics) * activity.getScrollY());
        bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics) * activity.getScrollY());
        int height, width;
        // The total's box is derived from the scaled header bitmap: 70 percent of its width, 75
        // percent of its height, pushed down by 40 percent of its height. For example, 600 × 300
        // gives a 420 × 225 box with a 120 px top margin and an 18 px left margin.
        width = (int) (bitmap.getWidth() * 0.70);
        height = (int) (bitmap.getHeight() * 0.75);
        params = new FrameLayout.LayoutParams(width, height);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        topMargin = (int) (bitmap.getHeight() * 0.40);
        ((FrameLayout.LayoutParams) params).topMargin = topMargin;
        ((FrameLayout.LayoutParams) params).leftMargin = (int) (bitmap.getWidth() * 0.03);
        ((FrameLayout.LayoutParams) params).bottomMargin = bottomMargin;
        balanceText.setLayoutParams(params);
        layout.addView(balanceText);
        // The header frame becomes the container's first child, so it sits above everything added
        // later.
        container.addView(layout);

        base_path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon();
        file = new File(base_path + "/orix/login-popup_obi.png");
        bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (activity.getScrollY() != 1) {
            float scaledWidth = bitmap.getWidth() * activity.getScrollY();
            float scaledHeight = bitmap.getHeight() * activity.getScrollY();
            bitmap = CommonMethod.scaleBitmap(bitmap, scaledWidth, scaledHeight);
        }
        imageview = imageView = new ImageView(getActivity());
        imageview.setImageBitmap(bitmap);

        params = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
        ((LinearLayout.LayoutParams) params).leftMargin = leftMargin;
        ((LinearLayout.LayoutParams) params).rightMargin = rightMargin;
        ((LinearLayout.LayoutParams) params).bottomMargin = bottomMargin;
        imageview.setLayoutParams(params);
        container.addView(imageview);

        basicRow = new BalanceRow(getActivity());
        basicRow.initRow();
        // Each row gets 3 dp of scaled spacing above and below. The coupon row uses 25 dp at the
        // bottom to leave room at the end of the panel.
        topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics) * activity.getScrollY());
        bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics) * activity.getScrollY());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
        ((LinearLayout.LayoutParams) params).topMargin = topMargin;
        ((LinearLayout.LayoutParams) params).bottomMargin = bottomMargin;
        basicRow.setLayoutParams(params);
        container.addView(basicRow);

        base_path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon();
        file = new File(base_path + "/orix/login-popup_dotted.png");
        bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (activity.getScrollY() != 1) {
            float scaledWidth = bitmap.getWidth() * activity.getScrollY();
            float scaledHeight = bitmap.getHeight() * activity.getScrollY();
            bitmap = CommonMethod.scaleBitmap(bitmap, scaledWidth, scaledHeight);
        }
        imageview = imageView = new ImageView(getActivity());
        imageview.setImageBitmap(bitmap);

        // Dividers get no margins and sit centred at their bitmap size.
        params = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
        imageview.setLayoutParams(params);
        container.addView(imageview);

        bonusRow = new BalanceRow(getActivity());
        bonusRow.initRow();
        topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics) * activity.getScrollY());
        bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics) * activity.getScrollY());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
        ((LinearLayout.LayoutParams) params).topMargin = topMargin;
        ((LinearLayout.LayoutParams) params).bottomMargin = bottomMargin;
        bonusRow.setLayoutParams(params);
        container.addView(bonusRow);

        base_path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon();
        file = new File(base_path + "/orix/login-popup_dotted.png");
        bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (activity.getScrollY() != 1) {
            float scaledWidth = bitmap.getWidth() * activity.getScrollY();
            float scaledHeight = bitmap.getHeight() * activity.getScrollY();
            bitmap = CommonMethod.scaleBitmap(bitmap, scaledWidth, scaledHeight);
        }
        imageview = imageView = new ImageView(getActivity());
        imageview.setImageBitmap(bitmap);

        params = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
        imageview.setLayoutParams(params);
        container.addView(imageview);

        couponRow = new BalanceRow(getActivity());
        couponRow.initRow();
        topMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics) * activity.getScrollY());
        bottomMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, metrics) * activity.getScrollY());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
        ((LinearLayout.LayoutParams) params).topMargin = topMargin;
        ((LinearLayout.LayoutParams) params).bottomMargin = bottomMargin;
        couponRow.setLayoutParams(params);
        container.addView(couponRow);

        // The close image comes from the path returned by getUrlCommonCommon, not from
        // getUrlCommon like the other images.
        base_path = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon();
        file = new File(base_path + "/beacon/pop_close.png");
        bitmap = DensityImageLoader.loadBitmap(file.getAbsolutePath());
        if (activity.getScrollY() != 1) {
            float scaledWidth = bitmap.getWidth() * activity.getScrollY();
            float scaledHeight = bitmap.getHeight() * activity.getScrollY();
            bitmap = CommonMethod.scaleBitmap(bitmap, scaledWidth, scaledHeight);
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

        // The button is 10 px taller than its bitmap and is added to the outer frame with right
        // gravity.
        height = bitmap.getHeight() + 10;
        width = bitmap.getWidth();
        params = new FrameLayout.LayoutParams(width, height);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL | Gravity.RIGHT;
        btn.setLayoutParams(params);
        frame.addView(btn);

        // The container is inset from the frame by a quarter of the close bitmap's width on every
        // side, so an 80 px bitmap gives 20 px margins.
        topMargin = bitmap.getWidth() / 4;
        leftMargin = bitmap.getWidth() / 4;
        rightMargin = bitmap.getWidth() / 4;
        bottomMargin = bitmap.getWidth() / 4;
        // These params replace whatever layout params the layout resource gave the container.
        ViewGroup.LayoutParams layout_container = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((FrameLayout.LayoutParams) layout_container).setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        container.setLayoutParams(layout_container);
    }

    /**
     * Entry point for new data. A non-null json replaces the stored copy before any check, so data
     * sent before buildLayout has run is kept and shown by the later null call from onCreate.
     */
    public void updateBalances(JSONObject json) {
        int balance = 0;
        JSONObject basic_json, bonus_json, coupon_json;
        String basic_label, bonus_label, coupon_label;

        try {
            if (json != null) this.data = json;
            if (this.data == null) return;
            // Returns while any row or the total view is still null, that is, before buildLayout
            // has run.
            if (this.basicRow == null || this.bonusRow == null || this.couponRow == null || this.balanceText == null)
                return;

            // getJSONObject throws when a key is missing or not an object. The catch then ends the
            // update, so rows bound before that step keep their new text and the total keeps its
            // old value.
            basic_json = this.data.getJSONObject("basic");
            basic_label = activity.getResources().getString(R.string.future_pay_balance_account);
            this.basicRow.bind(basic_json, basic_label);

            bonus_json = this.data.getJSONObject("bonus");
            bonus_label = activity.getResources().getString(R.string.future_pay_balance_bonus);
            this.bonusRow.bind(bonus_json, bonus_label);

            coupon_json = this.data.getJSONObject("coupon");
            coupon_label = activity.getResources().getString(R.string.future_pay_balance_coupon);
            this.couponRow.bind(coupon_json, coupon_label);

            // The total counts only balances that are present and non-null. For example, basic
            // "1000", bonus "200" and a null coupon give 1,200.
            if (!basic_json.isNull("balance")) {
                balance += Integer.valueOf(basic_json.getString("balance"));
            }

            if (!bonus_json.isNull("balance")) {
                balance += Integer.valueOf(bonus_json.getString("balance"));
            }

            if (!coupon_json.isNull("balance")) {
                balance += Integer.valueOf(coupon_json.getString("balance"));
            }

            this.balanceText.setText(String.format("%,d", balance));
        } catch (JSONException ignored) {}
    }
}
