/*
 * Negative-button handler for the wagamachi delete dialog: it only dismisses, so the row and
 * stored data remain.
 */
package app.shopedit;

import android.content.DialogInterface;

class WagamachiDismissDialogListener implements DialogInterface.OnClickListener {
    final WagamachiDeleteClickListener clickListener;

    WagamachiDismissDialogListener(WagamachiDeleteClickListener wagamachiDeleteClickListener) {
        this.clickListener = wagamachiDeleteClickListener;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
