/*
 * Single-method callback that hands a list of ShopAppInfoParser values to its implementer.
 */
package app.callback;

import app.model.ShopAppInfoParser;

import java.util.List;

public interface TagListCallback {
    void onTagsLoaded(List<ShopAppInfoParser> tags);
}
