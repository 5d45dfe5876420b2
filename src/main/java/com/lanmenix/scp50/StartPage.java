/*
 * Splash screen that waits 2.5 seconds, then opens Main when the user is logged in, or Login
 * otherwise. For a logged-in user, account info is loaded through uiHelper's task while the timer
 * runs. The task callbacks are empty, so the outcome of that task does not change where the timer
 * leads.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import app.api.ApiHelper;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.CommonAlertDialog;

public class StartPage extends BaseActivity implements PageListener {
    private ApiHelper uiHelper;
    private SplashTimer timer;

    /**
     * Login status is cleared before Login starts.
     */
    private void goToLogin() {
        Intent intent = new Intent(StartPage.this, Login.class);
        UserSettings.setLoginStatus(false);
        startActivity(intent);
        finish();
    }

    private void goToMain() {
        Intent intent = new Intent(StartPage.this, Main.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onTaskFailed(int task) {
    }

    @Override
    public void onTaskSuccess(int task) {
    }

    @Override
    public boolean onTaskRun(int task) {
        return uiHelper.loadAccountInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_page);
        // The interval equals the total, so onTick has no work and onFinish fires once after 2500
        // ms.
        timer = new SplashTimer(2500, 2500);
        timer.start();
        uiHelper = new ApiHelper(this);
        if(UserSettings.isLoggedIn()) uiHelper.runTask(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onFinish from opening another screen after this one is destroyed.
        timer.cancel();
    }

    private class SplashTimer extends CountDownTimer implements CommonAlertDialog.CommonAlertListener {

        SplashTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Login status is read again when the timer ends, not when it started.
            if (UserSettings.isLoggedIn()) goToMain();
            else goToLogin();
        }

        /**
         * Also leads to Login, with login status cleared.
         */
        @Override
        public void onConfirm() {
            goToLogin();
        }
    }
}
