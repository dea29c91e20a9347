/*
 * Receives notice of list rows removed or moved, by position.
 */
package app.shopedit;

public interface ItemChangeListener {
    void onItemRemoved(int position);
    void onItemMoved(int fromPosition,int toPosition);
}
