/*
 * Notified with the dialog's type once its closing animation has finished and it has been
 * dismissed.
 */
package app.teltalor;

public interface DialogResultListener {
    void onDialogResult(SmsResultDialogFragment.DialogType dialogType);
}
