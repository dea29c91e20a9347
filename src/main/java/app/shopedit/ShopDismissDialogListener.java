/*
 * Negative-button handler for the shop delete dialog: it only dismisses, leaving the list and
 * stored data unchanged.
 */
package app.shopedit;

import android.content.DialogInterface;

class ShopDismissDialogListener implements DialogInterface.OnClickListener {
    final ShopDeleteClickListener clickListener;

    ShopDismissDialogListener(ShopDeleteClickListener shopDeleteClickListener) {
        this.clickListener = shopDeleteClickListener;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
