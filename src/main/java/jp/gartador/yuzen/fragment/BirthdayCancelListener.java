/*
 * Handles the No button of the birthday confirmation dialog by clearing the fragment's alertDialog
 * reference, so that BirthdayDateSetListener can open a new confirmation.
 */
package jp.gartador.yuzen.fragment;

import android.content.DialogInterface;

class BirthdayCancelListener implements DialogInterface.OnClickListener {
    final BirthdayDateSetListener dateSetListener;

    BirthdayCancelListener(BirthdayDateSetListener dateSetListener) {
      this.dateSetListener = dateSetListener;
    }
    
    public void onClick(DialogInterface dialog, int which) {
      this.dateSetListener.pickerClickListener.fragment.alertDialog = null;
    }
  }
