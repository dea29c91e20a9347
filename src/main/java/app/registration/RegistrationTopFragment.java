/*
 * Builds the registration start screen. onCreate reads resource flags and the contact
 * configuration to decide which optional buttons exist. onCreateView inflates or reuses a single
 * root layout and starts a thread whose run posts addButtons to the UI thread. addButtons stacks a
 * welcome image and RegistrationButton rows into the registrationView layout. Each button's click
 * first makes the register, transfer and introduce buttons unclickable, then asks fragmentListener
 * to move to another screen, dispatches a "member_regist" action with a Bundle, or opens an
 * invite-code dialog. setButtonsClickable enables them again and is called from onPause, the
 * network-error path and the dialog's cancel and empty-input paths.
 */
package app.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

import app.util.AppPreferences;
import app.util.DensityImageLoader;

public class RegistrationTopFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Set in onCreate from getActivity(). The cast requires the hosting activity to be a
     * RootActivityImpl, or a ClassCastException is thrown. Most button, layout and resume logic
     * reads and writes flags on it.
     */
    RootActivityImpl activity;

    /**
     * Kept across onCreateView calls, so the screen is built once per fragment instance and
     * reattached later.
     */
    RelativeLayout rootView;
    /**
     * Filled by addButtons. loginButton, transferButton and introduceButton stay null when their
     * show flag is false, which is why the code null-checks them.
     */
    RegistrationButton registerButton;
    RegistrationButton loginButton;
    RegistrationButton transferButton;
    RegistrationButton introduceButton;
    /**
     * Created fresh by each showInviteDialog call and read when the dialog's send button is
     * pressed.
     */
    EditText inviteInput;
    /**
     * Display metrics used to convert dp values to pixels. They are set in onCreate, so setLabels
     * and addButtons must run after it.
     */
    DisplayMetrics metrics;


    // true:ログインボタン表示 false:ログインボタン非表示
    boolean showLogin = false;
    // true:引き継ぎボタン表示 false:引き継ぎボタン非表示
    boolean showTransfer = true;
    // true:ご紹介受付ボタン表示 false:ご紹介受付ボタン非表示
    boolean showIntroduce = true;

    /**
     * Clickable row with a red bold title, a grey subtitle and a right-aligned arrow. setLabels
     * builds its content and setAction picks its behaviour from the numbered cases listed below.
     * As an inner class it reads the fragment's activity, metrics and button fields.
     */
    public class RegistrationButton extends FrameLayout {
        //case 0:会員登録
        //case 1:引き継ぎ
        //case 2:ご紹介受付
        //case 3:ログイン

        public RegistrationButton(final Context context) {
            super(context);

        }
        /**
         * Each call adds new child views, so calling it twice on one button would stack a second
         * set of labels and a second arrow.
         */
        public void setLabels(final String mainText, final String subText) {
            this.setBackgroundResource(R.drawable.favorite_table_bg);
            LinearLayout labelLayout = new LinearLayout(this.getContext());
            labelLayout.setOrientation(LinearLayout.VERTICAL);
            TextView mainLabel = new TextView(this.getContext());
            mainLabel.setTypeface(null, Typeface.BOLD);
            mainLabel.setTextColor(Color.rgb(239, 59, 50));
            // Text size is the base size times the factor from activity.getScrollY(), truncated to
            // an int. With a factor of 1.5, 12 becomes 18, and the subtitle's 8 becomes 12.
            mainLabel.setTextSize((int) (12.0F * activity.getScrollY()));
            mainLabel.setText(mainText);
            labelLayout.addView(mainLabel);
            TextView subLabel = new TextView(this.getContext());
            subLabel.setTypeface(null, Typeface.BOLD);
            subLabel.setTextColor(Color.rgb(121, 121, 121));
            subLabel.setTextSize((int) (8.0F * activity.getScrollY()));
            subLabel.setText(subText);
            labelLayout.addView(subLabel);
            // dp margins become pixels through the screen density: at density 2.0, 10dp gives 20
            // pixels and 5dp gives 10.
            int topMergin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, metrics);
            int leftMergin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, metrics);
            int bottomMergin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, metrics);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.topMargin = topMergin;
            lp.leftMargin = leftMergin;
            lp.bottomMargin = bottomMergin;
            labelLayout.setLayoutParams(lp);
            this.addView(labelLayout);
            // The arrow image is read from a file under the common URL path held in
            // AppPreferences, not from app resources.
            final Bitmap bitmap = DensityImageLoader.loadBitmap(new java.io.File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "shop/infoIcon_arrow.png").getAbsolutePath());
            // At a factor of exactly 1.0 the loaded bitmap is used as is. Otherwise both sides are
            // scaled, so a 40x40 arrow with factor 1.5 becomes 60x60.
            final Bitmap bitmapResult = activity.getScrollY() == 1.0F ? bitmap : CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());
            ImageView arrowView = new ImageView(getActivity());
            arrowView.setImageBitmap(bitmapResult);
            int rightMergin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, metrics);
            FrameLayout.LayoutParams lp_i = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Right-aligned and vertically centred, the arrow overlays the label layout, which
            // fills the frame minus its margins.
            lp_i.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            lp_i.rightMargin = rightMergin;
            arrowView.setLayoutParams(lp_i);
            this.addView(arrowView);
        }

        /**
         * actionType selects one of the four cases listed at the top of the class. Any other value
         * only disables the buttons.
         */
        public void setAction(final int actionType) {
            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabling before acting blocks repeat taps while a move or action is under
                    // way. registerButton is always created before any listener is attached, so it
                    // needs no null check.
                    registerButton.setClickable(false);
                    if(transferButton != null) {
                        transferButton.setClickable(false);
                    }
                    if(introduceButton != null) {
                        introduceButton.setClickable(false);
                    }
                    Bundle args;
                    switch (actionType) {
                        //会員登録
                        case 0:

                            // With the new UI flag set, the first matching destination wins and
                            // its break leaves the switch. For example, an available user-info
                            // state with use_free_userinfo at 1 goes to user-info editing even if
                            // a favourite shop is also needed. parseInt throws if the resource
                            // text is not a number.
                            if(Integer.parseInt(getString(R.string.use_new_ui)) == 1){
                                if( Integer.parseInt(getString(R.string.use_free_userinfo)) == 1 && activity.userInfoState.isAvailable()){
                                    fragmentListener.requestMove(fragmentTag, "move_user_info_edit", null);
                                    break;
                                } else if (RootActivityImpl.appSession.needsFavoriteShop()) {
                                    fragmentListener.requestMove(fragmentTag, "move_user_register_favorite_shop", null);
                                    break;
                                } else if (RootActivityImpl.appSession.needsIntroductionGuide()) {
                                    fragmentListener.requestMove(fragmentTag, "move_introduction_guide", null);
                                    break;
                                } else if(showLogin) {
                                    fragmentListener.requestMove(fragmentTag, "move_user_register_confirm", null);
                                    break;
                                }
                            }
                            // none of the new UI destinations applied: fall back to the regular registration flow
                            if(activity.registrationStarted || activity.registrationResumed || RootActivityImpl.appSession.isRegistrationInProgress()) {
                                // A registration that is started, resumed or in progress is
                                // continued. The three feature flags are checked in order, and
                                // each sends "member_regist" with an empty Bundle; only the
                                // isFeatureF path also sets pendingMemberRegist. If none is set,
                                // the screen moves to "move_registration".
                                if (activity.isFeatureA) {
                                    args = new Bundle();
                                    dispatchAction(fragmentTag, "member_regist", args);
                                    return;
                                }
                                else if (activity.isFeatureF) {
                                    activity.pendingMemberRegist = true;
                                    args = new Bundle();
                                    dispatchAction(fragmentTag, "member_regist", args);
                                    return;
                                }
                                else if (activity.isDirectRegistration) {
                                    args = new Bundle();
                                    dispatchAction(fragmentTag, "member_regist", args);
                                    return;
                                }
                                fragmentListener.requestMove(fragmentTag, "move_registration", null);
                            }else {
                                // A new registration needs the network; "ATTR_REGIST" is false on
                                // this path. With no connection, an error alert is shown and the
                                // buttons are enabled again so the user can retry.
                                if(CommonMethod.isNetworkAvailable(getContext())) {
                                    args = new Bundle();
                                    args.putBoolean("ATTR_REGIST", false);
                                    dispatchAction(fragmentTag, "member_regist", args);

                                }else{
                                    String title = getContext().getResources().getString(R.string.dialog_error_title);
                                    String body = getContext().getResources().getString(R.string.communication_can_not_performed);
                                    String close = getContext().getResources().getString(R.string.dialog_button_close);
                                    // Buttons are enabled again before the alert, so the user can
                                    // retry after dismissing it.
                                    setButtonsClickable();
                                    activity.showAlertWithOk(title, body, close);
                                }
                            }
                            break;

                        //引き継ぎ
                        case 1:
                            // Transfer and login moves leave the buttons disabled, and onPause
                            // enables them again when this screen is left.
                            fragmentListener.requestMove(fragmentTag, "move_transfer",null);
                            break;
                        //ご紹介受付
                        case 2:
                            // The buttons stay disabled while the dialog is open, and the dialog's
                            // own buttons decide when they are enabled again.
                            showInviteDialog();
                            break;
                        //ログイン
                        case 3:
                            // Without isFeatureF, the login screen opens with IS_REGISTRATION_TOP
                            // set to true. With it, login is sent as a "member_regist" action with
                            // pendingMemberRegist set, the same as the isFeatureF path of case 0.
                            if(!activity.isFeatureF) {
                                args = new Bundle();
                                args.putBoolean("IS_REGISTRATION_TOP", true);
                                fragmentListener.requestMove(fragmentTag, "move_user_account_login", args);
                            } else {
                                activity.pendingMemberRegist = true;
                                args = new Bundle();
                                dispatchAction(fragmentTag, "member_regist", args);
                            }
                            break;
                    }
                }
            });
        }


        /**
         * Builds a number-only input dialog for an invite code. The field is stored in inviteInput
         * so the send handler can read it.
         */
        private void showInviteDialog() {
            inviteInput = new EditText(getActivity());
            inviteInput.setInputType(InputType.TYPE_CLASS_NUMBER);

            String title = getContext().getResources().getString(R.string.dialog_introduce_title);
            String positiveBtnLabel = getContext().getResources().getString(R.string.dialog_button_send);
            String negativeBtnLabel = getContext().getResources().getString(R.string.dialog_button_cancel);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialog dialog = builder.setTitle(title)
                    .setView(inviteInput)
                    .setNegativeButton(negativeBtnLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setButtonsClickable();
                        }
                    })
                    .setPositiveButton(positiveBtnLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String inviteCode = CommonMethod.getTextSafe(inviteInput);
                            // An empty code shows an error alert and enables the buttons again. A
                            // non-empty code is sent as INVITE with "member_regist", and the
                            // buttons stay disabled.
                            if(inviteCode.equals("")){
                                setButtonsClickable();
                                String title = getContext().getResources().getString(R.string.dialog_error_title);
                                String body = getContext().getResources().getString(R.string.dialog_member_number_empty_error);
                                String close = getContext().getResources().getString(R.string.dialog_button_close);
                                activity.showAlertWithOk(title, body, close);
                            }else {
                                Bundle args = new Bundle();
                                args.putString("INVITE", inviteCode);
                                dispatchAction(fragmentTag,"member_regist", args);
                            }
                        }
                }).show();
            // Because the dialog is not cancelable, the back key and outside taps cannot dismiss
            // it. The only exits are its two buttons, and each handles enabling the screen's
            // buttons again.
            dialog.setCancelable(false);
        }
    }

    public void onActivityCreated(Bundle savedInstanceSate) {
        super.onActivityCreated(savedInstanceSate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragmentTag identifies this fragment in every requestMove and dispatchAction call.
        fragmentTag = "RegistrationTopFragment";
        activity = (RootActivityImpl) getActivity();
        metrics = getActivity().getResources().getDisplayMetrics();

        // Login is shown only when both the new UI and the account login resource flags are 1.
        showLogin = (Integer.parseInt(getString(R.string.use_new_ui)) == 1) && (Integer.parseInt(getString(R.string.use_account_login)) == 1);

        // Transfer and introduce are shown by default and are hidden only when the contact config
        // disables them.
        if(!RootActivityImpl.contactConfig.isTransferEnabled()){
            showTransfer = false;
        }
        if(!RootActivityImpl.contactConfig.isIntroduceEnabled()){
            showIntroduce = false;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container the fragment has no place in the layout, so no view is made.
        if (container == null) {
            return null;
        }

        if (this.rootView != null) {
            // A reused view may still be attached to the previous container. It is detached first,
            // because a view that already has a parent cannot be added to another.
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
            return this.rootView;
        }

        // The view is built whenever none is kept, including when restoring from saved state.
        if (this.rootView == null) {
            // Inflated with no parent, since the fragment framework attaches the returned view.
            // The buttons are not added here: the started thread posts addButtons, so the view is
            // returned empty and filled shortly after.
            this.rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_registration_top, null);
            this.rootView.setBackgroundColor(Color.rgb(242, 240, 235));
            Thread t = new Thread(this);
            t.start();

        }

        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen enables the buttons again, so a tap that moved elsewhere does not
        // leave them disabled on return.
        setButtonsClickable();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(activity != null) {

            // Returning here resets the activity's install-cancel flag, its pending flag and its
            // call attempt count.
            activity.isInstallCancelled = false;
            activity.clearPendingFlag();
            activity.callAttempts = 0;

            if(activity.fragmentV2 != null){
                activity.fragmentV2.setLeftNavIcon(3);
                activity.fragmentV2.setLeftClickListener(3);
                activity.fragmentV2.setRightNavIcon(4);
                activity.fragmentV2.setRightClickListener(4);

                // This must follow the defaults above. When exit is allowed, icon 1 with listener
                // 5 replaces left icon 3 and listener 3.
                if(activity.allowExit){
                    activity.fragmentV2.setLeftNavIcon(1);
                    activity.fragmentV2.setLeftClickListener(5);
                }
            }
            if(activity.mainFragment != null){
                activity.setFragmentVisible(false);
            }

            // needsRefresh is set to true if any of the four data flags is set, and is otherwise
            // left unchanged.
            if(activity.hasSyncedData ||
                    activity.hasRemoteData ||
                    activity.hasCachedTab){

                activity.needsRefresh = true;
            }
            if(activity.hasLocalData){
                activity.needsRefresh = true;
            }
            activity.registrationTopVisited = true;

            // The screen view is tracked on every resume, not only the first.
            AnalyticsTracker.trackScreen(activity.getAnalytics(), getString(R.string.ga_registration), this.getClass().getName());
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

    @Override
    public void run() {
        // The thread does no work itself; it only posts to the main looper, so addButtons and the
        // dialog and task calls run on the UI thread. Any exception from posting is ignored.
        try {
            // the buttons are built on the UI thread
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    addButtons();
                    activity.showLoadingDialog(false);
                    if (activity != null && activity.fragmentV2 != null) {
                        // The background task starts only after the buttons are added, and only
                        // when fragmentV2 exists.
                        activity.startBackgroundTask(true);
                    }

                }
            });
        } catch (Exception e) {

        }
    }

    private void addButtons() {
        LinearLayout registrationView = (LinearLayout)this.rootView.findViewById(R.id.registrationView);
        // A 30dp margin goes above and below the welcome image and above the register button.
        // Later buttons use the 10dp smallMergin.
        int mergin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30F, metrics);

        // Like the arrow, the welcome image is loaded from a file path under the common URL from
        // AppPreferences. It is scaled by the same rule.
        File contentsFile = new File(AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommonCommon()+ "install/install_welcome.png");
        final Bitmap orignalBitmap = DensityImageLoader.loadBitmap(contentsFile.getAbsolutePath());
        final Bitmap bitmapResult = activity.getScrollY() == 1.0F ? orignalBitmap : CommonMethod.scaleBitmap(orignalBitmap, orignalBitmap.getWidth() * activity.getScrollY(), orignalBitmap.getHeight() * activity.getScrollY());

        ImageView welcomeView = new ImageView(getActivity());
        welcomeView.setImageBitmap(bitmapResult);
        LinearLayout.LayoutParams lp_i = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_i.topMargin = mergin;
        lp_i.bottomMargin = mergin;
        welcomeView.setLayoutParams(lp_i);
        registrationView.addView(welcomeView);

        String registerMain = getResources().getString(R.string.registration_register_btn_main);
        String registerSub = getResources().getString(R.string.registration_register_btn_sub);
        // Register is always added. The others follow in the order login, transfer, introduce,
        // each only when its flag from onCreate is true.
        registerButton = new RegistrationButton(this.getActivity());
        registerButton.setAction(0);
        registerButton.setLabels(registerMain,registerSub);

        int smallMergin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, metrics);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = mergin;
        registerButton.setLayoutParams(lp);
        registrationView.addView(registerButton);

        if(showLogin) {
            String loginMain = getResources().getString(R.string.registration_login_btn_main);
            String loginSub = getResources().getString(R.string.registration_login_btn_sub);
            loginButton = new RegistrationButton(this.getActivity());
            loginButton.setAction(3);
            loginButton.setLabels(loginMain, loginSub);
            lp.topMargin = smallMergin;
            loginButton.setLayoutParams(lp);
            registrationView.addView(loginButton);
        }

        if(showTransfer) {
            String transferMain = getResources().getString(R.string.registration_transfer_btn_main);
            String transferSub = getResources().getString(R.string.registration_transfer_btn_sub);
            transferButton = new RegistrationButton(this.getActivity());
            transferButton.setAction(1);
            transferButton.setLabels(transferMain, transferSub);
            lp.topMargin = smallMergin;
            transferButton.setLayoutParams(lp);
            registrationView.addView(transferButton);
        }

        if(showIntroduce) {
            String introduceMain = getResources().getString(R.string.registration_introduce_btn_main);
            String introduceSub = getResources().getString(R.string.registration_introduce_btn_sub);
            introduceButton = new RegistrationButton(this.getActivity());
            introduceButton.setAction(2);
            introduceButton.setLabels(introduceMain,introduceSub);
            lp.bottomMargin = smallMergin;
            introduceButton.setLayoutParams(lp);
            registrationView.addView(introduceButton);
        }
    }

    /**
     * Only the three buttons disabled on click are enabled again. The null checks cover the
     * optional buttons, and calls before addButtons has run, such as an early onPause.
     */
    public void setButtonsClickable() {
        if(registerButton != null) {
            registerButton.setClickable(true);
        }
        if(transferButton != null) {
            transferButton.setClickable(true);
        }
        if(introduceButton != null) {
            introduceButton.setClickable(true);
        }
    }
}
