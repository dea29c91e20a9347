/*
 * Builds a two-state member page entirely in code: a login panel and a card panel that shows a
 * point total, a count and an amount. The two panels sit in stacked containers whose visibility is
 * swapped. onCreateView inflates the shell and starts a thread that only posts refreshContent back
 * to the main looper, which builds one panel based on CtcService.isLoggedIn(). Button presses go
 * to CtcService; its replies arrive as strings in the callback field, which fills the figures,
 * hands the same JSON to two lazily created history dialogs, and slides between the panels.
 * Leaving the screen goes through actionListener.onAction with fragmentName and an action key such
 * as "move_web" or "move_home". Every text size and image size is multiplied by
 * activity.getScrollY().
 */
package app.ctc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.common.method.LinkMovementHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AppConfig;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * Fragment that also serves as its own Runnable, started once from onCreateView, and as the link
 * listener for the HTML links built in the login panel. View references created by the builders
 * are kept in fields so later service callbacks can update them or test whether a panel exists
 * yet. The builders only append children and never clear, so each panel must be built at most once
 * per root view.
 */
@SuppressLint("ValidFragment")
public class CtcMyPageFragment extends AbstractCommonFragment implements LinkMovementHelper.LinkClickListener, Runnable {
    /**
     * Host activity, used for the getScrollY() size factor, the appId in the preferences file
     * name, the nav controls and the loading dialog. onCreate assigns it from getActivity(), which
     * replaces any value given earlier through setActivity.
     */
    private RootActivityImpl activity;
    /**
     * Host resources, used for every string lookup and for the display metrics in each dp-to-pixel
     * conversion.
     */
    private Resources resources;
    /**
     * Inflated root, cached across onCreateView calls so built panels and typed input survive view
     * recreation. onDestroy clears it.
     */
    private LinearLayout rootView;
    /**
     * Created in onCreate with the callback field. Every request from this screen goes through it,
     * and each reply comes back through callback.
     */
    private CtcService ctcService;

    /**
     * Outer containers from the layout resource. The slide transitions and refreshContent change
     * their visibility.
     */
    private RelativeLayout loginView, infoView;
    /**
     * Inner containers that buildLoginSection and buildCardSection append into, in top-to-bottom
     * order.
     */
    private LinearLayout loginLayout, infoLayout;

    /**
     * Created on the first showDetailDialog, which is reached through the OpenDialog link.
     */
    private CtcMypageDialog detailDialog;
    /**
     * History dialogs of types 0 and 1. Either the buttons or onFetchDetails creates them,
     * whichever runs first, so later parseData calls fill the same instance that the button shows.
     */
    private HistoryDialogFragment usePointDialog;
    private HistoryDialogFragment deliveryDialog;

    /**
     * Set by buildLoginForm and buildCardSection. A non-null memberNumberInput marks that the
     * login panel has been built.
     */
    private EditText memberNumberInput, passwordInput, cardNumberInput;
    /**
     * Created by the card builders and rewritten by updateInfo. A non-null amountView marks that
     * the card panel has been built.
     */
    private TextView memberNameView, pointView, countView, amountView;

    /**
     * Display metrics captured in onCreate.
     */
    DisplayMetrics displayMetrics;

    /**
     * Read from the "isRegist" argument. When true, the login panel gets a skip button, a
     * successful login goes straight to "move_home", and onResume picks different nav icons.
     */
    private boolean isRegistration = false;
    /**
     * Non-null only while a panel slide is running. Both callback transitions check it so they
     * never start a second slide on top of the first, and each animation listener clears it when
     * the slide ends.
     */
    private Animation slideAnimation = null;

    /**
     * Appends the card panel to infoLayout in this order: name row, point block from
     * buildPointInfo, title, explanation, card-number field and check button. Literal view ids are
     * set so RelativeLayout rules can refer to them, and the annotation permits those literal ids.
     */
    @SuppressLint("ResourceType")
    private void buildCardSection() {
        RelativeLayout relativeLayout;
        LinearLayout.LayoutParams layoutParams;
        TextView textView;
        RelativeLayout.LayoutParams layoutParams2;

        // The name row is a RelativeLayout so the smaller suffix can be placed to the right of the
        // name by id.
        relativeLayout = new RelativeLayout(getActivity());
        String title = resources.getString(R.string.ctc_mypage_login_title);
        memberNameView = new TextView(getActivity());
        // Id 100 is the anchor for the RIGHT_OF rule below, so it must be unique inside this
        // RelativeLayout.
        memberNameView.setId(100);
        // setTextSize(float) takes sp. With a factor of 1.0 this is 12 sp, which is 24 px at
        // density 2.0 and font scale 1.0.
        memberNameView.setTextSize(activity.getScrollY() * 12);
        memberNameView.setTextColor(Color.rgb(63, 63, 63));
        Typeface typeface = Typeface.DEFAULT;
        memberNameView.setTypeface(typeface);
        // Shows the login title string until updateInfo replaces it with memberName from the
        // details JSON.
        memberNameView.setText(title);

        relativeLayout.addView(memberNameView);
        textView = new TextView(getActivity());
        textView.setTextSize(activity.getScrollY() * 10);
        textView.setTextColor(Color.rgb(63, 63, 63));
        textView.setTypeface(typeface);
        // Bottom-left gravity keeps the smaller suffix on the baseline side of the name.
        textView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        textView.setText("さま");

        layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.RIGHT_OF, memberNameView.getId());
        // 10 dp becomes 20 px at density 2.0. The cast truncates the result.
        int basePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.resources.getDisplayMetrics());
        // Moves the suffix down by one fifth of the name's pixel text size. For a 24 px name that
        // is (int) 4.8 = 4 px.
        layoutParams2.topMargin = (int) (memberNameView.getTextSize() * 0.2);
        // The 5 dp gap between name and suffix is 10 px at density 2.0.
        layoutParams2.leftMargin = offset;
        textView.setLayoutParams(layoutParams2);
        relativeLayout.addView(textView);
        basePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        int basePx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The name row is inset 10 dp from the top and left of infoLayout.
        layoutParams.topMargin = basePx;
        layoutParams.leftMargin = basePx2;
        relativeLayout.setLayoutParams(layoutParams);
        this.infoLayout.addView(relativeLayout);
        // The point block's top margin is 23 dp minus the name's pixel text size. At density 2.0
        // with a 24 px name, that is 46 - 24 = 22 px. The gap shrinks as the factor enlarges the
        // name text.
        basePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, this.resources.getDisplayMetrics());
        // Also creates pointView, countView and amountView, which updateInfo writes later.
        LinearLayout pointInfo = buildPointInfo();
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.topMargin = basePx - ((int) memberNameView.getTextSize());
        pointInfo.setLayoutParams(layoutParams3);
        this.infoLayout.addView(pointInfo);
        String title2 = resources.getString(R.string.ctc_mypage_info_title);
        TextView textCardTitle = new TextView(getActivity());
        textCardTitle.setTextSize(activity.getScrollY() * 13);
        textCardTitle.setTextColor(Color.rgb(146, 115, 74));
        textCardTitle.setTypeface(null, Typeface.BOLD);
        textCardTitle.setLineSpacing(textCardTitle.getTextSize(), 0.4f);
        textCardTitle.setText(title2);
        basePx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.resources.getDisplayMetrics());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = basePx2;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        textCardTitle.setLayoutParams(layoutParams);
        this.infoLayout.addView(textCardTitle);
        String infoExplain = resources.getString(R.string.ctc_mypage_info_explain);
        TextView cardInfoExplain = new TextView(getActivity());
        cardInfoExplain.setTextSize(activity.getScrollY() * 10);
        cardInfoExplain.setTextColor(Color.rgb(34, 34, 34));
        cardInfoExplain.setTypeface(Typeface.DEFAULT);
        // The extra spacing comes from the size-13 title, not from this view's own size-10 text,
        // so these lines are spaced more widely than the text alone would give.
        cardInfoExplain.setLineSpacing(textCardTitle.getTextSize(), 0.4f);
        cardInfoExplain.setText(infoExplain);
        basePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        basePx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.resources.getDisplayMetrics());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = basePx;
        layoutParams.leftMargin = basePx2;
        layoutParams.rightMargin = basePx2;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        cardInfoExplain.setLayoutParams(layoutParams);
        this.infoLayout.addView(cardInfoExplain);
        // The path is a base directory string from AppPreferences plus a relative file name. The
        // bitmap is both the field's background and the source of the field's exact size.
        Bitmap inputBg = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/mypage_card_input.png").getAbsolutePath());
        // Scaled only when the factor differs from exactly 1.0. With 1.5, a 400 x 80 bitmap
        // becomes 600 x 120.
        if (activity.getScrollY() != 1.0f) {
            inputBg = CommonMethod.scaleBitmap(inputBg, activity.getScrollY() * inputBg.getWidth(), activity.getScrollY() * inputBg.getHeight());
        }
        BitmapDrawable inputBgDrawable = new BitmapDrawable(getResources(), inputBg);

        // This is 8 raw pixels, not dp.
        basePx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 8, this.resources.getDisplayMetrics());

        cardNumberInput = new EditText(getActivity());
        cardNumberInput.setBackground(inputBgDrawable);
        cardNumberInput.setGravity(Gravity.CENTER_VERTICAL);
        // Brings up a numeric keyboard for the card number.
        cardNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Left padding is 10 raw pixels, not dp, so it does not grow with screen density.
        cardNumberInput.setPadding(10, 0, 0, 0);
        cardNumberInput.setHint("1234 5678 9012 3465");

        // The preferences file name is the configured key, an underscore and the app id. The check
        // button writes to the same file, so a number saved there is restored the next time this
        // panel is built.
        String prefName = AppConfig.getInstance().getPrefKey() + "_" + activity.appId;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // The empty default sends a missing key into the empty case below, which keeps the sample
        // hint.
        String strCardNo = sharedPreferences.getString("CTC_CARD_NO", "");

        // A saved, non-empty number becomes both the hint and the field text, so clearing the
        // field still shows it.
        if (strCardNo != null) {
            if (strCardNo.length() > 0) {
                cardNumberInput.setHint(strCardNo);
                cardNumberInput.setText(strCardNo);
            }
        }

        basePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        basePx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.resources.getDisplayMetrics());
        int basePx3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.resources.getDisplayMetrics());
        // The field is exactly as large as its background bitmap after scaling, so the image is
        // neither stretched nor cropped.
        layoutParams = new LinearLayout.LayoutParams(inputBg.getWidth(), inputBg.getHeight());
        layoutParams.topMargin = basePx;
        layoutParams.leftMargin = basePx2;
        layoutParams.rightMargin = basePx2;
        cardNumberInput.setLayoutParams(layoutParams);
        infoLayout.addView(cardNumberInput);

        // The button image comes from the getUrlCommon() base, unlike the field background, which
        // uses getUrlCommonCommon().
        Bitmap cardCheckBtn = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "coopdeli/mypage_card_btn.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            cardCheckBtn = CommonMethod.scaleBitmap(cardCheckBtn, activity.getScrollY() * cardCheckBtn.getWidth(), activity.getScrollY() * cardCheckBtn.getHeight());
        }
        BitmapDrawable btnBgDrawable = new BitmapDrawable(getResources(), cardCheckBtn);

        Button cardCheckPopupBtn = new Button(getActivity());
        cardCheckPopupBtn.setBackground(btnBgDrawable);
        cardCheckPopupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is saved only when non-empty, so submitting a blank field keeps the
                // last saved number. commit() writes synchronously, before the request is sent.
                String cardNo = CommonMethod.getTextSafe(cardNumberInput);
                if (cardNo != null) {
                    if (cardNo.length() > 0) {
                        String prefName = AppConfig.getInstance().getPrefKey() + "_" + activity.appId;
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("CTC_CARD_NO", cardNo);
                        editor.commit();
                    }
                }

                // The check request is sent even for an empty or null number. The reply arrives in
                // onCardCheckResult.
                CtcMyPageFragment.this.ctcService.requestCardCheck(cardNo);
            }
        });

        basePx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, this.resources.getDisplayMetrics());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // basePx still holds the 10 dp set above; the 22 dp bottom margin closes the panel.
        layoutParams.topMargin = basePx;
        layoutParams.bottomMargin = basePx2;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        cardCheckPopupBtn.setLayoutParams(layoutParams);
        infoLayout.addView(cardCheckPopupBtn);
    }

    /**
     * Builds the white login box: a horizontal row of a label column and an input column, then a
     * login button and a forgot-password link. The labels line up with their fields because each
     * label is as tall as the input bitmap and uses the same top margin as its field, 20 dp for
     * the first row and 10 dp for the second.
     */
    private LinearLayout buildLoginForm() {
        LinearLayout loginFormContainer = new LinearLayout(getActivity());
        loginFormContainer.setOrientation(LinearLayout.VERTICAL);

        // The box background is scaled by the same factor as the controls, so the box and its
        // contents keep their proportions.
        Bitmap loginBg = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/login_box_white.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            loginBg = CommonMethod.scaleBitmap(loginBg, activity.getScrollY() * loginBg.getWidth(), activity.getScrollY() * loginBg.getHeight());
        }

        loginFormContainer.setBackground(new BitmapDrawable(getResources(), loginBg));
        // This one bitmap sets both row heights in the label column and the size of both fields.
        Bitmap formInputBg = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon() + "coopdeli/login_input.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            formInputBg = CommonMethod.scaleBitmap(formInputBg, activity.getScrollY() * formInputBg.getWidth(), activity.getScrollY() * formInputBg.getHeight());
        }

        LinearLayout memberNumContainer = new LinearLayout(getActivity());
        memberNumContainer.setOrientation(LinearLayout.VERTICAL);

        String memberNumText = resources.getString(R.string.ctc_mypage_members_title);
        TextView memberNumView = new TextView(getActivity());
        memberNumView.setTextSize(activity.getScrollY() * 11);
        memberNumView.setTextColor(Color.rgb(34, 34, 34));
        memberNumView.setTypeface(Typeface.DEFAULT);
        // Centers the label text within the field-height row, so it sits level with the field's
        // text.
        memberNumView.setGravity(Gravity.CENTER_VERTICAL);
        memberNumView.setText(memberNumText);

        int baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.resources.getDisplayMetrics());
        int val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.resources.getDisplayMetrics());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, formInputBg.getHeight());
        layoutParams.topMargin = baseVal;
        layoutParams.leftMargin = val;
        memberNumView.setLayoutParams(layoutParams);
        memberNumContainer.addView(memberNumView);

        String passwordText = resources.getString(R.string.ctc_mypage_password_title);
        TextView passwordView = new TextView(getActivity());
        passwordView.setTextSize(activity.getScrollY() * 11);
        passwordView.setTextColor(Color.rgb(34, 34, 34));
        passwordView.setTypeface(Typeface.DEFAULT);
        passwordView.setGravity(Gravity.CENTER_VERTICAL);
        passwordView.setText(passwordText);

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.resources.getDisplayMetrics());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, formInputBg.getHeight());
        layoutParams.topMargin = baseVal;
        layoutParams.leftMargin = val;
        passwordView.setLayoutParams(layoutParams);
        memberNumContainer.addView(passwordView);

        // Raw pixels; the value is overwritten before use.
        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 10, this.resources.getDisplayMetrics());
        // A Drawable keeps one host view as its callback, so the password field gets a separate
        // BitmapDrawable of the same bitmap further down.
        BitmapDrawable formInputBgDrawable = new BitmapDrawable(getResources(), formInputBg);

        LinearLayout inputContainer = new LinearLayout(getActivity());
        inputContainer.setOrientation(LinearLayout.VERTICAL);

        memberNumberInput = new EditText(getActivity());
        memberNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        memberNumberInput.setGravity(Gravity.CENTER_VERTICAL);
        memberNumberInput.setBackground(formInputBgDrawable);
        // 20 raw pixels of left padding here, compared with 10 for the password field.
        memberNumberInput.setPadding(20, 0, 0, 0);
        inputContainer.addView(memberNumberInput);

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.resources.getDisplayMetrics());
        val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        int val2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.resources.getDisplayMetrics());
        // The member-number field takes the bitmap's exact size, with a 20 dp top margin to match
        // its label.
        layoutParams = new LinearLayout.LayoutParams(formInputBg.getWidth(), formInputBg.getHeight());
        layoutParams.topMargin = baseVal;
        layoutParams.leftMargin = val;
        layoutParams.rightMargin = val2;
        memberNumberInput.setLayoutParams(layoutParams);

        formInputBgDrawable = new BitmapDrawable(getResources(), formInputBg);

        passwordInput = new EditText(getActivity());
        passwordInput.setGravity(Gravity.CENTER_VERTICAL);
        passwordInput.setBackground(formInputBgDrawable);
        passwordInput.setPadding(10, 0, 0, 0);
        // Combining CLASS_TEXT with VARIATION_PASSWORD masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        layoutParams = new LinearLayout.LayoutParams(formInputBg.getWidth(), formInputBg.getHeight());
        // A 10 dp top margin, the same as the password label, keeps the second row aligned.
        layoutParams.topMargin = baseVal;
        layoutParams.leftMargin = val;
        layoutParams.rightMargin = val2;
        passwordInput.setLayoutParams(layoutParams);
        inputContainer.addView(passwordInput);

        LinearLayout inputRow = new LinearLayout(getActivity());
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        // Labels are added first, so they sit to the left of the inputs.
        inputRow.addView(memberNumContainer);
        inputRow.addView(inputContainer);
        loginFormContainer.addView(inputRow);

        Bitmap loginBtn = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "coopdeli/login_btn_login.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            loginBtn = CommonMethod.scaleBitmap(loginBtn, activity.getScrollY() * loginBtn.getWidth(), activity.getScrollY() * loginBtn.getHeight());
        }

        BitmapDrawable loginBtnDrawable = new BitmapDrawable(getResources(), loginBtn);
        Button loginButton = new Button(getActivity());
        loginButton.setBackground(loginBtnDrawable);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are read when the button is pressed and passed unchanged, even if
                // empty. The outcome arrives in onLoginResult.
                String memberNum = CommonMethod.getTextSafe(memberNumberInput);
                String password = CommonMethod.getTextSafe(passwordInput);
                ctcService.login(memberNum, password);
            }
        });

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.resources.getDisplayMetrics());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = baseVal;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        loginButton.setLayoutParams(layoutParams);
        loginFormContainer.addView(loginButton);

        String forgotPasswordUrl = AppConfig.getInstance().getCtcForgetPassword();
        String forgotPasswordText = resources.getString(R.string.ctc_mypage_password_link);
        // Replacing the whole string with itself wrapped in an anchor turns the entire text into
        // one link to the configured URL. Html.fromHtml turns that anchor into a clickable span.
        Spanned spanned = Html.fromHtml(forgotPasswordText.replace(forgotPasswordText, "<a href=\"" + forgotPasswordUrl + "\">" + forgotPasswordText + "</a>"), Html.FROM_HTML_MODE_LEGACY);

        TextView passwordLink = new TextView(getActivity());
        passwordLink.setLinkTextColor(Color.rgb(57, 170, 231));
        passwordLink.setTextSize(activity.getScrollY() * 10);
        passwordLink.setLineSpacing(passwordLink.getTextSize(), 0.4f);
        passwordLink.setTypeface(Typeface.DEFAULT);
        passwordLink.setText(spanned);

        // Taps on the link go to onLinkClick through the LinkMovementHelper instance.
        // buildLoginSection registers this fragment as the listener again on the same instance.
        LinkMovementHelper linkMovementHelper = (LinkMovementHelper) LinkMovementHelper.getInstance();
        linkMovementHelper.setLinkClickListener(this);
        passwordLink.setMovementMethod(linkMovementHelper);

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        val = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams = new LinearLayout.LayoutParams(val, val);
        layoutParams.topMargin = baseVal;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        passwordLink.setLayoutParams(layoutParams);
        loginFormContainer.addView(passwordLink);

        return loginFormContainer;
    }

    /**
     * Fills loginLayout from top to bottom: title, the form from buildLoginForm, four explanation
     * paragraphs (the last with an in-app link), a new-member button and, in registration mode
     * only, a skip button. It only appends, so it must run at most once per root view; callers
     * check memberNumberInput or login state before calling it.
     */
    private void buildLoginSection() {
        String loginTitle = resources.getString(R.string.ctc_mypage_login_title);
        TextView loginTitleView = new TextView(getActivity());
        loginTitleView.setTextSize(activity.getScrollY() * 13);
        loginTitleView.setTextColor(Color.rgb(146, 115, 74));
        loginTitleView.setTypeface(null, Typeface.BOLD);
        // Centers the text inside the title view, which the layout gravity also centers
        // horizontally.
        loginTitleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        loginTitleView.setText(loginTitle);

        int baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.resources.getDisplayMetrics());
        int val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleParams.topMargin = baseVal;
        titleParams.bottomMargin = val;
        loginTitleView.setLayoutParams(titleParams);
        loginLayout.addView(loginTitleView);

        // The form keeps its own content size and is centered; its background image sets its
        // visual width.
        LinearLayout formContainer = buildLoginForm();
        LinearLayout.LayoutParams formParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        formParams.gravity = Gravity.CENTER_HORIZONTAL;
        formContainer.setLayoutParams(formParams);
        loginLayout.addView(formContainer);

        String explainText1 = resources.getString(R.string.ctc_mypage_login_explain1);
        TextView explain1View = new TextView(getActivity());
        explain1View.setTextSize(activity.getScrollY() * 10);
        explain1View.setLineSpacing(explain1View.getTextSize(), 0.4f);
        explain1View.setTextColor(Color.rgb(34, 34, 34));
        explain1View.setTypeface(Typeface.DEFAULT);
        explain1View.setText(explainText1);

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, this.resources.getDisplayMetrics());
        // The 20 dp held in val stays the side margin for all four paragraphs below.
        val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.resources.getDisplayMetrics());
        LinearLayout.LayoutParams explain1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        explain1Params.topMargin = baseVal;
        explain1Params.leftMargin = val;
        explain1Params.rightMargin = val;
        explain1View.setLayoutParams(explain1Params);
        loginLayout.addView(explain1View);

        String explainText2 = resources.getString(R.string.ctc_mypage_login_explain2);
        TextView explain2View = new TextView(getActivity());
        explain2View.setTextSize(activity.getScrollY() * 10);
        // Paragraphs two to four take their extra line spacing from explain1View. Its size equals
        // theirs, since all four use the same size-10 setting.
        explain2View.setLineSpacing(explain1View.getTextSize(), 0.4f);
        explain2View.setTextColor(Color.rgb(34, 34, 34));
        explain2View.setTypeface(Typeface.DEFAULT);
        explain2View.setText(explainText2);

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, this.resources.getDisplayMetrics());
        LinearLayout.LayoutParams explain2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        explain2Params.topMargin = baseVal;
        explain2Params.leftMargin = val;
        explain2Params.rightMargin = val;
        explain2View.setLayoutParams(explain2Params);
        loginLayout.addView(explain2View);
        
        String explainText3 = resources.getString(R.string.ctc_mypage_login_explain3);
        TextView explain3View = new TextView(getActivity());
        explain3View.setTextSize(activity.getScrollY() * 10);
        explain3View.setLineSpacing(explain1View.getTextSize(), 0.4f);
        explain3View.setTextColor(Color.rgb(34, 34, 34));
        explain3View.setTypeface(Typeface.DEFAULT);
        explain3View.setText(explainText3);

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        LinearLayout.LayoutParams explain3Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        explain3Params.topMargin = baseVal;
        explain3Params.leftMargin = val;
        explain3Params.rightMargin = val;
        explain3View.setLayoutParams(explain3Params);
        loginLayout.addView(explain3View);

        String explainText4Link = resources.getString(R.string.ctc_mypage_login_explain4_link);
        String explainText4 = resources.getString(R.string.ctc_mypage_login_explain4);
        // Wraps each occurrence of the link phrase in an anchor whose href is the literal
        // OpenDialog; onLinkClick compares against that exact string. If the phrase does not
        // appear in the paragraph, the paragraph has no link.
        explainText4 = explainText4.replace(explainText4Link, "<a href=\"OpenDialog\">" + explainText4Link + "</a>");
        Spanned spanned = Html.fromHtml(explainText4, Html.FROM_HTML_MODE_LEGACY);

        TextView explain4View = new TextView(getActivity());
        explain4View.setTextSize(activity.getScrollY() * 10);
        explain4View.setLineSpacing(explain1View.getTextSize(), 0.4f);
        explain4View.setTextColor(Color.rgb(34, 34, 34));
        explain4View.setLinkTextColor(Color.rgb(57, 170, 231));
        explain4View.setTypeface(Typeface.DEFAULT);
        explain4View.setText(spanned);

        LinkMovementHelper linkMovementHelper = (LinkMovementHelper) LinkMovementHelper.getInstance();
        linkMovementHelper.setLinkClickListener(this);
        // The text is laid out with the same movement method as the forgot-password link, so both
        // links report to this fragment.
        explain4View.setMovementMethod(linkMovementHelper);

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        LinearLayout.LayoutParams explain4Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        explain4Params.topMargin = baseVal;
        explain4Params.leftMargin = val;
        explain4Params.rightMargin = val;
        explain4View.setLayoutParams(explain4Params);
        loginLayout.addView(explain4View);

        Bitmap newUserBtn = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "coopdeli/login_btn_new.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            newUserBtn = CommonMethod.scaleBitmap(newUserBtn, activity.getScrollY() * newUserBtn.getWidth(), activity.getScrollY() * newUserBtn.getHeight());
        }

        BitmapDrawable newUserBtnDrawable = new BitmapDrawable(getResources(), newUserBtn);
        Button newUserButton = new Button(getActivity());
        newUserButton.setBackground(newUserBtnDrawable);

        newUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sign-up page from AppConfig through "move_web", with the same ACCESS
                // flag as the other web moves.
                String ctcEFiendsRegist = AppConfig.getInstance().getCtcEfiendsRegist();
                Bundle bundle = new Bundle();
                bundle.putString("MOVE_URL", ctcEFiendsRegist);
                bundle.putString("ACCESS", "1");
                actionListener.onAction(fragmentName, "move_web", bundle);
            }
        });

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.resources.getDisplayMetrics());
        LinearLayout.LayoutParams newUserBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        newUserBtnParams.topMargin = baseVal;
        newUserBtnParams.gravity = Gravity.CENTER_HORIZONTAL;
        newUserButton.setLayoutParams(newUserBtnParams);
        loginLayout.addView(newUserButton);

        // In registration mode the skip button ends the panel with a 22 dp bottom margin.
        // Otherwise the new-member button is the last view and has no bottom margin.
        if (isRegistration) {
            Bitmap skipBtn = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "coopdeli/login_btn_skip.png").getAbsolutePath());
            if (activity.getScrollY() != 1.0f) {
                skipBtn = CommonMethod.scaleBitmap(skipBtn, activity.getScrollY() * skipBtn.getWidth(), activity.getScrollY() * skipBtn.getHeight());
            }

            BitmapDrawable skipBtnDrawable = new BitmapDrawable(getResources(), skipBtn);
            Button skipButton = new Button(getActivity());
            skipButton.setBackground(skipBtnDrawable);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skipping goes home without a bundle, the same move a successful login makes
                    // in registration mode.
                    actionListener.onAction(fragmentName, "move_home", null);
                }
            });

            baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
            val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, this.resources.getDisplayMetrics());
            LinearLayout.LayoutParams skipBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            skipBtnParams.topMargin = baseVal;
            skipBtnParams.bottomMargin = val;
            skipBtnParams.gravity = Gravity.CENTER_HORIZONTAL;
            skipButton.setLayoutParams(skipBtnParams);
            loginLayout.addView(skipButton);
        }
    }

    /**
     * Creates the type 0 history dialog with the same arguments the store button uses, so either
     * path yields an equivalent instance.
     */
    private void createUsePointDialog() {
        usePointDialog = new HistoryDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("DialogType", 0);
        usePointDialog.setArguments(bundle);
    }

    /**
     * Builds the white point block: a header with label, large point number and unit; a gray image
     * overlaid with two half-width tables for count and amount; then two history buttons, each
     * followed by a note. The number views start at "0" until updateInfo fills them. Literal ids
     * 101 to 107 serve as RelativeLayout anchors.
     */
    @SuppressLint("ResourceType")
    private LinearLayout buildPointInfo() {
        LinearLayout mainContainer = new LinearLayout(getActivity());
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setBackgroundColor(Color.WHITE);

        RelativeLayout pointHeader = new RelativeLayout(getActivity());
        String earlyLabel = resources.getString(R.string.ctc_mypage_info_yesterday_label);
        TextView earlyLabelView = new TextView(getActivity());
        earlyLabelView.setId(101);
        earlyLabelView.setTextSize(activity.getScrollY() * 12);
        earlyLabelView.setTextColor(Color.rgb(63, 63, 63));
        earlyLabelView.setTypeface(Typeface.DEFAULT);
        earlyLabelView.setGravity(Gravity.CENTER_VERTICAL);
        earlyLabelView.setText(earlyLabel);
        pointHeader.addView(earlyLabelView);

        pointView = new TextView(getActivity());
        pointView.setId(102);
        // 30 sp times the factor, the largest text on the screen.
        pointView.setTextSize(this.activity.getScrollY() * 30.0f);
        pointView.setTextColor(Color.rgb(227, 18, 18));
        pointView.setTypeface(null, Typeface.BOLD);
        // Dropping font padding lets the large number sit tightly between its smaller label and
        // unit.
        pointView.setIncludeFontPadding(false);
        pointView.setText("0");
        pointHeader.addView(pointView);

        RelativeLayout.LayoutParams pointLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Right of the label with id 101.
        pointLabelParams.addRule(RelativeLayout.RIGHT_OF, earlyLabelView.getId());
        // A 10 dp gap between the label and the number.
        pointLabelParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, this.resources.getDisplayMetrics());
        pointView.setLayoutParams(pointLabelParams);

        RelativeLayout.LayoutParams yesterdayLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // CENTER_VERTICAL centers within the parent; the anchor id is not used by this rule.
        yesterdayLabelParams.addRule(RelativeLayout.CENTER_VERTICAL, pointView.getId());
        earlyLabelView.setLayoutParams(yesterdayLabelParams);

        String pointText = resources.getString(R.string.ctc_mypage_info_point_unit);
        TextView pointUnitView = new TextView(getActivity());
        pointUnitView.setId(103);
        pointUnitView.setTextSize(activity.getScrollY() * 11);
        pointUnitView.setTextColor(Color.rgb(227, 18, 18));
        pointUnitView.setTypeface(null, Typeface.BOLD);
        pointUnitView.setGravity(Gravity.CENTER_VERTICAL);
        pointUnitView.setText(pointText);

        RelativeLayout.LayoutParams unitParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        unitParams.addRule(RelativeLayout.RIGHT_OF, pointView.getId());
        // The unit follows the number and, like the label, is centered vertically in the header.
        unitParams.addRule(RelativeLayout.CENTER_VERTICAL, pointView.getId());
        unitParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, this.resources.getDisplayMetrics());
        pointUnitView.setLayoutParams(unitParams);
        pointHeader.addView(pointUnitView);

        int baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, this.resources.getDisplayMetrics());
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The header is centered in the block, 15 dp below its top.
        headerParams.topMargin = baseVal;
        pointHeader.setLayoutParams(headerParams);
        mainContainer.addView(pointHeader);
        
        // The gray image sets the table area. The two tables are laid over it rather than inside
        // it.
        Bitmap countTableBgBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "coopdeli/mypage_box_gray.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            countTableBgBitmap = CommonMethod.scaleBitmap(countTableBgBitmap, activity.getScrollY() * countTableBgBitmap.getWidth(), activity.getScrollY() * countTableBgBitmap.getHeight());
        }

        // A FrameLayout draws its children in order, so the image is drawn first and the two
        // tables are drawn on top of it.
        FrameLayout countTableFrame = new FrameLayout(getActivity());
        ImageView countTableBg = new ImageView(getActivity());
        countTableBg.setImageBitmap(countTableBgBitmap);
        countTableFrame.addView(countTableBg);

        RelativeLayout countTable = new RelativeLayout(getActivity());
        countView = new TextView(getActivity());
        countView.setId(104);
        countView.setIncludeFontPadding(false);
        countView.setTextSize(activity.getScrollY() * 24);
        countView.setTextColor(Color.rgb(249, 112, 17));
        // Arial bold, created by family name for both figures.
        countView.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        countView.setText("0");

        RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The number is centered in its half, and the unit hangs to its right. The number alone is
        // centered, not the number and unit together.
        countParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        countView.setLayoutParams(countParams);
        countTable.addView(countView);

        String useText = resources.getString(R.string.ctc_mypage_info_use_unit);
        TextView useView = new TextView(getActivity());
        useView.setId(105);
        useView.setTextSize(activity.getScrollY() * 11);
        useView.setTextColor(Color.rgb(63, 63, 63));
        useView.setTypeface(null, Typeface.BOLD);
        useView.setText(useText);

        RelativeLayout.LayoutParams useParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        useParams.addRule(RelativeLayout.RIGHT_OF, countView.getId());
        // Together with RIGHT_OF, the unit sits at the number's bottom right.
        useParams.addRule(RelativeLayout.ALIGN_BOTTOM, countView.getId());
        useParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.resources.getDisplayMetrics());
        // Raises the unit by one fifth of the number's pixel size. 24 sp at density 2.0 and factor
        // 1.0 is 48 px, so the margin is (int) 9.6 = 9 px.
        useParams.bottomMargin = (int) (countView.getTextSize() * 0.2);
        useView.setLayoutParams(useParams);
        countTable.addView(useView);

        // Each half-table is half the gray image wide. The count sits at the left and the amount
        // at the right, 27 dp from the top.
        baseVal = countTableBgBitmap.getWidth() / 2;
        int val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, this.resources.getDisplayMetrics());
        // With a 600 px wide gray image, each table is 300 px wide: count on the left, amount on
        // the right.
        FrameLayout.LayoutParams countParams2 = new FrameLayout.LayoutParams(baseVal, FrameLayout.LayoutParams.WRAP_CONTENT);
        countParams2.gravity = Gravity.LEFT;
        countParams2.topMargin = val;
        countTable.setLayoutParams(countParams2);
        countTableFrame.addView(countTable);

        RelativeLayout amountTable = new RelativeLayout(getActivity());
        amountView = new TextView(getActivity());
        amountView.setId(106);
        amountView.setIncludeFontPadding(false);
        amountView.setTextSize(activity.getScrollY() * 24);
        amountView.setTextColor(Color.rgb(249, 112, 17));
        amountView.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        amountView.setText("0");

        RelativeLayout.LayoutParams amountParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        amountParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        amountView.setLayoutParams(amountParams);
        amountTable.addView(amountView);

        String priceText = resources.getString(R.string.ctc_mypage_info_amount_unit);
        TextView priceView = new TextView(getActivity());
        priceView.setId(107);
        priceView.setTextSize(activity.getScrollY() * 11);
        priceView.setTextColor(Color.rgb(63, 63, 63));
        priceView.setTypeface(null, Typeface.BOLD);
        priceView.setText(priceText);

        RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        priceParams.addRule(RelativeLayout.RIGHT_OF, amountView.getId());
        priceParams.addRule(RelativeLayout.ALIGN_BOTTOM, amountView.getId());
        priceParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.resources.getDisplayMetrics());
        priceParams.bottomMargin = (int) (amountView.getTextSize() * 0.2);
        priceView.setLayoutParams(priceParams);
        amountTable.addView(priceView);

        // The amount table uses the same width and top offset as the count table, but
        // Gravity.RIGHT.
        countParams2 = new FrameLayout.LayoutParams(baseVal, FrameLayout.LayoutParams.WRAP_CONTENT);
        countParams2.gravity = Gravity.RIGHT;
        countParams2.topMargin = val;
        amountTable.setLayoutParams(countParams2);
        countTableFrame.addView(amountTable);

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        LinearLayout.LayoutParams tableLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tableLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The gray table sits 10 dp below the header.
        tableLayoutParams.topMargin = baseVal;
        countTableFrame.setLayoutParams(tableLayoutParams);
        mainContainer.addView(countTableFrame);

        Bitmap storeBtnBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "coopdeli/mypage_btn_store.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            storeBtnBitmap = CommonMethod.scaleBitmap(storeBtnBitmap, activity.getScrollY() * storeBtnBitmap.getWidth(), activity.getScrollY() * storeBtnBitmap.getHeight());
        }

        BitmapDrawable storeBtnDrawable = new BitmapDrawable(getResources(), storeBtnBitmap);
        Button storeBtn = new Button(getActivity());
        storeBtn.setBackground(storeBtnDrawable);
        storeBtn.setTag("Use");

        storeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates the type 0 dialog only if onFetchDetails has not already created and
                // filled it.
                if (usePointDialog == null) {
                    usePointDialog = new HistoryDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("DialogType", 0);
                    usePointDialog.setArguments(bundle);
                }
                // Shown with tag "CTCUse", unless it is already added to the fragment manager.
                if (!usePointDialog.isAdded()) {
                    usePointDialog.show(getActivity().getSupportFragmentManager(), "CTCUse");
                    // executePendingTransactions commits the show at once, so a quick second tap
                    // already sees isAdded() as true and does nothing.
                    getActivity().getSupportFragmentManager().executePendingTransactions();
                }
            }
        });

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.resources.getDisplayMetrics());
        tableLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tableLayoutParams.topMargin = baseVal;
        tableLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        storeBtn.setLayoutParams(tableLayoutParams);
        mainContainer.addView(storeBtn);

        String infoText1 = resources.getString(R.string.ctc_mypage_info_explain1);
        TextView infoView1 = new TextView(getActivity());
        infoView1.setTextSize(activity.getScrollY() * 10);
        infoView1.setTextColor(Color.rgb(34, 34, 34));
        infoView1.setTypeface(Typeface.DEFAULT);
        infoView1.setLineSpacing(infoView1.getTextSize(), 0.4f);
        infoView1.setText(infoText1);

        // Both notes share a 300 dp width, which is 600 px at density 2.0, and are centered in the
        // block.
        int textWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, this.resources.getDisplayMetrics());
        val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.resources.getDisplayMetrics());
        int val2 = LinearLayout.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams infoParams1 = new LinearLayout.LayoutParams(textWidth, val2);
        infoParams1.topMargin = val;
        infoParams1.gravity = Gravity.CENTER_HORIZONTAL;
        infoView1.setLayoutParams(infoParams1);
        mainContainer.addView(infoView1);

        Bitmap deliveryBtnBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon() + "coopdeli/mypage_btn_delivery.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            deliveryBtnBitmap = CommonMethod.scaleBitmap(deliveryBtnBitmap, activity.getScrollY() * deliveryBtnBitmap.getWidth(), activity.getScrollY() * deliveryBtnBitmap.getHeight());
        }

        BitmapDrawable deliveryBtnDrawable = new BitmapDrawable(getResources(), deliveryBtnBitmap);
        Button deliveryBtn = new Button(getActivity());
        deliveryBtn.setBackground(deliveryBtnDrawable);
        deliveryBtn.setTag("Delivery");

        deliveryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates the type 1 dialog only if onFetchDetails has not already created and
                // filled it.
                if (deliveryDialog == null) {
                    deliveryDialog = new HistoryDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("DialogType", 1);
                    deliveryDialog.setArguments(bundle);
                }
                deliveryDialog.show(getActivity().getSupportFragmentManager(), "CTCDelivery");
            }
        });

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.resources.getDisplayMetrics());
        infoParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoParams1.topMargin = baseVal;
        infoParams1.gravity = Gravity.CENTER_HORIZONTAL;
        deliveryBtn.setLayoutParams(infoParams1);
        mainContainer.addView(deliveryBtn);

        String infoText2 = resources.getString(R.string.ctc_mypage_info_explain2);
        TextView infoView2 = new TextView(getActivity());
        infoView2.setTextSize(activity.getScrollY() * 10);
        infoView2.setTextColor(Color.rgb(34, 34, 34));
        infoView2.setTypeface(Typeface.DEFAULT);
        // Line spacing reuses infoView1's text size, which matches this view's own size.
        infoView2.setLineSpacing(infoView1.getTextSize(), 0.4f);
        infoView2.setText(infoText2);

        baseVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.resources.getDisplayMetrics());
        val2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.resources.getDisplayMetrics());
        infoParams1 = new LinearLayout.LayoutParams(textWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoParams1.topMargin = baseVal;
        // The 20 dp bottom margin closes the white block.
        infoParams1.bottomMargin = val2;
        infoParams1.gravity = Gravity.CENTER_HORIZONTAL;
        infoView2.setLayoutParams(infoParams1);
        mainContainer.addView(infoView2);

        return mainContainer;
    }

    /**
     * Receives every CtcService reply as a String. The details, login and card-check handlers
     * treat a reply that starts with "STATUS_CODE:" as failure and do nothing with it.
     * onRegisterResult instead uses that prefix as the signal to show the login panel.
     * onFetchSummary and onMemberInfo ignore their results.
     */
    private CtcService.CtcCallback callback = new CtcService.CtcCallback() {
        @Override
        public void onFetchSummary(String result) {
        }

        @Override
        public void onFetchDetails(String result) {
            // A non-status reply is JSON: it fills the card panel, then the same text goes to both
            // history dialogs. They are created here if no button has created them yet, so their
            // data is ready when first shown.
            if (!result.startsWith("STATUS_CODE:")) {
                updateInfo(result);
                if (usePointDialog == null) {
                    createUsePointDialog();
                }
                usePointDialog.parseData(result);
                if (deliveryDialog == null) {
                    createDeliveryDialog();
                }
                deliveryDialog.parseData(result);
            }
        }

        @Override
        public void onMemberInfo(String result) {
        }

        @Override
        public void onLoginResult(String result) {
            if (!result.startsWith("STATUS_CODE:")) {
                if (isRegistration) {
                    // Posted to the main looper, so navigation and view changes run on the UI
                    // thread whichever thread delivers the reply.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            actionListener.onAction(fragmentName, "move_home", null);
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                    // Skipped while a slide is running. Otherwise the card panel is hidden, built
                    // on the first successful login (amountView stays null until buildPointInfo
                    // runs), then slid in. The login panel is hidden only when the animation ends.
                    if (slideAnimation == null) {
                    infoView.setVisibility(View.INVISIBLE);
                    if (amountView == null) {
                        buildCardSection();
                    }
                    slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
                    slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            infoView.setVisibility(View.VISIBLE);
                            loginView.setVisibility(View.INVISIBLE);
                            // slideAnimation is cleared before the card list is requested, so the
                            // next callback can start a new transition.
                            slideAnimation = null;
                            // The card list is requested only after the card panel is fully shown.
                            ctcService.requestCardList();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    infoView.startAnimation(slideAnimation);
                    }
                        }
                    });
                }
            }
        }

        @Override
        public void onRegisterResult(String result) {
            // A status reply brings in the login panel with the same slide. Any other reply goes
            // straight to requesting the card list, with no panel change.
            if (result.startsWith("STATUS_CODE:")) {
                if (slideAnimation == null) {
                    loginView.setVisibility(View.INVISIBLE);
                    // Builds the login panel only once; memberNumberInput is set inside
                    // buildLoginForm.
                    if (memberNumberInput == null) {
                        buildLoginSection();
                    }
                    slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
                    slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            loginView.setVisibility(View.VISIBLE);
                            infoView.setVisibility(View.INVISIBLE);
                            slideAnimation = null;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    loginView.startAnimation(slideAnimation);
                }
            } else {
                ctcService.requestCardList();
            }
        }

        @Override
        public void onCardCheckResult(String result) {
            if (result.startsWith("STATUS_CODE:")) {
                return;
            }
            // A non-status reply is used directly as the page URL. OPENWEB "1" is added on top of
            // the ACCESS flag that the other web moves send.
            Bundle bundle = new Bundle();
            bundle.putString("MOVE_URL", result);
            bundle.putString("ACCESS", "1");
            bundle.putString("OPENWEB", "1");
            actionListener.onAction(fragmentName, "move_web", bundle);
        }
    };

    /**
     * Creates the type 1 history dialog with the same arguments the delivery button uses.
     */
    private void createDeliveryDialog() {
        deliveryDialog = new HistoryDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("DialogType", 1);
        deliveryDialog.setArguments(bundle);
    }

    /**
     * The detail dialog takes no arguments.
     */
    private void createDetailDialog() {
        detailDialog = new CtcMypageDialog();
    }

    /**
     * Creates the dialog on first use, then shows it under the tag "CTCDetail".
     */
    private void showDetailDialog() {
        if (detailDialog == null) {
            createDetailDialog();
        }
        detailDialog.show(getActivity().getSupportFragmentManager(), "CTCDetail");
    }

    /**
     * Parses the details JSON: memberName goes to the name row, point is shown as a grouped
     * integer, and count and amount come from the first element of the store array. A
     * JSONException from a missing key, invalid JSON or an empty store array stops the update at
     * that point: fields already set keep their new values and the rest keep their old ones.
     */
    private void updateInfo(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String strName = "";
            String memberName = jsonObject.getString("memberName") != null ? jsonObject.getString("memberName") : strName;
            memberNameView.setText(memberName);
            String memberPoint = jsonObject.getString("point") != null ? jsonObject.getString("point") : strName;

            // %,d groups digits by the default locale. A point value of "12345" shows as 12,345
            // where the locale groups with commas.
            pointView.setText(String.format("%,d", new Object[]{Integer.valueOf(memberPoint)}));
            JSONArray jsonArray = jsonObject.getJSONArray("store");
            if (jsonArray == null) {
                return;
            }
            // Only the first store entry is shown.
            JSONObject jsonObject2 = jsonArray.getJSONObject(0);
            if (jsonObject2 != null) {
                String count = jsonObject2.getString("count") != null ? jsonObject2.getString("count") : "0";

                String amount = jsonObject2.getString("amount") != null ? jsonObject2.getString("amount") : "0";

                countView.setText(String.format("%,d", new Object[]{Integer.valueOf(count)}));
                amountView.setText(String.format("%,d", new Object[]{Integer.valueOf(amount)}));
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Builds one panel into the cached root, based on login state. Only the job posted by run()
     * calls it here. Because the builders append, a second call on the same root would add a
     * second copy of the panel.
     */
    public void refreshContent() {
        if (!this.ctcService.isLoggedIn()) {
            buildLoginSection();
        } else {
            // GONE removes the login container from layout entirely, unlike the INVISIBLE used by
            // the slide transitions.
            this.loginView.setVisibility(View.GONE);
            buildCardSection();
        }
    }

    // the tutorial's pager hands the activity over before the page is attached
    public void setActivity(RootActivityImpl activity) {
        this.activity = activity;
    }

    /**
     * Sets up the activity, resources, service and mode before any view exists. getArguments()
     * must not be null, so the fragment has to be created with an arguments bundle, even an empty
     * one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passed as the source name in every onAction call from this screen.
        this.fragmentName = "RegistrationFragment";
        this.activity = (RootActivityImpl) getActivity();
        this.resources = this.activity.getResources();
        this.displayMetrics = getActivity().getResources().getDisplayMetrics();
        this.ctcService = new CtcService(getActivity(), callback);

        Bundle bundle = getArguments();
        // Without an "isRegist" key the screen stays in normal mode.
        if (bundle.containsKey("isRegist")) {
            this.isRegistration = bundle.getBoolean("isRegist");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached root is detached from its former parent before reuse, because a View can have
        // only one parent and the new container will add it again.
        if (this.rootView != null) {
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
            return this.rootView;
        }
        // Content is built whenever no cached root exists, with or without saved state.
        if (this.rootView == null) {
            // Inflated with no parent, so the fragment layout's root layout parameters are not
            // applied here.
            this.rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ctc_mypage, null);
            this.rootView.setBackgroundColor(Color.rgb(248, 241, 230));
            // All four containers must be found before the posted refreshContent runs, since the
            // builders append into them.
            this.loginView = (RelativeLayout) this.rootView.findViewById(R.id.ctcLoginView);
            this.infoView = (RelativeLayout) this.rootView.findViewById(R.id.ctcInfoView);
            this.loginLayout = (LinearLayout) this.rootView.findViewById(R.id.ctcLoginLayout);
            this.infoLayout = (LinearLayout) this.rootView.findViewById(R.id.ctcInfoLayout);
            this.loginLayout.setBackgroundColor(Color.rgb(248, 241, 230));
            this.infoLayout.setBackgroundColor(Color.rgb(248, 241, 230));
            // The thread only posts refreshContent to the main looper, so building starts after
            // onCreateView has returned. The same posted job then hides the loading dialog.
            new Thread(this).start();
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        if (this.rootView != null) {
            // Dropping the cached root releases this fragment's reference to the built view tree
            // and its bitmaps.
            this.rootView = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A local copy that is null if neither onCreate nor setActivity has set the field.
        RootActivityImpl activity = this.activity;
        if (activity != null) {
            activity.clearPendingFlag();

            if (this.activity.fragmentV2 != null) {
                // A non-negative leftNavType or rightNavType from the base class takes priority.
                // Otherwise registration mode uses icon codes 3 on the left and 4 on the right,
                // and the normal screen uses 0 and 2. Each icon setter is paired with the listener
                // setter of the same code, so icon and action always match.
                if (this.leftNavType >= 0) {
                    this.activity.fragmentV2.setNavIcon(this.leftNavType, 0);
                    this.activity.fragmentV2.setNavClickListener(this.leftNavType, 0);
                } else if (this.isRegistration) {
                    this.activity.fragmentV2.setLeftNavIcon(3);
                    this.activity.fragmentV2.setLeftClickListener(3);
                } else {
                    this.activity.fragmentV2.setLeftNavIcon(0);
                    this.activity.fragmentV2.setLeftClickListener(0);
                }

                if (this.rightNavType >= 0) {
                    this.activity.fragmentV2.setNavIcon(this.rightNavType, 1);
                    this.activity.fragmentV2.setNavClickListener(this.rightNavType, 1);
                } else if (this.isRegistration) {
                    this.activity.fragmentV2.setRightNavIcon(4);
                    this.activity.fragmentV2.setRightClickListener(4);
                } else {
                    this.activity.fragmentV2.setRightNavIcon(2);
                    this.activity.fragmentV2.setRightClickListener(2);
                }
            }

            // The host's main fragment is hidden whenever one exists.
            if (this.activity.mainFragment != null) {
                this.activity.setFragmentVisible(false);
            }
        }

        // Device registration is requested on every resume while logged in, and never while logged
        // out.
        if (this.ctcService != null && this.ctcService.isLoggedIn()) this.ctcService.registerDevice();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called by LinkMovementHelper for both login-panel links. Any link other than OpenDialog
     * ignores the tapped uri and opens the forgot-password URL read fresh from AppConfig.
     */
    @Override
    public void onLinkClick(TextView view, Uri uri) {
        // "OpenDialog" は説明文中のリンク、それ以外はパスワード再設定ページへのリンク
        if (uri.toString().equals("OpenDialog")) {
            this.showDetailDialog();
        } else {
            String url = AppConfig.getInstance().getCtcForgetPassword();
            Bundle bundle = new Bundle();
            bundle.putString("MOVE_URL", url);
            bundle.putString("ACCESS", "1");
            this.actionListener.onAction(this.fragmentName, "move_web", bundle);
        }
    }

    /**
     * Runs on the thread started in onCreateView and does nothing there but post to the main
     * looper. Any exception thrown while posting is swallowed.
     */
    @Override
    public void run() {
        try {
            // 画面の構築はメインスレッドで行う
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshContent();
                    // The loading dialog is hidden in the same main-thread job, right after the
                    // panel is built.
                    activity.showLoadingDialog(false);
                }
            });
        } catch (Exception ignored) {
        }
    }
}
