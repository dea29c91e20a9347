/*
 * Neither callback is told which row moved or where it went.
 */
package app.shopedit;

/**
 * Told by SwipeDragCallback when a row's drag or swipe starts (secondary) and when it ends (primary).
 */
public interface RowActionListener {
    void onPrimaryAction();
    void onSecondaryAction();
}
