/*
 * Single-method callback, onLoadMore, that takes no arguments and returns nothing.
 */
package app.callback;

public interface DismissListener {
    void onLoadMore();
}
