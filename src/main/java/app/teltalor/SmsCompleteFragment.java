/*
 * Shows a completion screen after an SMS step, with two buttons that open web pages. onCreate
 * caches the activity, resources and display metrics, and onCreateView inflates the root layout.
 * It then starts a thread whose only job is to post buildLayout to the main thread, which adds a
 * title, an image, an explanation and two ActionButton rows. onResume sets up the navigation bar
 * held in activity.fragmentV2, and a back-press callback registered in onActivityCreated swallows
 * the back key. Each button hands a bundle with a web URL to navigator under the "move_web" key.
 */
package app.teltalor;

import app.model.TitleInfo;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.io.File;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

/**
 * Implements Runnable so that onCreateView can start it with new Thread(this).
 */
public class SmsCompleteFragment extends AbstractCommonFragment implements Runnable {
    RootActivityImpl activity;

    Resources resources;

    RelativeLayout rootView;

    DisplayMetrics metrics;

    /**
     * Both are assigned only in buildLayout, so they stay null until the posted layout work has
     * run.
     */
    SmsCompleteFragment.ActionButton memberButton, nonMemberButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same tag is passed as the source to navigator.navigate in openLogin and openMyShop.
        tag = "TeltaLorSmsCompleteFragment";
        activity = (RootActivityImpl) getActivity();
        if(activity!=null) {
            // This flag is read again in onActivityCreated as the starting enabled state of the
            // back-press callback.
            activity.overrideBackPress = true;
        }
        // Cached here because buildLayout and ActionButton.addLabel use them for dp-to-pixel
        // conversion and string lookups.
        resources = getActivity().getResources();
        metrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered with this fragment as lifecycle owner, so the dispatcher drops the callback
        // when the fragment is destroyed. The enabled state is fixed at registration, and the
        // empty handler makes back presses do nothing while it is enabled.
        activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(activity.overrideBackPress) {
            @Override
            public void handleOnBackPressed() {
                //何もしない
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is created.
        if (container == null)
            return null;

        //親Fragmentにあたる画面部品を取得
        if (rootView != null) {
            //通常はここに流れないはず。
            //すでにrootViewが生成されている場合
            ViewGroup parent = (ViewGroup) rootView.getParent();
            // A view may have only one parent, so it must be detached before being returned for
            // reattachment, or adding it would throw.
            if (parent != null)
                parent.removeView(rootView);

            return rootView;
        }

        //親画面を生成
        if (rootView == null) {
            // Inflated without a parent, so layout params on the XML root are dropped and the
            // container's defaults apply when it is attached.
            rootView = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_teltalor_tutorial, null);
            rootView.setBackgroundColor(Color.rgb(255, 255, 255));

            // Runs only on first inflation; a reused rootView keeps the children buildLayout
            // already added, so they are not built twice.
            new Thread(this).start();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(activity!=null) {
            // Each resume clears the activity's pending flag and resets callAttempts to 0.
            activity.clearPendingFlag();
            activity.callAttempts = 0;
            if(activity.fragmentV2 != null){
                // Passes code 3 to the left and code 4 to the right for both the icons and the
                // click listeners.
                activity.fragmentV2.setLeftNavIcon(3);
                activity.fragmentV2.setLeftClickListener(3);
                activity.fragmentV2.setRightNavIcon(4);
                activity.fragmentV2.setRightClickListener(4);

                // The size is getScrollY() times 18, truncated; for example, 1.5 gives 27.
                int titleSizePx = (int)(activity.getScrollY() * 18.0f);
                activity.fragmentV2.showMessage(resources.getString(R.string.teltalor_sms_title), titleSizePx, Color.rgb(77, 128, 255), true);
            }
            if(activity.mainFragment != null){
                // Hides the main fragment whenever one is present while this screen is resumed.
                activity.setFragmentVisible(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void run() {
        try {
            // The layout is built on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activity.showLoadingDialog(false);
                    buildLayout();
                }
            });
        } catch (Exception e) { }
    }

    /**
     * An inner class, so it reads the fragment's metrics, activity, resources, navigator and tag.
     * Set filled before calling addLabel, because colours are chosen at that point.
     */
    public class ActionButton extends LinearLayout {
        LinearLayout contentLayout;
        public boolean filled = false;
        int fillColor = Color.rgb(77, 128, 255);
        int textColor = Color.rgb(34, 34, 34);

        public ActionButton(Context context) {
            super(context);
        }

        /**
         * Builds a 50dp-high row with 20dp side margins and the given top margin. For example, at
         * density 2.0 a topMarginDp of 60 gives 120px and the sides 40px. Each call adds another
         * row, and contentLayout keeps only the last.
         */
        public void addLabel(String text, float topMarginDp) {
            contentLayout = new LinearLayout(getContext());

            if (filled) {
                contentLayout.setBackgroundColor(fillColor);
            } else {
                contentLayout.setBackgroundColor(Color.rgb(255, 255, 255));
                // This replaces the white colour set on the previous line with the stroke
                // drawable.
                contentLayout.setBackgroundResource(R.drawable.shape_stroke_2dp_teltalor_complete);
            }

            contentLayout.setOrientation(LinearLayout.VERTICAL);

            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, metrics);
            int topMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMarginDp, metrics);
            int leftMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, metrics);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx);
            layoutParams.topMargin = topMarginPx;
            layoutParams.leftMargin = leftMarginPx;
            layoutParams.rightMargin = leftMarginPx;
            contentLayout.setLayoutParams(layoutParams);

            TextView textView = new TextView(getContext());
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(filled ? Color.rgb(255, 255, 255) : textColor);
            // setTextSize takes sp, so the scale times 15, truncated, is used as sp; for example,
            // 1.5 gives 22.
            textView.setTextSize((int) (activity.getScrollY() * 15.0f));
            textView.setText(text);
            textView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Weight 1 with full height makes the text fill the row, so CENTER gravity centres the
            // label both ways.
            layoutParams2.weight = 1;
            layoutParams2.gravity = Gravity.CENTER;
            textView.setLayoutParams(layoutParams2);
            contentLayout.addView(textView);

            addView(contentLayout);
        }

        /**
         * Action 0 opens the login page and 1 the shop registration page; any other value makes
         * the click do nothing. The listener is set on the outer ActionButton, not on the inner
         * row.
         */
        public void setAction(final int action) {
            setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (action) {
                                case 0:
                                    openLogin();
                                    break;
                                case 1:
                                    openMyShop();
                                    break;
                            }
                        }
                    }
            );
        }

        /**
         * Clears the navigation bar message, joins the base URL with the login path, and passes
         * the URL, the flags and a title to navigator under "move_web".
         */
        private void openLogin() {
            activity.fragmentV2.clearMessage();

            String url_base = activity.getString(R.string.teltalor_web_base_url);
            String url_login = activity.getString(R.string.teltalor_url_login);
            url_login = CommonMethod.concat(url_base, url_login);

            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_REMOVE_NAVIGATION_LR", true);
            bundle.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
            bundle.putString("MOVE_URL", url_login);
            bundle.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
            int titleSizePx = (int)(activity.getScrollY() * 18.0f);
            // Uses the same scale-times-18 size and colour as the title set in onResume.
            bundle.putSerializable("NAVIGATION_TITLE_DATA", new TitleInfo(resources.getString(R.string.teltalor_login_title_text), titleSizePx, Color.rgb(77, 128, 255), true));

            navigator.navigate(tag, "move_web", bundle);
        }

        /**
         * Follows openLogin except for the URL path and the title string.
         */
        private void openMyShop() {
            activity.fragmentV2.clearMessage();

            String url_base = activity.getString(R.string.teltalor_web_base_url);
            String url_myshop_register = activity.getString(R.string.teltalor_url_myshop);
            url_myshop_register = CommonMethod.concat(url_base, url_myshop_register);

            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_REMOVE_NAVIGATION_LR", true);
            bundle.putBoolean("IS_OVERRIDE_BACKKEY_EVENT", true);
            bundle.putString("MOVE_URL", url_myshop_register);
            bundle.putBoolean("IS_USE_NAVIGATION_TITLE_TEXT", true);
            int titleSizePx = (int)(activity.getScrollY() * 18.0f);
            bundle.putSerializable("NAVIGATION_TITLE_DATA", new TitleInfo(resources.getString(R.string.teltalor_myshop_register_title_text), titleSizePx, Color.rgb(77, 128, 255), true));

            navigator.navigate(tag, "move_web", bundle);
        }
    }

    /**
     * Appends children to registrationView in a fixed vertical order: title, image, explanation,
     * member button, non-member button. It needs rootView inflated and metrics set, which
     * onCreateView and onCreate ensure.
     */
    private void buildLayout() {
        LinearLayout registrationView = (LinearLayout) rootView.findViewById(R.id.registrationView);

        // 60dp top gap above the title, converted with the cached display metrics.
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, metrics);
        String titleText = getActivity().getResources().getString(R.string.teltalor_sms_complete_title_text);
        TextView titleTextView = new TextView(getActivity());
        titleTextView.setTextColor(Color.rgb(34, 34, 34));
        titleTextView.setTextSize((int)(activity.getScrollY() * 20.0f));
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setText(titleText);
        LinearLayout.LayoutParams layoutParams0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams0.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams0.topMargin = marginPx;
        titleTextView.setLayoutParams(layoutParams0);
        registrationView.addView(titleTextView);

        int marginPx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42.0f, metrics);
        // The image path is getUrlCommon() followed by a fixed relative path, made absolute
        // through File and loaded by DensityImageLoader.
        String imageURL = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon()+ "sanai_oil/startup_complete.png";
        String assetPath = new File(imageURL).getAbsolutePath();
        Bitmap basicBmp = DensityImageLoader.load(assetPath);
        Bitmap mgBmp = basicBmp;
        // Resizes only when the scale differs from 1; for example, a 300×200 bitmap at 1.5 becomes
        // 450×300.
        if(activity.getScrollY() != 1.0f) {
            mgBmp = CommonMethod.resizeBitmap(basicBmp, basicBmp.getWidth() * activity.getScrollY(), basicBmp.getHeight() * activity.getScrollY());
        }

        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(mgBmp);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.topMargin = marginPx2;
        imageView.setLayoutParams(layoutParams1);
        registrationView.addView(imageView);

        int marginPx3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25.0f, metrics);
        String explainText = getActivity().getResources().getString(R.string.teltalor_sms_complete_explain_text);
        TextView explainTextView = new TextView(getActivity());
        explainTextView.setTextColor(Color.rgb(34, 34, 34));
        explainTextView.setTextSize((int)(activity.getScrollY() * 14.0f));
        explainTextView.setText(explainText);
        explainTextView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams2.topMargin = marginPx3;
        explainTextView.setLayoutParams(layoutParams2);
        registrationView.addView(explainTextView);

        // The outlined member button sits 60dp below the explanation.
        String exLoginText = getResources().getString(R.string.teltalor_members_text);
        memberButton = new ActionButton(getActivity());
        memberButton.setAction(0);
        memberButton.addLabel(exLoginText, 60.0f);
        registrationView.addView(memberButton);

        String exLoginText2 = getResources().getString(R.string.teltalor_not_members_text);
        nonMemberButton = new ActionButton(getActivity());
        // Must come before addLabel, which reads filled to choose the filled background and white
        // text.
        nonMemberButton.filled = true;
        nonMemberButton.setAction(1);
        nonMemberButton.addLabel(exLoginText2, 10.0f);
        registrationView.addView(nonMemberButton);
    }
}
