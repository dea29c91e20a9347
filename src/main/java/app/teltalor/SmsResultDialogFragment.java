/*
 * Shows a full-screen, dimmed result dialog for one of four send outcomes, chosen by dialogType,
 * and reports that type to a listener once the user closes it. onCreate builds the Dialog window
 * itself and fills its scroll view through showResult, which picks one of four builder methods.
 * onCreateDialog then hands that same Dialog to the framework. onStart scales the card in, and the
 * card's button scales it out, after which the dialog is dismissed and the listener is called.
 * dialogType must be assigned before onCreate or restored from saved state, because it alone
 * decides what is built.
 */
package app.teltalor;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

public class SmsResultDialogFragment extends DialogFragment {
    /**
     * Host activity, cast once in onCreate; it supplies the text scale applied to every label
     * size.
     */
    private RootActivityImpl activity;
    /**
     * Built in onCreate and returned unchanged by onCreateDialog, so it must exist before the
     * framework asks for the dialog.
     */
    private Dialog _dialog;
    /**
     * The white card holding the message and the button. Both animations target it and do nothing
     * while it is null, which happens when dialogType matches no case.
     */
    LinearLayout _layout;
    ActionButton _bt;
    /**
     * Set when the close button is clicked. setAction refuses to install its click handler while
     * this is true, and the dismiss animation clears it.
     */
    boolean _dismissing = false;
    /**
     * _rc and _dm are read from the activity in onCreate before any view is built; _dm converts
     * every dp size of the card and button to pixels.
     */
    Resources _rc;
    DisplayMetrics _dm;
    /**
     * Set through newInstance; when it is null, dismissal notifies nobody.
     */
    DialogResultListener listener;
    /**
     * Selects which of the four layouts showResult builds and is the value the listener receives;
     * it is saved under ARG_DIALOG_TYPE so it survives recreation.
     */
    DialogType dialogType;
    private static final String ARG_DIALOG_TYPE = "dialogType";
    /**
     * Each constant maps to one builder: TelSendOK to showTelSendOk, TelSendNG to
     * showTelSendError, SmsSendOK to showSmsSendOk, SmsSendNG to showSmsSendError.
     */
    public enum DialogType {
        DialogTypeTelSendOK, DialogTypeTelSendNG, DialogTypeSmsSendOK, DialogTypeSmsSendNG,
    }
    /**
     * Creates the fragment with only the listener and leaves dialogType null. It must be set
     * before onCreate, otherwise showResult builds nothing and no card appears.
     */
    public static SmsResultDialogFragment newInstance(DialogResultListener listener) {
        SmsResultDialogFragment f = new SmsResultDialogFragment();
        f.listener = listener;
        return f;
    }
    /**
     * Grows the card from zero to full size around its own centre over 200 ms; setFillAfter keeps
     * the final scale once the animation ends.
     */
    private void playShowAnimation() {
        if (_layout == null) {
            return;
        }
        ScaleAnimation as = new ScaleAnimation(0, 1.0f, 0, 1.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        as.setDuration(200);
        as.setRepeatCount(0);
        as.setFillAfter(true);
        _layout.startAnimation(as);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
    /**
     * Shrinks the card to nothing around its centre in 100 ms. Only when that finishes is the
     * dialog dismissed and the listener told, so a close through the button is always animated
     * first.
     */
    private void playDismissAnimation() {
        if (_layout == null) {
            return;
        }
        ScaleAnimation as = new ScaleAnimation(1.0f, 0f, 1.0f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        as.setDuration(100);
        as.setRepeatCount(0);
        // Holds the zero scale after the animation so the card does not flash back to full size
        // before the dialog goes away.
        as.setFillAfter(true);
        _layout.startAnimation(as);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Cleared before dismissing, returning the flag to its initial state.
                _dismissing = false;
                _dialog.dismiss();
                // The listener is not kept across recreation, so a recreated dialog closes without
                // notifying it.
                if (listener != null) {
                    listener.onDialogResult(dialogType);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
    /**
     * Inner, non-static class, so it reads the fragment's _dm, activity and _dismissing; it can
     * only be used after onCreate has set those.
     */
    public class ActionButton extends FrameLayout {
        LinearLayout imgLayout;
        boolean keyDown = false;
        int activeColor = Color.rgb(0x4d, 0x80, 0xff);
        int inactiveColor = Color.rgb(0xd4, 0xd4, 0xd4);

        public ActionButton(Context context) {
            super(context);

        }
        /**
         * Adds a blue bar 50 dp high with 10 dp side and bottom margins and the given top margin,
         * holding a centred bold white label. For example, at density 2.0 with marginTop 30, the
         * bar is 100 px high with a 60 px top margin. Each call adds another bar.
         */
        public void setLabel(String label, float marginTop) {
            imgLayout = new LinearLayout(getContext());
            imgLayout.setBackgroundColor(activeColor);
            imgLayout.setOrientation(LinearLayout.VERTICAL);

            int hg = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    _dm);
            int mt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) marginTop,
                    _dm);
            int mlr = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    _dm);
            LinearLayout.LayoutParams scrollLayoutParam = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, hg);
            scrollLayoutParam.setMargins(mlr, mt, mlr, mlr);
            imgLayout.setLayoutParams(scrollLayoutParam);

            TextView labelView = new TextView(getContext());
            labelView.setTypeface(null, Typeface.BOLD);
            labelView.setTextColor(Color.rgb(0xff, 0xff, 0xff));
            // Base size 15 is scaled by the activity's text scale and then truncated: a scale of
            // 1.1 gives 16.5, which is set as 16. The int is passed in sp, the TextView default
            // unit.
            float fsp = 15 * activity.getTextScale();
            int finalPx = (int) fsp;
            labelView.setTextSize(finalPx);
            labelView.setText(label);
            labelView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            param.weight = 1f;
            param.gravity = Gravity.CENTER;
            labelView.setLayoutParams(param);
            imgLayout.addView(labelView);
            addView(imgLayout);
        }
        /**
         * Installs the click handler; only action 0 does anything, and it starts the close
         * sequence. If a close is already under way, no handler is installed at all.
         */
        public void setAction(final int action) {
            if (_dismissing) {
                return;
            }
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (action == 0) {
                        // Set before the animation starts, so a later setAction call sees that the
                        // close is in progress.
                        _dismissing = true;
                        playDismissAnimation();
                    }
                }
            });
        }

    }

    /**
     * Restores dialogType only when nothing has set it yet. It then builds the whole dialog here
     * rather than in onCreateDialog, so the content is ready when the framework asks for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (dialogType == null && savedInstanceState != null) {
            dialogType = (DialogType) savedInstanceState.getSerializable(ARG_DIALOG_TYPE);
        }
        activity = (RootActivityImpl)getActivity();
        _rc = getActivity().getResources();
        _dm = getActivity().getResources().getDisplayMetrics();
        // ダイアログ準備
        _dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        _dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        _dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the dialog appear over the lock screen, wake the screen and keep it on while shown.
        _dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Transparent window background, so only the dim layer's translucent black shows behind
        // the card.
        _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        _dialog.setContentView(R.layout.dialog_send_sms);

        // Must follow setContentView, since every builder looks up R.id.scroll_view in the
        // dialog's content.
        showResult();
    }
    /**
     * Dispatches on dialogType. A null value leaves the scroll view empty and _layout null.
     */
    private void showResult() {
        if (dialogType == DialogType.DialogTypeTelSendOK) {
            showTelSendOk();
        } else if (dialogType == DialogType.DialogTypeTelSendNG) {
            showTelSendError();
        } else if (dialogType == DialogType.DialogTypeSmsSendOK) {
            showSmsSendOk();
        } else if (dialogType == DialogType.DialogTypeSmsSendNG) {
            showSmsSendError();
        }
    }
    /**
     * Builds the SMS failure card: a bold, scaled 17 title 30 dp from the top, a centred, scaled
     * 13 explanation 15 dp below it, and an OK button 30 dp below that.
     */
    private void showSmsSendError() {
        ScrollView scrollView = _dialog.findViewById(R.id.scroll_view);

        LinearLayout dimLayout = new LinearLayout(getActivity());
        dimLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Alpha 102 of 255 gives a 40% black overlay that fills the scroll view and, through its
        // gravity, centres the card.
        dimLayout.setBackgroundColor(Color.argb(102, 0, 0, 0));
        dimLayout.setGravity(Gravity.CENTER);
        // A ScrollView accepts a single direct child and this is it, so only one builder may run
        // per dialog.
        scrollView.addView(dimLayout);

        // The card is 270 dp wide, which is 810 px at density 3.0; the cast drops any fractional
        // pixel.
        int wd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270, _dm);

        _layout = new LinearLayout(getActivity());
        _layout.setOrientation(LinearLayout.VERTICAL);
        _layout.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
        LinearLayout.LayoutParams scrollLayoutParam = new LinearLayout.LayoutParams(wd, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollLayoutParam.gravity = Gravity.CENTER;
        _layout.setLayoutParams(scrollLayoutParam);

        int mt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, _dm);
        TextView titleView = new TextView(getActivity());
        titleView.setText(_rc.getString(R.string.teltalor_sms_error_title_text));
        float fsp = 17 * activity.getTextScale();
        int finalPx = (int) fsp;
        titleView.setTextSize(finalPx);
        titleView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param1.gravity = Gravity.CENTER_HORIZONTAL;
        param1.topMargin = mt;
        titleView.setLayoutParams(param1);
        _layout.addView(titleView);

        mt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, _dm);
        TextView explainView = new TextView(getActivity());
        explainView.setText(_rc.getString(R.string.teltalor_sms_error_explain_text));
        // The explanation uses base size 13; at scale 1.0 it is 13 sp.
        fsp = 13 * activity.getTextScale();
        finalPx = (int) fsp;
        explainView.setTextSize(finalPx);
        explainView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        explainView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param2.gravity = Gravity.CENTER_HORIZONTAL;
        param2.topMargin = mt;
        explainView.setLayoutParams(param2);
        _layout.addView(explainView);

        _bt = new ActionButton(getActivity());
        // Action 0 is the only value the button reacts to; it starts the dismiss animation.
        _bt.setAction(0);
        _bt.setLabel(_rc.getString(R.string.dialog_button_ok), 30);
        _layout.addView(_bt);

        dimLayout.addView(_layout);
    }
    /**
     * Builds the SMS success card: one bold message 40 dp from the top and a close button 40 dp
     * below it.
     */
    private void showSmsSendOk() {
        ScrollView scrollView = _dialog.findViewById(R.id.scroll_view);

        LinearLayout dimLayout = new LinearLayout(getActivity());
        dimLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dimLayout.setBackgroundColor(Color.argb(102, 0, 0, 0));
        dimLayout.setGravity(Gravity.CENTER);
        scrollView.addView(dimLayout);

        int wd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270, _dm);

        _layout = new LinearLayout(getActivity());
        _layout.setOrientation(LinearLayout.VERTICAL);
        _layout.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
        LinearLayout.LayoutParams scrollLayoutParam = new LinearLayout.LayoutParams(wd, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollLayoutParam.gravity = Gravity.CENTER;
        _layout.setLayoutParams(scrollLayoutParam);

        int mt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, _dm);
        TextView messageView = new TextView(getActivity());
        messageView.setText(_rc.getString(R.string.teltalor_sms_code_auth_success_text));
        float fsp = 17 * activity.getTextScale();
        int finalPx = (int) fsp;
        messageView.setTextSize(finalPx);
        messageView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        messageView.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param1.gravity = Gravity.CENTER_HORIZONTAL;
        param1.topMargin = mt;
        messageView.setLayoutParams(param1);
        _layout.addView(messageView);

        _bt = new ActionButton(getActivity());
        _bt.setAction(0);
        _bt.setLabel(_rc.getString(R.string.teltalor_sms_close_text), 40);
        _layout.addView(_bt);

        dimLayout.addView(_layout);
    }
    /**
     * Same shape as showSmsSendOk, but with the phone-send error message.
     */
    private void showTelSendError() {
        ScrollView scrollView = _dialog.findViewById(R.id.scroll_view);

        LinearLayout dimLayout = new LinearLayout(getActivity());
        dimLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dimLayout.setBackgroundColor(Color.argb(102, 0, 0, 0));
        dimLayout.setGravity(Gravity.CENTER);
        scrollView.addView(dimLayout);

        int wd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270, _dm);

        _layout = new LinearLayout(getActivity());
        _layout.setOrientation(LinearLayout.VERTICAL);
        _layout.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
        LinearLayout.LayoutParams scrollLayoutParam = new LinearLayout.LayoutParams(wd, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollLayoutParam.gravity = Gravity.CENTER;
        _layout.setLayoutParams(scrollLayoutParam);

        int mt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, _dm);
        TextView messageView = new TextView(getActivity());
        messageView.setText(_rc.getString(R.string.teltalor_sms_tel_send_error_text));
        float fsp = 17 * activity.getTextScale();
        int finalPx = (int) fsp;
        messageView.setTextSize(finalPx);
        messageView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        messageView.setTypeface(Typeface.DEFAULT_BOLD);
        // Centres each line of text inside the view, which matters when the message wraps over
        // several lines; the other cards only centre the view itself.
        messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param1.gravity = Gravity.CENTER_HORIZONTAL;
        param1.topMargin = mt;
        messageView.setLayoutParams(param1);
        _layout.addView(messageView);

        _bt = new ActionButton(getActivity());
        _bt.setAction(0);
        _bt.setLabel(_rc.getString(R.string.teltalor_sms_close_text), 40);
        _layout.addView(_bt);

        dimLayout.addView(_layout);
    }
    /**
     * Same shape as showSmsSendOk, but with the phone-send success message.
     */
    private void showTelSendOk() {
        ScrollView scrollView = _dialog.findViewById(R.id.scroll_view);

        LinearLayout dimLayout = new LinearLayout(getActivity());
        dimLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dimLayout.setBackgroundColor(Color.argb(102, 0, 0, 0));
        dimLayout.setGravity(Gravity.CENTER);
        scrollView.addView(dimLayout);

        int wd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270, _dm);

        _layout = new LinearLayout(getActivity());
        _layout.setOrientation(LinearLayout.VERTICAL);
        _layout.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
        LinearLayout.LayoutParams scrollLayoutParam = new LinearLayout.LayoutParams(wd, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollLayoutParam.gravity = Gravity.CENTER;
        _layout.setLayoutParams(scrollLayoutParam);

        int mt = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, _dm);
        TextView messageView = new TextView(getActivity());
        messageView.setText(_rc.getString(R.string.teltalor_sms_sended_text));
        float fsp = 17 * activity.getTextScale();
        int finalPx = (int) fsp;
        messageView.setTextSize(finalPx);
        messageView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
        messageView.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param1.gravity = Gravity.CENTER_HORIZONTAL;
        param1.topMargin = mt;
        messageView.setLayoutParams(param1);
        _layout.addView(messageView);

        _bt = new ActionButton(getActivity());
        _bt.setAction(0);
        _bt.setLabel(_rc.getString(R.string.teltalor_sms_close_text), 40);
        _layout.addView(_bt);

        dimLayout.addView(_layout);
    }
    /**
     * Returns the Dialog already made in onCreate; the framework calls onCreate first, so it is
     * not null here.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return _dialog;
    }

    /**
     * Runs the show animation each time the fragment starts, so a dialog returning to the
     * foreground scales its card in again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playShowAnimation();
    }

    /**
     * Stores dialogType so onCreate can rebuild the same card after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_DIALOG_TYPE, dialogType);
    }
}
