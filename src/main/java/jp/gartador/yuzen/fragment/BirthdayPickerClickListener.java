/*
 * Opens a non-cancelable date picker when the birthday text view is tapped. It passes that view
 * and this listener to BirthdayDateSetListener, which reaches the fragment and the screen density
 * through the fields here.
 */
package jp.gartador.yuzen.fragment;

import android.app.DatePickerDialog;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import jp.gartador.yuzen.R;

class BirthdayPickerClickListener implements View.OnClickListener {
    final MemberFragment fragment;

    final float density;

    BirthdayPickerClickListener(MemberFragment fragment, float density) {
      this.fragment = fragment;
      this.density = density;
    }
    public void onClick(View view) {
      TextView textPickerV = (TextView)view;
      Calendar calendar = Calendar.getInstance();
      // Calendar field constants 1, 2 and 5 are YEAR, MONTH (zero-based) and DAY_OF_MONTH.
      int year = calendar.get(1);
      int month = calendar.get(2);
      int day = calendar.get(5);
      // The picker starts on the current year and month, with the day set one past today.
      DatePickerDialog datePickerDialog = new DatePickerDialog(this.fragment.getActivity(), new BirthdayDateSetListener(this, textPickerV), year, month, day + 1);
      if (Build.VERSION.SDK_INT > 16) {
        // -2 is DialogInterface.BUTTON_NEGATIVE; on SDK levels above 16 its handler clears
        // editingDate.
        datePickerDialog.setButton(-2, this.fragment.resources.getString(R.string.dialog_button_no), new BirthdayResetListener(this));
      }
      datePickerDialog.setCancelable(false);
      datePickerDialog.show();
    }
    
  }
