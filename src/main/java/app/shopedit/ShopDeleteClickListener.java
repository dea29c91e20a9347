/*
 * Handles a tap on a shop row's delete button. When another list entry shares the shop's app id it
 * deletes at once: the activity drops the stored entry keyed by shop code and app id as strings,
 * the adapter removes the row, and the fragment receives the shortened list. Otherwise it shows a
 * confirmation dialog whose buttons are ShopConfirmDeleteListener, which runs the same three
 * steps, and ShopDismissDialogListener.
 */
package app.shopedit;

import app.model.OmiseShopRecord;
import app.util.AppPreferences;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import jp.gartador.yuzen.R;

class ShopDeleteClickListener implements View.OnClickListener {
    /**
     * Package-visible because both dialog listeners read these after this click has returned.
     */
    final ShopEditAdapter2 adapter;
    final OmiseShopRecord shop;
    final ShopEditAdapter2.ShopEditViewHolder holder;

    ShopDeleteClickListener(ShopEditAdapter2 adapter, OmiseShopRecord omiseShopRecord, ShopEditAdapter2.ShopEditViewHolder shopEditViewHolder) {
        this.adapter = adapter;
        this.shop = omiseShopRecord;
        this.holder = shopEditViewHolder;
    }

    public void onClick(View v) {
        if (this.adapter.hasConflictingEntry(this.shop.getShopCode(), this.shop.getAppId())) {
            this.adapter.activity.removeItem(String.valueOf(this.shop.getShopCode()), String.valueOf(this.shop.getAppId()));
            this.adapter.removeItem(this.holder.getAdapterPosition());
            this.adapter.activity.omiseSearchEditShopFragment.setShops(this.adapter.items);
            return;
        }
        // Looked up by the app id in string form and placed in the dialog message.
        String userId = AppPreferences.getInstance(this.adapter.context).getUserId(String.valueOf(this.shop.getAppId()));
        String title = this.adapter.context.getResources().getString(R.string.dialog_confirm_title);
        String message = this.adapter.context.getResources().getString(R.string.app_delete_attention) + "\nAPP :" + this.shop.getShopName() + "\nモバイル会員番号 :" + userId;
        String positive = this.adapter.context.getResources().getString(R.string.dialog_button_yes);
        String negative = this.adapter.context.getResources().getString(R.string.dialog_button_cancel);
        AlertDialog alertDialog = new AlertDialog.Builder(this.adapter.context).setTitle(title).setMessage(message).setPositiveButton(positive, new ShopConfirmDeleteListener(this)).setNegativeButton(negative, new ShopDismissDialogListener(this)).show();
        // Set after show(), so only the two buttons close the dialog; back press and outside taps
        // do not.
        alertDialog.setCancelable(false);
        ((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    }
}
