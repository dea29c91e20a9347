/*
 * Receives the date chosen in the birthday picker and, when editing is armed, stores it as
 * zero-padded year, month and day strings in the fragment. It then opens a non-cancelable Yes/No
 * confirmation that is handled by BirthdayConfirmListener and BirthdayCancelListener. The
 * fragment's editingDate flag and alertDialog reference decide whether a date-set call is acted
 * on.
 */
package jp.gartador.yuzen.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import jp.gartador.yuzen.R;

class BirthdayDateSetListener implements DatePickerDialog.OnDateSetListener {
    final TextView dateView;

    final BirthdayPickerClickListener pickerClickListener;

    BirthdayDateSetListener(BirthdayPickerClickListener pickerClickListener, TextView dateView) {
      this.pickerClickListener = pickerClickListener;
      this.dateView = dateView;
    }

    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
      // The date is acted on only when editing is armed and no confirmation is already open.
      // Otherwise the call only arms editingDate, so after BirthdayResetListener clears it, the
      // next date-set call does nothing except re-arm it.
      if (this.pickerClickListener.fragment.editingDate && this.pickerClickListener.fragment.alertDialog == null) {
        this.pickerClickListener.fragment.textBuffer1 = String.format("%1$04d", Integer.valueOf(year));
        // DatePicker months are zero-based, so 0 (January) becomes "01"; the year is padded to
        // four digits, so 987 becomes "0987".
        this.pickerClickListener.fragment.textBuffer2 = String.format("%1$02d", Integer.valueOf(monthOfYear + 1));
        this.pickerClickListener.fragment.textBuffer3 = String.format("%1$02d", Integer.valueOf(dayOfMonth));
        String dialogTitle = this.pickerClickListener.fragment.resources.getString(R.string.dialog_confirm_title);
        String dialogMsg = this.pickerClickListener.fragment.resources.getString(R.string.setting_birthday_attention);
        String dialogYes = this.pickerClickListener.fragment.resources.getString(R.string.dialog_button_yes);
        String dialogNo = this.pickerClickListener.fragment.resources.getString(R.string.dialog_button_no);
        this.pickerClickListener.fragment.alertDialog = new AlertDialog.Builder(this.pickerClickListener.fragment.getActivity()).setTitle(dialogTitle).setMessage(dialogMsg).setPositiveButton(dialogYes, new BirthdayConfirmListener(this)).setNegativeButton(dialogNo, new BirthdayCancelListener(this)).show();
        // With this set, the back key and outside taps don't dismiss the dialog, so it ends only
        // through its Yes or No button.
        this.pickerClickListener.fragment.alertDialog.setCancelable(false);
      } else {
        this.pickerClickListener.fragment.editingDate = true;
      } 
    }
  }
