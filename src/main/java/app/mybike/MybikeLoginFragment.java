/*
 * Builds a login screen whose views are created in code after a short delay. onCreate caches the
 * activity and shows a loading dialog; onCreateView inflates the base layout and starts a thread
 * that runs run(). That thread waits 700 ms and then, on the main thread, calls buildLayout, hides
 * the dialog and may start a background task. buildLayout fills the inflated frame with a header,
 * an error line, user name and password fields, a login button, a link and two image buttons,
 * sized by a pixel factor and an image scale taken from the activity. A login tap sends the
 * trimmed credentials through actionListener.sendRequest, and the submitting flag blocks repeat
 * taps until showError resets it.
 */
package app.mybike;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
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

import java.io.File;

import app.util.DensityImageLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.ImageRotator;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * Implements Runnable only to drive the delayed build from the worker thread started in
 * onCreateView.
 */
public class MybikeLoginFragment extends AbstractCommonFragment implements Runnable {

    // 起動中Activity
    RootActivityImpl activity;

    /**
     * Cached in onCreate; resources is read by the account and about click handlers, and
     * displayMetrics feeds the zoom factor in buildLayout.
     */
    Resources resources;
    DisplayMetrics displayMetrics;

    // 親となる画面レイアウト
    RelativeLayout rootLayout;

    // エラー表示用のビュー
    TextView errorView;

    // ユーザ名用のフォーム
    EditText usernameEdit;

    // パスワード用のフォーム
    EditText passwordEdit;

    // 送信中かどうか
    boolean submitting = false;

    /**
     * Public no-argument constructor, which the Android framework needs in order to recreate a
     * fragment.
     */
    public MybikeLoginFragment() {
    }

    /**
     * 画面を構築する
     */
    @SuppressWarnings("deprecation")
    public void buildLayout() {
        // Must run after onCreateView has inflated rootLayout; every view built below ends up
        // inside the zrmarket_login_frame container within scrollView1.
        ScrollView scroll = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        LinearLayout marketLayout = (LinearLayout)scroll.findViewById(R.id.zrmarket_login_frame);

        // 画面全体の倍率取得
        int zoom = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / activity.ratio);

        // ログイン画面ヘッダー
        Bitmap headerImage = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "bikeshop/login_header.png").getAbsolutePath());
        // Each image is rescaled by the factor from activity.getScrollY() only when that factor is
        // not exactly 1.0; otherwise the loaded bitmap is used as is.
        if (activity.getScrollY() != 1.0f) {
            headerImage = ImageRotator.scaleBitmap(headerImage, headerImage.getWidth() * activity.getScrollY(), headerImage.getHeight() * activity.getScrollY());
        }
        ImageView header = new ImageView(getActivity());
        header.setImageBitmap(headerImage);
        // Width follows activity.getZoomLevel() and height follows the possibly scaled bitmap,
        // e.g. a 400 px tall image with factor 1.5 becomes 600 px tall.
        header.setLayoutParams(new FrameLayout.LayoutParams((int)activity.getZoomLevel(), headerImage.getHeight()));
        marketLayout.addView(header);

        // ログインフォームエリア
        LinearLayout frame = new LinearLayout(getActivity());
        frame.setOrientation(LinearLayout.VERTICAL);
        // zoom is device pixels per dp divided by activity.ratio, truncated to int: density 3.0
        // and ratio 1.5 give 2, so this padding is 40 px on three sides; if ratio exceeds density,
        // zoom is 0 and every zoom-based size in this method collapses to 0.
        frame.setPadding(zoom * 20 ,zoom * 20, zoom * 20, zoom * 0);

        // ご注意画像
        Bitmap cautionImage = DensityImageLoader.loadBitmap(new File(activity.getCommonDirPath() + "bikeshop/caution.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            cautionImage = ImageRotator.scaleBitmap(cautionImage, cautionImage.getWidth() * activity.getScrollY(), cautionImage.getHeight() * activity.getScrollY());
        }
        // Drawn to the left of the error text, separated by four zoom units.
        BitmapDrawable cautionDrawable = new BitmapDrawable(getResources(), cautionImage);

        // エラーテキスト
        this.errorView = new TextView(getActivity());
        this.errorView.setText(R.string.error_mybike_login);
        this.errorView.setTextSize(11f * activity.getScrollY());
        this.errorView.setTextColor(Color.rgb(255, 1, 21));
        this.errorView.setPadding(0, 0, 0, zoom * 12);
        this.errorView.setCompoundDrawablesWithIntrinsicBounds(cautionDrawable, null, null, null);
        this.errorView.setCompoundDrawablePadding(zoom * 4);
        // Starts hidden; setErrorVisible also resets the text to the default message and clears
        // submitting.
        this.setErrorVisible(false);
        frame.addView(this.errorView);

        // ユーザ名フォーム
        this.usernameEdit = new EditText(getActivity());
        this.usernameEdit.setTextSize(14f * activity.getScrollY());
        this.usernameEdit.setHint(R.string.hint_mybike_login_username);
        this.usernameEdit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        this.usernameEdit.setHintTextColor(Color.rgb(154, 154, 154));
        this.usernameEdit.setTextColor(Color.rgb(34, 34, 34));
        this.usernameEdit.setPadding(zoom * 18, zoom * 15, zoom * 18, zoom * 15);
        // The field background is loaded once, and the same BitmapDrawable instance is reused as
        // the password field's background below.
        Bitmap editBackground = DensityImageLoader.loadBitmap(new File(activity.getCommonDirPath() + "bikeshop/input-area.png").getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            editBackground = ImageRotator.scaleBitmap(editBackground, editBackground.getWidth() * activity.getScrollY(), editBackground.getHeight() * activity.getScrollY());
        }
        BitmapDrawable editDrawable = new BitmapDrawable(activity.getResources(), editBackground);
        this.usernameEdit.setBackground(editDrawable);
        this.usernameEdit.setMaxLines(1);
        // Single-line plain text; together with the 128-character LengthFilter below, typed or
        // pasted input beyond 128 characters is cut off.
        this.usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        // 文字数上限を設定
        InputFilter[] fieldFilters = new InputFilter[] {
                new InputFilter.LengthFilter(128)
        };
        this.usernameEdit.setFilters(fieldFilters);

        // サイズを設定
        LinearLayout.LayoutParams editParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editParam.gravity = Gravity.CENTER_HORIZONTAL;
        this.usernameEdit.setLayoutParams(editParam);

        // キーリスナを設定
        this.usernameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter on key-down hides the soft keyboard and is consumed; writing the text back
                // as a plain String drops any spans held in the Editable, and the cast relies on
                // getText() returning a SpannableStringBuilder.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    SpannableStringBuilder sb = (SpannableStringBuilder)usernameEdit.getText();
                    String convertedText = sb.toString();
                    usernameEdit.setText(convertedText);
                    return true;
                }
                return false;
            }
        });
        frame.addView(this.usernameEdit);

        // パスワードフォーム
        this.passwordEdit = new EditText(getActivity());
        this.passwordEdit.setTextSize(14f * activity.getScrollY());
        this.passwordEdit.setHint(R.string.hint_mybike_login_passwork);
        this.passwordEdit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        this.passwordEdit.setHintTextColor(Color.rgb(154, 154, 154));
        this.passwordEdit.setTextColor(Color.rgb(34, 34, 34));
        this.passwordEdit.setPadding(zoom * 18, zoom * 15, zoom * 18, zoom * 15);
        // The password variation masks the typed characters.
        this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.passwordEdit.setBackground(editDrawable);
        this.passwordEdit.setMaxLines(1);

        // 文字数上限を設定
        InputFilter[] passwordFilters = new InputFilter[] {
                new InputFilter.LengthFilter(128)
        };
        this.passwordEdit.setFilters(passwordFilters);

        // サイズを設定
        LinearLayout.LayoutParams passwordParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordParam.gravity = Gravity.CENTER_HORIZONTAL;
        passwordParam.topMargin = zoom * 10;
        this.passwordEdit.setLayoutParams(passwordParam);
        // Enter on key-down hides the soft keyboard and consumes the event, with the same body as
        // the username listener.
        this.passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    SpannableStringBuilder sb = (SpannableStringBuilder)usernameEdit.getText();
                    String convertedText = sb.toString();
                    usernameEdit.setText(convertedText);
                    return true;
                }
                return false;
            }
        });
        frame.addView(this.passwordEdit);

        // ログインボタン
        final Bitmap submitImage = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "bikeshop/login_button.png").getAbsolutePath());
        Bitmap loginImage;
        if (activity.getScrollY() != 1.0f) {
            loginImage = ImageRotator.scaleBitmap(submitImage, submitImage.getWidth() * activity.getScrollY(), submitImage.getHeight() * activity.getScrollY());
        } else {
            loginImage = submitImage;
        }
        ImageView loginButton = new ImageView(getActivity());
        loginButton.setImageBitmap(loginImage);
        // FIT_XY stretches the image to the match_parent width set in the layout params below.
        loginButton.setScaleType(ImageView.ScaleType.FIT_XY);

        LinearLayout.LayoutParams loginParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loginParam.gravity = Gravity.CENTER_HORIZONTAL;
        loginParam.topMargin = zoom * 20;
        loginButton.setLayoutParams(loginParam);

        // クリックハンドラを設定
        final Handler handler = new Handler(Looper.getMainLooper());
        // The handler posts to the main looper, so the delayed hide runs on the UI thread; one
        // handler is shared by every tap on this button.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While submitting is true, taps do nothing; it stays true after a request is sent
                // and is cleared only when showError runs, directly or through setErrorVisible.
                if (submitting == false) {
                    submitting = true;

                    // エラー表示を非表示
                    if (errorView.getVisibility() == View.VISIBLE) {
                        // Hiding a visible error also clears submitting through showError.
                        setErrorVisible(false);
                    }

                    // ユーザ名かパスワードが未入力の場合はエラーを表示
                    if (usernameEdit.getText().toString().trim().isEmpty() || passwordEdit.getText().toString().trim().isEmpty()) {
                        // Input that is empty after trimming (e.g. three spaces) counts as
                        // missing: both fields are emptied and focus returns to the user name.
                        // setErrorVisible(true) clears submitting, so the next tap is accepted.
                        setErrorVisible(true);
                        usernameEdit.setText("");
                        passwordEdit.setText("");
                        usernameEdit.requestFocus();

                        // 10秒後にエラーのメッセージを消す
                        handler.removeCallbacksAndMessages(null);
                        // Pending callbacks were removed just before, so each failed tap restarts
                        // the 10 000 ms timer rather than letting an earlier timer hide the new
                        // error too soon.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (errorView.getVisibility() == View.VISIBLE) {
                                    setErrorVisible(false);
                                }
                            }
                        }, 10000);
                        return;
                    }

                    // The loading dialog is shown and hidden around sendRequest on the main
                    // thread; the request named "request_zuttoride_market_login", with trimmed
                    // login_id and password, is handed to actionListener under this fragment's
                    // tag.
                    activity.showLoadingDialog(true);
                    Bundle bundle = new Bundle();
                    bundle.putString("login_id", usernameEdit.getText().toString().trim());
                    bundle.putString("password", passwordEdit.getText().toString().trim());
                    actionListener.sendRequest(fragmentTag, "request_zuttoride_market_login", bundle);
                    activity.showLoadingDialog(false);
                }
            }
        });
        frame.addView(loginButton);

        // パスワード再発行用のリンク
        TextView textView = new TextView(this.getActivity());
        LinearLayout.LayoutParams resetParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        resetParam.topMargin = zoom * 15;
        textView.setLayoutParams(resetParam);
        textView.setTextColor(Color.rgb(84, 184, 236));
        textView.setTextSize(12f * activity.getScrollY());
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.mybike_forgot_password));
        // The underline spans the whole localized string, from index 0 to its length.
        spannableString.setSpan(new UnderlineSpan(), 0, getResources().getString(R.string.mybike_forgot_password).length(), 0);
        textView.setText(spannableString);
        textView.setVisibility(View.VISIBLE);

        // 非表示設定の場合は表示をやめる
        if (activity.isCouponEnabled == false) {
            // The link is hidden when activity.isCouponEnabled is false; when shown, a click opens
            // activity.couponTitle as a URL.
            textView.setVisibility(View.GONE);
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openUrl(activity.couponTitle);
            }
        });
        frame.addView(textView);
        marketLayout.addView(frame);

        // セパレータ
        LinearLayout separatorF = new LinearLayout(getActivity());
        // Width is 99% of activity.getZoomLevel() and height is one zoom unit, e.g. zoom 2 gives a
        // 2 px grey line.
        LinearLayout.LayoutParams separaterParam = new LinearLayout.LayoutParams(
                (int)(activity.getZoomLevel() * 0.99), 1 * zoom);
        separaterParam.gravity = Gravity.CENTER_HORIZONTAL;
        separaterParam.topMargin = zoom * 20;
        separatorF.setLayoutParams(separaterParam);

        // マイナスでパディングする
        separatorF.setPadding(-20 * zoom, 0, -20 * zoom, zoom * 20);
        separatorF.setOrientation(LinearLayout.VERTICAL);
        separatorF.setBackgroundColor(Color.rgb(216, 216, 216));
        marketLayout.addView(separatorF);

        // アカウント作成ボタン
        final Bitmap accountImage = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "bikeshop/account_button.png").getAbsolutePath());
        Bitmap accountImage2;
        if (activity.getScrollY() != 1.0f) {
            accountImage2 = ImageRotator.scaleBitmap(accountImage, accountImage.getWidth() * activity.getScrollY(), accountImage.getHeight() * activity.getScrollY());
        } else {
            accountImage2 = accountImage;
        }
        ImageView accountButton = new ImageView(getActivity());
        accountButton.setImageBitmap(accountImage2);
        accountButton.setScaleType(ImageView.ScaleType.FIT_XY);

        LinearLayout.LayoutParams accountParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        accountParam.gravity = Gravity.CENTER_HORIZONTAL;
        accountParam.topMargin = zoom * 20;
        accountButton.setPadding(20 * zoom, 0, 20 * zoom, 0);
        accountButton.setLayoutParams(accountParam);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The registration URL is the prefix string resource followed by the parameter
                // from RootActivityImpl.memberInfo, read at the moment of the click.
                activity.openUrl(resources.getString(R.string.url_login_mybike_registration_prefix) + RootActivityImpl.memberInfo.getRegistrationParameter());
            }
        });
        marketLayout.addView(accountButton);

        // MYBIKE会員のいいとこ
        final Bitmap mybikeImage = DensityImageLoader.loadBitmap(new File(activity.getCommonCachePath() + "bikeshop/mybike_button.png").getAbsolutePath());
        Bitmap mybikeImage2;
        if (activity.getScrollY() != 1.0f) {
            mybikeImage2 = ImageRotator.scaleBitmap(mybikeImage, mybikeImage.getWidth() * activity.getScrollY(), mybikeImage.getHeight() * activity.getScrollY());
        } else {
            mybikeImage2 = mybikeImage;
        }
        ImageView mybikeButton = new ImageView(getActivity());
        // Unlike the login and account buttons, this button sets no FIT_XY scale type.
        mybikeButton.setImageBitmap(mybikeImage2);

        LinearLayout.LayoutParams infoParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoParam.gravity = Gravity.CENTER_HORIZONTAL;
        infoParam.topMargin = zoom * 15;
        mybikeButton.setLayoutParams(infoParam);
        mybikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openUrl(resources.getString(R.string.url_login_mybike_about));
            }
        });

        marketLayout.addView(mybikeButton);
    }

    /**
     * Always clears submitting. An empty message shows the default error_mybike_login text, and
     * visible false uses GONE so the view takes no space. message must be non-null, and errorView
     * exists only after buildLayout has run.
     */
    public void showError(String message, boolean visible) {
        this.submitting = false;
        if (message.isEmpty() == false) {
            this.errorView.setText(message);
        } else {
            this.errorView.setText(R.string.error_mybike_login);
        }
        this.errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /**
     * As a side effect, resets the text to the default message and clears submitting.
     */
    public void setErrorVisible(boolean visible) {
        this.showError("", visible);
    }

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragmentTag names this fragment in the sendRequest call made on login.
        fragmentTag = "ZuttorideMarketLoginFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        // The loading dialog opened next stays up until the build posted from run() hides it.
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // ローディング表示
        activity.showLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and the build thread started on a fresh create, or whenever
        // no rootLayout exists yet. On restore, an existing rootLayout is kept.
        if (savedInstanceState == null || this.rootLayout == null) {
            this.rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_zrmarket_login, null);
            this.rootLayout.setBackgroundColor(Color.rgb(255, 255, 255));
            // The worker thread only waits; buildLayout still runs on the main thread through the
            // post in run().
            new Thread(this).start();
        }
        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        if(rootLayout!=null){
            // Nulling rootLayout makes a build still pending from run() return early after hiding
            // the loading dialog.
            rootLayout.removeAllViews();
            rootLayout = null;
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
        if (activity != null) {
            // When fragmentV2 exists, the left navigation side gets index 0 and the right side
            // index 2, for both icon and click listener.
            activity.clearPendingFlag();

            if (activity.fragmentV2 != null) {
                activity.fragmentV2.setLeftNavIcon(0);
                activity.fragmentV2.setLeftClickListener(0);
                activity.fragmentV2.setRightNavIcon(2);
                activity.fragmentV2.setRightClickListener(2);
            }

            // 基本画面の場合はフッターも選択有効化する
            if (activity.mainFragment != null) {
                // Called only when mainFragment exists, passing an empty item name and null.
                activity.selectFooterItem("", null);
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
        try {
            // Runs on the worker thread from onCreateView; if this wait is interrupted, control
            // goes to the catch, nothing is posted and the layout is never built.
            Thread.sleep(700);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // rootLayout is null once onDestroy has run, so a destroyed fragment only
                    // dismisses the dialog.
                    if (rootLayout == null) {
                        activity.showLoadingDialog(false);
                        return;
                    }
                    buildLayout();
                    activity.showLoadingDialog(false);

                    // フレームレイアウト作成完了に伴い、
                    // バックグランドのタスク実行
                    if (activity != null && activity.fragmentV2 != null) {
                        // The background task starts only after the layout exists, and only when
                        // activity.fragmentV2 is set.
                        activity.startBackgroundTask(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
