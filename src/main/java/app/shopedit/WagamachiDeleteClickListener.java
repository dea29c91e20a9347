/*
 * Handles a tap on a row's delete button in the wagamachi list by always showing a confirmation
 * dialog, with no shortcut path. The message names the app and the user id stored for its app id;
 * the buttons are WagamachiConfirmDeleteListener, which performs the removal, and
 * WagamachiDismissDialogListener.
 */
package app.shopedit;

import app.model.ShopAppInfoParser;
import app.util.AppPreferences;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import jp.gartador.yuzen.R;

class WagamachiDeleteClickListener implements View.OnClickListener {
    /**
     * Package-visible because the dialog listeners read these after this click returns.
     */
    final WagamachiEditAdapter adapter;
    final ShopAppInfoParser shop;
    final WagamachiEditAdapter.WagamachiEditViewHolder holder;

    WagamachiDeleteClickListener(WagamachiEditAdapter wagamachiEditAdapter, ShopAppInfoParser incomingShop, WagamachiEditAdapter.WagamachiEditViewHolder wagamachiEditViewHolder) {
        this.adapter = wagamachiEditAdapter;
        this.shop = incomingShop;
        this.holder = wagamachiEditViewHolder;
    }

    public void onClick(View v) {
        String msid = AppPreferences.getInstance(this.adapter.context).getUserId(String.valueOf(this.shop.getAppId()));
        String title = this.adapter.context.getResources().getString(R.string.dialog_confirm_title);
        String message = this.adapter.context.getResources().getString(R.string.app_delete_attention) + "\nAPP :" + this.shop.getAppName() + "\nモバイル会員番号 :" + msid;
        String positive = this.adapter.context.getResources().getString(R.string.dialog_button_yes);
        String negative = this.adapter.context.getResources().getString(R.string.dialog_button_cancel);
        AlertDialog alert = new AlertDialog.Builder(this.adapter.context).setTitle(title).setMessage(message).setPositiveButton(positive, new WagamachiConfirmDeleteListener(this)).setNegativeButton(negative, new WagamachiDismissDialogListener(this)).show();
        // Set after show(), so only the two buttons close the dialog; findViewById for the message
        // works only once the dialog is shown.
        alert.setCancelable(false);
        ((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    }
}
