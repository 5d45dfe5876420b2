/*
 * Runs the last step of password recovery. It checks that the new password and its repeat match,
 * then resets the password on the server. onTaskRun first gets a random number from
 * GetRandomNumber, then sends it in ResetAccPassword together with idNo, questionId and answer
 * from the Intent extras. On success the screen registers with ResultNotifier and shows the
 * success page, and update finishes the screen and removes it as an observer.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.callback.PageListener;

import com.lanmenix.easytong.xibeishida.R;

import java.util.Observable;
import java.util.Observer;

public class FindPassword3 extends BaseActivity implements PageListener, View.OnClickListener, Observer {
    private ApiHelper netHelper;
    private EditText newPwdInput, againInput;
    private String idNo, questionId, answer, confirmText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_password3);

        newPwdInput = findViewById(R.id.find_password3_new);
        againInput = findViewById(R.id.find_password3_again);
        Intent intent = getIntent();
        netHelper = new ApiHelper(this);
        netHelper.setTitle(getResources().getString(R.string.set_password));
        idNo = intent.getStringExtra("IDNo");
        questionId = intent.getStringExtra("QuestionID");
        answer = intent.getStringExtra("Answer");
    }

    @Override
    public void onClick(View v) {
        // Both trimmed fields must be non-empty and equal. confirmText is kept because
        // onTaskRun sends it as the new password.
        String newPwd = newPwdInput.getText().toString().trim();
        confirmText = againInput.getText().toString().trim();
        if (newPwd.equals("")) {
            netHelper.showToast(getString(R.string.empty_new_pwd));
            return;
        }
        if (confirmText.equals("")) {
            netHelper.showToast(getString(R.string.input_new_pwd_again));
            return;
        }
        if (!newPwd.equals(confirmText)) {
            netHelper.showToast(getString(R.string.different_password));
            return;
        }
        // runTask is called without a task number, and onTaskRun ignores the number it receives.
        netHelper.runTask(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        finish();
        // Removing itself as an observer stops the shared notifier from calling this finished
        // screen again.
        observable.deleteObserver(this);
    }

    @Override
    public boolean onTaskRun(int task) {
        boolean success = false;
        String request = RequestBuilder.currentTimestampRequest();
        success = netHelper.sendRequest("GetRandomNumber", request);
        // If the random number request fails, the reset is not sent and false is returned.
        if (!success) {
            return false;
        }
        String randomNumber = netHelper.getRandomNumber();
        request = RequestBuilder.resetPasswordRequest(idNo, confirmText, questionId, answer, randomNumber);
        success = netHelper.sendRequest("ResetAccPassword", request);
        return success;
    }

    @Override
    public void onTaskSuccess(int task) {
        ResultNotifier.getInstance().addObserver(this);
        netHelper.showSuccess(getString(R.string.set_password), getString(R.string.set_pwd_success));
    }

    @Override
    public void onTaskFailed(int task) {
        netHelper.showResponseMessage();
    }
}
