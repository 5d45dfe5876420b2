/*
 * Callback that passes one int position to its implementer through onSelect.
 */
package app.callback;

public interface SelectListener {
    void onSelect(int position);
}
