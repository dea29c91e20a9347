/*
 * Builds a login form that collects a car number and a phone number and, once both pass checks,
 * reports them to the app as a MYCAR_LOGIN event. onCreate caches the host activity and shows a
 * loading dialog. onCreateView inflates the root layout and starts a thread on this Runnable,
 * whose run waits 700 ms and then posts buildLoginForm and the loading-dialog dismissal to the
 * main thread. buildLoginForm adds every view in code, sized from a dp-derived unit,
 * activity.getScrollY() and activity.getZoomLevel(), and
 * RootActivityImpl.contactConfig.ottLoginEnabled picks its lower section. onResume sets up the
 * navigation bar and swallows the back key.
 */
package app.mycar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.Objects;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * Implements Runnable only so onCreateView can hand this fragment to a worker thread that delays
 * the form build; see run.
 */
public class MycarLoginFragment extends AbstractCommonFragment
        implements Runnable
{
    RootActivityImpl activity;
    Resources resources;
    DisplayMetrics displayMetrics;
    RelativeLayout rootView;
    /**
     * Inline error line, created hidden by buildLoginForm and shown by showError. It stays null
     * until the form is built.
     */
    TextView errorText;

    /**
     * guildDialog holds the last guide dialog opened from the guide link. The link opens a new
     * dialog only while guildDialogShown is false.
     */
    MycarGuildDialogFragment guildDialog;
    boolean guildDialogShown = false;

    /**
     * Must run on the main thread after rootView exists; run posts it there. Appends to the scroll
     * view's mycar_login_frame in order: header image, title, body, the bordered input box, then
     * two footnote texts. Each image is loaded from an AppPreferences path and multiplied by
     * getScrollY() when that is not 1, and most text sizes scale by the same factor.
     */
    public void buildLoginForm()
    {
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        LinearLayout linearLayoutMycarLogin = (LinearLayout) scrollView.findViewById(R.id.mycar_login_frame);

        // 画面倍率に合わせた1dp相当のピクセル数
        final float density = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        // Unit for margins and padding is pixels per dp times getScrollY() divided by baseScale,
        // truncated to int. Example: density 2.0, getScrollY() 2 and baseScale 1 give 4, so a
        // topMargin of unit * 15 is 60 px.
        final int unit = (int)(density * activity.getScrollY() / activity.baseScale);

        String URL_fileMycarLoginHead = AppPreferences.getInstance(getContext()).getUrlCommon() +
                "gnote/" + "input_header.png";
        Bitmap bitmap_image_mycar_login_head = DensityImageLoader.loadBitmap(new File(URL_fileMycarLoginHead).getAbsolutePath());

        if ( activity.getScrollY() != 1 ) {
            bitmap_image_mycar_login_head = CommonMethod.scaleBitmap(bitmap_image_mycar_login_head,
                    bitmap_image_mycar_login_head.getWidth() * activity.getScrollY(),
                    bitmap_image_mycar_login_head.getHeight() * activity.getScrollY());
        }

        // The header spans the zoom level in width but keeps the scaled image's own height.
        FrameLayout.LayoutParams fLayoutParamsMycarLoginTitle = new FrameLayout.LayoutParams(
                (int)(activity.getZoomLevel()),
                (int)(bitmap_image_mycar_login_head.getHeight()));
        ImageView mycarLoginTitleHead = new ImageView(getActivity());
        mycarLoginTitleHead.setImageBitmap(bitmap_image_mycar_login_head);
        mycarLoginTitleHead.setLayoutParams(fLayoutParamsMycarLoginTitle);
        linearLayoutMycarLogin.addView(mycarLoginTitleHead);

        // ラベル
        TextView mycarLoginLabel = new TextView(getActivity());
        mycarLoginLabel.setText(R.string.title_mycar_login);
        mycarLoginLabel.setTextSize(14.0f * activity.getScrollY());
        mycarLoginLabel.setTextColor(Color.rgb(57, 57, 57));
        LinearLayout.LayoutParams layoutParamsMycarLoginLabel = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParamsMycarLoginLabel.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsMycarLoginLabel.topMargin = unit * 15;
        mycarLoginLabel.setLayoutParams(layoutParamsMycarLoginLabel);
        linearLayoutMycarLogin.addView(mycarLoginLabel);

        // 本文
        TextView mycarLoginBodyText = new TextView(getActivity());
        mycarLoginBodyText.setText(R.string.body_mycar_login);
        mycarLoginBodyText.setTextSize(14.0f * activity.getScrollY());
        mycarLoginBodyText.setTextColor(Color.rgb(57, 57, 57));
        LinearLayout.LayoutParams layoutParamsMycarLogin = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParamsMycarLogin.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsMycarLogin.topMargin = unit * 6;
        mycarLoginBodyText.setLayoutParams(layoutParamsMycarLogin);
        linearLayoutMycarLogin.addView(mycarLoginBodyText);

        // 四角入力ボックス全体
        final LinearLayout linearLayoutLoginBox = new LinearLayout(getActivity());
        // The input box is 90% of the zoom level wide, for example 900 px for 1000, and grows with
        // its content. Side padding of 20 units keeps the inputs off its border.
        LinearLayout.LayoutParams layoutParamsMycarLoginIntroBody = new LinearLayout.LayoutParams(
                (int)(activity.getZoomLevel() * 0.9),
                LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParamsMycarLoginIntroBody.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsMycarLoginIntroBody.topMargin = unit * 15;
        linearLayoutLoginBox.setLayoutParams(layoutParamsMycarLoginIntroBody);
        linearLayoutLoginBox.setPadding(20 * unit, 0, 20 * unit, 20 * unit);
        linearLayoutLoginBox.setOrientation(LinearLayout.VERTICAL);
        linearLayoutLoginBox.setBackground(getResources().getDrawable(R.drawable.bg_login_box_mycar));

        // 四角入力ボックス　ラベル
        TextView mycarLoginBoxLabel = new TextView(getActivity());
        mycarLoginBoxLabel.setText(R.string.title_mycar_login_box);
        mycarLoginBoxLabel.setTypeface(null, Typeface.BOLD);
        mycarLoginBoxLabel.setTextSize(14.0f * activity.getScrollY());
        mycarLoginBoxLabel.setTextColor(Color.rgb(57, 57, 57));
        LinearLayout.LayoutParams layoutParamsMycarBoxLabel = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParamsMycarBoxLabel.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsMycarBoxLabel.topMargin = unit * 18;
        mycarLoginBoxLabel.setLayoutParams(layoutParamsMycarBoxLabel);
        linearLayoutLoginBox.addView(mycarLoginBoxLabel);

        // エラーアイコン
        String URL_fileCautionIcon = AppPreferences.getInstance(getContext()).getUrlCommonCommon() +
                "gnote/" + "caution.png";
        Bitmap cautionBitmap = DensityImageLoader.loadBitmap(new File(URL_fileCautionIcon).getAbsolutePath());
        if (activity.getScrollY() != 1) {
            cautionBitmap = CommonMethod.scaleBitmap(cautionBitmap,
                    cautionBitmap.getWidth() * activity.getScrollY(),
                    cautionBitmap.getHeight() * activity.getScrollY());
        }

        // The caution icon is drawn at the start of errorText as a compound drawable at its
        // intrinsic size, 4 units from the text.
        Drawable errorIcon = new BitmapDrawable(getResources(), cautionBitmap);

        // エラー文
        errorText = new TextView(getActivity());
        errorText.setText("エラー　詳細情報入力画面から入力をお願いします");
        errorText.setTextSize(11.0f * activity.getScrollY());
        errorText.setTextColor(Color.rgb(255, 1, 21));
        LinearLayout.LayoutParams layoutParamserrorTextLabel = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParamserrorTextLabel.topMargin = unit * 10;
        errorText.setLayoutParams(layoutParamserrorTextLabel);
        errorText.setCompoundDrawablesWithIntrinsicBounds(errorIcon , null, null, null);
        errorText.setCompoundDrawablePadding(4 * unit);
        // Starts GONE so it takes no space until showError runs. The next button hides it again at
        // the start of each tap.
        errorText.setVisibility(View.GONE);
        linearLayoutLoginBox.addView(errorText);

        // 車番
        final EditText editTextCarNumber01 = new EditText(getActivity());
        // This size is a fixed 14 dp and does not follow getScrollY() the way the other texts do.
        editTextCarNumber01.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        editTextCarNumber01.setHint(R.string.hint_mycar_login_car_number);
        editTextCarNumber01.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        editTextCarNumber01.setHintTextColor(Color.rgb(154, 154, 154));
        editTextCarNumber01.setTextColor(Color.rgb(34, 34, 34));
        editTextCarNumber01.setPadding(16 * unit, 0, 0, 0);
        editTextCarNumber01.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        editTextCarNumber01.setMaxLines(1);
        editTextCarNumber01.setInputType(InputType.TYPE_CLASS_TEXT);
        // Caps entry at 4 characters; the filter drops anything typed or pasted beyond that.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(4)};
        editTextCarNumber01.setFilters(filters);

        LinearLayout.LayoutParams layoutParamsCarNumber01 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(activity.getZoomLevel() * 0.12) );
        layoutParamsCarNumber01.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsCarNumber01.topMargin = unit * 10;
        editTextCarNumber01.setLayoutParams(layoutParamsCarNumber01);

        // ソフトキーボード完了ボタン対応
        editTextCarNumber01.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the ENTER key-down and returns true to consume it; every other key
                // and action goes on to default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // エンターキー
                    // ソフトキーボードを非表示
                    InputMethodManager imm = (InputMethodManager)getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Writes the field's own plain string back into it, which keeps the characters
                    // but drops any spans the text held.
                    SpannableStringBuilder editCarNo = (SpannableStringBuilder) editTextCarNumber01.getText();
                    String carNo = editCarNo.toString();
                    editTextCarNumber01.setText(carNo);
                    return true;
                }
                return false;
            }
        });
        linearLayoutLoginBox.addView(editTextCarNumber01);

        // 車番ガイド
        TextView mycarLoginGuide = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsMycarLoginGuide = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParamsMycarLoginGuide.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsMycarLoginGuide.topMargin = unit * 10;
        mycarLoginGuide.setLayoutParams(layoutParamsMycarLoginGuide);
        mycarLoginGuide.setTextColor(Color.rgb(0, 160, 233));
        mycarLoginGuide.setTextSize(11.0f * activity.getScrollY());
        mycarLoginGuide.setText(R.string.text_mycar_login_guide);
        // Opens MycarGuildDialogFragment through the activity's support fragment manager under the
        // tag "Tag", only while guildDialogShown is false.
        mycarLoginGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!guildDialogShown) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    guildDialog = MycarGuildDialogFragment.newInstance();
                    guildDialog.show(ft, "Tag");
                }
            }
        });
        linearLayoutLoginBox.addView(mycarLoginGuide);

        // 電話番号
        final EditText editTextPhoneNumber01 = new EditText(getActivity());
        // The phone field's text size scales with getScrollY(), and its right padding is a fixed
        // 16 px rather than units.
        editTextPhoneNumber01.setTextSize(14.0f * activity.getScrollY());
        editTextPhoneNumber01.setHint(R.string.hint_mycar_login_phone_number);
        editTextPhoneNumber01.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        editTextPhoneNumber01.setHintTextColor(Color.rgb(154, 154, 154));
        editTextPhoneNumber01.setTextColor(Color.rgb(34, 34, 34));
        editTextPhoneNumber01.setPadding(16 * unit, 0, 16, 0);
        editTextPhoneNumber01.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        editTextPhoneNumber01.setMaxLines(1);
        editTextPhoneNumber01.setInputType(InputType.TYPE_CLASS_TEXT);
        // Allows at most 11 characters, hyphens included.
        InputFilter[] filters2 = new InputFilter[]{new InputFilter.LengthFilter(11)};
        editTextPhoneNumber01.setFilters(filters2);

        LinearLayout.LayoutParams layoutParamsPhoneNumber01 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(activity.getZoomLevel() * 0.12) );
        layoutParamsPhoneNumber01.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsPhoneNumber01.topMargin = unit * 10;
        editTextPhoneNumber01.setLayoutParams(layoutParamsPhoneNumber01);

        // ソフトキーボード完了ボタン対応
        editTextPhoneNumber01.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Hides the soft keyboard on an ENTER key-down and consumes that event; other keys
                // pass through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // エンターキー
                    // ソフトキーボードを非表示
                    InputMethodManager imm = (InputMethodManager)getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    SpannableStringBuilder editCarNo = (SpannableStringBuilder) editTextCarNumber01.getText();
                    String carNo = editCarNo.toString();
                    editTextCarNumber01.setText(carNo);
                    return true;
                }
                return false;
            }
        });
        linearLayoutLoginBox.addView(editTextPhoneNumber01);

        // 次へ画像
        String URL_fileImgGnote_nextButt = AppPreferences.getInstance(getContext()).getUrlCommon() +
                "gnote/" + "input_button_next.png";
        Bitmap bitmapImageGnoteNextButton = DensityImageLoader.loadBitmap(new File(URL_fileImgGnote_nextButt).getAbsolutePath());
        if ( activity.getScrollY() != 1 ) {
            bitmapImageGnoteNextButton = CommonMethod.scaleBitmap(bitmapImageGnoteNextButton,
                    bitmapImageGnoteNextButton.getWidth() * activity.getScrollY(),
                    bitmapImageGnoteNextButton.getHeight() * activity.getScrollY());
        }
        ImageView imgViewGnoteNextButton = new ImageView(getActivity());
        imgViewGnoteNextButton.setImageBitmap(bitmapImageGnoteNextButton);
        LinearLayout.LayoutParams layoutParamsNextBtn = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(activity.getZoomLevel() * 0.12));
        layoutParamsNextBtn.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsNextBtn.topMargin = unit * 15;
        imgViewGnoteNextButton.setLayoutParams(layoutParamsNextBtn);
        imgViewGnoteNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier error first, so only a failure from this tap can show it
                // again.
                errorText.setVisibility(View.GONE);

                Editable editCarNo = editTextCarNumber01.getText();
                // Copies the Editable into a new SpannableStringBuilder and takes its string, a
                // snapshot that later edits do not change.
                String carNo = new SpannableStringBuilder(editCarNo).toString();

                Editable editPhoneNo = editTextPhoneNumber01.getText();
                String phoneNo = new SpannableStringBuilder(editPhoneNo).toString();

                // The bundle is filled before validation but only sent when both checks pass.
                Bundle bundle = new Bundle();
                bundle.putString("USER_CAR_NUMBER", carNo);
                bundle.putString("USER_PHONE_NUMBER", phoneNo);

                // The car number is tested as typed, while the phone number is trimmed first. A
                // phone number of only spaces counts as missing, but a car number of only spaces
                // passes this check.
                if (carNo.equals("") || phoneNo.trim().equals("")){
                    String message = resources.getString(R.string.dialog_not_input_mycar) ;
                    activity.showErrorDialog(message);
                }
                else {
                    // matches needs the whole string to fit: either one digit, or one or more
                    // digits and hyphens. "090-1234-5678" and "7" pass and send the event, while
                    // "090 1234" and "+81" fail and show the inline error.
                    if ( phoneNo.matches( "([0-9])|([0-9\\-])+$" ) ) {
                        // appEventListener and fragmentTag are inherited from
                        // AbstractCommonFragment; the listener receives both numbers under
                        // USER_CAR_NUMBER and USER_PHONE_NUMBER.
                        appEventListener.onAppEvent(fragmentTag, "MYCAR_LOGIN", bundle);
                    } else {
                        showError();
                    }
                }
            }
        });
        linearLayoutLoginBox.addView(imgViewGnoteNextButton);

        // This static config picks the lower section. When ottLoginEnabled is set, it shows two
        // help texts and an input button that sends request_ott_gnote to the activity; otherwise
        // it shows three centered information texts.
        if ( RootActivityImpl.contactConfig.ottLoginEnabled ) {
            // エラー時対応導線
            TextView txtMycarLoginError1 = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParamsMycarLoginError1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsMycarLoginError1.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParamsMycarLoginError1.topMargin = unit * 18;
            txtMycarLoginError1.setLayoutParams(layoutParamsMycarLoginError1);
            txtMycarLoginError1.setTextColor(Color.rgb(57, 57, 57));
            txtMycarLoginError1.setTextSize(12.0f * activity.getScrollY());
            // Adds 1.5 dp, converted to pixels, to each line's height, with the normal multiplier
            // of 1.0.
            float lineSpacingPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics());
            txtMycarLoginError1.setLineSpacing(lineSpacingPx, 1.0f);
            txtMycarLoginError1.setText(R.string.text_mycar_login_error_1);
            linearLayoutLoginBox.addView(txtMycarLoginError1);

            TextView txtMycarLoginError2 = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParamsMycarLoginError2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsMycarLoginError2.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParamsMycarLoginError2.topMargin = unit * 6;
            txtMycarLoginError2.setLayoutParams(layoutParamsMycarLoginError2);
            txtMycarLoginError2.setTextColor(Color.rgb(57, 57, 57));
            txtMycarLoginError2.setTextSize(12.0f * activity.getScrollY());
            float lineSpacingPx2 = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics());
            txtMycarLoginError2.setLineSpacing(lineSpacingPx2, 1.0f);
            txtMycarLoginError2.setText(R.string.text_mycar_login_error_2);
            linearLayoutLoginBox.addView(txtMycarLoginError2);

            // エラー時対応導線・入力ボタン
            String URL_fileImgGnote_inputButt = AppPreferences.getInstance(getContext()).getUrlCommon() +
                    "gnote/" + "input_button_input.png";
            Bitmap bitmapImageGnoteInputButton = DensityImageLoader.loadBitmap(new File(URL_fileImgGnote_inputButt).getAbsolutePath());
            if ( activity.getScrollY() != 1 ) {
                bitmapImageGnoteInputButton = CommonMethod.scaleBitmap(bitmapImageGnoteInputButton,
                        bitmapImageGnoteInputButton.getWidth() * activity.getScrollY(),
                        bitmapImageGnoteInputButton.getHeight() * activity.getScrollY());
            }
            ImageView imgViewGnoteInputButton = new ImageView(getActivity());
            imgViewGnoteInputButton.setImageBitmap(bitmapImageGnoteInputButton);
            LinearLayout.LayoutParams layoutParamsGnoteInputButton = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int)(activity.getZoomLevel() * 0.12));
            layoutParamsGnoteInputButton.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParamsGnoteInputButton.topMargin = unit * 12;
            imgViewGnoteInputButton.setLayoutParams(layoutParamsGnoteInputButton);
            imgViewGnoteInputButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends an empty tag and a null bundle; the activity handles request_ott_gnote
                    // itself.
                    activity.onAppEvent("","request_ott_gnote",null);
                }
            });
            linearLayoutLoginBox.addView(imgViewGnoteInputButton);
        } else {
            // 文言
            TextView infSecondText = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParamsMycarLoginInsText = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsMycarLoginInsText.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParamsMycarLoginInsText.topMargin = unit * 18;
            infSecondText.setLayoutParams(layoutParamsMycarLoginInsText);
            infSecondText.setTextColor(Color.rgb(57, 57, 57));
            infSecondText.setTextSize(12.0f * activity.getScrollY());
            infSecondText.setText(R.string.text_mycar_login_information_1);
            infSecondText.setGravity(Gravity.CENTER);
            linearLayoutLoginBox.addView(infSecondText);

            TextView infThirdText = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParamsMycarLoginInsText2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsMycarLoginInsText2.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParamsMycarLoginInsText2.topMargin = unit * 6;
            infThirdText.setLayoutParams(layoutParamsMycarLoginInsText2);
            infThirdText.setTextColor(Color.rgb(57, 57, 57));
            infThirdText.setTextSize(12.0f * activity.getScrollY());
            infThirdText.setText(R.string.text_mycar_login_information_2);
            infThirdText.setGravity(Gravity.CENTER);
            linearLayoutLoginBox.addView(infThirdText);

            TextView infSwfText = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParamsMycarLoginInsText3 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsMycarLoginInsText3.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParamsMycarLoginInsText3.topMargin = unit * 20;
            infSwfText.setLayoutParams(layoutParamsMycarLoginInsText3);
            infSwfText.setTextColor(Color.rgb(57, 57, 57));
            infSwfText.setTextSize(12.0f * activity.getScrollY());
            infSwfText.setText(R.string.text_mycar_login_information_3);
            infSwfText.setGravity(Gravity.CENTER);
            linearLayoutLoginBox.addView(infSwfText);
        }

        // The box is added to the outer layout only after all its children, and the two footnotes
        // follow below it.
        linearLayoutMycarLogin.addView(linearLayoutLoginBox);

        TextView beforeText = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsMycarLoginBeforeText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsMycarLoginBeforeText.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsMycarLoginBeforeText.topMargin = unit * 16;
        beforeText.setLayoutParams(layoutParamsMycarLoginBeforeText);
        beforeText.setTextColor(Color.rgb(57, 57, 57));
        beforeText.setTextSize(11.0f * activity.getScrollY());
        beforeText.setText(R.string.text_mycar_login_content_1);
        linearLayoutMycarLogin.addView(beforeText);

        TextView explanationText = new TextView(getActivity());
        LinearLayout.LayoutParams layoutParamsMycarLoginExpText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsMycarLoginExpText.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsMycarLoginExpText.topMargin = unit * 6;
        // A bottom margin of 120 units leaves scroll room under the last text.
        layoutParamsMycarLoginExpText.bottomMargin = unit * 120;
        explanationText.setLayoutParams(layoutParamsMycarLoginExpText);
        explanationText.setTextColor(Color.rgb(57, 57, 57));
        explanationText.setTextSize(11.0f * activity.getScrollY());
        explanationText.setText(R.string.text_mycar_login_content_2);
        linearLayoutMycarLogin.addView(explanationText);
    }

    /**
     * Only delegates to the superclass; onResume uses it to reach the view returned by
     * onCreateView.
     */
    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //  添付してあるAcyivityを取得
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // The loading dialog stays up until the delayed build posted by run finishes.
        activity.showLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初回作成時またはビュー未生成時　のみフラグメント生成
        if (savedInstanceState==null || rootView==null) {
            //  Fragmentを実体化
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_login, null);
            rootView.setBackgroundColor(Color.rgb(255, 255, 255));

            // Starts the delayed build only in the same branch that inflates a new root, so a
            // reused root is not filled twice.
            new Thread(this).start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing rootView also stops a build that is still pending, because the posted task
        // checks rootView before calling buildLoginForm.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Everything below needs the activity cached in onCreate.
        if (activity != null) {
            activity.clearPendingFlag();

            // Passes code 0 for the left side and 2 for the right to both the icon setter and the
            // click-listener setter.
            if (activity.fragmentV2 != null) {
                activity.fragmentV2.setLeftNavIcon(0);
                activity.fragmentV2.setLeftClickListener(0);
                activity.fragmentV2.setRightNavIcon(2);
                activity.fragmentV2.setRightClickListener(2);
            }

            final View fragmentView = getView();
            // The view must be focusable in touch mode and focused, or the key listener below gets
            // no key events. requireNonNull throws if there is no view.
            Objects.requireNonNull(fragmentView).setFocusableInTouchMode(true);
            fragmentView.requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning true for the back key consumes both its down and up events, so
                    // back does nothing while this view has focus.
                    if ( keyCode == KeyEvent.KEYCODE_BACK) {
                        // バックキー
                        return true;
                    }
                    return false;
                }
            });

            // Footer selection and visibility are refreshed only when the activity has a
            // mainFragment.
            if (activity.mainFragment != null) {
                activity.selectFooterItem("",null);
                activity.setFragmentVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Precondition: buildLoginForm has already run, since errorText is created there. The next
     * button calls this when the phone format check fails.
     */
    public void showError(){
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the worker thread started in onCreateView. The 700 ms sleep delays the build while
     * the loading dialog shows, and the UI work is posted to the main looper because views may
     * only be touched on the main thread.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(700);
            // 少し待ってからメインスレッドで画面を構築
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // rootView is null once onDestroy has run, so the form is not built into a
                    // destroyed fragment.
                    if (rootView != null) {
                        buildLoginForm();
                    }
                    activity.showLoadingDialog(false);
                    // The background task starts only when the activity and its fragmentV2 both
                    // exist.
                    if( activity != null && activity.fragmentV2 != null)
                        activity.startBackgroundTask(true);
                }
            });
        } catch(Exception e) {
            // An exception from sleep lands here before anything is posted, so in that case the
            // form is not built and the loading dialog is not hidden.
            e.printStackTrace();
        }
    }
}
