/*
 * A lock screen that asks for a fingerprint on start and again on a click, using ApiHelper's
 * fingerprint dialog with this activity as the callback. A verified fingerprint just closes the
 * screen. Choosing the password instead clears the login status and opens Login.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.api.ApiHelper;
import app.callback.StartStopListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;

public class FingerprintVerify extends BaseActivity
        implements StartStopListener, View.OnClickListener {

    ApiHelper netHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_verify);
        netHelper = new ApiHelper(this);
        netHelper.setTitle(getString(R.string.unlock));
        netHelper.toggleFingerprintDialog(this);
    }

    @Override
    public void onBackPressed() {
        // Back does not call super. It sends ApiHelper's exit broadcast instead of closing only
        // this screen.
        netHelper.sendExitBroadcast();
    }

    @Override
    public void onClick(View v) {
        netHelper.toggleFingerprintDialog(this);
    }

    // 指纹验证未通过时退出登录状态，返回登录页面
    @Override
    public void onUsePassword() {
        netHelper.hideProgressDialog();
        UserSettings.setLoginStatus(false);
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onFingerprintVerified() {
        netHelper.hideProgressDialog();
        finish();
    }
}
