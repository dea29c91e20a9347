/*
 * Shows a two-button AlertDialog with caller-supplied title, message and button labels, and passes
 * the user's choice to a ConfirmListener. The positive button calls onConfirm. The negative button
 * calls onCancel and then dismisses the dialog.
 */
package jp.gartador.yuzen.common.method;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

//汎用的ダイアログ
public class ConfirmDialog {

    /**
     * The dialog is built on this context, so it must be one that can show windows, such as an
     * Activity.
     */
    private Context context;

    public ConfirmDialog(Context c) {
        this.context = c;
    }

    /**
     * A fresh dialog is built on each call, so one ConfirmDialog can show several dialogs in turn.
     * confirmListener must not be null, since both buttons call it.
     */
    public void show(String title,String body,String okMsg,String cMsg,final ConfirmListener confirmListener) {

        AlertDialog.Builder confirmdlg = new AlertDialog.Builder(context);
        confirmdlg.setTitle(title);
        confirmdlg.setMessage(body);
        confirmdlg.setPositiveButton(okMsg,(dialog, which) -> onPositiveClick(confirmListener,dialog,which) );
        confirmdlg.setNegativeButton(cMsg,(dialog, which) -> onNegativeClick(confirmListener,dialog,which) );
        confirmdlg.show();

    }

    private static void onPositiveClick(ConfirmListener confirmListener, DialogInterface dialog, int which) {

        confirmListener.onConfirm();

    }


    private static void onNegativeClick(ConfirmListener confirmListener, DialogInterface dialog, int which) {

        confirmListener.onCancel();
        dialog.dismiss();

    }

    public interface ConfirmListener{
        void onConfirm();
        void onCancel();
    }
}
