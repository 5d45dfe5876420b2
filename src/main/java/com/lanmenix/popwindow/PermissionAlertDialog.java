/*
 * Shows a message in an alert with a single confirm button that closes it. The constructor stores
 * the message, and onCreate applies it.
 */
package com.lanmenix.popwindow;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanmenix.easytong.xibeishida.R;

public class PermissionAlertDialog extends BaseDialog implements View.OnClickListener {
    private String message;

    public PermissionAlertDialog(Context context,String msg) {
        super(context);
        this.message = msg;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_alert);
        TextView confirm = findViewById(R.id.permission_alert_confirm);
        TextView msg = findViewById(R.id.permission_alert_msg);
        confirm.setOnClickListener(this);
        msg.setText(message);
        // Outside touches and the back key are both ignored, so the confirm button is the only way
        // to close.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void show() {
        super.show();
    }
}
