/*
 * Callback with two no-argument methods, onUsePassword and onFingerprintVerified.
 */
package app.callback;

public interface StartStopListener {
    void onUsePassword();
    void onFingerprintVerified();
}
