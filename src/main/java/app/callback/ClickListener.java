/*
 * Single-method callback, onPublished, that takes no arguments and returns nothing.
 */
package app.callback;

public interface ClickListener {
    void onPublished();
}
