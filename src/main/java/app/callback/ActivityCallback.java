/*
 * Declares goHome, goBack, an Intent-taking onScanResult and the boolean canGoBack query.
 */
package app.callback;

import android.content.Intent;

public interface ActivityCallback {
    void goHome();
    void goBack();

    void onScanResult(Intent intent);

    boolean canGoBack();
}
