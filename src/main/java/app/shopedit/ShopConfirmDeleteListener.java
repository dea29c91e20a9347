/*
 * Positive-button handler for the delete confirmation that ShopDeleteClickListener shows; it reads
 * that listener's adapter, shop and holder fields.
 */
package app.shopedit;

import android.content.DialogInterface;

class ShopConfirmDeleteListener implements DialogInterface.OnClickListener {
    final ShopDeleteClickListener clickListener;

    ShopConfirmDeleteListener(ShopDeleteClickListener shopDeleteClickListener) {
        this.clickListener = shopDeleteClickListener;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Same three steps, in the same order, as the no-dialog path in ShopDeleteClickListener;
        // the row position is read when the button is pressed.
        this.clickListener.adapter.activity.removeItem(String.valueOf(this.clickListener.shop.getShopCode()), String.valueOf(this.clickListener.shop.getAppId()));
        this.clickListener.adapter.removeItem(this.clickListener.holder.getAdapterPosition());
        this.clickListener.adapter.activity.omiseSearchEditShopFragment.setShops(this.clickListener.adapter.items);
    }
}
