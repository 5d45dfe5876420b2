package app.callback;

import android.content.Intent;

public interface ActivityCallback {
    void onSetup();
    void onTeardown();

    void onIntent(Intent intent);

    boolean onHandle();
}
