/*
 * Callback that passes one int position to its implementer through onIndex.
 */
package app.callback;

public interface IndexListener {
    void onIndex(int position);
}
