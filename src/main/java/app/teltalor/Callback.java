/*
 * Declares a single callback with no arguments and no result.
 */
package app.teltalor;

public interface Callback {
    void invoke();
}
