/*
 * Single-method callback, onPopupCancelled, that takes no arguments and returns nothing.
 */
package app.callback;

public interface RetryListener {
    void onPopupCancelled();
}
