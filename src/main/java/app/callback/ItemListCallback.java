/*
 * Single-method callback that hands a list of ShopRecord values to its implementer.
 */
package app.callback;

import app.model.ShopRecord;

import java.util.List;

public interface ItemListCallback {
    void onItemsLoaded(List<ShopRecord> items);
}
