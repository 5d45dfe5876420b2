/*
 * Makes the user replace the stored password. Once the two trimmed fields match, onTaskRun fetches
 * a random number from GetRandomNumber. It then sends ModifyAccPassword with the account number,
 * the old password from UserSettings, the new password and that number. On success the new
 * password is saved, the default-password flag is set to "0" and the login status to true, and the
 * user goes on to Main or to PwdQuestionSet.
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
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;

import java.util.Observable;
import java.util.Observer;

public class ForceSetPassword extends BaseActivity
        implements View.OnClickListener, PageListener, Observer {

    private EditText newPwdInput, confirmInput;
    private ApiHelper netHelper;
    private String newPassword, oldPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_acc_password);
        netHelper = new ApiHelper(this);
        // oldPassword holds the stored password. It is sent alongside the new password in
        // changePasswordRequest.
        oldPassword = UserSettings.getPassword();        // 获取账号密码
        netHelper.setTitle(getResources().getString(R.string.modify_password));
        newPwdInput = findViewById(R.id.reset_password_new);
        confirmInput = findViewById(R.id.reset_password_confirm);
        Button commitBtn = findViewById(R.id.reset_password_commit);
        commitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String newPwd = newPwdInput.getText().toString().trim();
        String confirm = confirmInput.getText().toString().trim();
        // Only the equality of the two trimmed values is checked before the task starts.
        if (!newPwd.equals(confirm)) {
            Toast.makeText(this, R.string.different_password, Toast.LENGTH_SHORT).show();
            return;
        }
        netHelper.runTask(this);    // 开启任务
    }

    @Override
    public void update(Observable observable, Object data) {
        finish();
    }

    @Override
    public boolean onTaskRun(int task) {
        boolean success;
        String request = RequestBuilder.currentTimestampRequest();
        success = netHelper.sendRequest("GetRandomNumber", request);
        // Without a random number the change request is not sent and false is returned.
        if (!success) {
            return false;
        }
        String randomNumber = netHelper.getRandomNumber();
        // The password is re-read from the field, trimmed as onClick compared it.
        newPassword = newPwdInput.getText().toString().trim();
        request = RequestBuilder.changePasswordRequest(UserSettings.getAccNum(),
                oldPassword, newPassword, randomNumber);
        success = netHelper.sendRequest("ModifyAccPassword", request);
        return success;
    }

    @Override
    public void onTaskSuccess(int task) {
        UserSettings.setPassword(newPassword);
        UserSettings.setDefaultPwd("0");
        UserSettings.setLoginStatus(true);
        // QuestionSetted is read from the AccountLogin reply that getResponseField returns. "1"
        // leads to Main, and any other value leads to PwdQuestionSet.
        if (netHelper.getResponseField("AccountLogin", "QuestionSetted").equals("1")) {
            Intent intent = new Intent(this, Main.class);       // 新建一个意图，用于跳转页面
            startActivity(intent);                              // 启动新页面
        } else {
            Intent intent = new Intent(this, PwdQuestionSet.class);       // 新建一个意图，用于跳转页面
            startActivity(intent);
        }
        // This screen finishes in both cases, so pressing back on the next page does not return
        // here.
        finish();
    }

    @Override
    public void onTaskFailed(int task) {
        netHelper.showResponseMessage();
    }
}
