/*
 * Builds and runs a screen where the user types a four-digit SMS code into four one-character
 * boxes. onCreate blocks the back key and shows a loading dialog. onCreateView inflates the layout
 * once and starts a thread whose run waits 400 ms, then on the main thread builds the title,
 * explanation, digit row and resend button and hides the dialog. Once all four boxes hold a
 * character, the joined code is sent through fragmentListener. onSmsSendResult then navigates,
 * requests user status or shows a result dialog, and onDialogResult turns a success dialog into a
 * move to a web page chosen by apiSmsParam.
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
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentTransaction;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Implements Runnable so the fragment itself is the body of the delayed-build thread started in
 * onCreateView. Implements DialogResultListener so the result dialog can report back through
 * onDialogResult.
 */
public class SmsCodeFragment extends AbstractCommonFragment implements Runnable, DialogResultListener {
    /**
     * Reset to empty in onActivityCreated before the argument is read. Only the exact value "0"
     * changes the destination in onDialogResult.
     */
    String          apiSmsParam = "";               // 引数 API_SMS_PARAM の値
    /**
     * The four digit boxes are created by addDigit1Field through addDigit4Field inside
     * buildContent, so they stay null until the posted build has run on the main thread.
     */
    public EditText digit1;
    public EditText digit2;
    public EditText digit3;
    public EditText digit4;
    /**
     * Recomputed from scratch on every text change of any box, so it reflects only the current
     * contents.
     */
    boolean         allDigitsFilled;                // 4桁すべて入力済みフラグ
    LinearLayout    rootLayout;
    /**
     * Set in onCreate from the hosting activity and used for text scaling, the loading dialog,
     * back-key blocking and header setup.
     */
    RootActivityImpl rootActivity;
    Resources       resources;
    /**
     * Set to this in onCreate and handed to SmsResultDialogFragment.newInstance in
     * showResultDialog.
     */
    SmsCodeFragment instance;
    /**
     * Set in onCreate; every dp-to-pixel conversion in this class, including those in
     * ResendButton, uses it.
     */
    DisplayMetrics  displayMetrics;
    ResendButton    resendButton;
    /**
     * Read from the IS_COME_FROM_WEB argument. It decides whether a successful send moves straight
     * to the completion screen or shows a success dialog first.
     */
    boolean         fromWeb;                        // WebViewからの遷移フラグ
    /**
     * Holds the most recently shown result dialog; each showResultDialog call replaces it.
     */
    SmsResultDialogFragment dialog;

    // 4桁コードが全て入力されたか確認し、自動送信
    private void checkCodeComplete() {
        // LengthFilter(1) caps every box at one character, so length 1 here just means the box is
        // not empty. For example "1","2","","4" gives false and nothing is sent. Every box's
        // afterTextChanged calls this, so any edit that leaves all four boxes filled sends the
        // code again.
        allDigitsFilled = digit1.getText().length() == 1
                       && digit2.getText().length() == 1
                       && digit3.getText().length() == 1
                       && digit4.getText().length() == 1;

        if (allDigitsFilled) {
            sendSmsCode();
        }
    }

    // API でユーザーステータスを取得
    private void requestUserStatus() {
        // The loading dialog is shown before the request goes out.
        rootActivity.showLoadingDialog(true);

        Bundle params = new Bundle();
        // "%1$07d" needs an integral number and zero-pads it to at least seven digits. For example
        // 42 becomes "0000042" and 1234567 stays "1234567"; longer values are not cut.
        String phoneTrim = String.format("%1$07d", RootActivityImpl.userInfo.getMobileNumber());
        params.putString("mobile_number", phoneTrim);
        params.putString("response_tag", "request_teltalor_api_user_status_success_set_store");

        // Unlike sendSmsCode, this request passes an empty first argument instead of fragmentTag.
        fragmentListener.sendRequest("", "request_teltalor_api_user_status", params);
    }

    // digit1 のテキストボックスを追加
    private void addDigit1Field(LinearLayout parent) {
        // The box is 48 by 68 dp, converted to pixels and truncated. At a density of 2.0 it is 96
        // by 136 px.
        int boxWidthPx  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);
        int boxHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, displayMetrics);
        // A bordered LinearLayout is the visible box; the EditText is placed inside it at the end
        // of the method.
        LinearLayout borderLayout = new LinearLayout(getActivity());
        borderLayout.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams borderParams = new LinearLayout.LayoutParams(boxWidthPx, boxHeightPx);
        borderParams.gravity = Gravity.CENTER;
        borderLayout.setLayoutParams(borderParams);
        parent.addView(borderLayout);

        digit1 = new EditText(getActivity());
        // Removing the EditText background leaves the border drawable of the outer box as the only
        // frame.
        digit1.setBackground(null);
        digit1.bringToFront();
        digit1.setInputType(InputType.TYPE_CLASS_NUMBER);
        digit1.setGravity(Gravity.CENTER);
        digit1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // 32 is scaled by rootActivity.getScrollY(), truncated to int, then divided by baseScale.
        // For example a value of 1.5 gives 48 before the division.
        int fontSizePx = (int)(32f * rootActivity.getScrollY());
        digit1.setTextSize(fontSizePx / rootActivity.baseScale);
        digit1.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        digit1.setSingleLine();
        digit1.setEnabled(true);
        digit1.setMaxLines(1);
        digit1.setHint("0");
        // A light grey "0" is shown as a placeholder while the box is empty.
        digit1.setHintTextColor(Color.rgb(242, 242, 242));
        // Limits the box to one character; pasted text longer than that is truncated to its first
        // character.
        digit1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        digit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Focus moves on only when the box gains a character. Clearing it, for example
                // through clearDigits, leaves focus where it is but still re-checks completeness.
                if (editable.toString().length() >= 1) {
                    digit2.requestFocus();
                }
                checkCodeComplete();
            }
        });

        // Centers the text once its width is known after the first layout pass.
        digit1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the relayout caused by setLayoutParams
                // below does not run it again.
                digit1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int textWidth  = digit1.getMeasuredWidth();
                digit1.getMeasuredHeight();
                // Half of the spare width becomes the left margin. For example a 96 px box with a
                // 40 px measured field gives (96 - 40) / 2 = 28 px. A field wider than the box
                // gives a negative margin.
                int marginLeft = (boxWidthPx  - textWidth ) / 2;

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                textParams.gravity = Gravity.CENTER;
                textParams.leftMargin = marginLeft;
                // Replacing the layout params with WRAP_CONTENT plus the computed margin triggers
                // a new layout of the box.
                digit1.setLayoutParams(textParams);
            }
        });

        // The field is attached after its listeners are registered, so the global-layout listener
        // fires on its first layout inside the box.
        borderLayout.addView(digit1);
    }

    // digit2 のテキストボックスを追加
    private void addDigit2Field(LinearLayout parent) {
        // Same construction as addDigit1Field; only the box it creates and the box it focuses next
        // differ.
        int boxWidthPx  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);
        int boxHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, displayMetrics);
        LinearLayout borderLayout = new LinearLayout(getActivity());
        borderLayout.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams borderParams = new LinearLayout.LayoutParams(boxWidthPx, boxHeightPx);
        borderParams.gravity = Gravity.CENTER;
        borderLayout.setLayoutParams(borderParams);
        parent.addView(borderLayout);

        digit2 = new EditText(getActivity());
        digit2.setBackground(null);
        digit2.bringToFront();
        digit2.setInputType(InputType.TYPE_CLASS_NUMBER);
        digit2.setGravity(Gravity.CENTER);
        digit2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        int fontSizePx = (int)(32f * rootActivity.getScrollY());
        digit2.setTextSize(fontSizePx / rootActivity.baseScale);
        digit2.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        digit2.setSingleLine();
        digit2.setEnabled(true);
        digit2.setMaxLines(1);
        digit2.setHint("0");
        digit2.setHintTextColor(Color.rgb(242, 242, 242));
        digit2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        digit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() >= 1) {
                    // A character in the second box moves focus to the third.
                    digit3.requestFocus();
                }
                checkCodeComplete();
            }
        });

        digit2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                digit2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int textWidth  = digit2.getMeasuredWidth();
                digit2.getMeasuredHeight();
                int marginLeft = (boxWidthPx  - textWidth ) / 2;

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                textParams.gravity = Gravity.CENTER;
                textParams.leftMargin = marginLeft;
                digit2.setLayoutParams(textParams);
            }
        });

        borderLayout.addView(digit2);
    }

    // digit3 のテキストボックスを追加
    private void addDigit3Field(LinearLayout parent) {
        // Same construction as addDigit1Field; a character here moves focus to digit4.
        int boxWidthPx  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);
        int boxHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, displayMetrics);
        LinearLayout borderLayout = new LinearLayout(getActivity());
        borderLayout.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams borderParams = new LinearLayout.LayoutParams(boxWidthPx, boxHeightPx);
        borderParams.gravity = Gravity.CENTER;
        borderLayout.setLayoutParams(borderParams);
        parent.addView(borderLayout);

        digit3 = new EditText(getActivity());
        digit3.setBackground(null);
        digit3.bringToFront();
        digit3.setInputType(InputType.TYPE_CLASS_NUMBER);
        digit3.setGravity(Gravity.CENTER);
        digit3.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        int fontSizePx = (int)(32f * rootActivity.getScrollY());
        digit3.setTextSize(fontSizePx / rootActivity.baseScale);
        digit3.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        digit3.setSingleLine();
        digit3.setEnabled(true);
        digit3.setMaxLines(1);
        digit3.setHint("0");
        digit3.setHintTextColor(Color.rgb(242, 242, 242));
        digit3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        digit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() >= 1) {
                    // A character in the third box moves focus to the last box.
                    digit4.requestFocus();
                }
                checkCodeComplete();
            }
        });

        digit3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                digit3.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int textWidth  = digit3.getMeasuredWidth();
                digit3.getMeasuredHeight();
                int marginLeft = (boxWidthPx  - textWidth ) / 2;

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                textParams.gravity = Gravity.CENTER;
                textParams.leftMargin = marginLeft;
                digit3.setLayoutParams(textParams);
            }
        });

        borderLayout.addView(digit3);
    }

    // digit4 のテキストボックスを追加
    private void addDigit4Field(LinearLayout parent) {
        // Same construction as addDigit1Field, except the last box has no next box to focus.
        int boxWidthPx  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);
        int boxHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, displayMetrics);
        LinearLayout borderLayout = new LinearLayout(getActivity());
        borderLayout.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams borderParams = new LinearLayout.LayoutParams(boxWidthPx, boxHeightPx);
        borderParams.gravity = Gravity.CENTER;
        borderLayout.setLayoutParams(borderParams);
        parent.addView(borderLayout);

        digit4 = new EditText(getActivity());
        digit4.setBackground(null);
        digit4.bringToFront();
        digit4.setInputType(InputType.TYPE_CLASS_NUMBER);
        digit4.setGravity(Gravity.CENTER);
        digit4.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        int fontSizePx = (int)(32f * rootActivity.getScrollY());
        digit4.setTextSize(fontSizePx / rootActivity.baseScale);
        digit4.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        digit4.setSingleLine();
        digit4.setEnabled(true);
        digit4.setMaxLines(1);
        digit4.setHint("0");
        digit4.setHintTextColor(Color.rgb(242, 242, 242));
        digit4.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        digit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // No focus change here, so typing the last character only runs the completeness
                // check that triggers the send.
                checkCodeComplete();
            }
        });

        digit4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                digit4.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int textWidth  = digit4.getMeasuredWidth();
                digit4.getMeasuredHeight();
                int marginLeft = (boxWidthPx  - textWidth ) / 2;

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                textParams.gravity = Gravity.CENTER;
                textParams.leftMargin = marginLeft;
                digit4.setLayoutParams(textParams);
            }
        });

        borderLayout.addView(digit4);
    }

    // スペーサー（dp幅）を返す
    private LinearLayout createSpacer(float dpWidth) {
        // Width comes from dp and the height fills the parent row. For example 10 dp at density
        // 2.0 is 20 px of horizontal gap.
        int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, displayMetrics);
        LinearLayout spacer = new LinearLayout(getActivity());
        spacer.setOrientation(LinearLayout.HORIZONTAL);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(widthPx, ViewGroup.LayoutParams.MATCH_PARENT));
        return spacer;
    }

    // メインコンテンツを構築
    private void buildContent() {
        // Needs rootLayout inflated from R.layout.fragment_teltalor_sms_code. Content goes into
        // the container inside the scroll view, while the resend button goes into the separate
        // button_view area.
        ScrollView scrollView   = rootLayout.findViewById(R.id.scroll_view);
        LinearLayout contentLayout = scrollView.findViewById(R.id.container_view);
        LinearLayout buttonLayout  = rootLayout.findViewById(R.id.button_view);

        int titleTopMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        TextView titleText = new TextView(getActivity());
        titleText.setText(resources.getString(R.string.teltalor_sms_title));
        // setTextSize takes sp. 18 is scaled by getScrollY() and truncated to int before use.
        titleText.setTextSize((int)(18f * rootActivity.getScrollY()));
        titleText.setTextColor(Color.rgb(34, 34, 34));
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleParams.topMargin = titleTopMarginPx;
        titleText.setLayoutParams(titleParams);
        contentLayout.addView(titleText);

        int explainTopMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        TextView explainText = new TextView(getActivity());
        explainText.setText(resources.getString(R.string.teltalor_sms_code_explain_text));
        explainText.setTextSize((int)(13f * rootActivity.getScrollY()));
        explainText.setTextColor(Color.rgb(34, 34, 34));
        explainText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        explainParams.gravity = Gravity.CENTER_HORIZONTAL;
        explainParams.topMargin = explainTopMarginPx;
        explainText.setLayoutParams(explainParams);
        contentLayout.addView(explainText);

        // The digit row sits 30 dp below the explanation and is centered as a whole, with its
        // width wrapping the four boxes and spacers.
        int codeRowTopMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        LinearLayout digitRow = new LinearLayout(getActivity());
        digitRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams digitRowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        digitRowParams.gravity = Gravity.CENTER;
        digitRowParams.topMargin = codeRowTopMarginPx;
        digitRow.setLayoutParams(digitRowParams);
        contentLayout.addView(digitRow);

        // The call order fixes the left-to-right order of the boxes, with 10 dp spacers between
        // them. All four are built in this one main-thread pass, so each box's watcher finds its
        // next box already created before the user can type.
        addDigit1Field(digitRow);
        digitRow.addView(createSpacer(10));
        addDigit2Field(digitRow);
        digitRow.addView(createSpacer(10));
        addDigit3Field(digitRow);
        digitRow.addView(createSpacer(10));
        addDigit4Field(digitRow);

        // Action 0 makes a tap on the button move to the phone-number input screen; see setAction.
        resendButton = new ResendButton(getActivity());
        resendButton.setAction(0);
        resendButton.setMessage(resources.getString(R.string.teltalor_sms_re_input_tel_text));
        buttonLayout.addView(resendButton);
    }

    // 4桁のSMSコードを組み合わせて送信
    private void sendSmsCode() {
        // Joins the boxes in order; for example "1","2","3","4" gives "1234". Only the number
        // input type and the one-character filters limit what each box holds.
        String codeString = digit1.getText().toString()
                          + digit2.getText().toString()
                          + digit3.getText().toString()
                          + digit4.getText().toString();

        Bundle params = new Bundle();
        params.putString("code", codeString);
        // Same zero-padded seven-digit formatting as in requestUserStatus.
        String phoneTrim = String.format("%1$07d", RootActivityImpl.userInfo.getMobileNumber());
        params.putString("mobile_number", phoneTrim);

        fragmentListener.sendRequest(fragmentTag, "request_teltalor_api_sms_code", params);
    }

    // 成功／失敗ダイアログを表示
    private void showResultDialog(SmsResultDialogFragment.DialogType type) {
        // Needs the fragment to be attached, since getActivity() supplies the fragment manager.
        FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
        dialog = SmsResultDialogFragment.newInstance(instance);
        dialog.dialogType = type;
        // The dialog cannot be dismissed with back or an outside tap, so it closes only through
        // its own controls.
        dialog.setCancelable(false);
        // Shown under fragmentTag as its fragment tag.
        dialog.show(tx, fragmentTag);
    }

    // SMSコード送信後のレスポンス処理
    public void onSmsSendResult(String result, boolean allowSmsCode) {
        SmsResultDialogFragment.DialogType dialogType;
        if (result.equals("OK")) {
            if (!fromWeb) {
                // ネイティブ画面から開始した場合
                if (allowSmsCode) {
                    fragmentListener.moveFragment(fragmentTag, "move_teltalor_sms_complete", null);
                } else {
                    requestUserStatus();
                }
            } else {
                // WebViewから遷移の場合
                if (allowSmsCode) {
                    // 成功ダイアログ表示
                    dialogType = SmsResultDialogFragment.DialogType.DialogTypeSmsSendOK;
                    showResultDialog(dialogType);
                } else {
                    // ユーザーステータス取得
                    requestUserStatus();
                }
            }
        } else {
            // 失敗ダイアログ表示
            dialogType = SmsResultDialogFragment.DialogType.DialogTypeSmsSendNG;
            showResultDialog(dialogType);
        }
    }

    // 4つのdigitテキストをクリア
    public void clearDigits() {
        // Each setText fires that box's watcher. With a box empty, checkCodeComplete finds the
        // code incomplete and sends nothing, and focus is not moved.
        digit1.setText("");
        digit2.setText("");
        digit3.setText("");
        digit4.setText("");
    }

    @Override
    public void onDialogResult(SmsResultDialogFragment.DialogType result) {
        if (result == SmsResultDialogFragment.DialogType.DialogTypeSmsSendOK) {
            // messageを非表示にする
            rootActivity.fragmentV2.clearMessage();

            // URL の結合
            String mypathBase = rootActivity.getString(R.string.teltalor_web_base_url);
            String mypagePath = rootActivity.getString(R.string.teltalor_url_mypage);
            // The default target is the base URL joined with the my-page path.
            String url = CommonMethod.concat(mypathBase, mypagePath);

            // URL分岐
            if (apiSmsParam.equals("0")){
                // "0" の場合はログイン画面
                String loginPath = rootActivity.getString(R.string.teltalor_url_login);
                // For example apiSmsParam "0" targets the login path, while "" or "1" keeps the
                // my-page path.
                url = CommonMethod.concat(mypathBase, loginPath);
            }

            // 遷移先 URL の決定
            String targetUrl = url;

            // WebView へ遷移
            Bundle webBundle = new Bundle();
            // The web screen is told to override the back key and is given the chosen URL.
            webBundle.putBoolean("IS_OVERRIDE_BACKKEY_EVENT",  true);
            webBundle.putString("MOVE_URL", targetUrl);
            fragmentListener.moveFragment(fragmentTag, "move_web", webBundle);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // fromWeb and apiSmsParam are reset before the arguments are read, so missing arguments
        // give false and "".
        super.onActivityCreated(savedInstanceState);
        // WebView からの遷移判定
        fromWeb = false;
        apiSmsParam = "";
        // bundle取得
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromWeb = bundle.getBoolean("IS_COME_FROM_WEB", false);
            apiSmsParam = bundle.getString("API_SMS_PARAM", "");
        }

        // バックキーを無効化
        OnBackPressedCallback callback = new OnBackPressedCallback(rootActivity.backKeyBlocked) {
            @Override
            public void handleOnBackPressed() {
            }
        };
        rootActivity.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every sendRequest, moveFragment and dialog show in this class identifies itself with
        // this tag.
        fragmentTag = "TeltaLorSmsCodeFragment";   // TAG 名を保持

        // backKeyBlocked is set here and set back to false in onDestroy.
        rootActivity = (RootActivityImpl) getActivity();
        if (rootActivity != null) {
            rootActivity.backKeyBlocked = true;
        }
        resources = getActivity().getResources();
        // This loading dialog stays up until the runnable posted from run builds the content and
        // hides it.
        rootActivity.showLoadingDialog(true);
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate's back-key block and clears the header message set in onResume.
        if (rootActivity != null) {
            rootActivity.backKeyBlocked = false;
            rootActivity.fragmentV2.clearMessage();
        }

        if (rootLayout != null) {
            // Nulling rootLayout makes the next onCreateView inflate afresh. A build still waiting
            // in run also sees null and skips buildContent.
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so a kept rootLayout is detached from its old container
        // before it is returned. This path starts no new build thread.
        if (rootLayout != null) {
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null) {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // Content is inflated and built whenever no view exists, including when state is restored.
        if (rootLayout == null) {
            rootLayout = (LinearLayout) getActivity()
                         .getLayoutInflater()
                         .inflate(R.layout.fragment_teltalor_sms_code, null);
            // The inflated layout gets a white background before anything is added to it.
            rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));
            // The 400 ms build runs only when a fresh layout is inflated; a reused layout keeps
            // the content it already has.
            Thread thread = new Thread(this);
            thread.start();
        }
        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (rootActivity != null) {
            // Clears the pending flag and resets callAttempts each time the screen becomes
            // visible.
            rootActivity.clearPendingFlag();
            rootActivity.callAttempts = 0;

            if (rootActivity.fragmentV2 != null) {
                // メニューアイコンの設定
                rootActivity.fragmentV2.setLeftNavIcon(3);
                rootActivity.fragmentV2.setLeftClickListener(3);
                rootActivity.fragmentV2.setRightNavIcon(2);
                rootActivity.fragmentV2.setRightClickListener(2);

                // ヘッダーの設定
                int messageSize = (int)(18f * rootActivity.getScrollY());
                String message = resources.getString(R.string.teltalor_sms_title);
                rootActivity.fragmentV2.showMessage(message, messageSize, Color.rgb(77, 128, 255), true);
            }

            // When a mainFragment exists, setFragmentVisible(false) is called.
            if (rootActivity.mainFragment != null) {
                rootActivity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try {
            // Waits 400 ms off the main thread, then posts to the main looper, because views may
            // only be built and changed on the UI thread. If the sleep is interrupted, the
            // exception is swallowed and nothing is posted, so the loading dialog is not hidden by
            // this path.
            Thread.sleep(400);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the build if onDestroy has already nulled rootLayout during the wait,
                    // but still hides the loading dialog.
                    if (rootLayout != null) {
                        buildContent();
                    }
                    rootActivity.showLoadingDialog(false);
                }
            });
        } catch (Exception e_fun) { }
    }

    /**
     * An inner (non-static) class, so it uses the fragment's displayMetrics, rootActivity,
     * fragmentListener and fragmentTag directly.
     */
    public class ResendButton extends LinearLayout {
        LinearLayout innerLayout;
        int accentColor = Color.rgb(77, 128, 255);
        int borderColor = Color.rgb(212, 212, 212);

        public ResendButton(Context context) {
            super(context);
        }

        /**
         * Builds the button's content on each call: a bordered 50 dp high inner box with 20 dp
         * side and bottom margins, holding bold accent-colored centered text.
         */
        public void setMessage(String msg) {
            LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            );
            setLayoutParams(layoutParams);

            innerLayout = new LinearLayout(getContext());
            // The drawable set on the next line replaces this color as the background.
            innerLayout.setBackgroundColor(Color.rgb(255, 255, 255));
            innerLayout.setBackgroundResource(R.drawable.shape_stroke_2dp_teltalor_code);
            innerLayout.setOrientation(LinearLayout.VERTICAL);

            int btnHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
            int marginPx    = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
            rootActivity.getZoomScale();

            LayoutParams innerParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                btnHeightPx
            );
            int horizMargin = marginPx;
            innerParams.leftMargin   = horizMargin;
            innerParams.rightMargin  = horizMargin;
            innerParams.bottomMargin = marginPx;
            innerLayout.setLayoutParams(innerParams);

            TextView textView = new TextView(getContext());
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(accentColor);
            // Text size is 15 scaled by getScrollY() and truncated, in sp.
            textView.setTextSize((int)(15f * rootActivity.getScrollY()));
            textView.setText(msg);
            textView.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            );
            textParams.gravity = Gravity.CENTER;
            textView.setLayoutParams(textParams);
            innerLayout.addView(textView);

            addView(innerLayout);
        }

        /**
         * The listener is set on the whole ResendButton, so a tap anywhere on it counts. Only
         * action 0 does anything: it moves to the phone-number screen with a right-slide flag.
         * Other values install a listener that does nothing.
         */
        public void setAction(final int action) {
            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (action == 0) {
                        // 電話番号入力画面へ遷移
                        Bundle slideBundle = new Bundle();
                        slideBundle.putBoolean("IS_MOVE_SLIDE_RIGHT", true);
                        fragmentListener.moveFragment(fragmentTag, "move_teltalor_sms_tel", slideBundle);
                    }
                }
            });
        }
    }
}
