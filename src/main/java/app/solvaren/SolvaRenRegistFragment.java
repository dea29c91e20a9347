/*
 * Shows a card screen in one of two modes, chosen by the REGISTRATION flag read from the fragment
 * arguments in onCreate. onCreateView inflates the layout once and starts a background thread
 * whose run posts form building to the main thread. The registration form shows a title, an
 * explanation and a button that only notifies the host. The inquiry form adds card number and PIN
 * boxes, and its button sends an "inquiry_balance" request. activateCard sends an "activation"
 * request through the same apiClient, so one listener handles both responses: it shows an error
 * dialog, navigates, or notifies the host.
 */
package app.solvaren;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import app.api.SolvaRenAccessor;
import app.ui.RegistrationBox;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class SolvaRenRegistFragment extends AbstractCommonFragment implements Runnable, SolvaRenAccessor.ResultListener {
    /**
     * Host activity, cast in onCreate; it supplies the loading dialog, alerts, display scale and
     * navigation state used throughout.
     */
    RootActivityImpl activity = null;
    /**
     * Screen metrics taken in onCreate and used for every dp-to-pixel margin conversion below.
     */
    DisplayMetrics metrics = null;
    /**
     * Kept across onCreateView calls, so the form is built only the first time a view is
     * requested.
     */
    FrameLayout rootView;
    //true:新規登録   false:次の画面へ
    boolean registration = false;

    //true:完了後に詳細画面へ   false:完了後にホームへ
    boolean install = false;
    //カード番号入力用のEditText
    RegistrationBox cardNumberBox;
    //PIN入力用のEditText
    RegistrationBox pinBox;
    //ボタン
    ImageButton registerButton;

    /**
     * Created in setUpAndShowForm, so activateCard and the inquiry button both depend on the form
     * having been built first. Its single listener receives the responses to both request kinds.
     */
    SolvaRenAccessor apiClient;

    @Override
    public void run() {
        // Runs on the thread started from onCreateView and only posts work to the main looper,
        // because the views must be built on the UI thread. The loading dialog is hidden after the
        // form exists.
        try {
            //ハンドラを生成する
            Handler handler = new Handler(Looper.getMainLooper());
            //生成したハンドラ経由で画面を生成する
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setUpAndShowForm();
                    activity.showLoadingDialog(false);
                }
            });

        } catch (Exception e) {

        }
    }
    /**
     * Creates the API client and its result listener, then builds the form matching the
     * registration flag; both build methods assign registerButton, which the listener re-enables.
     */
    private void setUpAndShowForm() {
        apiClient = new SolvaRenAccessor(getActivity());
        apiClient.setResultListener(new SolvaRenAccessor.ResultListener() {
            @Override
            public void onResult(String body){
                try {
                    // The dialog is hidden and the button re-enabled before parsing, so a
                    // malformed body that is swallowed below still leaves the screen usable.
                    activity.showLoadingDialog(false);
                    registerButton.setClickable(true);
                    // The response body is expected to be wrapped in one extra character on each
                    // side, so the first and last characters are dropped before JSON parsing; a
                    // body shorter than two characters throws StringIndexOutOfBoundsException,
                    // which is caught together with JSONException below.
                    String rs_body = body.substring(1,body.length()-1);
                    JSONObject jsonObject = new JSONObject(rs_body);
                    // JSONObject.isNull is true for a missing key as well as a JSON null, so the
                    // error dialog appears only when "error" holds a real value.
                    if(!jsonObject.isNull("error")) {
                        String title_dialog = getActivity().getString(R.string.dialog_error_title);
                        String msg_dialog = getActivity().getString(R.string.future_pay_regist_user_error);
                        String okButtonTitle = getActivity().getString(R.string.dialog_button_close);
                        // In registration mode the title and message switch to the server-error
                        // texts, while the close-button text stays the same.
                        if(registration) {
                            title_dialog = getResources().getString(R.string.dialog_server_error_title);
                            msg_dialog = getResources().getString(R.string.future_pay_regist_server_error);
                        }
                        activity.showAlertWithOk(title_dialog,msg_dialog,okButtonTitle);
                        return;
                    }
                    if(registration){
                        // Navigation is posted to the main looper so it runs on the UI thread,
                        // whichever thread delivered the response.
                        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                        // install false leads to "move_home"; install true leads to
                        // "move_solvaren_detail".
                        if(!install) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    fragmentNavigator.navigateTo(fragmentTag,"move_home",null);
                                }
                            });
                        }else{
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    fragmentNavigator.navigateTo(fragmentTag,"move_solvaren_detail",null);
                                }
                            });
                        }
                    }else{
                        // In inquiry mode a successful response is handed to the host as an
                        // action; this fragment does no navigation of its own here.
                        notifyAction(fragmentTag,"solvaren_regist_number",null);
                    }
                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    // ignore
                }

            }
        });

        // The flag comes from the arguments read in onCreate; a missing key keeps the default
        // false, which gives the inquiry form.
        if(registration){
            buildRegistrationForm();
        }else{
            buildInquiryForm();
        }
    }
    /**
     * Fills the title image and explanation views already present in the inflated layout, then
     * appends a newly created image button to the end of that layout.
     */
    private void buildRegistrationForm(){
        LinearLayout layout = rootView.findViewById(R.id.fragment_solvaren_regist);

        //画面ベースアップの為タイトル画像をスケールする
        String imgTitleFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry_title.png").getAbsolutePath();
        // The path is the common base location plus a fixed relative name. A scale other than 1.0
        // resizes the bitmap: at scale 1.5, a 200x60 bitmap becomes 300x90.
        Bitmap imgTitle = DensityImageLoader.loadBitmap(imgTitleFile);
        //スケール指定がある場合
        if(activity.getDisplayScale() != 1.0f){
            imgTitle = CommonMethod.scaleBitmap(imgTitle,
                    imgTitle.getWidth() * activity.getDisplayScale(), imgTitle.getHeight() * activity.getDisplayScale());
        }

        //タイトル画像をセット
        ImageView imageTitle = layout.findViewById(R.id.titleView);
        imageTitle.setBackground(null);
        imageTitle.setImageBitmap(imgTitle);
        imageTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //説明文文字間隔： ０．０２
        float letterSpacing = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, 0.02f, metrics);
        //説明文行間
        float lineSpacing = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, 1.1f, metrics);

        //表示される説明文
        String display_explain = getResources().getString(R.string.future_pay_regist_card_explain);
        //説明文を変更する
        TextView textView = layout.findViewById(R.id.explainView);
        textView.setTextColor(Color.rgb(95, 95, 95));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTypeface(null, Typeface.BOLD);
        // applyDimension with COMPLEX_UNIT_PX returns its input unchanged, so the letter spacing
        // is 0.02 em whatever the screen density.
        textView.setLetterSpacing(letterSpacing);
        // No extra spacing is added and the line height is multiplied by 1.1, the other value that
        // passes through unchanged.
        textView.setLineSpacing(0,lineSpacing);
        textView.setTextColor(Color.rgb(95,95,95));
        //スケールが設定されている場合
        textView.setTextSize(activity.getDisplayScale() * 14.0f);
        textView.setText(display_explain);
        //スケールが設定されている場合
        int marginTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30f,metrics) * activity.getDisplayScale());
        int marginLeft = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10f,metrics) * activity.getDisplayScale());
        int marginRight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10f,metrics) * activity.getDisplayScale());
        LinearLayout.LayoutParams paramText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        paramText.topMargin = marginTop;
        paramText.leftMargin = marginLeft;
        paramText.rightMargin = marginRight;
        textView.setLayoutParams(paramText);

        // A new button is created on each build, replacing the reference the result listener
        // re-enables.
        registerButton = new ImageButton(getActivity());
        registerButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        //登録ボタン画像パス
        String imgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry-btn_register.png").getAbsolutePath();
        Bitmap imgRegister = DensityImageLoader.loadBitmap(imgFile);

        //画面ベースアップの為、ボタン画像をスケールする
        if(activity.getDisplayScale() != 1.0f){
            imgRegister = CommonMethod.scaleBitmap(imgRegister,
                    imgRegister.getWidth() * activity.getDisplayScale(), imgRegister.getHeight() * activity.getDisplayScale());
        }

        //ボタン画像をセット
        registerButton.setImageBitmap(imgRegister);
        registerButton.setBackground(null);
        //ボタンにリスナーをセットする
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button sends no request itself; it only reports "solvaren_activate" to the
                // host under this fragment's tag.
                notifyAction(fragmentTag,"solvaren_activate",null);
            }
        });
        //スケールが設定されている場合、ボタンのマージンを変更する
        int marginTopBtn = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30f,metrics) * activity.getDisplayScale());
        int marginBottom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30f,metrics) * activity.getDisplayScale());

        // Wrap-content size with horizontal centring; the top and bottom margins are 30dp each
        // after scaling.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        //中央寄せ
        param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        param.topMargin = marginTopBtn;
        param.leftMargin = 0;
        param.bottomMargin = marginBottom;

        //パラメータをセット
        registerButton.setLayoutParams(param);

        //End Button Settings
        layout.addView(registerButton);
    }
    /**
     * Builds the balance-inquiry form from top to bottom: title, explanation, card label, card
     * box, PIN label, PIN box and button. The order of addView calls sets the on-screen order.
     */
    private void buildInquiryForm(){
        //will inflate views into this layout
        LinearLayout layout = rootView.findViewById(R.id.fragment_solvaren_regist);
        //画面ベースアップの為タイトル画像をスケールする
        String imgTitleFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry_title.png").getAbsolutePath();
        Bitmap imgTitle = DensityImageLoader.loadBitmap(imgTitleFile);
        //スケール指定がある場合
        if(activity.getDisplayScale() != 1.0f){
            imgTitle = CommonMethod.scaleBitmap(imgTitle,
                    imgTitle.getWidth() * activity.getDisplayScale(), imgTitle.getHeight() * activity.getDisplayScale());
        }

        //タイトル画像をセット
        ImageView imageTitle = layout.findViewById(R.id.titleView);
        imageTitle.setBackground(null);
        imageTitle.setImageBitmap(imgTitle);
        imageTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        //説明文文字間隔： ０．０２
        float letterSpacing = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, 0.02f, metrics);
        //説明文行間
        float lineSpacing = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, 1.1f, metrics);

        //説明文内容
        String display_explain = getResources().getString(R.string.future_pay_regist_explain);
        // Compared with the registration form, the text here is smaller (12 instead of 14 before
        // scaling) and its top margin is 15dp instead of 30dp.
        TextView textView = layout.findViewById(R.id.explainView);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setLetterSpacing(letterSpacing);
        textView.setLineSpacing(0,lineSpacing);
        textView.setTextColor(Color.rgb(95,95,95));

        //スケールが設定されている場合
        textView.setTextSize(activity.getDisplayScale() * 12.0f);
        textView.setText(display_explain);
        //スケールが設定されている場合
        int marginTop = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15f,metrics) * activity.getDisplayScale());
        int marginLeft = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10f,metrics) * activity.getDisplayScale());
        int marginRight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10f,metrics) * activity.getDisplayScale());

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        //画面ベースアップの為、変更する
        param.topMargin = marginTop;
        param.leftMargin = marginLeft;
        param.rightMargin = marginRight;
        textView.setLayoutParams(param);

        //カード番号EditTextを作成
        String cardInquiryTag = getResources().getString(R.string.future_pay_regist_card_tag);
        //タグ作成
        TextView cardTagText = new TextView(getContext());
        cardTagText.setTypeface(null, Typeface.BOLD);
        cardTagText.setTextColor(Color.rgb(63, 63, 63));
        //スケールを設定する
        cardTagText.setTextSize(activity.getDisplayScale() * 14.0f);
        //表示ステキストをセットする
        cardTagText.setText(cardInquiryTag);
        //マージンを設定する
        int margin_top = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics) * activity.getDisplayScale());
        int margin_left = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics) * activity.getDisplayScale());
        int margin_right = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics) * activity.getDisplayScale());
        int margin_bottom = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics) * activity.getDisplayScale());
        LinearLayout.LayoutParams paramTag = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramTag.topMargin = margin_top;
        paramTag.leftMargin = margin_left;
        paramTag.bottomMargin = margin_bottom;
        cardTagText.setLayoutParams(paramTag);
        //タグ作成終了
        layout.addView(cardTagText);

        // cardNumberBox is assigned only in this form, so getCardNumberParam and saveCardNumber
        // find it null in registration mode.
        cardNumberBox = new RegistrationBox(getActivity());
        cardNumberBox.buildEditBox("", "");
        //スケール指定がある場合
        cardNumberBox.getEditBox().setTextSize(activity.getDisplayScale() * 30.0f);
        //number keyboard
        cardNumberBox.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        // Both boxes accept digits only, use scaled 30-unit text and share the same bordered
        // background.
        cardNumberBox.setBackgroundResource(R.drawable.solvaren_box_border);

        // FrameLayout parameters are given to the inner edit box so that it fills the width of its
        // box.
        FrameLayout.LayoutParams param_ = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        cardNumberBox.getEditBox().setLayoutParams(param_);

        layout.addView(cardNumberBox);
        String pinInquiryTag = getResources().getString(R.string.future_pay_regist_pin_tag);
        //Insert Tag for PIN
        TextView pinTagText = new TextView(getContext());
        pinTagText.setTypeface(null, Typeface.BOLD);
        pinTagText.setTextColor(Color.rgb(63, 63, 63));
        // set text size
        pinTagText.setTextSize(activity.getDisplayScale() * 14.0f);
        pinTagText.setText(pinInquiryTag);

        int margin_top_pin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics) * activity.getDisplayScale());
        // Recomputed with the same 5dp value, so the PIN label's spacing matches the card label's.
        margin_bottom = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, metrics) * activity.getDisplayScale());
        LinearLayout.LayoutParams paramTag_ = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramTag_.topMargin = margin_top_pin;
        paramTag_.leftMargin = margin_left;
        paramTag_.bottomMargin = margin_bottom;
        pinTagText.setLayoutParams(paramTag_);

        layout.addView(pinTagText);

        pinBox = new RegistrationBox(getActivity());
        pinBox.buildEditBox("", "");
        //スケール指定がある場合
        pinBox.getEditBox().setTextSize(activity.getDisplayScale() * 30.0f);
        //number keyboard
        pinBox.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        pinBox.setBackgroundResource(R.drawable.solvaren_box_border);

        layout.addView(pinBox);
        //Start Button Settings
        registerButton = new ImageButton(getActivity());
        registerButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        //登録ボタン画像パス
        String imgFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "orix/entry-btn_register.png").getAbsolutePath();
        Bitmap imgRegister = DensityImageLoader.loadBitmap(imgFile);

        //画面ベースアップの為、ボタン画像をスケールする
        if(activity.getDisplayScale() != 1.0f){
            imgRegister = CommonMethod.scaleBitmap(imgRegister,
                    imgRegister.getWidth() * activity.getDisplayScale(), imgRegister.getHeight() * activity.getDisplayScale());
        }

        //ボタン画像をセット
        registerButton.setImageBitmap(imgRegister);
        registerButton.setBackground(null);
        //ボタンにリスナーをセットする	
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled and the loading dialog shown before sending, and the
                // result listener undoes both when a response arrives.
                registerButton.setClickable(false);
                activity.showLoadingDialog(true);

                //残高照会の場合
                JSONObject param = new JSONObject();
                try{
                    // Empty fields are left out instead of being sent blank: card text "1234" with
                    // an empty PIN gives {"Path":"inquiry_balance","card_no":"1234"}.
                    param.put("Path","inquiry_balance");
                    String text = CommonMethod.getTextSafe(cardNumberBox.getEditBox());
                    if(text != null && !text.equals("")) {
                        param.put("card_no", text);
                    }
                    text = CommonMethod.getTextSafe(pinBox.getEditBox());
                    if(text != null && !text.equals("")) {
                        param.put("pin_code", text);
                    }
                    // The response goes to the listener set up in setUpAndShowForm, which takes
                    // the inquiry branch because registration is false.
                    apiClient.submitRequest(getActivity(),param);
                }catch(JSONException e){
                    // skip
                }
            }
        });
        //スケールが設定されている場合、ボタンのマージンを変更する
        int margin_top_btn = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, metrics) * activity.getDisplayScale());
        int marginBottom = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, metrics) * activity.getDisplayScale());

        // Same centred, wrap-content placement and 30dp scaled margins as the registration form's
        // button.
        LinearLayout.LayoutParams paramBtn_ = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //中央寄せ
        paramBtn_.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        paramBtn_.topMargin = margin_top_btn;
        paramBtn_.leftMargin = 0;
        paramBtn_.bottomMargin = marginBottom;

        //パラメータをセット
        registerButton.setLayoutParams(paramBtn_);

        layout.addView(registerButton);
    }
    /**
     * Returns an empty string when the box does not exist (registration mode) or is empty.
     * Otherwise it returns a query-string fragment that starts with "&" and ends in the entered
     * text, e.g. "...=5678", ready to be appended to a URL.
     */
    public String getCardNumberParam() {
        String cardNumber = "";
        if(cardNumberBox != null){
            String text = CommonMethod.getTextSafe(cardNumberBox.getEditBox());
            if(text != null && !text.equals("")) {
                cardNumber = "&orix_future_pay_card_number="+text;
            }
        }
        return cardNumber;
    }
    /**
     * Reads the card number from the shared static user info rather than from the screen, so
     * saveCardNumber or other code must have stored it. Account type and amount are sent as the
     * string "0", and the response reaches the registration branch of the listener.
     */
    public void activateCard() {
        activity.showLoadingDialog(true);
        registerButton.setClickable(false);

        JSONObject param = new JSONObject();
        try {
            param.put("Path", "activation");
            param.put("card_no", RootActivityImpl.userInfo.getCardNumber());
            param.put("account_type", "0");
            param.put("amount", "0");
            apiClient.submitRequest(getActivity(), param);
        }catch(JSONException e){
            // skip
        }
    }
    /**
     * Copies non-empty card text into the shared user info; with no box or empty text the stored
     * number is left unchanged.
     */
    public void saveCardNumber() {
        if(cardNumberBox != null) {
            String text = CommonMethod.getTextSafe(cardNumberBox.getEditBox());
            if (text != null && !text.equals("")) {
                RootActivityImpl.userInfo.setCardNumber(text);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tag identifies this fragment in every navigateTo and notifyAction call.
        fragmentTag = "SolvaRenRegistFragment";
        //RootActivityImpl取得
        activity = (RootActivityImpl) getActivity();
        metrics = getActivity().getResources().getDisplayMetrics();

        //引数からフラグを受け取る
        Bundle bundle = getArguments() ;
        // Arguments must have been set before creation; each flag is read only when its key is
        // present and otherwise keeps its false default.
        if (bundle.containsKey("REGISTRATION")) {
            //条件有の場合は内容を取得する
            registration = bundle.getBoolean("REGISTRATION");
        }
        if (bundle.containsKey("INSTALL")) {
            //条件有の場合は内容を取得する
            install = bundle.getBoolean("INSTALL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a container no view is created, and the form-building thread is not started.
        if(container == null)
        {
            return null;
        }

        // 表示済みのビューが存在する場合は使いまわす
        if(rootView != null) {
            // A view can have only one parent, so the retained view is detached from its old
            // parent before being returned for reattachment.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);

            return rootView;
        }

        // When no view is retained, including on restore from saved state, the layout is
        // inflated and the form is built.
        if(rootView == null) {
            //共通レイアウトを表示する(空表示)
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_solvaren_regist, null);
            // The form content is added later by the thread started next, so the view is returned
            // empty and filled once the posted build runs.
            rootView.setBackgroundColor(Color.rgb(242,240,235));

            //別スレッドから画面生成を開始する
            new Thread(this).start();

        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Besides the normal teardown, the shared static batch-install flag is reset whenever this
        // fragment is destroyed.
        super.onDestroy();
        //バッチ処理フラグをクリア
        RootActivityImpl.batchInstallMode = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume resets the host's cancel flag, pending flag and call-attempt counter, so
        // state left by earlier screens does not carry into this one.
        if(activity!=null) {
            activity.isInstallCancelled = false;

            activity.clearPendingFlag();
            activity.callAttempts = 0;

            // The left and right navigation items are set to fixed modes, both icon and click
            // handler, only when that host fragment exists.
            if(activity.fragmentV2 != null){
                //左のナビメニューを設定する
                activity.fragmentV2.setLeftNavIcon(1);
                activity.fragmentV2.setLeftClickListener(1);

                //右のナビメニューを設定する
                activity.fragmentV2.setRightNavIcon(4);
                activity.fragmentV2.setRightClickListener(4);
            }
            // When a main fragment exists, it is hidden while this screen is shown.
            if(activity.mainFragment != null){
                activity.setFragmentVisible(false);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Responses are delivered to the anonymous listener registered in setUpAndShowForm, not to
     * this fragment, so this implementation has nothing to do.
     */
    @Override
    public void onResult(String jsonString) {
    }

}
