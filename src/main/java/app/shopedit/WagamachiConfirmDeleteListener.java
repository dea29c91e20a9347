/*
 * Positive-button handler for the delete confirmation that WagamachiDeleteClickListener shows; it
 * reads that listener's adapter, entry and holder.
 */
package app.shopedit;

import android.content.DialogInterface;

class WagamachiConfirmDeleteListener implements DialogInterface.OnClickListener {
    final WagamachiDeleteClickListener clickListener;

    WagamachiConfirmDeleteListener(WagamachiDeleteClickListener wagamachiDeleteClickListener) {
        this.clickListener = wagamachiDeleteClickListener;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The activity removes and saves first, then the row goes, then the fragment receives the
        // shortened list; the position is read at confirm time.
        this.clickListener.adapter.activity.removeStoredItemAndSave(this.clickListener.shop.getShopCode(), String.valueOf(this.clickListener.shop.getAppId()));
        this.clickListener.adapter.removeItem(this.clickListener.holder.getAdapterPosition());
        this.clickListener.adapter.activity.editShopWagamachiFragment.onTagsLoaded(this.clickListener.adapter.items);
    }
}
