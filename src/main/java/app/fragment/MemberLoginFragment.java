/*
 * Builds and runs a member login screen. The input fields, images and notices change according to
 * flags held on the host activity. Creation shows the host's loading dialog and starts a worker
 * thread. After a short pause that thread posts buildLoginLayout to the main looper, and the
 * dialog is hidden there. buildLoginLayout stacks views inside FrameLayouts, so each vertical
 * position is a topMargin taken as a fraction of the host's getZoomLevel value, and every bitmap
 * is rescaled by the getScrollY factor. The login button checks the two fields and the stored
 * tokens, then shows an error or navigates on with the entered values in a Bundle.
 */
package app.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import app.api.PalletImageCallbacks;
import app.util.AppPreferences;
import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Runs itself as the worker-thread body; run() only delays and then hands layout building to the
 * main thread. As an image listener it gets callbacks from loginRequester, and onImageLoaded
 * ignores them.
 */
public class MemberLoginFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener, Runnable {
    Resources resources;

    /**
     * Holds a token looked up from AppPreferences, where an empty string means none was found.
     * buildLoginLayout fills it from the registered numbers, and a non-empty value locks the name
     * field. The button handler refills it for the typed number, and a non-empty result blocks
     * navigation with the duplicate-member error.
     */
    public String memberNumber = "";

    public RootActivityImpl activity;

    public RelativeLayout rootLayout;

    /**
     * Created in onCreateView with this fragment as its listener, and released and cleared in
     * onDestroy.
     */
    public PalletImageCallbacks loginRequester;

    ImageView logoView;

    /**
     * Read from the ICON_MENU argument. onResume uses it to pick left navigation icon and listener
     * 0 when true, or 1 when false.
     */
    boolean iconMenu = false;

    /**
     * Read from the IS_MY_BIKE_LOGIN argument. The layout branches read activity.isMyBikeLogin
     * instead; this field only goes into the navigation bundle, in the isMyBikeLogin branch of the
     * button handler.
     */
    boolean isMyBikeLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets tag, which the button handler later passes to navigator.navigate as the source
        // screen. Both argument flags default to false when no arguments Bundle was supplied.
        super.onCreate(savedInstanceState);
        tag = "MemberLoginFragment";
        this.activity = (RootActivityImpl) this.getActivity();
        resources = this.getActivity().getResources();
        Bundle bundle = this.getArguments();
        if(bundle != null){
            this.iconMenu = bundle.getBoolean("ICON_MENU",false);
            this.isMyBikeLogin = bundle.getBoolean("IS_MY_BIKE_LOGIN",false);
        }
        // Shows the loading dialog as soon as the fragment is created. run() is the only place in
        // this class that hides it, and it does so after the layout is built, or once the screen
        // has been left before that.
        this.activity.showLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, requester setup and the worker thread all happen in this block, so a
        // recreated fragment that still holds rootLayout starts no second build.
        if(savedInstanceState == null || this.rootLayout == null) {
            // Inflated with a null parent, so the root's layout attributes are not resolved
            // against a container here.
            this.rootLayout = (RelativeLayout) (getActivity().getLayoutInflater().inflate(R.layout.fragment_zuttoride_member_login, null));
            this.rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));
            this.loginRequester = new PalletImageCallbacks(getActivity());
            this.loginRequester.setListener(this);
            // A worker thread is started on a fresh create or when no layout is held yet.
            // Otherwise rootLayout is not inflated here, and the method returns whatever the field
            // already holds.
            new Thread(this).start();
        }
        return rootLayout;
    }

    /**
     * Empty on purpose in effect: nothing on this screen is drawn from loaded images.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String url) {
    }

    @Override
    public void onDestroy() {
        // Tearing down and nulling rootLayout and activity is what the posted runnable in run()
        // checks. If destruction comes within the 700 ms delay, the build is skipped and only the
        // dialog is hidden.
        if(this.rootLayout != null){
            this.rootLayout.setBackground(null);
            this.rootLayout.removeAllViews();
            this.rootLayout = null;
        }
        this.activity = null;
        this.resources = null;
        if(this.loginRequester != null){
            this.loginRequester.release();
            this.loginRequester = null;
        }
        if( this.logoView != null ){
            this.logoView.setImageDrawable(null);
            this.logoView.setBackground(null);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen. It reapplies the navigation bar state, because other
        // screens may have changed the shared fragmentV2 icons. The right icon and listener are
        // always slot 2, and the left depends on iconMenu.
        super.onResume();
        if (activity != null) {
            activity.clearPendingFlag();
            if (activity.fragmentV2 != null) {
                if (iconMenu) {
                    activity.fragmentV2.setLeftNavIcon(0);
                    activity.fragmentV2.setLeftClickListener(0);
                } else {
                    activity.fragmentV2.setLeftNavIcon(1);
                    activity.fragmentV2.setLeftClickListener(1);
                }

                activity.fragmentV2.setRightNavIcon(2);
                activity.fragmentV2.setRightClickListener(2);
            }
            // The fragment is made visible only when the host has a mainFragment; otherwise
            // visibility is left as it is.
            if (activity.mainFragment != null) {
                activity.setFragmentVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        // onDestroy clears activity, so the host is kept here to hide the dialog if the screen is
        // left first.
        final RootActivityImpl host = activity;
        try {
            // Delays the build by 700 ms on the worker thread. The dialog shown in onCreate stays
            // up for at least that long.
            Thread.sleep(700);
            // Views may only be changed on the main thread, so the build goes through a Handler on
            // the main Looper rather than running on this worker thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Both fields are nulled in onDestroy, so either one being null means the
                    // screen is gone. The dialog is then hidden through the captured host, and no
                    // views are built.
                    if (activity == null || rootLayout == null) {
                        host.showLoadingDialog(false);
                        return;
                    }
                    buildLoginLayout();
                    // activity was checked above, so it is still set when the dialog is hidden.
                    activity.showLoadingDialog(false);

                    // Starts the host's background task only when a navigation fragment exists and
                    // the host reports no cached tab. The task is started after the layout and the
                    // dialog are done.
                    if (activity != null && activity.fragmentV2 != null && !activity.hasCachedTab) {
                        activity.startBackgroundTask(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run on the main thread after rootLayout is inflated, because it looks up scrollView1
     * and zuttoride_login_frame inside it. It adds the header image straight to content, builds
     * framebody with the title, notice, input box and notice box, and attaches framebody last.
     */
    public void buildLoginLayout(){
        this.activity.getLastTouchX();
        this.activity.getScrollY();

        ScrollView mScrollView = rootLayout.findViewById(R.id.scrollView1);
        LinearLayout content = mScrollView.findViewById(R.id.zuttoride_login_frame);
        // Replaces the content container's params so it fills the scroll view's width and grows
        // with its children.
        FrameLayout.LayoutParams contentParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        content.setLayoutParams(contentParam);

        File boxImg = new File(this.activity.getCommonCachePath() + "zuttoride/member_bar.png");
        Bitmap boxImageBitmap = DensityImageLoader.loadBitmap(boxImg.getAbsolutePath());
        // A factor other than 1.0 scales the bitmap in both directions. For example, a 400x60
        // image with factor 1.5 becomes 600x90. The view's width is the zoom level cast to int,
        // while its height follows the scaled bitmap.
        if( this.activity.getScrollY() != 1.0f ){
            boxImageBitmap = CommonMethod.scaleBitmap(boxImageBitmap, boxImageBitmap.getWidth() * this.activity.getScrollY(), boxImageBitmap.getHeight() * this.activity.getScrollY());
        }
        ImageView boxImageView = new ImageView(getActivity());
        boxImageView.setImageBitmap(boxImageBitmap);
        FrameLayout.LayoutParams boxImageParam = new FrameLayout.LayoutParams(
                (int) this.activity.getZoomLevel(),
                boxImageBitmap.getHeight());

        boxImageParam.gravity = Gravity.CENTER_HORIZONTAL;
        boxImageView.setLayoutParams(boxImageParam);
        content.addView(boxImageView);

        FrameLayout framebody = new FrameLayout(getActivity());
        framebody.setBackgroundColor(Color.WHITE);
        int frameBodyWidth = FrameLayout.LayoutParams.MATCH_PARENT;
        int frameBodyHeight = FrameLayout.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams frameBodyParams = new FrameLayout.LayoutParams(frameBodyWidth, frameBodyHeight);
        framebody.setLayoutParams(frameBodyParams);

        TextView tv = new TextView(getActivity());
        // isUmediaMemberLogin is checked first, so when both flags are set the first title wins.
        // The default title is used only when neither flag is set.
        tv.setText(this.activity.isUmediaMemberLogin ? R.string.title_umedia_motors_login : this.activity.isMyBikeLogin ? R.string.title_suzuki_world_login : R.string.title_zuttoride_login);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        tv.setTextColor(Color.rgb(57,57,57));
        int textViewWidth = FrameLayout.LayoutParams.WRAP_CONTENT;
        int textViewHeight = FrameLayout.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams layoutParamsTv = new FrameLayout.LayoutParams(textViewWidth, textViewHeight);              // WRAP_CONTENT
        layoutParamsTv.gravity = Gravity.CENTER_HORIZONTAL;
        // Offsets are fractions of the zoom level. With a zoom level of 1080, this title sits 54
        // px below the top of framebody.
        layoutParamsTv.topMargin = (int)(this.activity.getZoomLevel() * 0.05);
        tv.setLayoutParams(layoutParamsTv);
        framebody.addView(tv);

        TextView tvNotice = new TextView(getActivity());
        tvNotice.setText(R.string.body_zuttoride_login);
        tvNotice.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        tvNotice.setTextColor(Color.rgb(57,57,57));
        int textViewWidthNotice = FrameLayout.LayoutParams.WRAP_CONTENT;
        int textViewHeightNotice = FrameLayout.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams layoutParamsTvNotice = new FrameLayout.LayoutParams(textViewWidthNotice, textViewHeightNotice);              // WRAP_CONTENT
        layoutParamsTvNotice.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsTvNotice.topMargin = (int)(this.activity.getZoomLevel() * 0.08);
        tvNotice.setLayoutParams(layoutParamsTvNotice);
        // The notice is added only when isUmediaMemberLogin is false, and that branch overwrites
        // the margin to 0.1. The 0.08 value set above therefore never reaches a view that is
        // added.
        if( !this.activity.isUmediaMemberLogin){
            layoutParamsTvNotice.topMargin = (int)(this.activity.getZoomLevel() * 0.1);
            framebody.addView(tvNotice);
        }

        FrameLayout insertBoxFrame = new FrameLayout(getActivity());
        int insertBoxFrameWidth = FrameLayout.LayoutParams.WRAP_CONTENT;
        int insertBoxFrameHeight = FrameLayout.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams insertBoxFrameParams = new FrameLayout.LayoutParams(insertBoxFrameWidth, insertBoxFrameHeight);
        insertBoxFrameParams.topMargin = (int)(this.activity.getZoomLevel() * 0.15);
        // Moves the input box lower, from 0.15 to 0.19 of the zoom level, to leave room for the
        // extra notice line added above.
        if( !this.activity.isUmediaMemberLogin) insertBoxFrameParams.topMargin = (int)(this.activity.getZoomLevel() * 0.19);
        insertBoxFrame.setLayoutParams(insertBoxFrameParams);

        File insertBoxImgFile = new File(this.activity.getCommonCachePath() + "zuttoride/member_login-box.png");
        Bitmap insertBoxImgBitmap = DensityImageLoader.loadBitmap(insertBoxImgFile.getAbsolutePath());
        if( this.activity.getScrollY() != 1.0f ) {
            insertBoxImgBitmap = CommonMethod.scaleBitmap(insertBoxImgBitmap, insertBoxImgBitmap.getWidth() * this.activity.getScrollY(), insertBoxImgBitmap.getHeight() * this.activity.getScrollY());
        }
        ImageView insertBoxImgView = new ImageView(getActivity());
        insertBoxImgView.setImageBitmap(insertBoxImgBitmap);
        FrameLayout.LayoutParams insertBoxParam = new FrameLayout.LayoutParams(
                (int)this.activity.getZoomLevel(),
                insertBoxImgBitmap.getHeight());
        insertBoxParam.gravity = Gravity.CENTER_HORIZONTAL;
        insertBoxImgView.setLayoutParams(insertBoxParam);
        insertBoxFrame.addView(insertBoxImgView);

        // Loaded from getCommonDirPath, while the other images in this method come from
        // getCommonCachePath.
        File inputBoxImgFile = new File(this.activity.getCommonDirPath() + "zuttoride/member_login-input.png");
        Bitmap inputBitmap = DensityImageLoader.loadBitmap(inputBoxImgFile.getAbsolutePath());
        if (this.activity.getScrollY() != 1.0f) {
            inputBitmap = CommonMethod.scaleBitmap(inputBitmap, inputBitmap.getWidth() * this.activity.getScrollY(), inputBitmap.getHeight() * this.activity.getScrollY());
        }

        // One BitmapDrawable built from the scaled input image serves as the background of both
        // input frames, the number frame and the name frame.
        BitmapDrawable imgInsertBox = new BitmapDrawable(getResources(), inputBitmap);

        FrameLayout inputNumberFrame = new FrameLayout(getActivity());
        inputNumberFrame.setBackground(imgInsertBox);
        // The frame is sized to the scaled input bitmap, so the EditText inside, which matches its
        // parent, is exactly the image's size.
        FrameLayout.LayoutParams inputNumberFrameParams = new FrameLayout.LayoutParams(
                inputBitmap.getWidth(),
                inputBitmap.getHeight());
        // Both input frames sit inside insertBoxFrame, over the box image. The number field is at
        // 0.14 of the zoom level and the name field at 0.3.
        inputNumberFrameParams.topMargin = (int)(this.activity.getZoomLevel() * 0.14);
        inputNumberFrameParams.gravity = Gravity.CENTER_HORIZONTAL;
        inputNumberFrame.setLayoutParams(inputNumberFrameParams);

        EditText inputNumber = new EditText(getActivity());
        inputNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        if( this.activity.isUmediaMemberLogin ){
            inputNumber.setHint(R.string.mobile_member_login_umedia);
        }else{
            inputNumber.setHint(R.string.mobile_member_login);

            // Only the isMyBikeLogin case without isUmediaMemberLogin sets a plain-text input
            // type. The other cases keep the EditText's default.
            if(this.activity.isMyBikeLogin) {
                inputNumber.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
        inputNumber.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        inputNumber.setHintTextColor(Color.rgb(151, 151, 151));
        inputNumber.setBackground(null);
        inputNumber.setMaxLines(1);
        FrameLayout.LayoutParams frameInputParamsNumber = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        frameInputParamsNumber.gravity = Gravity.CENTER_VERTICAL;
        frameInputParamsNumber.topMargin = (int)(this.activity.getZoomLevel() * 0.005);
        // The isMyBikeLogin layout puts the text 0.01 of the zoom level from the frame's left
        // edge. The other layouts use 0.04, for example 43 px at a zoom level of 1080.
        frameInputParamsNumber.leftMargin = this.activity.isMyBikeLogin ? (int)(this.activity.getZoomLevel() * 0.01) : (int)(this.activity.getZoomLevel() * 0.04);
        inputNumber.setLayoutParams(frameInputParamsNumber);
        inputNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the key-down of Enter and returns true to consume it. That closes
                // the keyboard and keeps a line break out of the field; the text is written back
                // unchanged.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    String zuttorideNumber = ((SpannableStringBuilder) inputNumber.getText()).toString();
                    inputNumber.setText(zuttorideNumber);

                    return true;
                }
                return false;
            }
        });
        inputNumberFrame.addView(inputNumber);
        insertBoxFrame.addView(inputNumberFrame);

        FrameLayout inputNameFrame = new FrameLayout(getActivity());
        inputNameFrame.setBackground(imgInsertBox);
        FrameLayout.LayoutParams inputFrameParams2 = new FrameLayout.LayoutParams(
                inputBitmap.getWidth(),
                inputBitmap.getHeight());
        inputFrameParams2.gravity = Gravity.CENTER_HORIZONTAL;
        inputFrameParams2.topMargin = (int)(this.activity.getZoomLevel() * 0.3);
        inputNameFrame.setLayoutParams(inputFrameParams2);

        EditText inputName = new EditText(getActivity());
        inputName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        if ( this.activity.isUmediaMemberLogin) {
            inputName.setHint(R.string.user_name_umedia_motors_login);
        }else if(this.activity.isMyBikeLogin) {
            inputName.setHint(R.string.suzuki_world_user_name_login);
            inputName.setInputType(InputType.TYPE_CLASS_TEXT);
            inputName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }else{
            inputName.setHint(R.string.user_name_login);
        }
        inputName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        inputName.setHintTextColor(Color.rgb(151, 151, 151));
        inputName.setBackground(null);
        inputName.setMaxLines(1);

        // Looks up the stored token for each registered number; the last one wins
        for (String zuttorideNumber : AppPreferences.getInstance(getContext()).getArrayUser().split(",")) {
            memberNumber = AppPreferences.getInstance(getContext()).getBikeServiceToken(zuttorideNumber);
        }

        // A stored token means a member is already registered. The name field is then locked and
        // shows the first member's name from appState, or stays blank when that list is empty.
        if (!memberNumber.equals("")) {
            inputName.setEnabled(false);
            inputName.setFocusable(false);
            String username = "";
            if (RootActivityImpl.appState.members.size() > 0){
                username = RootActivityImpl.appState.members.get(0).getName();
            }
            inputName.setText(username);
            inputName.setTextColor(Color.BLACK);
        }

        FrameLayout.LayoutParams frameInputParams2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        frameInputParams2.gravity = Gravity.CENTER_VERTICAL;
        frameInputParams2.topMargin = (int)(this.activity.getZoomLevel() * 0.005);
        frameInputParams2.leftMargin = this.activity.isMyBikeLogin ? (int)(this.activity.getZoomLevel() * 0.01) : (int)(this.activity.getZoomLevel() * 0.04);
        inputName.setLayoutParams(frameInputParams2);
        inputName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On Enter, the typed name is replaced in the field by its encoded form.
                // encodeWithCodeA is used when either login flag is set, and encodeWithCodeB
                // otherwise.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    String userName = ((SpannableStringBuilder) inputName.getText()).toString();
                    userName = activity.isUmediaMemberLogin || activity.isMyBikeLogin ? CommonMethod.encodeWithCodeA(userName) : CommonMethod.encodeWithCodeB(userName);
                    inputName.setText(userName);

                    return true;
                }
                return false;
            }
        });
        inputName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Re-encodes the name the same way as the Enter handler, but only for
                // IME_ACTION_DONE. The listener returns true for every action, so other editor
                // actions are consumed as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String userName = ((SpannableStringBuilder) inputName.getText()).toString();
                    userName = activity.isUmediaMemberLogin || activity.isMyBikeLogin ? CommonMethod.encodeWithCodeA(userName) : CommonMethod.encodeWithCodeB(userName);
                    inputName.setText(userName);
                }
                return true;
            }
        });
        inputNameFrame.addView(inputName);
        insertBoxFrame.addView(inputNameFrame);

        // Uses the base path from AppPreferences.getUrlCommon. The image is attached only in the
        // default branch below.
        File bullet1 = new File(AppPreferences.getInstance(getContext()).getUrlCommon()  + "zuttoride/member_login-inputnote.png");
        Bitmap bitmap1 = DensityImageLoader.loadBitmap(bullet1.getAbsolutePath());
        if( this.activity.getScrollY() != 1.0f ){
            bitmap1 = CommonMethod.scaleBitmap(bitmap1, bitmap1.getWidth() * this.activity.getScrollY(), bitmap1.getHeight() * this.activity.getScrollY());
        }
        ImageView img = new ImageView(getActivity());
        FrameLayout.LayoutParams imgLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        imgLayout.topMargin = (int)(this.activity.getZoomLevel() * 0.47);
        imgLayout.leftMargin = (int)(this.activity.getZoomLevel() * 0.11);
        img.setLayoutParams(imgLayout);
        img.setImageBitmap(bitmap1);
        // When either login flag is set, a text note takes the place of the note image at the same
        // offsets: 0.11 of the zoom level from the left and 0.47 from the top.
        if( this.activity.isUmediaMemberLogin || this.activity.isMyBikeLogin ) {
            TextView tv1 = new TextView(getActivity());
            tv1.setText(this.activity.isMyBikeLogin ? R.string.input_note_suzuki_world : R.string.input_note_umedia_motors );
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
            tv1.setTextColor(Color.rgb(57,57,57));

            FrameLayout.LayoutParams layoutParamsTv1 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsTv1.gravity = Gravity.LEFT;
            layoutParamsTv1.leftMargin = (int)(this.activity.getZoomLevel() * 0.11);
            layoutParamsTv1.topMargin = (int)(this.activity.getZoomLevel() * 0.47);

            tv1.setLayoutParams(layoutParamsTv1);
            insertBoxFrame.addView(tv1);
        }else{
            insertBoxFrame.addView(img);
        }

        File boxImgFile1 = new File(this.activity.getCommonCachePath() + "zuttoride/member_login-btn.png");
        Bitmap boxImgBitmap1 = DensityImageLoader.loadBitmap(boxImgFile1.getAbsolutePath());
        if( this.activity.getScrollY() != 1.0f ) {
            boxImgBitmap1 = CommonMethod.scaleBitmap(boxImgBitmap1, boxImgBitmap1.getWidth() * this.activity.getScrollY(), boxImgBitmap1.getHeight() * this.activity.getScrollY());
        }
        ImageView imgboxImageView1 = new ImageView(getActivity());
        FrameLayout.LayoutParams boxImgParam1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        boxImgParam1.gravity = Gravity.CENTER_HORIZONTAL;
        // Puts the login button at 0.53 of the zoom level, below both input frames and the note.
        boxImgParam1.topMargin = (int)(this.activity.getZoomLevel() * 0.53);
        imgboxImageView1.setLayoutParams(boxImgParam1);
        imgboxImageView1.setImageBitmap(boxImgBitmap1);
        imgboxImageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are trimmed before they are checked or sent. A field holding only
                // spaces therefore counts as empty and gets the not-input error.
                String mobile = inputNumber.getText().toString().trim();
                String userName = inputName.getText().toString().trim();
                Bundle bundle = new Bundle();
                // Chooses the name encoding by the host's flags, the same way as the field
                // listeners. IS_MY_BIKE_LOGIN is added only in the isMyBikeLogin branch, and
                // USER_MOBILE is always added.
                if ( activity.isUmediaMemberLogin ) {
                    bundle.putString("USER_NAME", CommonMethod.encodeWithCodeA(userName));
                }else if( activity.isMyBikeLogin ){
                    bundle.putString("USER_NAME", CommonMethod.encodeWithCodeA(userName));
                    bundle.putBoolean("IS_MY_BIKE_LOGIN", isMyBikeLogin);

                } else {
                    bundle.putString("USER_NAME", CommonMethod.encodeWithCodeB(userName));
                }
                bundle.putString("USER_MOBILE", mobile);

                // Both cardNumber and memberNumber are updated before the checks below. They
                // change even when the handler then stops with an error.
                activity.cardNumber = mobile;

                memberNumber = AppPreferences.getInstance(getContext()).getBikeServiceToken(mobile);

                // The empty check comes before the token check. A blank field reports missing
                // input even if a token exists for the typed number.
                if (userName.equals("") || mobile.trim().equals("")) {
                    String message = resources.getString(R.string.dialog_not_input_zuttoride);
                    activity.showErrorDialog(message);
                    return;
                }

                // A token stored for the typed number means this member is already registered, so
                // the duplicate error is shown. Otherwise the bundle is passed to the navigator as
                // the zuttoride_login route, with this fragment's tag as the source.
                if (!memberNumber.equals("")) {
                    String message = resources.getString(R.string.dialog_member_duplicate);
                    activity.showErrorDialog(message);
                } else {
                    navigator.navigate(tag,"zuttoride_login", bundle);
                }
            }
        });

        insertBoxFrame.addView(imgboxImageView1);

        framebody.addView(insertBoxFrame);

        FrameLayout adBox = new FrameLayout(getActivity());
        // Reloads the input-box image only so the notice box and the link box can match its scaled
        // width.
        Bitmap image = DensityImageLoader.loadBitmap(insertBoxImgFile.getAbsolutePath());
        if( this.activity.getScrollY() != 1.0f ) {
            image = CommonMethod.scaleBitmap(image, image.getWidth() * this.activity.getScrollY(), image.getHeight() * this.activity.getScrollY());
        }
        FrameLayout.LayoutParams adBoxParams = new FrameLayout.LayoutParams(image.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
        adBoxParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The notice area starts at 0.95 of the zoom level, below the input box, with a bottom gap
        // of 0.1. The isMyBikeLogin branch below moves it down to 0.975.
        adBoxParams.topMargin = (int)(this.activity.getZoomLevel() * 0.95);
        adBoxParams.bottomMargin = (int)(this.activity.getZoomLevel() * 0.1);
        adBox.setLayoutParams(adBoxParams);

        TextView tv4 = new TextView(getActivity());
        if( this.activity.isUmediaMemberLogin ){
            tv4.setText(R.string.notice_login_1_umedia_motors);
        }else if( this.activity.isMyBikeLogin ){
            adBoxParams.topMargin = (int)(this.activity.getZoomLevel() * 0.975);
            tv4.setText(R.string.notice_login_1_suzuki_world);
            // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so this sets a
            // line spacing multiplier of 1.2 with no extra spacing.
            tv4.setLineSpacing(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.2f, this.activity.getResources().getDisplayMetrics()));
        }else {
            tv4.setText(R.string.notice_login_1);
        }
        tv4.setTextColor(Color.rgb(57,57,57));
        tv4.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        FrameLayout.LayoutParams heightLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        tv4.setLayoutParams(heightLayout);
        adBox.addView(tv4);

        TextView tv5 = new TextView(getActivity());
        if( this.activity.isUmediaMemberLogin ){
            tv5.setText(R.string.notice_login_2_umedia_motors);
        }else{
            tv5.setText(R.string.notice_login_2);
        }
        tv5.setTextColor(Color.rgb(57,57,57));
        tv5.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        FrameLayout.LayoutParams heightLayout1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        heightLayout1.topMargin = (int)(this.activity.getZoomLevel() * 0.05);
        tv5.setLayoutParams(heightLayout1);
        // The second notice is left out when isMyBikeLogin is set, so that layout shows only one
        // notice text.
        if( !this.activity.isMyBikeLogin ) {
            adBox.addView(tv5);
        }

        FrameLayout boxLink = new FrameLayout(getActivity());
        // Uses a grey background when either login flag is set and a light blue one otherwise. The
        // link text colours below switch the same way, between black and blue.
        boxLink.setBackgroundColor(this.activity.isUmediaMemberLogin || this.activity.isMyBikeLogin ? Color.rgb(234, 234, 234) : Color.rgb(229, 242, 255));
        // The link box is as wide as the input box and 0.25 of the zoom level high. Its four lines
        // start at 0.03, 0.08, 0.13 and 0.18 of the zoom level. With a zoom level of 1000, that is
        // a 250 px box with lines at 30, 80, 130 and 180 px.
        FrameLayout.LayoutParams boxLinkParams = new FrameLayout.LayoutParams(image.getWidth(), (int)(this.activity.getZoomLevel() * 0.25));
        boxLinkParams.topMargin = (int)(this.activity.getZoomLevel() * 0.115);
        boxLinkParams.bottomMargin = (int)(this.activity.getZoomLevel() * 0.05);
        boxLink.setLayoutParams(boxLinkParams);

        TextView tvWeb1 = new TextView(getActivity());
        tvWeb1.setText(R.string.url_link_web_1);
        tvWeb1.setTextColor(this.activity.isUmediaMemberLogin || this.activity.isMyBikeLogin ? Color.rgb(0,0,0) : Color.rgb(0,90,177));
        tvWeb1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        FrameLayout.LayoutParams heightLayoutWeb1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        heightLayoutWeb1.topMargin = (int)(this.activity.getZoomLevel() * 0.03);
        heightLayoutWeb1.leftMargin = (int)(this.activity.getZoomLevel() * 0.03);
        tvWeb1.setLayoutParams(heightLayoutWeb1);
        boxLink.addView(tvWeb1);

        TextView tvWeb2 = new TextView(getActivity());
        tvWeb2.setText(R.string.url_link_web_2);
        tvWeb2.setTextColor(this.activity.isUmediaMemberLogin || this.activity.isMyBikeLogin ? Color.rgb(0,0,0) : Color.rgb(0,90,177));
        tvWeb2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        FrameLayout.LayoutParams heightLayoutWeb2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        heightLayoutWeb2.topMargin = (int)(this.activity.getZoomLevel() * 0.08);
        heightLayoutWeb2.leftMargin = (int)(this.activity.getZoomLevel() * 0.03);
        tvWeb2.setLayoutParams(heightLayoutWeb2);
        boxLink.addView(tvWeb2);

        TextView tvWeb3 = new TextView(getActivity());
        tvWeb3.setText(R.string.url_link_web_3);
        tvWeb3.setTextColor(this.activity.isUmediaMemberLogin || this.activity.isMyBikeLogin ? Color.rgb(0,0,0) : Color.rgb(0,90,177));
        tvWeb3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        FrameLayout.LayoutParams heightLayoutWeb3 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        heightLayoutWeb3.topMargin = (int)(this.activity.getZoomLevel() * 0.13);
        heightLayoutWeb3.leftMargin = (int)(this.activity.getZoomLevel() * 0.03);
        tvWeb3.setLayoutParams(heightLayoutWeb3);
        boxLink.addView(tvWeb3);

        TextView tvWeb4 = new TextView(getActivity());
        tvWeb4.setText(R.string.url_link_web_4);
        tvWeb4.setTextColor(this.activity.isUmediaMemberLogin || this.activity.isMyBikeLogin ? Color.rgb(0,0,0) : Color.rgb(0,90,177));
        tvWeb4.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        FrameLayout.LayoutParams heightLayoutWeb4 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        heightLayoutWeb4.topMargin = (int)(this.activity.getZoomLevel() * 0.18);
        heightLayoutWeb4.leftMargin = (int)(this.activity.getZoomLevel() * 0.03);
        tvWeb4.setLayoutParams(heightLayoutWeb4);
        boxLink.addView(tvWeb4);

        adBox.addView(boxLink);

        framebody.addView(adBox);

        // framebody is attached to content only after all of its children are built, so the whole
        // body appears in a single addView call.
        content.addView(framebody);
    }

}
