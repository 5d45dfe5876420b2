/*
 * Changes the account password. onClick trims the three fields, requires old and new to be
 * non-empty and requires new to match the confirmation before running the task. The task sends
 * GetRandomNumber with a timestamp, and only if that succeeds does it send ModifyAccPassword with
 * the account, old password, new password and the random number just received. On success it
 * stores the new password, clears the login status, opens Login and finishes. On failure it shows
 * the response message.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;

import java.util.Observable;
import java.util.Observer;

public class ModifyPassword extends BaseActivity
        implements View.OnClickListener, PageListener, Observer {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private ApiHelper client;
    /**
     * Set in onClick before the task runs, and read by onTaskRun and onTaskSuccess.
     */
    private String originalPwd;
    private String newPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_password);

        client = new ApiHelper(this);
        client.setTitle(getString(R.string.modify_password));

        oldPassword = findViewById(R.id.modify_password_old);
        newPassword = findViewById(R.id.modify_password_new);
        confirmPassword = findViewById(R.id.modify_password_confirm);
        Button confirm = findViewById(R.id.modify_password_complete);

        confirm.setOnClickListener(this);
    }

    @Override
    public void onTaskFailed(int task) {
        client.showResponseMessage();
    }

    @Override
    public void onTaskSuccess(int task) {
        // The stored password is updated before the login status is cleared and Login starts.
        UserSettings.setPassword(newPwd);
        ResultNotifier.getInstance().addObserver(this);
        client.showToast(getString(R.string.modify_password_success));

        Intent intent = new Intent(this, Login.class);
        UserSettings.setLoginStatus(false);
        startActivity(intent);

        finish();
        ApiHelper.log("修改密码成功并退出");
    }

    @Override
    public boolean onTaskRun(int task) {
        String parameter = RequestBuilder.currentTimestampRequest();
        // The random number must come first, because the change request takes
        // client.getRandomNumber() from this response.
        boolean success = client.sendRequest("GetRandomNumber", parameter);
        if (success) {
            parameter = RequestBuilder.changePasswordRequest(
                    UserSettings.getAccNum(), originalPwd, newPwd, client.getRandomNumber());
            success = client.sendRequest("ModifyAccPassword", parameter);
        }
        return success;
    }

    @Override
    public void onClick(View view) {
        // Old, new and confirmation values are all trimmed before the match.
        originalPwd = oldPassword.getText().toString().trim();
        newPwd = newPassword.getText().toString().trim();
        String confirmPwd = confirmPassword.getText().toString().trim();

        if (originalPwd.equals("")) {
            client.showToast(getString(R.string.empty_original_pwd));
            return;
        }
        if (newPwd.equals("")) {
            client.showToast(getString(R.string.empty_new_pwd));
            return;
        }
        // An empty confirmation with a non-empty new password fails here as a mismatch.
        if (!newPwd.equals(confirmPwd)) {
            Toast.makeText(this,
                    getString(R.string.different_password),
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // No progress dialog is shown while the two requests run.
        client.runTask(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        finish();
    }
}
