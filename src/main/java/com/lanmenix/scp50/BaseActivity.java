/*
 * Base for the app's screens: subclasses get a white status bar, a locale-wrapped context, and
 * registration with ActivityTracker from creation until destruction. Subclasses must call
 * super.onCreate and super.onDestroy for the tracking and the observer cleanup to happen.
 */
package com.lanmenix.scp50;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import java.util.Observer;

import app.api.ActivityTracker;
import app.api.LocaleWrapper;
import app.api.ResultNotifier;

@SuppressLint("Registered")
public class BaseActivity extends FragmentActivity {

    private void applyStatusBarStyle() {
        int apiVersion = Build.VERSION.SDK_INT;

        // Status bar colouring needs API 21. From API 23 the light-status-bar flag draws dark
        // icons so they stay visible on white.
        if (apiVersion >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);

            if (apiVersion >= 23) {
                View view = window.getDecorView();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped before any resources are read, so strings and layouts come from
        // the wrapped context.
        super.attachBaseContext(LocaleWrapper.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyStatusBarStyle();
        // Registered only after the window styling, and removed again in onDestroy.
        ActivityTracker.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.unregister(this);
        // A screen waiting on ResultNotifier stops waiting once it is gone.
        if (this instanceof Observer) ResultNotifier.getInstance().deleteObserver((Observer) this);
    }

}
