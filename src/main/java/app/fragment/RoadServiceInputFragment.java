/*
 * Builds a road-service input screen in code: a header bar image, a white card with name and phone
 * fields, and a column of image buttons whose set depends on hasAccount. onCreateView inflates the
 * base layout and starts this fragment as a thread. run waits 400 ms, posts buildLayout to the
 * main thread, and hides the loading dialog that onCreate showed. onResume sets hasAccount by
 * scanning stored users for a non-empty bike service token, and buildLayout reads that flag when
 * it runs. Each bitmap is loaded from the common cache path and multiplied by
 * activity.getScrollY() when that is not 1.0, and most widths and margins are fractions of
 * activity.getZoomLevel().
 */
package app.fragment;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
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

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;
import jp.gartador.yuzen.fragment.NavigationFragment;

import app.api.PalletImageCallbacks;
import app.util.AppPreferences;
import app.util.DensityImageLoader;

/**
 * The fragment is its own Runnable, so the thread started in onCreateView runs the run method
 * below; the image-load listener is registered on requester.
 */
public class RoadServiceInputFragment extends AbstractCommonFragment implements PalletImageCallbacks.ImageLoadListener, Runnable {

    /**
     * Set in onCreate by casting getActivity(); layout sizes, navigation, calls and the loading
     * dialog all go through it.
     */
    public RootActivityImpl activity;
    Resources resources;
    /**
     * Inflated in onCreateView, filled by buildLayout, and cleared and nulled in onDestroy; the
     * posted build task skips building while it is null.
     */
    public RelativeLayout rootLayout;
    public EditText telInput;
    EditText usernameInput;
    public PalletImageCallbacks requester;

    /**
     * Stays false until onResume finds a stored token. When true, the name field is read-only and
     * prefilled, and the call, caution and back buttons replace the login and inquiry buttons.
     */
    public boolean hasAccount = false;

    /**
     * Must run on the main thread after rootLayout is inflated, since it looks up scrollView1 and
     * road_service_input_frame inside it. It appends the bar, then the card, then the button
     * column to inputFrame, so a second call would add a second copy.
     */
    public void buildLayout()
    {
        activity.getLastTouchX();
        activity.getScrollY();
        ScrollView scrollView = rootLayout.findViewById(R.id.scrollView1);
        LinearLayout inputFrame = scrollView.findViewById(R.id.road_service_input_frame);
        // Replaces the frame's params so it fills the width and grows with its children inside the
        // scroll view.
        inputFrame.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        String rbarfn = activity.getCommonCachePath() + "zuttoride/roadservice_bar.png";
        Bitmap barfn = DensityImageLoader.loadBitmap(new File(rbarfn).getAbsolutePath());
        // Scaling example: a 600x80 bitmap with getScrollY() of 1.5 becomes 900x120; at exactly
        // 1.0 the loaded bitmap is kept unchanged.
        if (activity.getScrollY() != 1.0f) {
            float w = barfn.getWidth() * activity.getScrollY();
            float h = barfn.getHeight() * activity.getScrollY();
            barfn = CommonMethod.scaleBitmap(barfn, w, h);
        }
        ImageView bar = new ImageView(this.getActivity());
        bar.setImageBitmap(barfn);
        // The width is getZoomLevel() truncated to int, and the height is the scaled bitmap
        // height, so the bar's height follows the image.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), barfn.getHeight());
        p.gravity = Gravity.CENTER_HORIZONTAL;
        bar.setLayoutParams(p);
        inputFrame.addView(bar);

        FrameLayout card = new FrameLayout(this.getActivity());
        card.setBackgroundColor(Color.rgb(255, 255, 255));
        // getZoomLevel() is truncated, multiplied by 0.54 and truncated again; for 1000 the card
        // is 540 px tall.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(MATCH_PARENT, (int) ((int) activity.getZoomLevel()*0.54));
        card.setLayoutParams(cp);
        TextView text = new TextView(this.getActivity());
        text.setText(R.string.road_title_service_input);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        // The title is black when isMyBikeLogin is set, otherwise blue.
        text.setTextColor(activity.isMyBikeLogin ? Color.rgb(0,0,0):Color.rgb(0, 90, 177));
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tp.gravity = Gravity.CENTER_HORIZONTAL;
        tp.topMargin = (int) (activity.getZoomLevel() * 0.05);
        text.setLayoutParams(tp);
        card.addView(text);
        String rusername = this.activity.getCommonCachePath() + "zuttoride/roadservice_input.png";
        Bitmap bkgdUsername = DensityImageLoader.loadBitmap(new File(rusername).getAbsolutePath());
        if (activity.getScrollY() != 1.0f) {
            float w = bkgdUsername.getWidth() * activity.getScrollY();
            float h = bkgdUsername.getHeight() * activity.getScrollY();
            bkgdUsername = CommonMethod.scaleBitmap(bkgdUsername, w, h);
        }
        // This one drawable is the background for both the name frame and the phone frame.
        BitmapDrawable usernameDrawable = new BitmapDrawable(getResources(), bkgdUsername);

        FrameLayout usernameDb = new FrameLayout(this.getActivity());
        usernameDb.setBackground(usernameDrawable);
        // The frame takes the scaled bitmap's exact size, so the background is drawn at that size.
        FrameLayout.LayoutParams udp = new FrameLayout.LayoutParams(bkgdUsername.getWidth(), bkgdUsername.getHeight());
        udp.gravity = Gravity.CENTER_HORIZONTAL;
        // Inside the card, the title sits at 0.05, the name field at 0.17 and the phone field at
        // 0.33 of getZoomLevel(); for 1000 these are 50, 170 and 330 px from the top.
        udp.topMargin = (int) (activity.getZoomLevel() * 0.17);
        usernameDb.setLayoutParams(udp);

        usernameInput = new EditText(this.getActivity());
        usernameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        usernameInput.setHint(R.string.road_service_username);
        usernameInput.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        usernameInput.setHintTextColor(Color.rgb(151, 151, 151));
        // With no default background, only the bitmap frame behind the field is visible.
        usernameInput.setBackground(null);
        usernameInput.setMaxLines(1);

        // With an account the field cannot be edited or focused and shows the first member's name
        // in black.
        if(hasAccount)
        {
            usernameInput.setEnabled(false);
            usernameInput.setFocusable(false);

            // An empty members list gives an empty name.
            String username = RootActivityImpl.appState.members.size() > 0 ? RootActivityImpl.appState.members.get(0).getName() : "";
            usernameInput.setText(username);
            usernameInput.setTextColor(Color.BLACK);
        }

        // On Enter key-down this hides the soft keyboard and consumes the event. Key-up and all
        // other keys return false, so normal handling continues.
        usernameInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    SpannableStringBuilder ssb = (SpannableStringBuilder)usernameInput.getText();
                    String value = usernameInput.getText().toString();
                    usernameInput.setText(value);
                    return true;
                }
                return false;
            }
        });
        FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        gp.gravity = Gravity.CENTER_VERTICAL;
        gp.topMargin = (int) (activity.getZoomLevel() * 0.005);
        // The left inset is 0.01 of getZoomLevel() when isMyBikeLogin is set and 0.04 otherwise;
        // for 1000 that is 10 or 40 px.
        gp.leftMargin = (int) ((activity.isMyBikeLogin?0.01:0.04)*activity.getZoomLevel());
        usernameInput.setLayoutParams(gp);
        usernameDb.addView(usernameInput);
        card.addView(usernameDb);

        // The phone frame reuses the name frame's drawable and size and sits lower in the card.
        FrameLayout telDb = new FrameLayout(this.getActivity());
        telDb.setBackground(usernameDrawable);
        FrameLayout.LayoutParams tdp = new FrameLayout.LayoutParams(bkgdUsername.getWidth(), bkgdUsername.getHeight());
        tdp.gravity = Gravity.CENTER_HORIZONTAL;
        tdp.topMargin = (int) (activity.getZoomLevel() * 0.33);
        telDb.setLayoutParams(tdp);

        telInput = new EditText(this.getActivity());
        telInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        telInput.setHint(R.string.road_service_tel);
        telInput.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        telInput.setHintTextColor(Color.rgb(151, 151, 151));
        telInput.setBackground(null);
        telInput.setMaxLines(1);
        // The Enter handling matches the name field's handler.
        telInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    SpannableStringBuilder ssb = (SpannableStringBuilder)telInput.getText();
                    String value = telInput.getText().toString();
                    telInput.setText(value);
                    return true;
                }
                return false;
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.topMargin = (int) (activity.getZoomLevel() * 0.005);
        lp.leftMargin = (int) ((activity.isMyBikeLogin?0.01:0.04)*activity.getZoomLevel());
        telInput.setLayoutParams(lp);
        telDb.addView(telInput);
        card.addView(telDb);

        inputFrame.addView(card);

        LinearLayout btnFrame = new LinearLayout(this.getActivity());
        btnFrame.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams btnp = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        btnFrame.setLayoutParams(btnp);

        // Without an account the column shows a login button and an inquiry button.
        if(!hasAccount) {
            String rloginbtn = activity.getCommonCachePath() + "zuttoride/roadservice_login_btn_request.png";
            Bitmap loginbtn = DensityImageLoader.loadBitmap(new File(rloginbtn).getAbsolutePath());
            if (activity.getScrollY() != 1.0f) {
                float w1 = loginbtn.getWidth() * activity.getScrollY();
                float h1 = loginbtn.getHeight() * activity.getScrollY();
                loginbtn = CommonMethod.scaleBitmap(loginbtn, w1, h1);
            }
            ImageView loginb = new ImageView(this.getActivity());
            loginb.setImageBitmap(loginbtn);
            LinearLayout.LayoutParams loginbp = new LinearLayout.LayoutParams((int) activity.getZoomLevel(), loginbtn.getHeight());
            loginbp.gravity = Gravity.CENTER_HORIZONTAL;
            loginbp.topMargin = (int) (activity.getZoomLevel() * 0.05);
            loginb.setLayoutParams(loginbp);
            loginb.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              // The flag is set on the activity before navigating
                                              // to the member login screen. The Bundle carries
                                              // ICON_MENU as false.
                                              activity.loginFromRoadService = true;
                                              Bundle b = new Bundle();
                                              b.putBoolean("ICON_MENU", false);
                                              activity.navigateTo(fragmentTag, "move_zuttoride_member_login", b);
                                          }
                                      }
            );
            btnFrame.addView(loginb);

            String rinqbtn = activity.getCommonCachePath() + "zuttoride/roadservice_login_btn_tel.png";
            Bitmap inqbtn = DensityImageLoader.loadBitmap(new File(rinqbtn).getAbsolutePath());
            if (activity.getScrollY() != 1.0f) {
                float w2 = inqbtn.getWidth() * activity.getScrollY();
                float h2 = inqbtn.getHeight() * activity.getScrollY();
                inqbtn = CommonMethod.scaleBitmap(inqbtn, w2, h2);
            }
            ImageView inqb = new ImageView(this.getActivity());
            inqb.setImageBitmap(inqbtn);
            LinearLayout.LayoutParams inqbp = new LinearLayout.LayoutParams((int) activity.getZoomLevel(), inqbtn.getHeight());
            inqbp.gravity = Gravity.CENTER_HORIZONTAL;
            inqbp.topMargin = (int) (activity.getZoomLevel() * 0.05);
            inqb.setLayoutParams(inqbp);
            inqb.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              // callWithoutExtra runs first, then the call
                                              // confirmation with a fixed number.
                                              activity.callWithoutExtra("SEND_MAIL_ZUTTORIDE",null);
                                              activity.showCallConfirm("0120-000-000");
                                          }
                                      }
            );
            btnFrame.addView(inqb);
        }

        // With an account the column shows the call, caution and back images, in that order.
        if(hasAccount)
        {
            String rcallbtn = activity.getCommonCachePath() + "zuttoride/roadservice_input_btn_tel.png";
            Bitmap callbtn = DensityImageLoader.loadBitmap(new File(rcallbtn).getAbsolutePath());
            if(activity.getScrollY() != 1.0f) {
                float w1 = callbtn.getWidth() * activity.getScrollY();
                float h1 = callbtn.getHeight() * activity.getScrollY();
                callbtn = CommonMethod.scaleBitmap(callbtn, w1, h1);
            }
            ImageView callb = new ImageView(this.getActivity());
            callb.setImageBitmap(callbtn);
            LinearLayout.LayoutParams callbp = new LinearLayout.LayoutParams((int)activity.getZoomLevel(), callbtn.getHeight());
            callbp.gravity = Gravity.CENTER_HORIZONTAL;
            callbp.topMargin = (int)(activity.getZoomLevel()*0.05);
            callb.setLayoutParams(callbp);
            callb.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              // The call button runs the same two steps as the
                                              // inquiry button.
                                              activity.callWithoutExtra("SEND_MAIL_ZUTTORIDE",null);
                                              activity.showCallConfirm("0120-000-000");
                                          }
                                      }
            );
            btnFrame.addView(callb);

            String rcautionbtn = activity.getCommonCachePath() + "zuttoride/roadservice_caution.png";
            Bitmap cautionbtn = DensityImageLoader.loadBitmap(new File(rcautionbtn).getAbsolutePath());
            if(activity.getScrollY() != 1.0f) {
                float w2 = cautionbtn.getWidth() * activity.getScrollY();
                float h2 = cautionbtn.getHeight() * activity.getScrollY();
                cautionbtn = CommonMethod.scaleBitmap(cautionbtn, w2, h2);
            }
            ImageView cautionb = new ImageView(this.getActivity());
            cautionb.setImageBitmap(cautionbtn);
            LinearLayout.LayoutParams cautionbp = new LinearLayout.LayoutParams((int)activity.getZoomLevel(), cautionbtn.getHeight());
            cautionbp.gravity = Gravity.CENTER_HORIZONTAL;
            cautionbp.topMargin = (int)(activity.getZoomLevel()*0.05);
            cautionb.setLayoutParams(cautionbp);
            // The caution image has no click listener; it is only displayed.
            btnFrame.addView(cautionb);

            String rbackbtn = activity.getCommonCachePath() + "zuttoride/roadservice_input_btn_re.png";
            Bitmap backbtn = DensityImageLoader.loadBitmap(new File(rbackbtn).getAbsolutePath());
            if(activity.getScrollY() != 1.0f) {
                float w3 = backbtn.getWidth() * activity.getScrollY();
                float h3 = backbtn.getHeight() * activity.getScrollY();
                backbtn = CommonMethod.scaleBitmap(backbtn, w3, h3);
            }
            ImageView backb = new ImageView(this.getActivity());
            backb.setImageBitmap(backbtn);
            LinearLayout.LayoutParams backbp = new LinearLayout.LayoutParams((int)activity.getZoomLevel(), backbtn.getHeight());
            backbp.gravity = Gravity.CENTER_HORIZONTAL;
            // The back button gets a larger top margin and a bottom margin, 230 and 150 px for a
            // getZoomLevel() of 1000, which leaves space at the end of the scroll content.
            backbp.topMargin = (int)(activity.getZoomLevel()*0.23);
            backbp.bottomMargin = (int)(activity.getZoomLevel()*0.15);
            backb.setLayoutParams(backbp);
            backb.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {

                                             // In bikeshop mode the bikeshop fragments are popped;
                                             // otherwise popLoadServiceFragment is used.
                                             if(activity.isBikeshopMode)
                                                 activity.popBikeshopFragments();
                                             else
                                                activity.popLoadServiceFragment();
                                         }
                                     }
            );
            btnFrame.addView(backb);
        }

        // The button column is added last, below the card.
        inputFrame.addView(btnFrame);
    }

    @Override
    public void onImageLoaded(Bitmap image, String filePath){

    }

    /**
     * The loading dialog shown here stays up until the task posted from run hides it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragmentTag is the source tag passed to navigateTo by the login button.
        fragmentTag = "RoadServiceInputFragment";
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        activity.showLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated and the build thread started on a fresh start, or on a restore
        // when no layout exists yet. Otherwise the current rootLayout field is returned.
        if(savedInstanceState == null || rootLayout == null) {
            // Inflated with no parent and cast to RelativeLayout; it is returned as the fragment's
            // view.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_road_service_input, null);
            rootLayout.setBackgroundColor(Color.rgb(238,238,238));
            // The requester reports loads back to this fragment through onImageLoaded.
            requester = new PalletImageCallbacks(getActivity());
            requester.setListener(this);

            // The thread only waits and posts; the views themselves are built on the main thread.
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootLayout;
    }
    @Override
    public void onDestroy() {

        // Once rootLayout is nulled, a build task that is still pending finds it null and skips
        // buildLayout.
        if(rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(activity != null){
            activity.clearPendingFlag();
            // callAttempts is reset to 7 on each resume.
            activity.callAttempts=7;

            if(activity.fragmentV2 != null) {
                // A negative leftNavIcon or rightNavIcon selects the fixed defaults, 1 on the left
                // and 2 on the right; otherwise the stored icon is used in slot 0 or 1.
                if (leftNavIcon >= 0) {
                    activity.fragmentV2.setNavIcon(leftNavIcon, 0);
                    activity.fragmentV2.setNavClickListener(leftNavIcon, 0);
                } else {
                    activity.fragmentV2.setLeftNavIcon(1);
                    activity.fragmentV2.setLeftClickListener(1);
                }
                if (rightNavIcon >= 0) {
                    activity.fragmentV2.setNavIcon(rightNavIcon, 1);
                    activity.fragmentV2.setNavClickListener(rightNavIcon, 1);
                } else {
                    activity.fragmentV2.setRightNavIcon(2);
                    activity.fragmentV2.setRightClickListener(2);
                }
            }
            if(activity.mainFragment != null)
                activity.setFragmentVisible(true);

            // A stored zuttoride token for any user means an account exists
            String userList = AppPreferences.getInstance(getContext()).getArrayUser();
            // Splitting an empty user list gives one empty entry, and that entry is also looked
            // up.
            String[] users = userList.split(",");
            int i=0;
            while(i<users.length) {
                String token = AppPreferences.getInstance(getContext()).getBikeServiceToken(users[i]);

                // The scan stops at the first non-empty token. Nothing here sets hasAccount back
                // to false.
                if(!token.equals("")){
                    hasAccount = true;
                    break;
                }
                i++;
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void run() {

        try {
            // The 400 ms wait runs on the background thread, so the main thread is not blocked.
            Thread.sleep(400);

            // The handler is bound to the main looper because views may only be changed on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                public void run() {
                    if(rootLayout != null)
                        buildLayout();
                    // The dialog is hidden even when rootLayout was null and nothing was built.
                    activity.showLoadingDialog(false);
                    // The background task starts only when fragmentV2 exists and bikeshop mode is
                    // off.
                    if(activity != null && activity.fragmentV2 != null && !activity.isBikeshopMode)
                        activity.startBackgroundTask(true);
                }
            });
        }
        catch(Exception e)
        {
            // If the sleep is interrupted or another exception is thrown, the trace is printed and
            // nothing is posted.
            e.printStackTrace();
        }
    }
}
