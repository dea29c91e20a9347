/*
 * Handles the date picker's negative button by clearing the fragment's editingDate flag, so
 * BirthdayDateSetListener skips confirmation on its next call.
 */
package jp.gartador.yuzen.fragment;

import android.content.DialogInterface;

class BirthdayResetListener implements DialogInterface.OnClickListener {
    final BirthdayPickerClickListener pickerClickListener;

    BirthdayResetListener(BirthdayPickerClickListener pickerClickListener) {
      this.pickerClickListener = pickerClickListener;
    }
    
    public void onClick(DialogInterface dialog, int which) {
      this.pickerClickListener.fragment.editingDate = false;
    }
  }
