/*
 * Shows a date picker that cannot be cancelled and sends the chosen date to one of two places. Its
 * start date is today or the stored birthday, and it cannot go past today. When the type is
 * FENLEDEX, the date goes zero-padded into the date search screen. Any other type first asks a
 * yes/no question; on yes it saves the birthday, reports an app event and shows the date ordered
 * for the locale. The year, month and day fields are set when the dialog is built and are
 * overwritten on selection. formatBirthday then reads those fields.
 */
package jp.gartador.yuzen.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.gartador.yuzen.R;
import jp.gartador.yuzen.RootActivityImpl;

public class BirthdayPickerFragment extends DialogFragment {

    /**
     * Values are set by onCreateDialog and replaced by onDateSet; month is zero-based, as
     * Calendar.MONTH and DatePicker supply it.
     */
    int year;
    int month;
    int day;
    public String selectedDate;
    public String monthString;
    public String dayString;
    int offset = 0;
    /**
     * Any value other than FENLEDEX leads to the confirmation branch, including this empty
     * default.
     */
    String dialogType = "";

    private RootActivityImpl activity;

    DatePickerDialog datePickerDialog;
    AlertDialog alertDialog;
    Resources resources;

    /**
     * 日にち選択ダイアログ
     */
    public BirthdayPickerFragment() {
    }

    public static BirthdayPickerFragment newInstance() {
        BirthdayPickerFragment fragment = new BirthdayPickerFragment();
        // Back and outside touches cannot dismiss the picker, so only its own buttons close it.
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * 日にちをフォーマットする
     *
     */
    public String formatBirthday(){

        // Pads single digits, so day 5 becomes "05".
        if(day<10){
            dayString = "0"+day;
        }else{
            dayString = String.valueOf(day);
        }

        // Month is zero-based, so month 8 becomes "09" and month 9 becomes "10".
        if(month<9){
            monthString = "0"+(month+1);
        }else{
            monthString = String.valueOf(month+1);
        }

        // For 1990, month 2, day 5, this gives 1990/03/05 for Japanese or zh_TW, 05/03/1990 for
        // Thai or Vietnamese, and 03/05/1990 for everything else.
        if(Locale.getDefault().getLanguage().contains("ja") ||
                Locale.getDefault().toString().equals("zh_TW")) {
            selectedDate = year + "/" + monthString + "/" + dayString;
        }else{
            if(Locale.getDefault().getLanguage().contains("th") ||
                    Locale.getDefault().getLanguage().contains("vi")){
                selectedDate = dayString + "/" + monthString + "/" + year;
            }else{
                selectedDate = monthString + "/" + dayString + "/" + year;
            }
        }

        return selectedDate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the host activity to be a RootActivityImpl; its child fragments are used later.
        activity  = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        Bundle bundle = getArguments();
        if (bundle != null) {
            dialogType = bundle.getString("type");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Today is the initial date when no birthday is stored.
        final Calendar calendar = Calendar.getInstance();
        year  = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day   = calendar.get(Calendar.DATE);


        /**
         * 設定内容の生年月日がある場合は生年月日を表示させる
         */
        if(!TextUtils.isEmpty(RootActivityImpl.memberInfo.getBirthday())){
            // The unpadded form saved by the Yes handler, such as 1990/3/5, also parses, because
            // numeric fields accept fewer digits than the pattern shows.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);

            try {
                // If parsing fails, the calendar keeps today, so the fields below read back today.
                calendar.setTime(sdf.parse(RootActivityImpl.memberInfo.getBirthday()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            year  = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day   = calendar.get(Calendar.DAY_OF_MONTH);
        }

        final Calendar limitCalendar         = Calendar.getInstance();
        // The listener is null here and is attached after the picker is configured.
        datePickerDialog                     = new DatePickerDialog(activity, DatePickerDialog.THEME_HOLO_LIGHT, null, year, month, day);

        // The limit is the current time, so future dates cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(limitCalendar.getTimeInMillis()); //選択可能最大値設定
        datePickerDialog.setTitle("");
        datePickerDialog.getDatePicker().setCalendarViewShown(false);


        datePickerDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int yearInt, int mothInt, int dayInt) {
                // OKボタン
                year  = yearInt;
                month = mothInt;
                day   = dayInt;

                /**
                 * HAKUJUの場合
                 * 確認ダイアログを表示しない
                 * 生年月日保存処理を行わない
                 */
                if ("FENLEDEX".equals(dialogType)) { // opened without arguments the type is null
                    if (activity.dateSearchFragment != null) {
                        // For 1990, month 2, day 5, the text is "1990/03/05" and dateValue becomes
                        // "19900305".
                        selectedDate = year + "/" + String.format("%1$02d", (month+1)) +"/"+ String.format("%1$02d", day);
                        activity.dateSearchFragment.setDateText(selectedDate);
                        activity.dateSearchFragment.dateValue = String.valueOf(year) + String.format("%1$02d", (month+1)) + String.format("%1$02d", day);
                    }
                } else {
                    String title   = resources.getString(R.string.dialog_confirm_title);
                    String message = resources.getString(R.string.setting_birthday_attention);
                    String yes     = resources.getString(R.string.dialog_button_yes);
                    String no      = resources.getString(R.string.dialog_button_no);
                    alertDialog = new AlertDialog.Builder(getContext())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saved without padding, for example "1990/3/5", before
                                    // formatBirthday replaces selectedDate with the display form.
                                    selectedDate = year + "/" + (month + 1) + "/" + day;

                                    /**選択した生年月日を保存する*/
                                    RootActivityImpl.memberInfo.setBirthday(selectedDate);

                                    Bundle bundle = new Bundle();
                                    bundle.putString("Birthday", selectedDate);
                                    activity.onAppEvent("DatePickerDialog", "setting_regist_birth", bundle);

                                    // Reads the year, month and day that onDateSet stored.
                                    selectedDate = formatBirthday();

                                    // Falls back to the profile view of solvaRenFragment when no
                                    // settings fragment is attached.
                                    if (activity.settingFragment != null) {
                                        activity.settingFragment.setBirthdayText(selectedDate);
                                    } else {
                                        activity.solvaRenFragment.profileView.setBirthday(selectedDate);
                                    }
                                }
                            })
                            .setNegativeButton(no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();//何もせずにダイアログを閉じる
                                }
                            })
                            .show();
                    // Stops the back button from dismissing the confirmation, so only Yes or No
                    // closes it.
                    alertDialog.setCancelable(false);
                }
            }
        });
        return datePickerDialog;
    }
}
