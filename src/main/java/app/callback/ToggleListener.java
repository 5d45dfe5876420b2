/*
 * Callback that reports an int position with a boolean checked flag through onToggle.
 */
package app.callback;

public interface ToggleListener {
    void onToggle(int position,boolean checked);
}
