/*
 * Builds and runs a screen for adding or editing one reserve on a given day. onCreate reads the
 * RESERVE_DATE and RESERVE_ID arguments and finds the matching reserve in
 * RootActivityImpl.editorReserves. onCreateView inflates the root layout and calls buildLayout,
 * which places images, a text box, start and end time labels with invisible buttons over them, and
 * add and delete buttons in a frame inside a scroll view, each at a fixed top margin. The time
 * pickers write the chosen times into the startDate/endDate and startMillis/endMillis fields,
 * which the add button reads to build a Bundle for fragmentListener. Dates are shown in one of
 * three patterns, chosen from the default locale string.
 */
package jp.gartador.yuzen.fragment;

import app.model.ReserveParser;
import app.util.DensityImageLoader;
import app.util.AppPreferences;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;
import jp.gartador.yuzen.common.fragment.AbstractCommonFragment;
import jp.gartador.yuzen.common.method.AnalyticsTracker;
import jp.gartador.yuzen.common.method.CommonMethod;

/**
 * Schedule screen
 * There are many elements to draw, so they are laid out in the buildLayout function
 * Reserve data is read from editorReserves
 * Implements clicks for each element
 */

public class ReserveEditFragment extends AbstractCommonFragment {
    /**
     * Host activity, set in onCreateView before buildLayout runs; buildLayout and onResume read
     * it, and onResume skips all its work while it is still null.
     */
    RootActivityImpl activity;
    /**
     * Resources of the host activity, set in onCreateView and used for the hint and dialog
     * strings.
     */
    Resources resources;
    /**
     * The reserve whose id equals reserveId, or null when reserveId is -1 or no reserve in
     * editorReserves has that id.
     */
    ReserveParser.Reserve reserve;
    /**
     * Day of the reserve, taken from the arguments and used as a date string; the time pickers and
     * updateStartTime append " HH:mm:ss" to it and parse the result with yyyy/MM/dd HH:mm:ss, so
     * it must be in yyyy/MM/dd form.
     */
    String reserveDate;
    /**
     * Inflated root view, kept across onCreateView calls and set to null in onDestroy so the next
     * view creation builds it again.
     */
    RelativeLayout rootLayout;
    /**
     * Id from the arguments; -1 means a new reserve, and both the delete button and the pre-filled
     * times depend on it not being -1.
     */
    int reserveId;
    /**
     * Text box for the reserve content, read and trimmed by the add button.
     */
    EditText contentEdit;
    //Start time
    TextView startTimeView;
    //End time
    TextView endTimeView;
    //Start time (Date Internal)
    Date startDate;
    //Finishing time (Date Internal)
    Date endDate;
    //Start time (long)
    long startMillis;
    //Finishing time (long)
    long endMillis;
    /**
     * Set when the add button starts a submission, so further taps return at once; it is cleared
     * on the early returns and when the error dialog is closed, but not after a successful
     * hand-off to fragmentListener.
     */
    boolean saving;
    /**
     * Hour and minute seed for the end time picker, read from the time string that the start
     * button last stored in AppPreferences, or the current time when none is stored.
     */
    String currentTime = "";

    /**
     * Creates every child of the frame in a set order and positions each one with Gravity.TOP and
     * a top margin. The margins are design values multiplied by scale. Each image is loaded from a
     * file under getUrlCommon() and scaled by activity.getScrollY(). It also fills the labels
     * through updateStartTime and updateEndTime, which set the date and millisecond fields the
     * click handlers use.
     */
    private void buildLayout() {
        // Frame inside the ScrollView
        ScrollView s = rootLayout.findViewById(R.id.scrollView1);
        FrameLayout mainFrame = s.findViewById(R.id.reserve_frame);
        //========================================
        //Background A
        //========================================
        Bitmap prog2 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon()
                + "history/add_event_pic.png").getAbsolutePath());
        // Rescales only when the factor differs from 1.0, so an unscaled bitmap is used as loaded.
        if ( activity.getScrollY() != 1.0f) {
            prog2 = CommonMethod.scaleBitmap(prog2, prog2.getWidth() * activity.getScrollY(),
                    prog2.getHeight() * activity.getScrollY());
        }
        activity.getLastTouchX();
        activity.getScrollY();

        ImageView eventdatahead = new ImageView(this.getActivity());
        eventdatahead.setImageBitmap(prog2);

        // The header is sized exactly to the possibly scaled bitmap and pinned to the top of the
        // frame.
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(prog2.getWidth(),
                prog2.getHeight());
        params1.gravity = Gravity.TOP;
        eventdatahead.setLayoutParams(params1);
        mainFrame.addView(eventdatahead);

        //========================================
        //Background B
        //========================================
        Bitmap prog_au = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon()
                + "history/reserve_event_add.png").getAbsolutePath());
        if ( activity.getScrollY() != 1.0f) {
            prog_au = CommonMethod.scaleBitmap(prog_au, prog_au.getWidth() * activity.getScrollY(),
                    prog_au.getHeight() * activity.getScrollY());
        }
        // Scale used for all margins below
        float scale = activity.getLastTouchX() * activity.getScrollY();
        float top = 455f;
        float rTop = top * scale;

        ImageView eventdata = new ImageView(this.getActivity());
        eventdata.setImageBitmap(prog_au);

        // Width wraps the image while the height is fixed to the bitmap height, so the second
        // background starts rTop pixels down and covers exactly its own height.
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                prog_au.getHeight());
        params2.gravity = Gravity.TOP;
        params2.topMargin = (int) (rTop);
        eventdata.setLayoutParams(params2);
        mainFrame.addView(eventdata);

        //========================================
        // Content Edit Box
        //========================================
        contentEdit = new EditText(this.getActivity());
        // Drops the default EditText underline, so the text sits directly over the background
        // image.
        contentEdit.setBackground(null);
        contentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        contentEdit.setTextColor(Color.BLACK);
        contentEdit.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
        String placeholder = resources.getString(R.string.reserve_edit_title);
        contentEdit.setHint(placeholder);

        // Content that is empty or a single space is treated as blank, so the box shows only the
        // hint; reserve.getContent() must not be null here.
        if (reserve != null && !reserve.getContent().equals("") && !reserve.getContent().equals(" ")) {
            contentEdit.setText(reserve.getContent());
        }

        float hTop = 86f;
        float rHTop = hTop * scale;
        double dScale = scale;
        double rTop2 = 530.0 * dScale;
        double lTop2 = 0.0 * dScale;

        FrameLayout.LayoutParams params13 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int)rHTop);
        params13.gravity = Gravity.TOP;
        params13.topMargin = (int)rTop2;
        params13.leftMargin = (int)lTop2;
        contentEdit.setLayoutParams(params13);
        mainFrame.addView(contentEdit);

        //========================================
        //Start date and time
        //========================================
        startTimeView = new TextView(this.getActivity());
        // setTextSize takes scaled pixels by default, so the 16 sp label size grows and shrinks
        // with activity.getScrollY().
        startTimeView.setTextSize(activity.getScrollY() * 16f);
        startTimeView.setTextColor(Color.BLACK);
        startTimeView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // Start Date
        double rTopStartDate = 723.0 * dScale;
        double rRightStartDate = 20.0 * dScale;

        FrameLayout.LayoutParams params3_2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int)rHTop);
        params3_2.gravity = Gravity.TOP;
        params3_2.topMargin = (int)rTopStartDate;
        params3_2.rightMargin = (int)rRightStartDate;
        startTimeView.setLayoutParams(params3_2);
        mainFrame.addView(startTimeView);
        // Must run after startTimeView is created, because it writes into that view and also sets
        // startDate and, for an existing reserve, startMillis.
        updateStartTime();

        // Date change button
        Button startButton = new Button(this.getActivity());
        // Transparent button laid over the start label; its top margin of 750 design units puts it
        // near the label at 723.
        startButton.setBackground(null);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults the picker to the current hour and minute from a HH:mm:ss string;
                // parts[0] and parts[1] are the hour and minute.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                String checkTime= sdf.format(new Date());
                String[] parts =checkTime.split(":");

                int hour = 0;
                int minute = 0;
                hour = Integer.valueOf(parts[0]);
                minute = Integer.valueOf(parts[1]);
                // The test is on endDate, but the values come from startDate, so once an end time
                // exists the picker reopens at the current start time.
                if(endDate != null){
                    hour = startDate.getHours();
                    minute = startDate.getMinutes();
                }
                // Saves the time at which the start picker was opened; the end button reads it
                // back through getTimeZone to seed its own picker.
                AppPreferences.getInstance(getContext()).setTimeZone(checkTime);
                // The 1 is passed as the dialog theme, and the final true selects 24-hour mode.
                TimePickerDialog startTimeDialog = new TimePickerDialog(getActivity(), 1,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                String strHour = "";
                                String strMinute = "";
                                int picker_hour = hour;
                                int picker_minute = minute;
                                // Text read through reflection from the picker's hour view, when
                                // it returns any, replaces the callback's hour; an empty result
                                // keeps the callback value.
                                String newStrH = readHourText(timePicker);
                                if (!TextUtils.isEmpty(newStrH)) {
                                    picker_hour = Integer.parseInt(newStrH);
                                }
                                String newStrM = readMinuteText(timePicker);
                                if (!TextUtils.isEmpty(newStrM)) {
                                    picker_minute = Integer.parseInt(newStrM);
                                }
                                // Pads to two digits, so hour 9 and minute 5 give "09" and "05",
                                // and the string becomes reserveDate + " 09:05:00".
                                strHour = String.format("%1$02d", picker_hour);
                                strMinute = String.format("%1$02d", picker_minute);
                                String time = reserveDate + " " + strHour +":"+strMinute+":00";
                                SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                Date defaultDate = null;
                                try {
                                    // If parsing fails, defaultDate stays null and the format call
                                    // below receives it.
                                    defaultDate = yyyymmdd.parse(time);
                                } catch (ParseException e) {
                                    //Do Nothing
                                }
                                SimpleDateFormat sdfTime;
                                // The default locale string picks the pattern: year first when it
                                // contains "ja" or equals "zh_TW" or "yo", day first when it
                                // contains "th" or "vi", and month first otherwise.
                                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                                        || Locale.getDefault().toString().equals("yo")) {
                                    sdfTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                                    sdfTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                }else{
                                    sdfTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                }

                                // The date is formatted and then parsed back through
                                // CommonMethod.parseDate with the same pattern, so startDate is
                                // rebuilt from the locale text.
                                String strNow = sdfTime.format(defaultDate);

                                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                                        || Locale.getDefault().toString().equals("yo")) {
                                    startDate = CommonMethod.parseDate(strNow, "yyyy/MM/dd HH:mm:ss");
                                    sdfTime = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                                } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                                    startDate = CommonMethod.parseDate(strNow, "dd/MM/yyyy HH:mm:ss");
                                    sdfTime = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                }else{
                                    startDate = CommonMethod.parseDate(strNow, "MM/dd/yyyy HH:mm:ss");
                                    sdfTime = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                                }

                                // The label shows the time to the minute, without seconds, while
                                // startMillis holds the full parsed value.
                                String tmpTxt = sdfTime.format(startDate);

                                startTimeView.setText(tmpTxt);
                                startMillis = startDate.getTime();
                            }
                        }, hour, minute, true);

                // The dialog is handed to CommonMethod.showFullWidthButtons rather than shown
                // directly here.
                CommonMethod.showFullWidthButtons(startTimeDialog);
            }
        });


        FrameLayout.LayoutParams paramsBtn1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int)rHTop);
        paramsBtn1.gravity = Gravity.TOP;
        // Button top of 750 design units, close to the start label's 723, so the tap area covers
        // that row.
        paramsBtn1.topMargin = (int) (dScale * 750.0);
        startButton.setLayoutParams(paramsBtn1);
        mainFrame.addView(startButton);

        //========================================
        // Finishing date and time
        //========================================
        endTimeView = new TextView(this.getActivity());
        // Gravity.END aligns the end label to the trailing edge, where the start label uses
        // Gravity.RIGHT.
        endTimeView.setTextSize(activity.getScrollY() * 16f);
        endTimeView.setTextColor(Color.BLACK);
        endTimeView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        // Finishing date
        double rTopEndDate = 808.0 * dScale;
        double rRightEndDate = 20.0 * dScale;

        FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int)rHTop);
        params4.gravity = Gravity.TOP;
        params4.topMargin = (int)rTopEndDate;
        params4.rightMargin = (int)rRightEndDate;
        endTimeView.setLayoutParams(params4);
        mainFrame.addView(endTimeView);
        // Fills endTimeView and, for an existing reserve with an end time, sets endDate and
        // endMillis, which the add button uses to decide whether to validate.
        updateEndTime();

        // Date change button
        Button endButton = new Button(this.getActivity());
        endButton.setBackground(null);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The seed comes from the string the start button stored, so after the start
                // picker has been opened the end picker starts at that time of day rather than
                // now.
                currentTime = AppPreferences.getInstance(getContext()).getTimeZone();
                if(currentTime == null || currentTime.equals("")){
                    SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    currentTime = time.format(new Date());
                }
                String[] parts =currentTime.split(":");

                int hour = 0;
                int minute = 0;
                hour = Integer.valueOf(parts[0]);
                minute = Integer.valueOf(parts[1]);
                // An existing end time overrides the seed, so the picker reopens at the last
                // chosen or loaded end time.
                if(endDate != null){
                    hour = endDate.getHours();
                    minute = endDate.getMinutes();
                }
                // Builds the end picker the same way as the start picker; its listener writes
                // endDate, endTimeView and endMillis instead.
                TimePickerDialog startTimeDialog = new TimePickerDialog(getActivity(), 1,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                String strHour = "";
                                String strMinute = "";
                                int picker_hour = hour;
                                int picker_minute = minute;
                                String newStrH = readHourText(timePicker);
                                if (!TextUtils.isEmpty(newStrH)) {
                                    picker_hour = Integer.parseInt(newStrH);
                                }
                                String newStrM = readMinuteText(timePicker);
                                if (!TextUtils.isEmpty(newStrM)) {
                                    picker_minute = Integer.parseInt(newStrM);
                                }
                                strHour = String.format("%1$02d", picker_hour);
                                strMinute = String.format("%1$02d", picker_minute);
                                // Builds the same reserveDate + " HH:mm:00" string as the start
                                // picker, so start and end always fall on reserveDate.
                                String time = reserveDate + " " + strHour +":"+strMinute+":00";
                                SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                Date defaultDate = null;
                                try {
                                    defaultDate = yyyymmdd.parse(time);
                                } catch (ParseException e) {}
                                SimpleDateFormat sdfTime;
                                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                                        || Locale.getDefault().toString().equals("yo")) {
                                    sdfTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                                    sdfTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                }else{
                                    sdfTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                }

                                // The formatted string is parsed back with the matching pattern
                                // into endDate, and a minute-only pattern is then chosen for the
                                // label.
                                String strNow = sdfTime.format(defaultDate);
                                if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                                        || Locale.getDefault().toString().equals("yo")) {
                                    endDate = CommonMethod.parseDate(strNow, "yyyy/MM/dd HH:mm:ss");
                                    sdfTime = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                                } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                                    endDate = CommonMethod.parseDate(strNow, "dd/MM/yyyy HH:mm:ss");
                                    sdfTime = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                }else{
                                    endDate = CommonMethod.parseDate(strNow, "MM/dd/yyyy HH:mm:ss");
                                    sdfTime = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                                }
                                String tmpTxt = sdfTime.format(endDate);

                                endTimeView.setText(tmpTxt);
                                // Once this is non-zero, the add button checks that the end time
                                // is after the start time.
                                endMillis = endDate.getTime();
                            }
                        }, hour, minute, true);

                CommonMethod.showFullWidthButtons(startTimeDialog);
            }
        });


        FrameLayout.LayoutParams paramsBtn2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int)rHTop);
        paramsBtn2.gravity = Gravity.TOP;
        paramsBtn2.topMargin = (int) (dScale * 830.0);
        endButton.setLayoutParams(paramsBtn2);
        mainFrame.addView(endButton);

        // ===================== Add Cell
        // Add button image
        Bitmap prog_search = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon()
                + "history/reserve_event_add_cell.png").getAbsolutePath());
        // The add button image uses the same getScrollY() scaling as the backgrounds.
        if ( activity.getScrollY() != 1.0f) {
            prog_search = CommonMethod.scaleBitmap(prog_search, prog_search.getWidth() * activity.getScrollY(),
                    prog_search.getHeight() * activity.getScrollY());
        }

        // Add Button
        ImageButton addButton = new ImageButton(this.getActivity());
        addButton.setImageBitmap(prog_search);
        addButton.setBackground(null);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guard against repeated taps while a submission or its error dialog is pending.
                if (saving) {
                    return;
                }
                saving = true;
                Bundle bun = new Bundle();
                bun.putInt("RESERVE_ID", reserveId);

                // The cast expects the Editable to be a SpannableStringBuilder, and the trim makes
                // content of only spaces count as empty.
                String content = ((SpannableStringBuilder) contentEdit.getText()).toString().trim();

                // Empty content returns without a message and clears saving, so the user can type
                // and tap again.
                if (content.isEmpty() || content.length() == 0) {
                    saving = false;
                    return;
                }

                bun.putString("RESERVE_CONTENT", content);
                // startDate is normally set by updateStartTime during layout, so this return is
                // taken only if that parse produced null.
                if (startDate == null) {
                    saving = false;
                    return;
                }

                bun.putString("RESERVE_DATE", reserveDate);

                // Start and end go out as HH:mm only, because the day already travels in
                // RESERVE_DATE.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                bun.putString("RESERVE_START", formatter.format(startDate));

                // RESERVE_END is left out of the bundle entirely when no end time exists.
                if (endDate != null) {
                    bun.putString("RESERVE_END", formatter.format(endDate));
                }

                // Validation
                if(endMillis==0) {
                    fragmentListener.onFragmentAction(fragmentTag, "reserve_add", bun);
                }else{
                    // An end time that is not after the start shows the error dialog; for example,
                    // start 10:00 and end 10:00 compare as 0 and are rejected.
                    int isValidate = startDate.compareTo(endDate);
                    if (isValidate == 1 || isValidate == 0) {
                        showAddErrorDialog();
                    } else {
                        // A second check on the millisecond fields; startMillis is set by the
                        // start picker or when an existing reserve is loaded.
                        if (endMillis > startMillis) {
                            fragmentListener.onFragmentAction(fragmentTag, "reserve_add", bun);
                        } else {
                            showAddErrorDialog();
                        }
                    }
                }
            }
        });

        // The add button sits 952 design units down; the delete button, when present, is placed
        // relative to this same offset.
        double rTop23 = 952.0 * dScale;
        double lTop23 = 20.0 * dScale;
        FrameLayout.LayoutParams params23 = new FrameLayout.LayoutParams(prog_search.getWidth(),
                prog_search.getHeight());
        params23.gravity = Gravity.TOP;
        params23.topMargin = (int) (rTop23);
        params23.rightMargin= (int) lTop23;
        addButton.setLayoutParams(params23);
        mainFrame.addView(addButton);

         // ----------------------------- Delete
        if (reserveId != -1 && (reserve == null || !reserve.getContent().equals(" "))) {
            Bitmap prog3 = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommon()
                    + "history/reserve_event_remove.png").getAbsolutePath());
            if ( activity.getScrollY() != 1.0f) {
                prog3 = CommonMethod.scaleBitmap(prog3, prog3.getWidth() * activity.getScrollY(),
                        prog3.getHeight() * activity.getScrollY());
            }

            // Delete button
            ImageButton removeButton = new ImageButton(this.getActivity());
            removeButton.setImageBitmap(prog3);
            removeButton.setBackground(null);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The delete action reuses the "reserve_add" action, with an empty
                    // RESERVE_CONTENT and RESERVE_START and no RESERVE_END; the id and date still
                    // say which reserve it is.
                    Bundle bun = new Bundle();
                    bun.putInt("RESERVE_ID", reserveId);

                    bun.putString("RESERVE_CONTENT", "");

                    bun.putString("RESERVE_DATE", reserveDate);
                    bun.putString("RESERVE_START", "");

                    fragmentListener.onFragmentAction(fragmentTag, "reserve_add", bun);

                }
            });

            // The delete button starts one add-image height below the add button's top, pulled up
            // by pxTemp pixels so the two images touch or overlap slightly.
            int pxTemp = (int) (activity.getScrollY() * 2);
            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(prog3.getWidth(),
                    prog3.getHeight());
            params3.gravity = Gravity.TOP;
            params3.topMargin = (int) (rTop23 + prog3.getHeight() - pxTemp);
            // The bottom margin goes on whichever button is lowest, so the scroll view leaves
            // space below it.
            params3.bottomMargin = (int) (scale * 50f);
            removeButton.setLayoutParams(params3);

            mainFrame.addView(removeButton);
        } else {
            // Without a delete button, the add button is the last element and gets new params that
            // carry the bottom margin.
            FrameLayout.LayoutParams params23last = new FrameLayout.LayoutParams(prog_search.getWidth(),
                    prog_search.getHeight());
            params23last.gravity = Gravity.TOP;
            params23last.topMargin = (int) (rTop23);
            params23last.bottomMargin = (int) (scale * 50f);
            addButton.setLayoutParams(params23last);
        }
    }

    /**
     * {@link TimePicker}の時の取得
     */
    private String readHourText(TimePicker timePicker) {
        String value = "";
        try {
            Method method = TimePicker.class.getDeclaredMethod("getHourView");
            // Needed because getHourView is not public; without it, invoke throws
            // IllegalAccessException and the method returns "".
            method.setAccessible(true);
            View picker = (View) method.invoke(timePicker);
            if (picker instanceof EditText) {
                EditText text = (EditText) picker;
                value = text.getText().toString();
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();

        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * {@link TimePicker}の分の取得
     */
    private String readMinuteText(TimePicker timePicker) {
        String value = "";
        try {
            Method method = TimePicker.class.getDeclaredMethod("getMinuteView");
            method.setAccessible(true);
            View picker = (View) method.invoke(timePicker);
            if (picker instanceof EditText) {
                EditText text = (EditText) picker;
                value = text.getText().toString();
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();

        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Process end time text
     */
    private void updateEndTime() {
        if (this.reserveId == -1 || reserve == null || reserve.getEndTime() == null) {
            endTimeView.setText("");
        } else {
            SimpleDateFormat df = null;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                    || Locale.getDefault().toString().equals("yo")) {
                df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") ||
                    Locale.getDefault().toString().equals("yo")) {
                df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            }else{
                df = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            }
            String finishTime = df.format(reserve.getEndTime());
            endTimeView.setText(finishTime);
            finishTime += ":00";
            String format;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                    || Locale.getDefault().toString().equals("yo")) {
                format = "yyyy/MM/dd HH:mm:ss";
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                format = "dd/MM/yyyy HH:mm:ss";
            }else{
                format = "MM/dd/yyyy HH:mm:ss";
            }

            // The parse pattern matches the display pattern plus seconds, so the string built
            // above parses back.
            endDate = CommonMethod.parseDate(finishTime, format);
            endMillis = endDate.getTime();
        }
    }

    /**
     * StartTime Process text
     */
    private void updateStartTime() {
        if (this.reserveId == -1 || reserve == null) {
            // Default start is 00:00 on reserveDate, which lets a new reserve be added without
            // opening the start picker.
            String time = reserveDate + " 00:00:00";
            SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date defaultDate = null;
            try {
                defaultDate = yyyymmdd.parse(time);
            } catch (ParseException e) {
                //Do Nothing
            }
            SimpleDateFormat sdfTime;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                    || Locale.getDefault().toString().equals("yo")) {
                sdfTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                sdfTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            }else{
                sdfTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            }

            // Goes from a Date to locale text and back, matching how the picker listeners build
            // startDate.
            String strNow = sdfTime.format(defaultDate);

            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                    || Locale.getDefault().toString().equals("yo")) {
                startDate = CommonMethod.parseDate(strNow, "yyyy/MM/dd HH:mm:ss");
                sdfTime = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                startDate = CommonMethod.parseDate(strNow, "dd/MM/yyyy HH:mm:ss");
                sdfTime = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            }else{
                startDate = CommonMethod.parseDate(strNow, "MM/dd/yyyy HH:mm:ss");
                sdfTime = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            }

            String tmpTxt = sdfTime.format(startDate);
            startTimeView.setText(tmpTxt);
        } else {
            SimpleDateFormat df = null;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                        || Locale.getDefault().toString().equals("yo")) {
                df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            }else{
                df = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            }
            // getStartTime must be non-null here, since only the end time is checked for null.
            String startTime = df.format(reserve.getStartTime());
            startTimeView.setText(startTime);
            startTime += ":00";
            Date format;
            if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW")
                    || Locale.getDefault().toString().equals("yo")) {
                format = CommonMethod.parseDate(startTime, "yyyy/MM/dd HH:mm:ss");
            } else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                format = CommonMethod.parseDate(startTime, "dd/MM/yyyy HH:mm:ss");
            }else{
                format = CommonMethod.parseDate(startTime, "MM/dd/yyyy HH:mm:ss");
            }
            startDate = format;
            startMillis = startDate.getTime();
        }
    }

    /**
     * Error if date & time error
     */
    protected void showAddErrorDialog() {
        String title = resources.getString(R.string.dialog_notification_title);
        String close = resources.getString(R.string.dialog_button_close);
        String error = resources.getString(R.string.dialog_add_event_error);
        new AlertDialog.Builder(this.activity)
                .setTitle(title)
                .setMessage(error)
                .setPositiveButton(close,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                saving = false;
                            }

                        }).show().setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.fragmentTag = "ReserveFragment";
        // Starts each fragment instance with the add button enabled.
        saving = false;

        // Retrieves an argument for display
        Bundle bundle = getArguments();
        // A RESERVE_ID of -1 marks a new reserve. Any other id is looked up in editorReserves.
        this.reserveDate = bundle.getString("RESERVE_DATE");
        this.reserveId = bundle.getInt("RESERVE_ID");
        if (reserveId != -1) {
            // Linear search that stops at the first reserve with a matching id.
            for (ReserveParser.Reserve r : RootActivityImpl.editorReserves.getReserves()) {
                if (r.getId() == reserveId) {
                    reserve = r;
                    break;
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built on a fresh start or when no layout exists yet. With saved state, an
        // existing rootLayout is returned as it stands in the field.
        if (savedInstanceState == null || rootLayout == null) {
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_reserve, null);
            this.activity = (RootActivityImpl) getActivity();
            this.resources = getActivity().getResources();
            // Background
            Bitmap bg = DensityImageLoader.loadBitmap(new File(AppPreferences.getInstance(this.activity.getApplicationContext()).getUrlCommonCommon()
                    + "common/bg_wood.png").getAbsolutePath());
            // Wraps the loaded bitmap with this fragment's resources so the drawable takes the
            // display density.
            BitmapDrawable background = new BitmapDrawable(getResources(), bg);
            rootLayout.setBackground(background);
            buildLayout();

        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {

        if (this.rootLayout != null) {
            this.rootLayout.removeAllViews();
            this.rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.activity != null) {
            this.activity.clearPendingFlag();
            if (this.activity.fragmentV2 != null) {
                // Sets the left and right navigation icons and click listeners with the codes 2
                // and 4, as this screen expects.
                this.activity.fragmentV2.setLeftNavIcon(2);
                this.activity.fragmentV2.setLeftClickListener(2);
                this.activity.fragmentV2.setRightNavIcon(4);
                this.activity.fragmentV2.setRightClickListener(4);
            }

            // When the main fragment exists, it calls selectAll on it and hides it through
            // setFragmentVisible(false).
            if (this.activity.mainFragment != null) {
                this.activity.mainFragment.selectAll();
                this.activity.setFragmentVisible(false);
            }
            // Records the screen under the ga_reserve string together with this class's name.
            AnalyticsTracker.trackScreen(this.activity.getAnalytics(), getString(R.string.ga_reserve),
                    getClass().getName());
        }
    }


}
