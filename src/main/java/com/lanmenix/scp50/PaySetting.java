package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import app.api.ApiHelper;
import app.callback.MessageListener;
import app.callback.PageListener;
import app.callback.RetryListener;
import app.callback.StartStopListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.FingerprintDialog;

/**
 * 支付设置Activity
 */

public class PaySetting extends BaseActivity implements View.OnClickListener, MessageListener, RetryListener, StartStopListener, PageListener {

    private CheckBox switchBox;

    private ApiHelper dialogs;

    private String password;

    /**
     * Failure: the click has already flipped the checkbox, so it is flipped back.
     */
    @Override
    public void onTaskFailed(int action) {
        dialogs.dismissPopup();
        dialogs.showResponseMessage();
        toggleSwitch();
    }

    @Override
    public void onTaskSuccess(int action) {
        // Success: saves the verified password and stores the new checkbox state as the
        // fingerprint-pay setting.
        dialogs.dismissPopup();
        UserSettings.setPassword(password);
        UserSettings.setPayFingerPrint(switchBox.isChecked());
    }

    @Override
    public boolean onTaskRun(int action) {
        return dialogs.verifyPassword(password);
    }

    @Override
    public void onRetry() {
        toggleSwitch();
    }

    @Override
    public void onFingerprintVerified() {
        // Fingerprint path: the saved password is sent for verification.
        password = UserSettings.getPassword();
        dialogs.runTask(this);
    }

    @Override
    public void onMessage(String s) {
        password = s;
        dialogs.runTask(this);
    }

    /**
     * 切换开关
     */
    private void toggleSwitch() {
        boolean state = !switchBox.isChecked();
        switchBox.setChecked(state);
    }

    @Override
    public void onUsePassword() {
        dialogs.showPopupWithCallback(this, this);
    }

    @Override
    public void onClick(View v) {
        // Cancelling the fingerprint dialog undoes the flip the click already made.
        if(v.getId() == R.id.fingerprint_alert_cancel) {
            toggleSwitch();
            return;
        }
        // A status of 0 shows the no-fingerprint message and forces the switch off.
        if(dialogs.fingerprintStatus() == 0) {
            dialogs.showToast(getString(R.string.no_fingerprint));
            switchBox.setChecked(false);
            return;
        }
        // While fingerprint pay is on, turning it off needs a fingerprint. Otherwise the password
        // popup is used.
        if(UserSettings.isPayFingerPrint()) {
            new FingerprintDialog(this, this, this).show();
        }else {
            dialogs.showPopupWithCallback(this, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_setting);

        dialogs = new ApiHelper(this);
        dialogs.setTitle(getString(R.string.pay_setting));

        switchBox = findViewById(R.id.pay_setting_switch);
        switchBox.setChecked(UserSettings.isPayFingerPrint());
        switchBox.setOnClickListener(this);
    }

}
