/*
 * Callback pair: onReset takes no arguments and onProgress carries one int number.
 */
package app.callback;

public interface ProgressListener {
    void onReset();
    void onProgress(int number);
}
