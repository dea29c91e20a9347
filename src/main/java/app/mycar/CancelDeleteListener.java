/*
 * Negative-button handler for the delete-image confirmation dialog built in
 * DeleteLongClickListener; it only dismisses the dialog, so the stored image stays.
 */
package app.mycar;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {
    final DeleteLongClickListener listener;
    CancelDeleteListener(DeleteLongClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
