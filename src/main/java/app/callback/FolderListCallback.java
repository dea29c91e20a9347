/*
 * Single-method callback that hands a list of OmiseShopRecord values to its implementer.
 */
package app.callback;

import app.model.OmiseShopRecord;

import java.util.List;

public interface FolderListCallback {
    void onFoldersLoaded(List<OmiseShopRecord> folders);
}
