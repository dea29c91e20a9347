/*
 * setSelectionMode in SwipeRecyclerAdapter maps each value onto the swipe library's matching mode.
 */
package app.selection;

/**
 * How many rows of a SwipeRecyclerAdapter may be open at a time.
 */
public enum SelectionMode {
    Single,
    Multiple
}
