/*
 * Single-method callback, onRefresh, that takes no arguments and returns nothing.
 */
package app.callback;

public interface RefreshListener {
    void onRefresh();
}
