/*
 * Builds a phone number entry screen that sends a request for an SMS code, then moves on to the
 * code screen once the result dialog is acknowledged. onCreate caches the activity, blocks back
 * presses and shows a loading dialog. onCreateView inflates the layout and starts a thread whose
 * run waits 400 ms, then builds the widgets on the main thread and hides the loading dialog. Three
 * digit fields of 3, 4 and 4 digits move focus forward as they fill and enable the send button
 * only when all are full. A tap sends the joined number through the listener, onSendResult picks
 * an OK or NG dialog, and onDialogResult navigates on OK, forwarding the fromWeb flag and
 * apiSmsParam.
 */
package app.teltalor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * Phone number entry screen that requests an SMS code.
 * After a successful send, moves on to the SMS code screen.
 */
public class TeltaLorSmsTelFragment extends AbstractCommonFragment implements Runnable, DialogResultListener {

    public boolean initialized = false;
    RelativeLayout rootView;
    /**
     * Set in onCreate by casting getActivity(), and used for text scaling, the loading dialog,
     * back-press blocking and the navigation bar.
     */
    RootActivityImpl activity;
    /**
     * Holds this instance, set in onCreate, and passed to SmsResultDialogFragment.newInstance so
     * the dialog can report back through onDialogResult.
     */
    TeltaLorSmsTelFragment fragment;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Replaced by a new dialog on every showDialog call.
     */
    SmsResultDialogFragment dialog;

    public EditText areaCodeField, prefixField, numberField;
    SendButton sendButton;
    /**
     * True only while the fields hold exactly 3, 4 and 4 characters.
     */
    boolean inputComplete;

    /**
     * fromWeb and apiSmsParam are read from the arguments in onActivityCreated and copied into
     * both the send request bundle and the navigation bundle.
     */
    boolean fromWeb;
    String  apiSmsParam = "";

    /**
     * Needs buildViews to have created the three fields and sendButton. For example, "090",
     * "1234", "567" gives lengths 3, 4, 3, so inputComplete stays false and the button stays grey
     * and unclickable.
     */
    private void updateSendState() {
        inputComplete = false;
        if (areaCodeField.getText().length() == 3 &&
            prefixField.getText().length()  == 4 &&
            numberField.getText().length()  == 4) {
            inputComplete = true;
        }
        sendButton.setState(inputComplete);
    }

    /**
     * Returns a short dark dash, 15 by 3 dp and vertically centred, placed between the digit
     * groups. At a density of 2.0, applyDimension gives 30 by 6 pixels, and the int casts drop any
     * fraction.
     */
    private LinearLayout createDivider() {
        LinearLayout divider = new LinearLayout(getActivity());
        divider.setOrientation(LinearLayout.HORIZONTAL);
        divider.setBackgroundColor(Color.rgb(34, 34, 34));
        int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,  displayMetrics);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.gravity = Gravity.CENTER_VERTICAL;
        divider.setLayoutParams(p);
        return divider;
    }

    /**
     * Must run on the main thread, so it is only reached through the Runnable posted in run. Views
     * are added to container_view in this order: title, explanation, label row, bordered input
     * frame holding the three fields, then the send button. Text sizes are base sizes multiplied
     * by activity.getScrollY().
     */
    private void buildViews() {
        ScrollView sv   = rootView.findViewById(R.id.scroll_view);
        LinearLayout cont = sv.findViewById(R.id.container_view);

        // Title
        int mt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        TextView titleTv = new TextView(getActivity());
        titleTv.setText(resources.getString(R.string.teltalor_sms_tel_text));
        // The product is truncated to int before use, so a fractional factor of 1.5 gives a size
        // of 27, not 27.0 plus a remainder.
        titleTv.setTextSize((int)(activity.getScrollY() * 18));
        titleTv.setTextColor(Color.rgb(34, 34, 34));
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = mt;
        titleTv.setLayoutParams(lp);
        cont.addView(titleTv);

        // Explain text
        int ep = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        TextView explainTv = new TextView(getActivity());
        explainTv.setText(resources.getString(R.string.teltalor_sms_tel_explain_text));
        explainTv.setTextSize((int)(activity.getScrollY() * 13));
        explainTv.setTextColor(Color.rgb(34, 34, 34));
        explainTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpExplain = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpExplain.gravity = Gravity.CENTER_HORIZONTAL; lpExplain.topMargin = ep;
        explainTv.setLayoutParams(lpExplain);
        cont.addView(explainTv);

        // Phone number label row
        int lm = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        LinearLayout numRow = new LinearLayout(getActivity());
        numRow.setOrientation(LinearLayout.HORIZONTAL);
        numRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpRow.topMargin = lm; lpRow.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
        numRow.setLayoutParams(lpRow);

        TextView numLabel = new TextView(getActivity());
        numLabel.setText(resources.getString(R.string.teltalor_sms_tel_num_text));
        numLabel.setTextSize((16 * activity.getScrollY()));
        numLabel.setTextColor(Color.rgb(34, 34, 34));
        numLabel.setTypeface(Typeface.DEFAULT_BOLD);
        numLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        numRow.addView(numLabel);

        TextView onlyLabel = new TextView(getActivity());
        onlyLabel.setText(resources.getString(R.string.teltalor_sms_tel_only_text));
        onlyLabel.setTextSize((13 * activity.getScrollY()));
        onlyLabel.setTextColor(Color.rgb(183, 183, 183));
        LinearLayout.LayoutParams lpOnly = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpOnly.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        onlyLabel.setLayoutParams(lpOnly);
        numRow.addView(onlyLabel);
        cont.addView(numRow);

        // Phone input border
        int lm2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, displayMetrics);
        // The 68 dp height is used both for the bordered frame and for each digit field, so the
        // fields fill the frame vertically.
        int h   = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, displayMetrics);
        FrameLayout phoneFrame = new FrameLayout(getActivity());
        phoneFrame.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams lpPhone = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
        lpPhone.topMargin = lm2;
        // The chained assignment gives the frame equal 20 dp left and right margins.
        lpPhone.rightMargin = lpPhone.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        lpPhone.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        phoneFrame.setLayoutParams(lpPhone);
        cont.addView(phoneFrame);

        // Inner row: [areaCode] [div] [prefix] [div] [number]
        LinearLayout innerRow = new LinearLayout(getActivity());
        innerRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpInner = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpInner.gravity = Gravity.CENTER_VERTICAL;
        lpInner.weight  = 1;
        phoneFrame.addView(innerRow);

        // Area code field
        areaCodeField = new EditText(getActivity());
        areaCodeField.setBackground(null);
        areaCodeField.bringToFront();
        areaCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        areaCodeField.setGravity(Gravity.CENTER);
        areaCodeField.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // The truncated product of getScrollY() and 32 is then divided by activity.widthScale, so
        // the digits shrink as widthScale grows.
        areaCodeField.setTextSize((int)(activity.getScrollY() * 32) / activity.widthScale);
        areaCodeField.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        areaCodeField.setSingleLine();
        areaCodeField.setEnabled(true);
        areaCodeField.setMaxLines(1);
        // One filter array is shared by all three fields
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(3);
        areaCodeField.setFilters(filters);
        areaCodeField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable e) {
                // Focus jumps to the prefix field as soon as three digits are present.
                // updateSendState still runs on every edit, including deletions, so the button
                // tracks the current lengths.
                if (e.toString().length() >= 3) prefixField.requestFocus();
                updateSendState();
            }
        });
        int aw = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 87, displayMetrics);
        // The area code field has a fixed 87 dp width and no weight, unlike the two weighted
        // fields that follow.
        LinearLayout.LayoutParams lpAC = new LinearLayout.LayoutParams(aw, h); areaCodeField.setLayoutParams(lpAC);
        innerRow.addView(areaCodeField);
        innerRow.addView(createDivider());

        // Prefix field
        prefixField = new EditText(getActivity());
        prefixField.setBackground(null);
        prefixField.bringToFront();
        prefixField.setInputType(InputType.TYPE_CLASS_NUMBER);
        prefixField.setGravity(Gravity.CENTER);
        prefixField.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        prefixField.setTextSize((int)(activity.getScrollY() * 32) / activity.widthScale);
        prefixField.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        prefixField.setSingleLine();
        prefixField.setEnabled(true);
        prefixField.setMaxLines(1);
        // Reassigns the element of the shared array to a 4-character limit before the prefix field
        // receives it. The number field later receives the same array.
        filters[0] = new InputFilter.LengthFilter(4);
        prefixField.setFilters(filters);
        prefixField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable e) {
                // When the prefix reaches four digits, focus moves on to the last field.
                if (e.toString().length() >= 4) numberField.requestFocus();
                updateSendState();
            }
        });
        int pw = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 97, displayMetrics);
        // With weight 1, the prefix and number fields split whatever row width is left after the
        // fixed sizes.
        LinearLayout.LayoutParams lpPre = new LinearLayout.LayoutParams(pw, h); lpPre.weight = 1;
        prefixField.setLayoutParams(lpPre);
        innerRow.addView(prefixField);
        innerRow.addView(createDivider());

        // Number field
        numberField = new EditText(getActivity());
        numberField.setBackground(null);
        numberField.bringToFront();
        numberField.setInputType(InputType.TYPE_CLASS_NUMBER);
        numberField.setGravity(Gravity.CENTER);
        numberField.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        numberField.setTextSize((int)(activity.getScrollY() * 32) / activity.widthScale);
        numberField.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        numberField.setSingleLine();
        numberField.setEnabled(true);
        numberField.setMaxLines(1);
        numberField.setFilters(filters);
        numberField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Has no focus jump because it is the last field; it only refreshes the button state.
            public void afterTextChanged(Editable e) { updateSendState(); }
        });
        // Reuses the prefix field's LayoutParams object, so both fields share the 97 dp width and
        // weight 1, and a change to lpPre affects both.
        numberField.setLayoutParams(lpPre);
        innerRow.addView(numberField);

        // The sendButton field is assigned before setLabel, because setLabel calls setState
        // through that field. setLabel must also come before any other setState call, since
        // setState colours the bar that setLabel creates.
        sendButton = new SendButton(getActivity());
        // Action 0 is the only code the click listener acts on; it sends the SMS request.
        sendButton.setAction(0);
        sendButton.setLabel(resources.getString(R.string.teltalor_sms_send_text));
        cont.addView(sendButton);
    }

    /**
     * Each call creates a non-cancelable dialog shown under this fragment's tag. The user's answer
     * comes back through onDialogResult.
     */
    private void showDialog(SmsResultDialogFragment.DialogType dt) {
        androidx.fragment.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        dialog = SmsResultDialogFragment.newInstance(fragment);
        dialog.dialogType = dt;
        dialog.setCancelable(false);
        dialog.show(ft, tag);
    }

    public void onSendResult(String err) {
        // Only the exact string "OK" counts as success; any other text shows the NG dialog.
        if (err.equals("OK")) {
            showDialog(SmsResultDialogFragment.DialogType.DialogTypeTelSendOK);
        } else {
            showDialog(SmsResultDialogFragment.DialogType.DialogTypeTelSendNG);
        }
    }

    /**
     * Empty text gives lengths 0, 0, 0, so the final updateSendState leaves the button inactive.
     * Clearing the area code does not trigger a focus jump, since the length is below 3.
     */
    public void clearInputs() {
        areaCodeField.setText("");
        prefixField.setText("");
        numberField.setText("");
        updateSendState();
    }

    @Override
    public void onDialogResult(SmsResultDialogFragment.DialogType dt) {
        if (dt == SmsResultDialogFragment.DialogType.DialogTypeTelSendOK) {
            Bundle result = new Bundle();
            result.putBoolean("IS_COME_FROM_WEB", fromWeb);
            result.putString("API_SMS_PARAM", apiSmsParam);
            // The move is tagged with this fragment's tag and carries the same two values that
            // arrived in the arguments.
            listener.moveFragment(tag, "move_teltalor_sms_code", result);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Defaults are reset first so a missing bundle, or a missing key, yields false and an
        // empty string.
        super.onActivityCreated(savedInstanceState);
        fromWeb = false;
        apiSmsParam = "";
        Bundle args = getArguments();
        if (args != null) {
            fromWeb = args.getBoolean("IS_COME_FROM_WEB", false);
            apiSmsParam = args.getString("API_SMS_PARAM", "");
        }
        OnBackPressedDispatcher onBackPressedDispatcher = activity.getOnBackPressedDispatcher();
        // The callback is tied to this fragment's lifecycle and enabled according to
        // activity.backPressBlocked at registration time. Its empty handler swallows back presses
        // while it is enabled. onCreate sets that flag to true when the activity exists.
        onBackPressedDispatcher.addCallback(this, new OnBackPressedCallback(activity.backPressBlocked) {
            @Override
            public void handleOnBackPressed() {}
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "TeltaLorSmsTelFragment";
        activity = (RootActivityImpl) getActivity();
        if (activity != null) activity.backPressBlocked = true;
        resources = getActivity().getResources();
        activity.showLoadingDialog(true);
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        fragment = this;
    }

    /**
     * A cached root view is detached from its old parent and returned as is, so the widgets and
     * any typed digits survive without starting another build thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView != null) {
            ViewGroup vg = (ViewGroup) this.rootView.getParent();
            if (vg != null) vg.removeView(this.rootView);
            return this.rootView;
        }
        // With no cached view, the view is inflated and the build thread started, including after
        // a restore from saved state.
        if (this.rootView == null) {
            // The layout is inflated with no parent; the widgets themselves are added later by
            // buildViews.
            this.rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_teltalor_sms_tel, null);
            this.rootView.setBackgroundColor(Color.rgb(255, 255, 255));
            Thread thread = new Thread(this);
            thread.start();
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        if (activity != null) {
            activity.backPressBlocked = false;
            activity.fragmentV2.clearMessage();
        }
        if (this.rootView != null) {
            this.rootView.removeAllViews();
            this.rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity == null) return;
        activity.clearPendingFlag();
        activity.callAttempts = 0;
        NavigationFragment rn = activity.fragmentV2;
        if (rn != null) {
            rn.setLeftNavIcon(3);
            rn.setLeftClickListener(3);
            rn.setRightNavIcon(2);
            rn.setRightClickListener(2);
            int fontSize = (int)(activity.getScrollY() * 18);
            rn.showMessage(resources.getString(R.string.teltalor_sms_title), fontSize, Color.rgb(77, 128, 255), true);
        }
        if (activity.mainFragment != null) {
            activity.setFragmentVisible(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs on the thread started in onCreateView. After sleeping it posts to the main looper,
     * because views may only be touched on the UI thread.
     */
    public void run() {
        try {
            Thread.sleep(400);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If onDestroy cleared rootView during the delay, building is skipped, but the
                    // loading dialog is still hidden.
                    if (rootView != null) {
                        buildViews();
                    }
                    activity.showLoadingDialog(false);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * A FrameLayout wrapping a coloured bar with a centred label. Clickability and colour change
     * together in setState.
     */
    public class SendButton extends FrameLayout {
        int activeColor   = Color.rgb(77, 128, 255);
        int inactiveColor = Color.rgb(212, 212, 212);
        LinearLayout bar;
        boolean enabled = false;

        public SendButton(Context context) { super(context); }

        /**
         * Builds a 50 dp tall bar with 20 dp side margins and adds it to this frame. It ends by
         * calling setState(false) so the button starts grey and unclickable.
         */
        public void setLabel(String argLabel) {
            bar = new LinearLayout(getContext());
            bar.setBackgroundColor(inactiveColor);
            bar.setOrientation(LinearLayout.VERTICAL);
            int h  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
            int lm = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            lp.leftMargin = lm; lp.rightMargin = lm;
            bar.setLayoutParams(lp);
            TextView barLabel = new TextView(getContext());
            barLabel.setTypeface(null, Typeface.BOLD);
            barLabel.setTextColor(Color.rgb(255, 255, 255));
            barLabel.setTextSize((int)(15 * activity.getScrollY()));
            barLabel.setText(argLabel);
            barLabel.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lpLabel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lpLabel.weight  = 1; lpLabel.gravity = Gravity.CENTER;
            barLabel.setLayoutParams(lpLabel);
            bar.addView(barLabel);
            this.addView(bar);
            sendButton.setState(false);
        }

        /**
         * The action code is fixed when the listener is set. Clicks only arrive while setState has
         * made the button clickable.
         */
        public void setAction(final int action) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (action) {
                    case 0: {
                        activity.showLoadingDialog(true);
                        // The three parts are joined with no separators, so "090", "1234" and
                        // "5678" become "09012345678".
                        String tel = areaCodeField.getText().toString() + prefixField.getText().toString() + numberField.getText().toString();

                        Bundle bundle = new Bundle();
                        bundle.putString("telephone", tel);
                        // The user number is zero-padded to at least seven digits: 4521 becomes
                        // "0004521", while 12345678 stays eight digits. The %d conversion needs an
                        // integral value.
                        String mobileNumber = String.format("%1$07d", RootActivityImpl.userInfo.getUserNumber());
                        bundle.putString("mobile_number", mobileNumber);
                        bundle.putBoolean("IS_COME_FROM_WEB", fromWeb);
                        bundle.putString("API_SMS_PARAM", apiSmsParam);
                        // The request goes out through the listener under this fragment's tag. The
                        // loading dialog shown at the top of this branch stays up after the call.
                        listener.sendRequest(tag, "request_teltalor_api_sms_tel", bundle);
                        break;
                    }
                    default: break;
                    }
                }
            });
        }

        /**
         * Clickability is set on the outer sendButton field, which is this same instance when
         * created in buildViews. The bar from setLabel must already exist, since its colour
         * changes here too.
         */
        public void setState(boolean enabled) {
            this.enabled = enabled;
            if (enabled) { sendButton.setClickable(true);  bar.setBackgroundColor(activeColor); }
            else   { sendButton.setClickable(false); bar.setBackgroundColor(inactiveColor); }
        }
    }
}
