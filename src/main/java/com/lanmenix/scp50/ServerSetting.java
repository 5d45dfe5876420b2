package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.api.ApiHelper;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;

public class ServerSetting extends BaseActivity implements View.OnClickListener {
    private EditText addressInput;
    private ApiHelper uiHelper;

    @Override
    public void onClick(View v) {
        // read the entered address and normalize it
        StringBuilder address = new StringBuilder();
        address.append(addressInput.getText().toString());
        if (address.toString().equals("")) {
            uiHelper.showToast("请输入服务地址");
            return;
        }
        if (!address.toString().startsWith("http://") && !address.toString().startsWith("https://"))
            address.insert(0, "http://");
        // Only one slash is removed, so input ending in "//" is saved ending in "/".
        if (address.charAt(address.length() - 1) == '/') address.deleteCharAt(address.length() - 1);

        // set server address, finish activity
        UserSettings.setServerAddress(address.toString());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_setting);
        uiHelper = new ApiHelper(this);
        uiHelper.setTitle("设置");
        addressInput = findViewById(R.id.server_setting_address);
        Button confirmButton = findViewById(R.id.server_setting_confirm);
        String serverAddress = UserSettings.getServerAddress();
        if (serverAddress != null && !serverAddress.equals("")) addressInput.setText(serverAddress);
        confirmButton.setOnClickListener(this);
    }
}
