/*
 * Shows a startup screen where the user must tick two agreements before the agree button works.
 * onCreateView inflates the layout once and starts a thread. That thread only posts buildLayout
 * back to the main thread, which adds an illustration, the app name, an explanation, two link rows
 * and a disabled agree button. Each row owns a CheckToggle, and every toggle click calls this
 * fragment's invoke, which enables the button only while both toggles are checked. Pressing the
 * enabled button runs openMyShop, which records the tutorial as finished and asks actionListener
 * to open a web page. Images are read from files under getUrlCommon and scaled by the factor
 * rootActivity.getScrollY() returns whenever it isn't 1.
 */
package app.teltalor;

import app.model.NavigationTitleData;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * 起動チュートリアルフラグメント
 */
public class TeltaLorTutorialFragment extends AbstractCommonFragment implements Runnable, Callback {

    // View
    RelativeLayout rootView;

    // 利用規約と個人情報規約のチェックボックス
    CheckToggle termsCheck;
    /**
     * Assigned by addLinkRow for any index other than 1, as termsCheck is for index 1. invoke
     * reads both, so both must exist before any toggle is clicked; buildLayout creates them in one
     * main-thread pass, which leaves no gap for a click.
     */
    CheckToggle policyCheck;
    /**
     * Created unclickable in buildLayout; invoke uses its clickable flag as the record of whether
     * the enabled image is showing.
     */
    ImageButton agreeButton;

    // Activity
    RootActivityImpl rootActivity;
    /**
     * Every dp-to-pixel conversion here, including those inside CheckToggle, reads this, so it
     * must be set in onCreate before buildLayout runs.
     */
    DisplayMetrics displayMetrics;

    // AbstractCommonFragmentの開始処理
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passed as the sender name with every actionListener.onAction call from this fragment.
        fragmentTag = "TeltaLorTutorialFragment";

        // Activityの取得
        rootActivity = (RootActivityImpl) getActivity();
        // 戻るボタンを無効化する
        if (rootActivity != null) {
            // onActivityCreated reads this as the starting enabled state of the back callback.
            rootActivity.blockBackPress = true;
        }

        // ディスプレイ情報の取得
        displayMetrics = getActivity().getResources().getDisplayMetrics();

    }

    // Fragment破棄
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // レイアウトの作成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built and no layout
        // thread starts.
        if(container == null){
            return null;
        }

        // 生成済みの場合
        if(rootView != null) {

            // Viewの取得
            ViewGroup parent = (ViewGroup)rootView.getParent();
            // rootView is reused when the view is recreated; it must be detached from its old
            // parent first, because Android refuses to add a view that already has a parent.
            if(parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // XMLからViewを生成する
        if (rootView == null) {
            // Inflated only once per fragment instance; its children are added later by
            // buildLayout, so the screen is empty when this returns.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_teltalor_tutorial, null);
            rootView.setBackgroundColor(Color.rgb(255, 255, 255));

            // The thread does no work of its own beyond posting buildLayout, so the layout is
            // built on a later main-thread turn, after onCreateView has returned.
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootView;
    }

    // Fragment復帰時
    @Override
    public void onResume() {
        super.onResume();
        // Read into a local so the null check and the uses below see the same reference.
        RootActivityImpl rootActivity = this.rootActivity;
        if(rootActivity != null) {

            // 各種変数のクリア
            rootActivity.resumeFlag = false;
            // resumeFlag, the values cleared by resetValuesOnResume and callAttempts are reset on
            // every resume, not only the first.
            rootActivity.resetValuesOnResume();

            rootActivity.callAttempts = 0;

            // ナビゲーションの設定
            if(rootActivity.fragmentV2 != null) {

                // The left side uses code 3 and the right side code 4, for both the icon and the
                // click listener.
                rootActivity.fragmentV2.setLeftNavIcon(3);
                rootActivity.fragmentV2.setLeftClickListener(3);

                rootActivity.fragmentV2.setRightNavIcon(4);
                rootActivity.fragmentV2.setRightClickListener(4);
            }

            if(rootActivity.mainFragment != null) {
                // The main fragment is hidden while this screen is showing.
                rootActivity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    // FragmentStart処理
    @Override
    public void onStart() {
        super.onStart();
    }

    // FragmentStop処理
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // バック処理(戻れないようにさせる)
        rootActivity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(rootActivity.blockBackPress) {
            @Override
            public void handleOnBackPressed() {
            }
        });
    }

    // レイアウトビュー破棄
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // 非同期処理
    @Override
    public void run() {
        try {
            // メインスレッドで画面の作成
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    buildLayout();
                    // The loading dialog is hidden once the layout exists. The background task
                    // starts only when fragmentV2 is present.
                    rootActivity.showLoadingDialog(false);

                    if (rootActivity != null && rootActivity.fragmentV2 != null) {
                        rootActivity.startBackgroundTask(true);
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * A two-state check made of two frames: a solid frame holding the check icon (checked) and an
     * empty outline frame (unchecked). Only one is visible at a time, and checked mirrors which
     * one. After each flip, listener.invoke is called so the owner can react to the new state.
     */
    public class CheckToggle {
        FrameLayout solidFrame;
        FrameLayout outlineFrame;
        ImageView checkIcon;
        ViewGroup parent;
        Callback listener;
        Context context;

        /**
         * Starts false, so setup shows the outline frame first.
         */
        boolean checked = false;
        public CheckToggle(Context context,ViewGroup parent,Callback listener){
            this.context = context;
            this.parent = parent;
            this.listener = listener;
        }

        /**
         * Builds a 31dp square frame centred in the row, with the check icon inside it. The icon
         * gets 8dp side margins and 10dp top and bottom margins. Clicking this frame unchecks the
         * toggle.
         */
        public void addSolidFrame(ViewGroup parent,float leftMargin,float topMargin){
            float defaultMargin = 10;
            int smallChecked = 31;

            solidFrame = new FrameLayout(this.context);
            solidFrame.setBackgroundResource(R.drawable.shape_rounded_corners_3dp_solid);

            // マージンをピクセルに変換して、LayoutParamsにセット
            leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftMargin, displayMetrics);
            // Truncated to whole pixels; at density 2.625, 31dp is 81.375, which becomes 81px.
            smallChecked = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, smallChecked, displayMetrics);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(smallChecked, smallChecked);
            layoutParams.gravity = Gravity.CENTER;
            topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMargin, displayMetrics);
            solidFrame.setLayoutParams(layoutParams);

            Bitmap checkBitmap = DensityImageLoader.loadBitmap(
                    new File(AppPreferences.getInstance(getContext()).getUrlCommon() + "sanai_oil/startup_check.png").getAbsolutePath());
            // The icon is scaled by the same factor as the other images, e.g. a factor of 1.5
            // turns a 40x40 bitmap into 60x60.
            if (rootActivity.getScrollY() != 1f) {
                checkBitmap = CommonMethod.scaleBitmap(checkBitmap, checkBitmap.getWidth() * rootActivity.getScrollY(), checkBitmap.getHeight() * rootActivity.getScrollY());
            }

            checkIcon = new ImageView(getActivity());
            checkIcon.setImageBitmap(checkBitmap);
            // マージンをピクセルに変換して、LayoutParamsにセット
            defaultMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultMargin, displayMetrics);
            int halfDefaultMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            margin.gravity = Gravity.CENTER;
            margin.setMargins(halfDefaultMargin, (int) defaultMargin, halfDefaultMargin, (int) defaultMargin);
            checkIcon.setLayoutParams(margin);
            // The handler refers to outlineFrame, so it only works once addOutlineFrame has run.
            // setup guarantees this before either frame can be clicked.
            solidFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    solidFrame.setVisibility(View.GONE);
                    outlineFrame.setVisibility(View.VISIBLE);
                    checked = false;
                    // Called after checked changes, so invoke sees the new state.
                    listener.invoke();
                }
            });

            solidFrame.addView(checkIcon);
            // Added before the outline frame; since one of the two is always GONE, the visible one
            // takes the first slot in the row.
            parent.addView(solidFrame);
        }
        /**
         * Same 31dp size as the solid frame but with the outline background and no icon; clicking
         * it checks the toggle.
         */
        public void addOutlineFrame(ViewGroup parent,float leftMargin,float topMargin){
            int smallChecked = 31;
            outlineFrame = new FrameLayout(this.context);
            outlineFrame.setBackgroundResource(R.drawable.shape_rounded_corners_3dp);

            // マージンをピクセルに変換して、LayoutParamsにセット
            leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftMargin, displayMetrics);
            smallChecked = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, smallChecked, displayMetrics);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(smallChecked, smallChecked);
            layoutParams.gravity = Gravity.CENTER;
            topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMargin, displayMetrics);
            outlineFrame.setLayoutParams(layoutParams);
            outlineFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mirrors the solid frame's handler with the states swapped.
                    solidFrame.setVisibility(View.VISIBLE);
                    outlineFrame.setVisibility(View.GONE);
                    checked = true;
                    listener.invoke();
                }
            });
            parent.addView(outlineFrame);
        }
        /**
         * Both frames are created before visibility is set, because each click handler toggles the
         * other frame.
         */
        public void setup(){
            this.addSolidFrame(parent,0,0);
            this.addOutlineFrame(parent,0,0);
            if(checked){
                solidFrame.setVisibility(View.VISIBLE);
                outlineFrame.setVisibility(View.GONE);
            }else{
                solidFrame.setVisibility(View.GONE);
                outlineFrame.setVisibility(View.VISIBLE);
            }

        }
    }

    // チェックボックスとリンク付きの行を追加する
    private void addLinkRow(
        ViewGroup targetView,
        String labelTxt,
        String textTxt,
        final String url,
        float leftMargin,
        float topMargin,
        final int checkToggleIdx
    ){
        // Builds one horizontal row: the toggle, then an underlined blue label that opens url,
        // then plain dark text.
        final int len;
        SpannableString content;
        FragmentActivity activity = getActivity();

        // 配置するView
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // 左・下端からのマージン
        float defaultLeftMargin = leftMargin;
        float defaultTopMargin = topMargin;
        // マージンをピクセルに変換して、LayoutParamsにセット
        defaultLeftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultLeftMargin, displayMetrics);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP;
        // leftMargin is applied as a left margin, but topMargin becomes the bottom margin. With
        // buildLayout's 30 and 15 at density 2, that gives 60px left and 30px below.
        layoutParams.leftMargin = (int) defaultLeftMargin;
        defaultTopMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultTopMargin, displayMetrics);
        layoutParams.bottomMargin = (int) defaultTopMargin;
        linearLayout.setLayoutParams(layoutParams);

        CheckToggle checkToggle;
        // Index 1 stores the toggle as termsCheck; any other value stores it as policyCheck. Both
        // branches pass this fragment as the listener, so invoke hears every flip.
        if(checkToggleIdx == 1) {
            checkToggle = new CheckToggle(activity,linearLayout,this);
            termsCheck = checkToggle;
        }else{
            checkToggle = new CheckToggle(activity,linearLayout,this);
            policyCheck = checkToggle;
        }
        // setup adds the toggle frames to the row before the texts below, which puts the toggle
        // first.
        checkToggle.setup();

        // リンク先テキスト
        float defaultMargin = 10;
        defaultMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultMargin, displayMetrics);
        content = new SpannableString(labelTxt);
        len = labelTxt.length();
        // The underline spans the whole label. On an empty label, len is 0 and the span covers
        // nothing.
        content.setSpan(new UnderlineSpan(), 0, len, 0);
        TextView termsOfServiceTextView = new TextView(activity);
        termsOfServiceTextView.setText(labelTxt);
        termsOfServiceTextView.setTextSize(15);
        termsOfServiceTextView.setTextColor(Color.rgb(0x4D, 0x80, 0xFF));

        // ここでスパンを設定
        termsOfServiceTextView.setText(content);

        LinearLayout.LayoutParams margin3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        margin3.leftMargin = (int) defaultMargin;
        // defaultMargin is reused: it was 10dp for the label's left margin and is now 5dp for the
        // top margin of both texts.
        defaultMargin = 5;
        defaultMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultMargin, displayMetrics);
        margin3.topMargin = (int) defaultMargin;
        termsOfServiceTextView.setLayoutParams(margin3);
        termsOfServiceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String urlStr = url;
                Bundle data = new Bundle();
                // Tells the "move_web" handler to open this row's url, with REGIST set to true.
                data.putBoolean("REGIST", true);
                data.putString("MOVE_URL", urlStr);
                actionListener.onAction(fragmentTag, "move_web", data);
            }
        });
        linearLayout.addView(termsOfServiceTextView);

        // 要項内容Viewの追加
        TextView termsOfServiceTextTextView = new TextView(activity);
        termsOfServiceTextTextView.setText(textTxt);
        termsOfServiceTextTextView.setTextSize(15);
        termsOfServiceTextTextView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        LinearLayout.LayoutParams margin2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Uses the same 5dp top margin as the label, so both texts line up.
        margin2.topMargin = (int)defaultMargin;
        termsOfServiceTextTextView.setLayoutParams(margin2);

        linearLayout.addView(termsOfServiceTextTextView);

        // Viewの追加
        targetView.addView(linearLayout);

    }
    @Override
    public void invoke(){
        ImageButton imageButton;
        if(termsCheck.checked && policyCheck.checked){
            if(!agreeButton.isClickable()){
                imageButton = agreeButton;
                imageButton.setImageBitmap(loadScaledBitmap("sanai_oil/startup_agree_btn.png"));
                imageButton.setClickable(true);
            }
        }else{
            if(agreeButton.isClickable()){
                imageButton = agreeButton;
                imageButton.setImageBitmap(loadScaledBitmap("sanai_oil/startup_agree_btn_gray.png"));
                imageButton.setClickable(false);
            }
        }
    }
    /**
     * Loads the image under getUrlCommon and scales it by the getScrollY factor when that isn't 1,
     * e.g. 200x60 at factor 1.5 becomes 300x90.
     */
    private Bitmap loadScaledBitmap(String path) {
        Bitmap b = DensityImageLoader.loadBitmap(
                new File(AppPreferences.getInstance(rootActivity.getApplicationContext()).getUrlCommon() + path).getAbsolutePath());
        if (rootActivity.getScrollY() != 1f) {
            b = CommonMethod.scaleBitmap(b, b.getWidth() * rootActivity.getScrollY(), b.getHeight() * rootActivity.getScrollY());
        }
        return b;
    }
    // レイアウトの作成
    private void buildLayout() {

        // base
        LinearLayout registrationView = (LinearLayout)rootView.findViewById(R.id.registrationView);

        // 変数の宣言
        Bitmap bgBitmap;
        // Order of addView calls sets the vertical order: illustration, app name, explanation,
        // terms row, privacy row, agree button.
        float defaultMargin = 30;


        // 画像
        defaultMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                defaultMargin, displayMetrics);
        bgBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext())
                .getUrlCommon() + "sanai_oil/startup_illust.png").getAbsolutePath());
        if (rootActivity.getScrollY() != 1f) {
            bgBitmap = CommonMethod.scaleBitmap(bgBitmap, bgBitmap.getWidth() * rootActivity.getScrollY(), bgBitmap.getHeight() * rootActivity.getScrollY());
        }
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bgBitmap);
        LinearLayout.LayoutParams margin1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        margin1.topMargin = (int) defaultMargin;
        margin1.bottomMargin = (int) defaultMargin;
        // The illustration spans the full width, with 30dp above and below.
        imageView.setLayoutParams(margin1);
        registrationView.addView(imageView);


        // App名
        String appName = getActivity().getResources().getString(R.string.teltalor_app_name);
        TextView appNameLabel = new TextView(getActivity());
        appNameLabel.setTextColor(Color.rgb(0x4D, 0x80, 0xFF));
        appNameLabel.setTextSize(22);
        appNameLabel.setTypeface(null, Typeface.BOLD);
        appNameLabel.setText(appName);
        LinearLayout.LayoutParams labelMargin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelMargin.gravity = Gravity.CENTER_HORIZONTAL;
        appNameLabel.setLayoutParams(labelMargin);
        registrationView.addView(appNameLabel);


        // アプリ説明文
        String explainText = getActivity().getResources().getString(R.string.teltalor_app_explain);
        TextView explainTextView = new TextView(getActivity());
        explainTextView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        explainTextView.setTextSize(13);
        explainTextView.setText(explainText);
        // Adds 1 pixel of extra spacing and multiplies line height by 1.2.
        explainTextView.setLineSpacing(1,(float)1.2);
        float defaultTopMargin = 16;
        float defaultBottomMargin = 26;
        float defaultMargin2 = 20;
        // This 20dp side margin is shared by the explanation and the agree button, so their edges
        // line up.
        defaultMargin2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultMargin2, displayMetrics);
        LinearLayout.LayoutParams explainTextMargin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        explainTextMargin.gravity = Gravity.CENTER_HORIZONTAL;
        defaultTopMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultTopMargin, displayMetrics);
        defaultBottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultBottomMargin, displayMetrics);
        explainTextMargin.topMargin = (int) defaultTopMargin;
        explainTextMargin.bottomMargin = (int) defaultBottomMargin;
        explainTextMargin.leftMargin = (int) defaultMargin2;
        explainTextMargin.rightMargin = (int) defaultMargin2;
        explainTextView.setLayoutParams(explainTextMargin);
        registrationView.addView(explainTextView);

        // チェックボックス(利用規約)
        String termsOfServiceLabel = getActivity().getResources().getString(R.string.teltalor_terms_link);
        String termsOfServiceText = getActivity().getResources().getString(R.string.teltalor_terms);
        // The terms URL is the base URL joined with a path, while the privacy URL below is taken
        // whole from its resource.
        String termsLink= CommonMethod.concat(rootActivity.getString(R.string.teltalor_web_base_url), rootActivity.getString(R.string.teltalor_url_terms));
        addLinkRow(registrationView, termsOfServiceLabel, termsOfServiceText, termsLink, 30, 15,1);

        // チェックボックス(個人情報)
        String privacyLabel = getActivity().getResources().getString(R.string.teltalor_policy_link);
        String privacyText = getActivity().getResources().getString(R.string.teltalor_policy);
        String privacyLink = getActivity().getResources().getString(R.string.teltalor_url_privacy);
        // Index 2 makes this row set policyCheck. Its 26dp bottom margin, against 15dp for the
        // terms row, leaves extra space before the button.
        addLinkRow(registrationView, privacyLabel, privacyText, privacyLink, 30, 26,2);

        // チェックボタンがあってチェックされたら有効化されるボタン。
        Bitmap agreeButtonBitmap;
        agreeButtonBitmap = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(rootActivity.getApplicationContext())
                .getUrlCommon() + "sanai_oil/startup_agree_btn_gray.png").getAbsolutePath());
        if (rootActivity.getScrollY() != 1f) {
            agreeButtonBitmap = CommonMethod.scaleBitmap(agreeButtonBitmap, agreeButtonBitmap.getWidth() * rootActivity.getScrollY(), agreeButtonBitmap.getHeight() * rootActivity.getScrollY());
        }
        agreeButton = new ImageButton(getActivity());
        agreeButton.setImageBitmap(agreeButtonBitmap);
        // Removing the background leaves only the bitmap visible.
        agreeButton.setBackground(null);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyShop();
            }
        });
        LinearLayout.LayoutParams margin2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        margin2.leftMargin = (int) defaultMargin2;
        margin2.rightMargin = (int) defaultMargin2;
        agreeButton.setLayoutParams(margin2);
        // Must follow setOnClickListener, because Android makes a view clickable when a click
        // listener is set; this restores the disabled start state that invoke relies on.
        agreeButton.setClickable(false);
        registrationView.addView(agreeButton);
    }

    private void openMyShop() {
        // Stores "1" as the tutorial-finished value for this appId before leaving the screen, then
        // clears the navigation message.
        AppPreferences.getInstance(rootActivity.getApplicationContext()).setFuelTutorialEnd(rootActivity.appId,"1");
        rootActivity.fragmentV2.clearMessage();

        String pass = CommonMethod.concat(
                rootActivity.getString(R.string.teltalor_web_base_url),
                rootActivity.getString(R.string.teltalor_url_myshop)
        );

        String urlStr = pass;
        Bundle data = new Bundle();
        // Asks the web screen to drop the left and right navigation, take over the back key, and
        // show a title styled by NavigationTitleData.
        data.putBoolean("IS_REMOVE_NAVIGATION_LR", true);
        data.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
        data.putString("MOVE_URL", urlStr);
        data.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
        // The 18-point title size is scaled by the same factor as the images and truncated, e.g.
        // factor 1.5 gives 27 and 1.3 gives 23.
        int titleFontSize = (int)(18 * rootActivity.getScrollY());
        String titleText = rootActivity.getString(R.string.teltalor_myshop_register_title_text);
        NavigationTitleData titleData = new NavigationTitleData(titleText,titleFontSize,Color.rgb(0x4D, 0x80, 0xFF),true);
        data.putSerializable("NAVIGATION_TITLE_DATA", titleData);
        actionListener.onAction(fragmentTag, "move_web", data);
    }

}
