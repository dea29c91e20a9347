/*
 * Long-press handler for a page's car image that asks whether to remove the stored picture; it
 * keeps the adapter, page position and ImageView so that ConfirmDeleteListener can reset that
 * exact page and its preference entry.
 */
package app.mycar;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import jp.gartador.yuzen.R;

import app.util.AppPreferences;

class DeleteLongClickListener implements View.OnLongClickListener{
    final CustomMyCarDataAdapter adapter;
    final int position;
    final ImageView imageView;
    DeleteLongClickListener( CustomMyCarDataAdapter adapter,int position,ImageView imageView){
        this.adapter = adapter;
        this.position = position;
        this.imageView = imageView;
    }
    @Override
    public boolean onLongClick(View v) {
        // The dialog opens only when a non-empty image URL is stored for this car id; otherwise
        // the long press does nothing.
        if(!AppPreferences.getInstance(adapter.context).getRawValue(adapter.cars.get(position).getCarId()).equals("")) {
            String title = adapter.activity.getResources().getString(R.string.dialog_confirm_title);
            String message = adapter.activity.getResources().getString(R.string.dialog_confirm_delete);
            String positive = adapter.activity.getResources().getString(R.string.dialog_button_yes);
            String negative = adapter.activity.getResources().getString(R.string.dialog_button_cancel);
            //動的にアラートダイアログを作成
            AlertDialog dialog = new AlertDialog.Builder(adapter.context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positive,new ConfirmDeleteListener(this))
                    .setNegativeButton(negative, new CancelDeleteListener(this))
                    .show();
            // With cancelable false, the back key and outside taps do not close the dialog, so one
            // of the two buttons must be chosen.
            dialog.setCancelable(false);
        }
        // Returning false leaves the long press unconsumed, so Android may still deliver the
        // ordinary click when the finger lifts.
        return false;
    }
}
