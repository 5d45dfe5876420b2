package com.lanmenix.popwindow;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ApiHelper;
import app.callback.MessageListener;
import app.callback.RetryListener;

import com.lanmenix.easytong.xibeishida.R;

/**
 * 密码输入弹窗：创建即显示，确定时把输入交给 MessageListener，
 * 请求结束后由调用方 close()；用户取消时通知 RetryListener。
 */
public class InputPopup extends BaseDialog implements View.OnClickListener,
        DialogInterface.OnCancelListener {
    private MessageListener listener;
    private RetryListener retryListener;
    private TextView titleView;
    private EditText input;
    private Button confirm;

    public InputPopup(Context context, MessageListener listener) {
        super(context);
        this.listener = listener;
        int padding = ApiHelper.dpToPx(context, 16.0F);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(18);
        titleView.setText(R.string.please_input_password);
        root.addView(titleView);

        input = new EditText(context);
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(input);

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(this);
        confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        setContentView(root);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(this);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        show();
    }

    public void setRetryListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    public void showText(String text) {
        titleView.setText(text);
    }

    public boolean isOpen() {
        return isShowing();
    }

    public void close() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v != confirm) {
            cancel();
            return;
        }
        String text = input.getText().toString();
        if (text.isEmpty()) return;
        // 请求期间保持显示，避免重复提交
        confirm.setEnabled(false);
        listener.onMessage(text);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (retryListener != null) {
            retryListener.onPopupCancelled();
        }
    }
}
