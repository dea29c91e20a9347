/*
 * Shows a member card screen with one card number field or four, depending on
 * activity.isAccountShown. onCreate keeps the activity, its resources and the MEMBER_ID argument,
 * and shows the loading dialog. onCreateView inflates an empty layout and starts a worker thread
 * on this fragment's run(). run() waits 400 ms, then builds the card on the main thread and hides
 * the dialog. Each field is filled from the shared userInfo, resizes its text as it changes, and
 * on Enter stores its value and sends "update_card_number". onResume sets the navigation icons and
 * onDestroy clears the layout.
 */
package jp.gartador.yuzen.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;

import app.util.AppPreferences;
import util.BitmapLoader;
import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * The fragment is its own Runnable, so the worker thread started in onCreateView runs run() below.
 * The TextWatcher methods it implements do nothing; each card number field gets its own anonymous
 * watcher in buildCardLayout instead.
 */
public class MemberCardFragment extends AbstractCommonFragment implements TextWatcher, Runnable
{

    /**
     * Cast of getActivity() kept from onCreate; buildCardLayout, the field listeners, run() and
     * onResume all read the activity's scale values, userInfo and navigation fragment through it.
     */
    RootActivityImpl activity;
    Resources resources;

    /**
     * Inflated in onCreateView, filled by buildCardLayout on the main thread, and emptied and set
     * to null in onDestroy; a null value tells the delayed build in run() to skip its work.
     */
    RelativeLayout rootLayout;
    /**
     * Only created in the single-field layout, which reads and writes
     * userInfo.getCardNumber()/setCardNumber().
     */
    EditText cardNumberField;
    /**
     * Fields 1 to 4 are only created when activity.isAccountShown is true; field N reads
     * getCardNumberN() and writes setCardNumberN() on userInfo.
     */
    EditText cardNumberField1;
    EditText cardNumberField2;
    EditText cardNumberField3;
    EditText cardNumberField4;
    /**
     * Vertical step between the four fields, set to 0.161 of the zoom level in the four-field
     * layout; field N's top margin adds (N-1) times this value. It stays 0 in the single-field
     * layout.
     */
    int cardNumberTopOffset = 0;
    /**
     * Read from the "MEMBER_ID" argument; onResume compares it with 1 to pick the default left and
     * right navigation icons.
     */
    int memberId;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Passed as the sender name in every sendAction call made by the field key listeners.
        this.fragmentName = "MemberCardFragment";


        // activity, resources and memberId are set on a fresh creation and on a restore of a new
        // instance. buildCardLayout and onResume read them.
        if( savedInstanceState == null || activity == null ) {
            //引き継ぎデータ
            activity = (RootActivityImpl)getActivity();
            resources = getActivity().getResources();

            // Stays visible until the posted block in run() calls showLoadingDialog(false) after
            // the card is built.
            activity.showLoadingDialog( true );

            // getArguments() must be non-null and should carry an int under "MEMBER_ID"; getInt
            // returns 0 when the key is missing, which onResume treats like any value other than
            // 1.
            memberId = getArguments().getInt( "MEMBER_ID" );


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // The card is built on a fresh creation and whenever no layout exists yet. rootLayout is
        // returned at once with just its background colour; the worker thread adds the card
        // content about 400 ms later.
        if( savedInstanceState == null || rootLayout == null ) {

			// Inflated with no parent. buildCardLayout later expects this layout to contain
			// scrollView1 holding member_card_frame, and adds every card view into that frame.
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card, null);
            
            //背景設定
            rootLayout.setBackgroundColor( Color.rgb(243,240,235));

            //rootLayout is built by runnable

            Thread thread = new Thread( this );
            // The thread's body is this fragment's run(), which only sleeps and then posts the
            // real work to the main thread.
            thread.start();

        }

        return rootLayout;
    }

    /**
     * Runs on the worker thread. The sleep here does not block the UI; all view work is done in
     * the Runnable posted to the main looper.
     */
    @Override
    public void run() {

        try {
            Thread.sleep(400);

            // A Handler on the main looper is needed because Android views may only be created and
            // changed on the UI thread; calling buildCardLayout directly from this worker thread
            // would not be allowed.
            Handler mainHandler = new Handler( Looper.getMainLooper() );
            mainHandler.post(
                new Runnable(){
                    @Override
                    public void run(){


                        //カードレイアウト構成
                        if( rootLayout != null && getActivity() != null ) {
                            // Skipped when onDestroy has already cleared rootLayout or the
                            // fragment is no longer attached, so nothing is added to a layout that
                            // is gone.
                            buildCardLayout();
                        }

                        // Hidden whether or not the card was built, so the dialog shown in
                        // onCreate is closed in both cases.
                        activity.showLoadingDialog( false );

                        if(activity != null){
                            if(activity.fragmentV2 != null){
                                // The activity's background task is only started when its
                                // fragmentV2 exists; the call passes true each time.
                                activity.startBackgroundTask(true);
                            }
                        }
                    }
                }
            );
        }
        catch( Exception ex ) {
        }

    }

    /**
     * Must run on the main thread after onCreateView has inflated rootLayout. It appends to
     * member_card_frame in order: the background image, a frame with the number image and its
     * fields, then the change-number button. A second call appends a second set, because nothing
     * is removed first.
     */
    public void buildCardLayout() {
        //内部スクロール
        float margin = activity.getTotalScroll() * activity.getScrollY();
        // The margin value above is totalScroll multiplied by scrollY. It sets the vertical
        // spacing of the number frame and the button; for example, a margin of 0.5 gives 25 px
        // above and below the frame and 24 px under the button.
        ScrollView mainScrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        LinearLayout membercardframe = (LinearLayout) mainScrollView.findViewById(R.id.member_card_frame);


        //背景画像
        String urlPath = AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() + "member/member_card_mv.png";
        // The full image path is the common URL folder from AppPreferences plus a relative name.
        // It is passed through File only to get an absolute path; a relative base would be
        // resolved against the process working directory.
        File downloadFile = new File( urlPath );
        String bitmapPath = downloadFile.getAbsolutePath();
        Bitmap mbBitmap = BitmapLoader.loadBitmap( bitmapPath );

        // The background image spans the frame's width and keeps its own height. Unlike the number
        // image and the button, it is not scaled by scrollY.
        ImageView mainImageView = new ImageView(getActivity());
        mainImageView.setImageBitmap(mbBitmap);
        LinearLayout.LayoutParams layoutLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainImageView.setLayoutParams(layoutLLParams);

        membercardframe.addView(mainImageView);

        // Holds the number image with the EditText fields laid over it. Being a FrameLayout, it
        // stacks its children, and each field is placed by its own top margin.
        FrameLayout layout;
        if(activity.isAccountShown) {
            // Example: a zoom level of 1000 gives an offset of 161 px, so fields 2, 3 and 4 start
            // 161, 322 and 483 px lower than their base margins.
            cardNumberTopOffset = (int)(activity.getZoomLevel() * 0.161);
            layout = new FrameLayout(getActivity());
            urlPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_card_number-4.png";
            File localfile = new File(urlPath);
            String filepath = localfile.getAbsolutePath();
            Bitmap bitmap = BitmapLoader.loadBitmap(filepath);
            // The bitmap is only rescaled when the scale differs from 1. For example, a 600x200
            // image at scale 1.5 becomes 900x300.
            if (activity.getScrollY() != 1)
                bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());

            ImageView selectedImageView = new ImageView(getActivity());
            selectedImageView.setImageBitmap(bitmap);
            layoutLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Top and bottom margins are both 50 times margin, cast to int; a margin of 0.4 gives
            // 20 px on each side.
            layoutLLParams.topMargin = layoutLLParams.bottomMargin = (int) (50 * margin);
            layout.setLayoutParams(layoutLLParams);
            layout.addView(selectedImageView);

            // A single hint string from resources is shared by every field in this layout.
            final String hintText = resources.getString(R.string.member_cardnumber_hint);

            cardNumberField1 = new EditText(getActivity());

            // View.setBackground exists only from API level 16; older versions use
            // setBackgroundDrawable. Clearing the background lets the number image show through
            // behind the text.
            Integer version = Build.VERSION.SDK_INT;
            if (version < 16) {
                cardNumberField1.setBackgroundDrawable(null);
            } else {
                cardNumberField1.setBackground(null);
            }
            cardNumberField1.bringToFront();
            // The number keyboard is requested. The initial text size of 13 suits the hint; with
            // scale 1.5 it becomes (int)19.5 = 19.
            cardNumberField1.setInputType(InputType.TYPE_CLASS_NUMBER);
            cardNumberField1.setTextSize((int) (13 * activity.getScrollY()));
            cardNumberField1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cardNumberField1.setHint(hintText);
            cardNumberField1.setEllipsize(TextUtils.TruncateAt.END);
            cardNumberField1.setSingleLine();
            cardNumberField1.setHintTextColor(Color.rgb(61, 49, 28));
            cardNumberField1.setEnabled(true);
            cardNumberField1.setMaxLines(1);
            InputFilter[] FilterArray = new InputFilter[1];
            // A LengthFilter of 20 rejects input beyond 20 characters. setFilters replaces any
            // filters the EditText had before.
            FilterArray[0] = new InputFilter.LengthFilter(20);
            cardNumberField1.setFilters(FilterArray);
            // The font is loaded from the app's assets; each field loads its own copy through a
            // separate createFromAsset call.
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            cardNumberField1.setTypeface(tf);

            //会員番号文字列があれば、エディットコントロールに表示
            if (RootActivityImpl.userInfo.getCardNumber1() != null && RootActivityImpl.userInfo.getCardNumber1().length() > 0) {

                // The watcher is attached only after this setText, so it does not react here; the
                // gravity and size are set by hand just below to match the filled state.
                cardNumberField1.setText(RootActivityImpl.userInfo.getCardNumber1());

                cardNumberField1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberField1.setTextSize((int) (32 * activity.getScrollY()));
            }



            //TextWatcheをセットする
            cardNumberField1.addTextChangedListener(new TextWatcher() {
                // Switches between two sizes: 32 times scrollY while the field holds text and 13
                // times scrollY when it is empty. At scale 1 that is 32 and 13; at scale 1.5 it is
                // 48 and 19.
                @Override
                public void afterTextChanged(Editable s) {

                    //入力エディット取得
                    String voucherText_str = ((SpannableStringBuilder) cardNumberField1.getText()).toString();
                    // An empty string takes the else branch. That happens when the user deletes
                    // every digit and also when setText is given an empty value.
                    if (voucherText_str != null && !voucherText_str.equals("")) {
                        cardNumberField1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField1.setTextSize((int) (32 * activity.getScrollY()));
                    } else {
                        cardNumberField1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField1.setTextSize((int) (13 * activity.getScrollY()));
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });


            //キーボード完了で送信に置き換え
            cardNumberField1.setOnKeyListener(new View.OnKeyListener() {

                // Only the Enter key on ACTION_DOWN is handled. Every other key, and the matching
                // ACTION_UP, returns false so the EditText still processes it normally.
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //イベントがDown時のみ処理を行う
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            // The soft keyboard is hidden before the value is checked, so it
                            // closes whether or not anything is saved.
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            String cardnumber = ((SpannableStringBuilder) cardNumberField1.getText()).toString();
                            // A non-empty value is stored in userInfo before the action is sent.
                            // activity.userInfo is the same static field as
                            // RootActivityImpl.userInfo, so later builds of this card show the new
                            // number.
                            if (cardnumber != null && !cardnumber.equals("")) {

                                //会員カードNo保存
                                activity.userInfo.setCardNumber1(cardnumber);

                                sendAction( fragmentName, "update_card_number", null);

                            } else {
                                // An empty field is refilled with the stored number when one
                                // exists. With no stored number, the field stays empty and nothing
                                // is sent.
                                if(activity.userInfo.getCardNumber1() != null) {
                                    if (activity.userInfo.getCardNumber1().length() > 0) {
                                        cardNumberField1.setText(activity.userInfo.getCardNumber1());
                                        cardNumberField1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                        cardNumberField1.setTextSize((int) (32 * activity.getScrollY()));
                                    }
                                }
                            }

                            // Returning true consumes the Enter press, so it does not reach the
                            // EditText's own handling.
                            return true;
                        }
                    }
                    return false;
                }
            });

            // Each field is as wide as the zoom level, 0.1555 of it tall and aligned right. At
            // zoom 1000 this gives 1000x155 px with a 155 px top margin and 46 px right padding.
            FrameLayout.LayoutParams layoutFLParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomLevel() * 0.1555));
            layoutFLParams.gravity = Gravity.RIGHT;
            layoutFLParams.topMargin = (int) (activity.getZoomLevel() * 0.155);
            cardNumberField1.setLayoutParams(layoutFLParams);
            cardNumberField1.setPadding(0, 0, (int)(activity.getZoomLevel() * 0.046), 0);
            layout.addView(cardNumberField1);


            // Set up the same way as field 1, except that it uses
            // getCardNumber2()/setCardNumber2() and a lower top margin.
            cardNumberField2 = new EditText(getActivity());

            version = Build.VERSION.SDK_INT;
            if (version < 16) {
                cardNumberField2.setBackgroundDrawable(null);
            } else {
                cardNumberField2.setBackground(null);
            }
            cardNumberField2.bringToFront();
            cardNumberField2.setInputType(InputType.TYPE_CLASS_NUMBER);
            cardNumberField2.setTextSize((int) (13 * activity.getScrollY()));
            cardNumberField2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cardNumberField2.setHint(hintText);
            cardNumberField2.setEllipsize(TextUtils.TruncateAt.END);
            cardNumberField2.setSingleLine();
            cardNumberField2.setHintTextColor(Color.rgb(61, 49, 28));
            cardNumberField2.setEnabled(true);
            cardNumberField2.setMaxLines(1);
            FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(20);
            cardNumberField2.setFilters(FilterArray);
            tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            cardNumberField2.setTypeface(tf);

            //会員番号文字列があれば、エディットコントロールに表示
            if (RootActivityImpl.userInfo.getCardNumber2() != null && RootActivityImpl.userInfo.getCardNumber2().length() > 0) {

                cardNumberField2.setText(RootActivityImpl.userInfo.getCardNumber2());

                cardNumberField2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberField2.setTextSize((int) (32 * activity.getScrollY()));
            }



            //TextWatcheをセットする
            cardNumberField2.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {

                    //入力エディット取得
                    String voucherText_str = ((SpannableStringBuilder) cardNumberField2.getText()).toString();
                    if (voucherText_str != null && !voucherText_str.equals("")) {
                        cardNumberField2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField2.setTextSize((int) (32 * activity.getScrollY()));
                    } else {
                        cardNumberField2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField2.setTextSize((int) (13 * activity.getScrollY()));
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });


            //キーボード完了で送信に置き換え
            cardNumberField2.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //イベントがDown時のみ処理を行う
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            String cardnumber = ((SpannableStringBuilder) cardNumberField2.getText()).toString();
                            if (cardnumber != null && !cardnumber.equals("")) {

                                //会員カードNo保存
                                activity.userInfo.setCardNumber2(cardnumber);

                                sendAction( fragmentName, "update_card_number", null);

                            } else {
                                if(activity.userInfo.getCardNumber2() != null) {
                                    if (activity.userInfo.getCardNumber2().length() > 0) {
                                        cardNumberField2.setText(activity.userInfo.getCardNumber2());
                                        cardNumberField2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                        cardNumberField2.setTextSize((int) (32 * activity.getScrollY()));
                                    }
                                }
                            }

                            return true;
                        }
                    }
                    return false;
                }
            });

            layoutFLParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomLevel() * 0.1555));
            layoutFLParams.gravity = Gravity.RIGHT;
            // At zoom 1000, (int)154 + 161 = 315 px from the top of the frame.
            layoutFLParams.topMargin = (int) (activity.getZoomLevel() * 0.154) + cardNumberTopOffset;
            cardNumberField2.setLayoutParams(layoutFLParams);
            cardNumberField2.setPadding(0, 0, (int)(activity.getZoomLevel() * 0.046), 0);
            layout.addView(cardNumberField2);


            // Same setup again for the third stored number, using getCardNumber3() and
            // setCardNumber3().
            cardNumberField3 = new EditText(getActivity());

            version = Build.VERSION.SDK_INT;
            if (version < 16) {
                cardNumberField3.setBackgroundDrawable(null);
            } else {
                cardNumberField3.setBackground(null);
            }
            cardNumberField3.bringToFront();
            cardNumberField3.setInputType(InputType.TYPE_CLASS_NUMBER);
            cardNumberField3.setTextSize((int) (13 * activity.getScrollY()));
            cardNumberField3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cardNumberField3.setHint(hintText);
            cardNumberField3.setEllipsize(TextUtils.TruncateAt.END);
            cardNumberField3.setSingleLine();
            cardNumberField3.setHintTextColor(Color.rgb(61, 49, 28));
            cardNumberField3.setEnabled(true);
            cardNumberField3.setMaxLines(1);
            FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(20);
            cardNumberField3.setFilters(FilterArray);
            tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            cardNumberField3.setTypeface(tf);

            //会員番号文字列があれば、エディットコントロールに表示
            if (RootActivityImpl.userInfo.getCardNumber3() != null && RootActivityImpl.userInfo.getCardNumber3().length() > 0) {

                cardNumberField3.setText(RootActivityImpl.userInfo.getCardNumber3());

                cardNumberField3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberField3.setTextSize((int) (32 * activity.getScrollY()));
            }



            //TextWatcheをセットする
            cardNumberField3.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {

                    //入力エディット取得
                    String voucherText_str = ((SpannableStringBuilder) cardNumberField3.getText()).toString();
                    if (voucherText_str != null && !voucherText_str.equals("")) {
                        cardNumberField3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField3.setTextSize((int) (32 * activity.getScrollY()));
                    } else {
                        cardNumberField3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField3.setTextSize((int) (13 * activity.getScrollY()));
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });


            //キーボード完了で送信に置き換え
            cardNumberField3.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //イベントがDown時のみ処理を行う
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            String cardnumber = ((SpannableStringBuilder) cardNumberField3.getText()).toString();
                            if (cardnumber != null && !cardnumber.equals("")) {

                                //会員カードNo保存
                                activity.userInfo.setCardNumber3(cardnumber);

                                sendAction( fragmentName, "update_card_number", null);

                            } else {
                                if(activity.userInfo.getCardNumber3() != null) {
                                    if (activity.userInfo.getCardNumber3().length() > 0) {
                                        cardNumberField3.setText(activity.userInfo.getCardNumber3());
                                        cardNumberField3.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                        cardNumberField3.setTextSize((int) (32 * activity.getScrollY()));
                                    }
                                }
                            }

                            return true;
                        }
                    }
                    return false;
                }
            });

            layoutFLParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomLevel() * 0.1555));
            layoutFLParams.gravity = Gravity.RIGHT;
            // Twice the offset is added; at zoom 1000 this gives 152 + 322 = 474 px.
            layoutFLParams.topMargin = (int) (activity.getZoomLevel() * 0.152) + (cardNumberTopOffset * 2);
            cardNumberField3.setLayoutParams(layoutFLParams);
            cardNumberField3.setPadding(0, 0, (int)(activity.getZoomLevel() * 0.046), 0);
            layout.addView(cardNumberField3);


            // Same setup for the fourth stored number, using getCardNumber4() and
            // setCardNumber4().
            cardNumberField4 = new EditText(getActivity());

            version = Build.VERSION.SDK_INT;
            if (version < 16) {
                cardNumberField4.setBackgroundDrawable(null);
            } else {
                cardNumberField4.setBackground(null);
            }
            cardNumberField4.bringToFront();
            cardNumberField4.setInputType(InputType.TYPE_CLASS_NUMBER);
            cardNumberField4.setTextSize((int) (13 * activity.getScrollY()));
            cardNumberField4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cardNumberField4.setHint(hintText);
            cardNumberField4.setEllipsize(TextUtils.TruncateAt.END);
            cardNumberField4.setSingleLine();
            cardNumberField4.setHintTextColor(Color.rgb(61, 49, 28));
            cardNumberField4.setEnabled(true);
            cardNumberField4.setMaxLines(1);
            FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(20);
            cardNumberField4.setFilters(FilterArray);
            tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            cardNumberField4.setTypeface(tf);

            //会員番号文字列があれば、エディットコントロールに表示
            if (RootActivityImpl.userInfo.getCardNumber4() != null && RootActivityImpl.userInfo.getCardNumber4().length() > 0) {

                cardNumberField4.setText(RootActivityImpl.userInfo.getCardNumber4());

                cardNumberField4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberField4.setTextSize((int) (32 * activity.getScrollY()));
            }



            //TextWatcheをセットする
            cardNumberField4.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {

                    //入力エディット取得
                    String voucherText_str = ((SpannableStringBuilder) cardNumberField4.getText()).toString();
                    if (voucherText_str != null && !voucherText_str.equals("")) {
                        cardNumberField4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField4.setTextSize((int) (32 * activity.getScrollY()));
                    } else {
                        cardNumberField4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField4.setTextSize((int) (13 * activity.getScrollY()));
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });


            //キーボード完了で送信に置き換え
            cardNumberField4.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //イベントがDown時のみ処理を行う
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            String cardnumber = ((SpannableStringBuilder) cardNumberField4.getText()).toString();
                            if (cardnumber != null && !cardnumber.equals("")) {

                                //会員カードNo保存
                                activity.userInfo.setCardNumber4(cardnumber);

                                sendAction( fragmentName, "update_card_number", null);

                            } else {
                                if(activity.userInfo.getCardNumber4() != null) {
                                    if (activity.userInfo.getCardNumber4().length() > 0) {
                                        cardNumberField4.setText(activity.userInfo.getCardNumber4());
                                        cardNumberField4.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                        cardNumberField4.setTextSize((int) (32 * activity.getScrollY()));
                                    }
                                }
                            }

                            return true;
                        }
                    }
                    return false;
                }
            });

            layoutFLParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomLevel() * 0.1555));
            layoutFLParams.gravity = Gravity.RIGHT;
            // Three times the offset is added; at zoom 1000 this gives 150 + 483 = 633 px.
            layoutFLParams.topMargin = (int) (activity.getZoomLevel() * 0.150) + (cardNumberTopOffset * 3);
            cardNumberField4.setLayoutParams(layoutFLParams);
            cardNumberField4.setPadding(0, 0, (int)(activity.getZoomLevel() * 0.046), 0);
            layout.addView(cardNumberField4);
        }
        else {

            // Single-field layout: the plain number image with one field placed like field 1 of
            // the four-field layout, tied to getCardNumber()/setCardNumber().
            layout = new FrameLayout(getActivity());
            urlPath = AppPreferences.getInstance(activity.getApplicationContext()).getUrlCommon() + "member/member_card_number.png";
            downloadFile = new File(urlPath);
            bitmapPath = downloadFile.getAbsolutePath();
            Bitmap bitmap = BitmapLoader.loadBitmap(bitmapPath);
            if (activity.getScrollY() != 1)
                bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScrollY(), bitmap.getHeight() * activity.getScrollY());

            ImageView selectedImageView = new ImageView(getActivity());
            selectedImageView.setImageBitmap(bitmap);
            layoutLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutLLParams.topMargin = layoutLLParams.bottomMargin = (int) (50 * margin);
            layout.setLayoutParams(layoutLLParams);
            layout.addView(selectedImageView);

            // The same hint, filters, font and sizing rules as the four fields apply to this one
            // field.
            final String hintText = resources.getString(R.string.member_cardnumber_hint);

            cardNumberField = new EditText(getActivity());

            Integer version = Build.VERSION.SDK_INT;
            if (version < 16) {
                cardNumberField.setBackgroundDrawable(null);
            } else {
                cardNumberField.setBackground(null);
            }
            cardNumberField.bringToFront();
            cardNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
            cardNumberField.setTextSize((int) (13 * activity.getScrollY()));
            cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            cardNumberField.setHint(hintText);
            cardNumberField.setEllipsize(TextUtils.TruncateAt.END);
            cardNumberField.setSingleLine();
            cardNumberField.setHintTextColor(Color.rgb(61, 49, 28));
            cardNumberField.setEnabled(true);
            cardNumberField.setMaxLines(1);
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(20);
            cardNumberField.setFilters(FilterArray);
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            cardNumberField.setTypeface(tf);

            //会員番号文字列があれば、エディットコントロールに表示
            if (RootActivityImpl.userInfo.getCardNumber() != null && RootActivityImpl.userInfo.getCardNumber().length() > 0) {

                // Filled before its watcher is attached, so the large size is set by hand just
                // below.
                cardNumberField.setText(RootActivityImpl.userInfo.getCardNumber());

                cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                cardNumberField.setTextSize((int) (32 * activity.getScrollY()));
            }



            //TextWatcheをセットする
            cardNumberField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {

                    //入力エディット取得
                    String voucherText_str = ((SpannableStringBuilder) cardNumberField.getText()).toString();
                    if (voucherText_str != null && !voucherText_str.equals("")) {
                        cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField.setTextSize((int) (32 * activity.getScrollY()));
                    } else {
                        cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        cardNumberField.setTextSize((int) (13 * activity.getScrollY()));
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });


            //キーボード完了で送信に置き換え
            cardNumberField.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //イベントがDown時のみ処理を行う
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            String cardnumber = ((SpannableStringBuilder) cardNumberField.getText()).toString();
                            if (cardnumber != null && !cardnumber.equals("")) {

                                //会員カードNo保存
                                activity.userInfo.setCardNumber(cardnumber);

                                sendAction( fragmentName, "update_card_number", null);

                            } else {

                                // Unlike the four-field listeners, the stored number is written
                                // back here without checking for null or length, and the size is
                                // set to 32 times scrollY after the watcher has already reacted to
                                // setText.
                                cardNumberField.setText(activity.userInfo.getCardNumber());
                                cardNumberField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                cardNumberField.setTextSize((int) (32 * activity.getScrollY()));
                            }

                            return true;
                        }
                    }
                    return false;
                }
            });

            // Same geometry as field 1 in the four-field layout: zoom-level width, 0.1555 height,
            // 0.155 top margin.
            FrameLayout.LayoutParams layoutFLParams = new FrameLayout.LayoutParams((int) activity.getZoomLevel(), (int) (activity.getZoomLevel() * 0.1555));
            layoutFLParams.gravity = Gravity.RIGHT;
            layoutFLParams.topMargin = (int) (activity.getZoomLevel() * 0.155);
            cardNumberField.setLayoutParams(layoutFLParams);
            cardNumberField.setPadding(0, 0, (int)(activity.getZoomLevel() * 0.046), 0);
            layout.addView(cardNumberField);
        }
        // Added after the background image, so the number frame sits below it inside
        // member_card_frame.
        membercardframe.addView(layout);

        //会員証番号変更ボタン
        ImageButton changeNumBotan = new ImageButton(getActivity());
        // CENTER_CROP fills the button's bounds with the image and crops any overflow. The image
        // comes from the same common folder and is scaled by scrollY only when that value is not
        // 1.
        changeNumBotan.setScaleType(ImageView.ScaleType.CENTER_CROP);

        urlPath = AppPreferences.getInstance( activity.getApplicationContext() ).getUrlCommon() +  "member/btn_card_number.png";
        File btFile = new File( urlPath );
        String btBitmapPath = btFile.getAbsolutePath();

        Bitmap btBitmap = BitmapLoader.loadBitmap( btBitmapPath );

        if( activity.getScrollY() != 1 ) {

            btBitmap = CommonMethod.scaleBitmap( btBitmap, btBitmap.getWidth()  * activity.getScrollY(), btBitmap.getHeight()  * activity.getScrollY() );
        }

        changeNumBotan.setImageBitmap( btBitmap );


        // The background is cleared with the API 16 check, so only the button image is drawn.
        Integer version = Build.VERSION.SDK_INT;
        if( version < 16 ) {
            changeNumBotan.setBackgroundDrawable(null);
        }else{
            changeNumBotan.setBackground( null );
        }

        // The button wraps its image and is placed at the left bottom, with a bottom margin of 48
        // times margin.
        layoutLLParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutLLParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        layoutLLParams.leftMargin = 0;
        layoutLLParams.bottomMargin = (int) (48 * margin);
        changeNumBotan.setLayoutParams( layoutLLParams );

        membercardframe.addView( changeNumBotan );

        //会員証番号変更ボタン Action
        changeNumBotan.setOnClickListener(new View.OnClickListener() {
            // Chooses the destination from the app's language setting, which is read from
            // AppPreferences for activity.appId.
            @Override
            public void onClick(View v) {

                String language = AppPreferences.getInstance( getContext() ).getLanguage( activity.appId );

                // Because && binds tighter than ||, this is true for "en", "th", "vi" or "zh_TW"
                // in any flavor, and for "ja" only when lastFlavor is "237". Any other case, for
                // example "ja" with another flavor, goes to "move_member".
                if(activity.lastFlavor.equals( "237" ) && language.equals("ja")
                    || language.equals("en")
                    || language.equals("th")
                    || language.equals("vi")
                    || language.equals("zh_TW")){
                    requestMove("move_member_old");
                }
                else {
                    requestMove("move_member");
                }

            }
        });
    }

    /**
     * The guard on activity covers the case where onCreate never set it. The pending
     * flag is cleared and callAttempts is reset to 1 each time this screen becomes visible.
     */
    @Override
    public void onResume() {
        // The steps below run after the base class's onResume.
        super.onResume();
        if(activity != null){
            activity.clearPendingFlag();
            activity.callAttempts = 1;
            // The navigation icons are set only when fragmentV2 exists. A nav type of 0 or more is
            // passed as is, with 0 for the left side and 1 for the right.
            if(activity.fragmentV2 != null){

                if( leftNavType >= 0 ){
                    activity.fragmentV2.setNavIcon( leftNavType, 0 );
                    activity.fragmentV2.setNavClickListener( leftNavType, 0 );
                }
                else{

                    // When no left nav type is given, memberId 1 gets left icon 0 and any other id
                    // gets 3; the click listener always gets the same number as the icon.
                    if( memberId == 1 ){
                        activity.fragmentV2.setLeftNavIcon( 0 );
                        activity.fragmentV2.setLeftClickListener( 0 );
                    }
                    else{
                        activity.fragmentV2.setLeftNavIcon( 3 );
                        activity.fragmentV2.setLeftClickListener( 3 );
                    }
                }

                if( rightNavType >= 0 ){
                    activity.fragmentV2.setNavIcon( rightNavType, 1 );
                    activity.fragmentV2.setNavClickListener( rightNavType, 1 );
                }
                else{
                    // When no right nav type is given, memberId 1 gets right icon 2 and any other
                    // id gets 4, again matched by the click listener.
                    if(memberId == 1){
                        activity.fragmentV2.setRightNavIcon( 2 );
                        activity.fragmentV2.setRightClickListener( 2 );
                    }
                    else {
                        activity.fragmentV2.setRightNavIcon( 4 );
                        activity.fragmentV2.setRightClickListener( 4 );
                    }
                }
            }
            if( activity.mainFragment != null ) {

                // When the activity has a main fragment, selectAll is called on it and the
                // activity's fragment visibility is set to false.
                activity.mainFragment.selectAll();
                activity.setFragmentVisible( false );
            }
        }
    }
    /**
     * These three callbacks fulfil the TextWatcher interface on the fragment itself and do
     * nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onDestroy() {
        // Removing the children and nulling rootLayout before super.onDestroy makes any delayed
        // build still queued by run() skip its work.
        if (rootLayout != null) {

            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

}
