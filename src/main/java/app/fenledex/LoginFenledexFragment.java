/*
 * Builds a login form in code on top of an inflated layout, checks that the member ID and phone
 * fields are filled, and hands a login request to the shared listener. onCreate shows a loading
 * dialog. onCreateView inflates rootView once and starts this object as a thread, whose run()
 * waits 400 ms and then calls buildLayout() on the main thread before hiding the dialog. The views
 * built there are kept in fields that validateInput() and showGeneralError() later read, so both
 * depend on buildLayout() having run. Sizes scale with the activity's getZoomLevel() and
 * getScrollY() values. The activity's loginSkippable flag decides whether a skip button is added
 * and how onResume sets up navigation.
 */
package app.fenledex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * ログイン画面
 */
public class LoginFenledexFragment extends AbstractCommonFragment implements Runnable {
    /**
     * Runs on the thread started by onCreateView, so the pause does not block the UI; view
     * building is posted to the main looper because views may only be touched on the main thread.
     */
    @Override
    public void run() {
        try {
            // Any exception here, including an InterruptedException from the sleep, ends in the
            // empty catch block; then nothing is posted and the form is never built.
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The post runs at least 400 ms after onCreateView, and by then onDestroy may
                    // have set rootView to null or the fragment may be detached, so building is
                    // skipped; this early return also leaves showLoadingDialog(false) uncalled.
                    if (rootView == null || getActivity() == null) {
                        return;
                    }
                    // The form is added before the loading dialog is hidden, so it is already in
                    // place when the dialog goes away.
                    buildLayout();
                    activity.showLoadingDialog(false);
                }
            });
        } catch (Exception ex) {
            // なにもしない
        }
    }

    /**
     * Copies of the text last written into the matching error TextViews; validateInput and
     * showGeneralError set each one together with its view.
     */
    String memberIdErrorMessage = "";
    String memberPhoneErrorMessage = "";
    String generalErrorMessage = "";

    /**
     * Public so code outside this class can read the entered values; both stay null until
     * buildLayout has run.
     */
    public EditText memberIdInput;
    public EditText memberPhoneInput;

    /**
     * Each error TextView sits inside the FrameLayout of the same kind below, and changing the
     * frame's visibility shows or hides the message together with its border.
     */
    TextView memberIdError;
    TextView memberPhoneError;
    TextView generalErrorText;

    FrameLayout memberIdErrorFrame;
    FrameLayout memberPhoneErrorFrame;
    FrameLayout generalErrorFrame;

    /**
     * The inflated root. A non-null value means the view tree exists and buildLayout has been
     * scheduled for it, which is how onCreateView avoids inflating and building twice.
     */
    RelativeLayout rootView;

    Resources resources;

    /**
     * The latest popup opened from the tap area under the member ID description; every tap
     * replaces it.
     */
    LoginPopupFragment contactDialog;

    /**
     * Host activity, cast once in onCreate; all sizing, navigation and loading dialog calls go
     * through it.
     */
    RootActivityImpl activity;

    /**
     * Set to true just before a login request is sent, and while it is true the login button sends
     * nothing more; this class never resets it.
     */
    public boolean loginInProgress = false;

    /**
     * Appends the form to the LinearLayout from the inflated layout, in display order, and keeps
     * the views that validation and error reporting need in fields. Widths and margins are
     * fractions of getZoomLevel(): if it returned 1000, each boxed frame would be 900 by 100, with
     * a left margin of 50 and a top margin of 20. Each call adds a fresh set of views, so it must
     * run only once per rootView.
     */
    private void buildLayout() {
        // ルートレイアウト取得
        ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scroll);
        // Neither lookup is checked, so a layout without either id leads to a NullPointerException
        // here or at the first addView.
        LinearLayout mainLayout = (LinearLayout)scrollView.findViewById(R.id.linearLoginFenledex);

        // ログインタイトル
        TextView titleLogin = new TextView(getActivity());
        // テキスト
        titleLogin.setText(resources.getString(R.string.login_title));
        // テキストサイズ
        titleLogin.setTextSize((int)(14 * this.activity.getScrollY()));
        // テキストカラー
        titleLogin.setTextColor(Color.rgb(33, 174, 230));
        // フォント
        titleLogin.setTypeface(Typeface.DEFAULT_BOLD);
        // タイトル配置パラメータ
        LinearLayout.LayoutParams l_tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 中央寄せ
        l_tlp.gravity = Gravity.CENTER_HORIZONTAL;
        // 上マージン
        l_tlp.topMargin = (int) (this.activity.getZoomLevel() * 0.05);
        titleLogin.setLayoutParams(l_tlp);
        mainLayout.addView(titleLogin);


        // 会員IDエラーframe
        memberIdErrorFrame = new FrameLayout(getActivity());
        // The three error frames are added right after the title and then set to GONE, so they
        // take no space until validateInput or showGeneralError makes one VISIBLE; the order they
        // are added in sets the order the messages appear in.
        memberIdErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        LinearLayout.LayoutParams spaceLp = new LinearLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.9), (int) (this.activity.getZoomLevel() * 0.1));
        spaceLp.leftMargin = (int) (this.activity.getZoomLevel() * 0.05);
        spaceLp.topMargin = (int) (this.activity.getZoomLevel() * 0.02);
        memberIdErrorFrame.setLayoutParams(spaceLp);

        memberIdError = new TextView(getActivity());
        memberIdError.setTextSize(this.activity.getScrollY() * 13);
        memberIdError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams linearLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        linearLp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        linearLp.leftMargin = (int) (this.activity.getZoomLevel() * 0.02);
        memberIdError.setLayoutParams(linearLp);
        memberIdErrorFrame.addView(memberIdError);
        mainLayout.addView(memberIdErrorFrame);
        memberIdErrorFrame.setVisibility(View.GONE);

        // 会員電話エラーFrame
        memberPhoneErrorFrame = new FrameLayout(getActivity());
        memberPhoneErrorFrame.setBackgroundResource(R.drawable.layout_border_error);
        LinearLayout.LayoutParams spaceLp3 = new LinearLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.9), (int) (this.activity.getZoomLevel() * 0.1));
        spaceLp3.leftMargin = (int) (this.activity.getZoomLevel() * 0.05);
        spaceLp3.topMargin = (int) (this.activity.getZoomLevel() * 0.02);
        memberPhoneErrorFrame.setLayoutParams(spaceLp3);

        memberPhoneError = new TextView(getActivity());
        memberPhoneError.setTextSize(this.activity.getScrollY() * 13);
        memberPhoneError.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams linearLp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        linearLp2.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        linearLp2.leftMargin = (int) (this.activity.getZoomLevel() * 0.02);
        memberPhoneError.setLayoutParams(linearLp2);
        memberPhoneErrorFrame.addView(memberPhoneError);
        mainLayout.addView(memberPhoneErrorFrame);
        memberPhoneErrorFrame.setVisibility(View.GONE);

        // 全般エラーFrame
        generalErrorFrame = new FrameLayout(getActivity());
        generalErrorFrame.setBackgroundResource(R.drawable.layout_border_error);

        LinearLayout.LayoutParams spaceLp4 = new LinearLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.9), (int) (this.activity.getZoomLevel() * 0.1));
        spaceLp4.leftMargin = (int) (this.activity.getZoomLevel() * 0.05);
        spaceLp4.topMargin = (int) (this.activity.getZoomLevel() * 0.02);
        generalErrorFrame.setLayoutParams(spaceLp4);

        generalErrorText = new TextView(getActivity());
        generalErrorText.setTextSize(this.activity.getScrollY() * 13);
        generalErrorText.setTextColor(Color.rgb(228, 48, 0));
        FrameLayout.LayoutParams linearLp3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        linearLp3.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        linearLp3.leftMargin = (int) (this.activity.getZoomLevel() * 0.02);
        generalErrorText.setLayoutParams(linearLp3);
        generalErrorFrame.addView(generalErrorText);

        mainLayout.addView(generalErrorFrame);
        generalErrorFrame.setVisibility(View.GONE);

        //会員ID
        TextView titleMemberId = new TextView(getActivity());
        titleMemberId.setText(resources.getString(R.string.login_member_id));
        titleMemberId.setTextSize((int)(13 * this.activity.getScrollY()));
        titleMemberId.setTextColor(Color.rgb(34, 34, 34));
        titleMemberId.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams memberIdTp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        memberIdTp.leftMargin = (int) (this.activity.getZoomLevel() * 0.05);
        memberIdTp.topMargin = (int) (this.activity.getZoomLevel() * 0.02);
        titleMemberId.setLayoutParams(memberIdTp);
        mainLayout.addView(titleMemberId);


        //会員ID入力フレーム
        FrameLayout memberIdFrame = new FrameLayout(getActivity());
        memberIdFrame.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams memberIdInputLp1 = new LinearLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.9), (int) (this.activity.getZoomLevel() * 0.1));
        memberIdInputLp1.leftMargin = (int) (this.activity.getZoomLevel() * 0.05);
        memberIdInputLp1.topMargin = (int) (this.activity.getZoomLevel() * 0.02);
        memberIdFrame.setLayoutParams(memberIdInputLp1);

        // Number-only, single-line input with its own background removed, so the layout_border
        // drawable of the enclosing frame draws the box.
        memberIdInput = new EditText(getActivity());
        //テキスト入力欄の背景
        memberIdInput.setBackground(null);
        //レイアウトの一番前へ
        memberIdInput.bringToFront();
        //入力タイプの設定
        memberIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // カーソルの場所
        memberIdInput.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        // テキストサイズ
        memberIdInput.setTextSize((int)(13 * this.activity.getScrollY())/activity.textScale);
        memberIdInput.setSingleLine();
        //ヒントのテキスト
        memberIdInput.setHint(R.string.login_hint_member_id);
        //ヒントの色
        memberIdInput.setHintTextColor(Color.rgb(174, 174, 174));
        memberIdInput.setPadding(0, 1, 0, 1);
        memberIdInput.setEnabled(true);
        memberIdInput.setMaxLines(1);


        // Fills in the ID saved under "fenledex_id_" plus the activity's appId, so each appId
        // keeps its own value. setText runs before the TextWatcher is attached, so the watcher
        // does not fire for it, and the larger size has to be set here by hand.
        String fenledex_id = AppPreferences.getInstance(this.getContext()).getString("fenledex_id_" + activity.appId);
        if(!fenledex_id.equals("")) {
            memberIdInput.setText(fenledex_id);
            // テキストサイズ
            memberIdInput.setTextSize((int)(18 * this.activity.getScrollY())/activity.textScale);
        }

        // After every edit, switches between the smaller size used while the hint shows and the
        // larger size for typed digits. The cast truncates the product before the division by
        // textScale: with getScrollY() at 1.5, the smaller size starts from 19, not 19.5.
        memberIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String curText = ((SpannableStringBuilder) memberIdInput.getText()).toString();
                // テキストが空の場合は小さい文字サイズ
                if (curText == null || curText.equals("")) {
                    memberIdInput.setTextSize((int) (13 * activity.getScrollY())/activity.textScale);
                }
                else {
                    memberIdInput.setTextSize((int) (18 * activity.getScrollY())/activity.textScale);
                }
            }
        });

        // The input fills its frame, and the left margin of 0.03 of getZoomLevel() keeps the text
        // clear of the border drawable.
        FrameLayout.LayoutParams memberIdBtnLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        memberIdBtnLp.gravity = Gravity.RIGHT;
        memberIdBtnLp.leftMargin = (int) (this.activity.getZoomLevel() * 0.03);
        memberIdInput.setLayoutParams(memberIdBtnLp);
        memberIdFrame.addView(memberIdInput);
        mainLayout.addView(memberIdFrame);

        //電話番号
        TextView titleMemberPhone = new TextView(getActivity());
        titleMemberPhone.setText(resources.getString(R.string.login_member_phone));
        titleMemberPhone.setTextSize((int) (13 * this.activity.getScrollY()));
        titleMemberPhone.setTextColor(Color.rgb(34, 34, 34));
        titleMemberPhone.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams memberPhoneTp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        memberPhoneTp.leftMargin = (int) (this.activity.getZoomLevel() * 0.05);
        memberPhoneTp.topMargin = (int) (this.activity.getZoomLevel() * 0.04);
        titleMemberPhone.setLayoutParams(memberPhoneTp);
        mainLayout.addView(titleMemberPhone);


        //電話番号入力フレーム
        FrameLayout memberPhoneFrame = new FrameLayout(getActivity());
        memberPhoneFrame.setBackgroundResource(R.drawable.layout_border);
        LinearLayout.LayoutParams memberPhoneLp1 = new LinearLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.9), (int) (this.activity.getZoomLevel() * 0.1));
        memberPhoneLp1.leftMargin = (int) (this.activity.getZoomLevel() * 0.05);
        memberPhoneLp1.topMargin = (int) (this.activity.getZoomLevel() * 0.02);
        memberPhoneFrame.setLayoutParams(memberPhoneLp1);

        // Built the same way as the ID field, but nothing is filled in, so it always starts empty
        // at the smaller size.
        memberPhoneInput = new EditText(getActivity());
        //テキスト入力欄の背景
        memberPhoneInput.setBackground(null);
        //レイアウトの一番前へ
        memberPhoneInput.bringToFront();
        //入力タイプの設定
        memberPhoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // カーソルの場所
        memberPhoneInput.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        // テキストサイズ
        memberPhoneInput.setTextSize((int) (13 * this.activity.getScrollY())/activity.textScale);
        memberPhoneInput.setSingleLine();
        //ヒントのテキスト
        memberPhoneInput.setHint(R.string.login_hint_member_phone);
        //ヒントの色
        memberPhoneInput.setHintTextColor(Color.rgb(174, 174, 174));
        memberPhoneInput.setPadding(0, 1, 0, 1);
        memberPhoneInput.setEnabled(true);
        memberPhoneInput.setMaxLines(1);

        // Same size switch as the ID field's watcher: smaller when empty, larger once any digit is
        // present.
        memberPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String curText = ((SpannableStringBuilder) memberPhoneInput.getText()).toString();
                // テキストが空の場合は小さい文字サイズ
                if (curText == null || curText.equals("")){
                    memberPhoneInput.setTextSize((int) (13 * activity.getScrollY())/activity.textScale);
                }
                else {
                    memberPhoneInput.setTextSize((int)(18 * activity.getScrollY())/activity.textScale);
                }
            }
        });

        FrameLayout.LayoutParams memberPhoneBtnLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        memberPhoneBtnLp.gravity = Gravity.RIGHT;
        memberPhoneBtnLp.leftMargin = (int) (this.activity.getZoomLevel() * 0.03);
        memberPhoneInput.setLayoutParams(memberPhoneBtnLp);
        memberPhoneFrame.addView(memberPhoneInput);
        mainLayout.addView(memberPhoneFrame);

        // ログインボタン
        Bitmap loginBtn = DensityImageLoader.loadBitmap(new File(
                AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "fenledex/" + "login_btn_login.png").getAbsolutePath());
        // The button image is read from a file under the common path from AppPreferences. It is
        // resized by getScrollY() unless that factor is exactly 1, so a 200 by 80 image with a
        // factor of 1.5 becomes 300 by 120.
        if (this.activity.getScrollY() != 1) {
            loginBtn = CommonMethod.scaleBitmap(loginBtn,
                    loginBtn.getWidth() * this.activity.getScrollY(),
                    loginBtn.getHeight() * this.activity.getScrollY());
        }

        ImageView loginBtnImg = new ImageView(getActivity());
        loginBtnImg.setImageBitmap(loginBtn);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = (int) (this.activity.getZoomLevel() * 0.05);
        loginBtnImg.setLayoutParams(lp);
        mainLayout.addView(loginBtnImg);

        // Order matters here. Every tap hides the general error and validates both fields before
        // loginInProgress is checked, so a tap during a pending request still refreshes the field
        // error frames but sends nothing.
        loginBtnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // エラーメッセージを初期化
                generalErrorFrame.setVisibility(View.GONE);
                // 送信前にバリデート
                boolean canLogin = validateInput();
                if (!canLogin) {
                    return;
                }
                if (loginInProgress) {
                    return;
                }

                // ログインのリクエストを投げてこれを送信
                loginInProgress = true;
                activity.showLoadingDialog(true);
                Bundle param = new Bundle();
                // The entered phone number goes under the "password" key, next to the entered ID.
                param.putString("fenledex_id", memberIdInput.getText().toString());
                param.putString("password", memberPhoneInput.getText().toString());
                // %1$07d pads the stored mobile number with zeros to at least seven digits, so
                // 12345 becomes "0012345", while a longer number is written in full; the format
                // throws IllegalFormatConversionException unless the value is of an integral type.
                param.putString("mobile_number", String.format("%1$07d", RootActivityImpl.memberInfo.getMobileNumber()));
                // The request goes out through the listener with this fragment's name and the key
                // request_login_fenledex; nothing in this class waits for the result.
                listener.sendRequest(fragmentName, "request_login_fenledex", param);
            }
        });

        // ログインボタン下のテキスト
        LinearLayout extraBtnLayout = new LinearLayout(getActivity());
        // Horizontal row with a plain label followed by a blue tappable label, centered under the
        // login button.
        extraBtnLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams extraLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        extraLp.gravity = Gravity.CENTER_HORIZONTAL;
        extraLp.topMargin = (int) (this.activity.getZoomLevel() * 0.03);
        extraBtnLayout.setLayoutParams(extraLp);

        TextView txtBtn1 = new TextView(getActivity());
        txtBtn1.setTextColor(Color.rgb(34, 34, 34));
        txtBtn1.setText(resources.getString(R.string.login_forgot_member));
        txtBtn1.setTextSize((int)(12 * this.activity.getScrollY()));

        extraBtnLayout.addView(txtBtn1);

        final TextView txtBtn2 = new TextView(getActivity());
        txtBtn2.setTextColor(Color.rgb(33, 174, 230));
        txtBtn2.setText(resources.getString(R.string.login_member_mail));
        txtBtn2.setTextSize((int)(12 * this.activity.getScrollY()));
        // Only the blue label is clickable; it asks the listener to navigate with the key
        // move_contact_fenledex.
        txtBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 問い合わせページへ移動
                listener.navigateTo(fragmentName, "move_contact_fenledex", null);
            }
        });
        extraBtnLayout.addView(txtBtn2);

        mainLayout.addView(extraBtnLayout);

        // 会員IDについてのテキスト
        TextView descTitle = new TextView(getActivity());
        descTitle.setText(resources.getString(R.string.login_member_id_title));
        descTitle.setTextColor(Color.rgb(34, 34, 34));
        descTitle.setTextSize(13 * this.activity.getScrollY());
        descTitle.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams l_dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l_dlp.leftMargin = (int) (this.activity.getZoomLevel() * 0.05);
        l_dlp.topMargin = (int) (this.activity.getZoomLevel() * 0.07);
        descTitle.setLayoutParams(l_dlp);
        mainLayout.addView(descTitle);

        FrameLayout memberIdDescFrame = new FrameLayout(getActivity());
        LinearLayout.LayoutParams memberIdDescLp = new LinearLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        memberIdDescLp.gravity = Gravity.CENTER_HORIZONTAL;
        memberIdDescLp.topMargin = (int) (this.activity.getZoomLevel() * 0.01);
        memberIdDescFrame.setLayoutParams(memberIdDescLp);


        // The two strings are joined so that one TextView shows both. The span colors the
        // characters from index 34 up to, but not including, index 41. setSpan throws
        // IndexOutOfBoundsException if the joined text is shorter than 41 characters, so any
        // change to either string resource must keep that range valid.
        String memberIdDesc = resources.getString(R.string.login_member_detail_id) + resources.getString(R.string.login_member_detail_explain);
        SpannableString contactSpannable = new SpannableString(memberIdDesc);
        contactSpannable.setSpan(new ForegroundColorSpan(Color.rgb(33, 174, 230)), 34, 41, 0);
        TextView txtDesc = new TextView(getActivity());
        txtDesc.setTextColor(Color.rgb(34, 34, 34));
        txtDesc.setText(contactSpannable);
        txtDesc.setTextSize((int)(12 * this.activity.getScrollY()));
        memberIdDescFrame.addView(txtDesc);

        // The description text has no click listener, so this transparent FrameLayout, stacked
        // over the bottom of that text, is the tap target. Its width is 0.4 of getZoomLevel() and
        // its height 0.04 of getDisplayHeight(), and it starts 0.1 of getZoomLevel() from the
        // left. Changing the text's length or size changes which part of it this area covers.
        final FrameLayout clickFrame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams clickFrameLp = new FrameLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.4), (int) (this.activity.getDisplayHeight() * 0.04));
        clickFrameLp.gravity = Gravity.BOTTOM;
        clickFrameLp.leftMargin = (int) (this.activity.getZoomLevel() * 0.1);
        clickFrame.setLayoutParams(clickFrameLp);
        clickFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new transaction and shows a new LoginPopupFragment under the
                // tag "Tag", then stores it in contactDialog.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                // Create and show the dialog.
                contactDialog = LoginPopupFragment.newInstance();
                contactDialog.show(ft, "Tag");
            }
        });

        memberIdDescFrame.addView(clickFrame);
        mainLayout.addView(memberIdDescFrame);

        //電話詳細1説明テキスト
        TextView titleMemberPhoneDesc = new TextView(getActivity());
        titleMemberPhoneDesc.setText(resources.getString(R.string.login_member_phone_title));
        titleMemberPhoneDesc.setTextColor(Color.rgb(34, 34, 34));
        titleMemberPhoneDesc.setTextSize(13 * this.activity.getScrollY());
        titleMemberPhoneDesc.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams b_drlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        b_drlp.leftMargin = (int) (this.activity.getZoomLevel() * 0.05);
        b_drlp.topMargin = (int) (this.activity.getZoomLevel() * 0.05);
        titleMemberPhoneDesc.setLayoutParams(b_drlp);
        mainLayout.addView(titleMemberPhoneDesc);

        //電話詳細2説明テキスト
        TextView descMemberPhoneDesc = new TextView(getActivity());
        descMemberPhoneDesc.setText(resources.getString(R.string.login_member_detail_phone1));
        descMemberPhoneDesc.setTextColor(Color.rgb(34, 34, 34));
        descMemberPhoneDesc.setTextSize(13 * this.activity.getScrollY());
        LinearLayout.LayoutParams b_drlp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        b_drlp2.leftMargin = (int) (this.activity.getZoomLevel() * 0.05);
        b_drlp2.topMargin = (int) (this.activity.getZoomLevel() * 0.02);
        descMemberPhoneDesc.setLayoutParams(b_drlp2);
        mainLayout.addView(descMemberPhoneDesc);

        //電話詳細3説明テキスト
        TextView descMemberPhoneDesc2 = new TextView(getActivity());
        descMemberPhoneDesc2.setText(resources.getString(R.string.login_member_detail_phone2));
        descMemberPhoneDesc2.setTextColor(Color.rgb(34, 34, 34));
        descMemberPhoneDesc2.setTextSize(13 * this.activity.getScrollY());
        LinearLayout.LayoutParams b_drlp3 = new LinearLayout.LayoutParams((int) (this.activity.getZoomLevel() * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        b_drlp3.leftMargin = (int) (this.activity.getZoomLevel() * 0.05);
        descMemberPhoneDesc2.setLayoutParams(b_drlp3);
        mainLayout.addView(descMemberPhoneDesc2);

        // 新規登録ボタン
        Bitmap registerBtn = DensityImageLoader.loadBitmap(new File(
                AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "fenledex/" + "login_btn_new-entry.png").getAbsolutePath());
        if (this.activity.getScrollY() != 1) {
            registerBtn = CommonMethod.scaleBitmap(registerBtn,
                    registerBtn.getWidth() * this.activity.getScrollY(),
                    registerBtn.getHeight() * this.activity.getScrollY());
        }
        ImageView registerBtnImg = new ImageView(getActivity());
        registerBtnImg.setImageBitmap(registerBtn);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        lp2.topMargin = (int) (this.activity.getZoomLevel() * 0.05);
        // Without a skip button the register button is the last view and carries the bottom
        // margin; when there is one, the skip button takes that margin instead.
        if(!activity.loginSkippable)
            lp2.bottomMargin = (int) (this.activity.getZoomLevel() * 0.07);
        registerBtnImg.setLayoutParams(lp2);
        registerBtnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 新規登録画面へ移動
                activity.navigateTo(fragmentName, "move_register_fenledex", null);
            }
        });
        mainLayout.addView(registerBtnImg);

        // The skip button, and the canFinishOnBack setting, exist only when loginSkippable is set.
        // The image goes through the same load and scale steps as the other buttons, and a tap
        // navigates with move_home.
        if(activity.loginSkippable){
            Bitmap btnSkip = DensityImageLoader.loadBitmap(new File(
                    AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "fenledex/" + "login_btn_skip.png").getAbsolutePath());
            if (this.activity.getScrollY() != 1) {
                btnSkip = CommonMethod.scaleBitmap(btnSkip,
                        btnSkip.getWidth() * this.activity.getScrollY(),
                        btnSkip.getHeight() * this.activity.getScrollY());
            }
            ImageView btnSkipImg = new ImageView(getActivity());
            btnSkipImg.setImageBitmap(btnSkip);
            LinearLayout.LayoutParams skipParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            skipParam.gravity = Gravity.CENTER_HORIZONTAL;
            skipParam.topMargin = (int) (this.activity.getZoomLevel() * 0.02);
            skipParam.bottomMargin = (int) (this.activity.getZoomLevel() * 0.07);
            btnSkipImg.setLayoutParams(skipParam);
            btnSkipImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ホーム画面へ移動
                    activity.navigateTo(fragmentName, "move_home", null);
                }
            });
            mainLayout.addView(btnSkipImg);
            // Only ever set to true here; the non-skippable path leaves whatever value the
            // activity already holds.
            this.activity.canFinishOnBack = true;
        }
    }

    /**
     * バリデーションチェック
     *
     */
    public boolean validateInput() {
        // Both fields are checked on every call, so each error frame is updated even when the
        // other field fails. The ID check sets result, and an empty phone then forces it to false:
        // ID "123" with an empty phone gives true and then false, while an empty ID with phone
        // "456" stays false because the phone's else branch leaves result alone. Only two
        // non-empty fields return true. Calling it before buildLayout throws NullPointerException.
        boolean result = false;

        // ユーザーIDが空の場合エラーメッセージ表示
        if (memberIdInput.getText().toString().equals("")){
            // The message is a fixed Japanese literal, not a string resource; the same text is
            // stored in the field and shown in the view.
            memberIdErrorMessage = "会員IDを入力してください。";
            memberIdError.setText("会員IDを入力してください。");
            // エラーメッセージ表示
            memberIdErrorFrame.setVisibility(View.VISIBLE);
            result = false;
        }
        else {
            // エラーメッセージ非表示
            memberIdErrorFrame.setVisibility(View.GONE);

            result = true;
        }

        // 電話番号が空の場合
        if (memberPhoneInput.getText().toString().equals("")) {
            memberPhoneErrorMessage = "電話番号を入力してください。";
            memberPhoneError.setText("電話番号を入力してください。");
            // エラーメッセージ表示
            memberPhoneErrorFrame.setVisibility(View.VISIBLE);
            result = false;
        }
        else {
            // エラーメッセージ非表示
            memberPhoneErrorFrame.setVisibility(View.GONE);
        }

        return result;
    }

    public void showGeneralError(String error) {
        // Needs buildLayout to have run, or generalErrorText is null. The message stays visible
        // until the next tap on the login button hides it.
        generalErrorMessage = error;
        generalErrorText.setText(error);
        // エラーメッセージ表示
        generalErrorFrame.setVisibility(View.VISIBLE);
    }

    /**
     * 画面作成呼び出しメソッド.
     *
     * @param	savedInstanceState	Bundle
     */
    public void onCreate(Bundle savedInstanceState) {
        // The loading dialog is shown before any view exists, and the runnable posted from run()
        // hides it after buildLayout. The cast needs the host activity to be a RootActivityImpl,
        // otherwise it throws ClassCastException.
        super.onCreate(savedInstanceState);
        // This name identifies the screen in the sendRequest and navigateTo calls made from the
        // click handlers.
        this.fragmentName = "LoginFenledexFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        activity.showLoadingDialog(true);
    }

    /**
     * 画面作成メソッド.
     *
     * @param	inflater			LayoutInflater
     * @param	container			ViewGroup
     * @param	savedInstanceState	Bundle
     * @return	View				画面ビュー
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // すでに生成済みの場合はそのまま返す
        if (rootView != null) {
            // A View can have only one parent, and the kept rootView may still be attached to the
            // previous container; removing it first avoids an IllegalStateException when it is
            // attached again. The thread is not restarted, so the form that is already built is
            // reused.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        else {
            // A new view is inflated and built whenever rootView is null, including when the
            // fragment is recreated with saved state.
            rootView =(RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_login_fenledex, null);
            rootView.setBackgroundColor(Color.rgb(242, 246, 248));
            // Starting the thread is what schedules buildLayout, and it happens once for each
            // newly inflated rootView.
            new Thread(this).start();
        }
        return rootView;
    }

    public void onDestroy(){
        // After rootView is cleared, the next onCreateView takes the inflate branch again.
        if (rootView != null) {
            // Removes the views added by buildLayout together with the inflated children.
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    /**
     * onPause and onStart only call through to the superclass.
     */
    public void onPause(){
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // Runs on every resume, including on return from screens opened from here;
        // clearPendingFlag is called whenever activity has been set.
        if(activity != null) {
            activity.clearPendingFlag();
            // For a skippable login, the fragmentV2 buttons are hidden and navigationHidden is
            // set. Otherwise the left and right navigation slots get icon and listener codes 0 and
            // 2.
            if(activity.loginSkippable) {
                if(activity.fragmentV2 != null){
                    activity.fragmentV2.hideButtons();
                }
                activity.navigationHidden = true;
            }
            else {
                if(activity.fragmentV2 != null){
                    activity.fragmentV2.setLeftNavIcon(0);
                    activity.fragmentV2.setLeftClickListener(0);
                    activity.fragmentV2.setRightNavIcon(2);
                    activity.fragmentV2.setRightClickListener(2);
                }
                // With no mainFragment, the method returns early and skips both selectFooterItem
                // and setFragmentVisible(false). The skippable path always reaches
                // setFragmentVisible(false).
                if(activity.mainFragment == null){
                    return;
                }
                // フッターを指定
                activity.selectFooterItem("", null);
            }
            activity.setFragmentVisible(false);
        }
    }

    public void onStart() {
        super.onStart();
    }
}
