/*
 * Single-method callback that passes one RecyclerView view holder to its implementer.
 */
package app.callback;

import androidx.recyclerview.widget.RecyclerView;

public interface HolderCallback {
    void onHolderAction(RecyclerView.ViewHolder holder);
}
