/*
 * Turns fingerprint payment on or off behind a checkbox. A click first needs the device to report
 * fingerprints, then asks for proof of the password: a fingerprint dialog when the feature is on,
 * otherwise a password popup. Either path stores a password and runs the task, which verifies it
 * through the helper. On success the password and the box's new state are saved to UserSettings;
 * failure or cancelling flips the box back.
 */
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

    private ApiHelper helper;

    private String password;

    @Override
    public void onTaskFailed(int action) {
        helper.dismissPopup();
        helper.showResponseMessage();
        // The box already changed on click, so flipping it undoes that change.
        toggleSwitch();
    }

    @Override
    public void onTaskSuccess(int action) {
        helper.dismissPopup();
        // isChecked is the state the click produced, so the saved flag follows the box.
        UserSettings.setPassword(password);
        UserSettings.setPayFingerPrint(switchBox.isChecked());
    }

    @Override
    public boolean onTaskRun(int action) {
        return helper.verifyPassword(password);
    }

    @Override
    public void onPopupCancelled() {
        toggleSwitch();
    }

    @Override
    public void onFingerprintVerified() {
        // A matched fingerprint stands in for typing, so the stored password is the one verified.
        password = UserSettings.getPassword();
        helper.runTask(this);
    }

    @Override
    public void onMessage(String s) {
        password = s;
        helper.runTask(this);
    }

    /**
     * 切换开关
     */
    private void toggleSwitch() {
        // Inverts the current state, e.g. a box the click turned on goes back off.
        boolean state = !switchBox.isChecked();
        switchBox.setChecked(state);
    }

    @Override
    public void onUsePassword() {
        helper.showPopupWithCallback(this, this);
    }

    @Override
    public void onClick(View v) {
        // The fingerprint dialog's cancel button also arrives here and is told apart by its ID.
        if(v.getId() == R.id.fingerprint_alert_cancel) {
            toggleSwitch();
            return;
        }
        // A status of 0 forces the switch off and starts no verification.
        if(helper.fingerprintStatus() == 0) {
            helper.showToast(getString(R.string.no_fingerprint));
            switchBox.setChecked(false);
            return;
        }
        if(UserSettings.isPayFingerPrint()) {
            new FingerprintDialog(this, this, this).show();
        }else {
            helper.showPopupWithCallback(this, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_setting);

        helper = new ApiHelper(this);
        helper.setTitle(getString(R.string.pay_setting));

        switchBox = findViewById(R.id.pay_setting_switch);
        // The box starts from the stored flag.
        switchBox.setChecked(UserSettings.isPayFingerPrint());
        switchBox.setOnClickListener(this);
    }

}
