/*
 * A confirm/cancel alert with an optional title and message that can only be closed with its
 * buttons. The constructors store the texts, and setConfirmListener and setOnCancelListener store
 * callbacks. onClick calls the matching callback and then dismisses. onCreate applies the texts,
 * hides empty parts, and hides the cancel button when hideCancel is set.
 */
package com.lanmenix.popwindow;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanmenix.easytong.xibeishida.R;

public class CommonAlertDialog extends BaseDialog implements View.OnClickListener {
    private String message;
    private String title;
    private CommonAlertListener confirmListener;
    private String confirmText;
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * Defaults to false, so the three-argument constructor shows both buttons.
     */
    private boolean hideCancel = false;

    public CommonAlertDialog(Context context, String title, String message) {
        super(context);
        this.message = message;
        this.title = title;
    }
    public CommonAlertDialog(Context context,String title, String message,boolean hideCancel){
        this(context,title,message);
        this.hideCancel = hideCancel;
    }
    public void setConfirmListener(CommonAlertListener listener){
        this.confirmListener = listener;
    }
    @Override
    public void onClick(View v) {
        // Any view other than the cancel button counts as confirm; only the two buttons are wired
        // to this handler.
        if(v.getId() == R.id.common_alert_dialog_cancel){
            if(cancelListener!=null){
                cancelListener.onCancel(this);
            }
        }else{
            if(confirmListener != null){
                confirmListener.onConfirm();
            }
        }
        // Dismiss runs after the callback, so the listener still sees the dialog as showing.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_alert_dialog);
        TextView cancel = findViewById(R.id.common_alert_dialog_cancel);
        TextView confirm = findViewById(R.id.common_alert_dialog_confirm);
        TextView msg = findViewById(R.id.common_alert_dialog_msg);
        TextView title = findViewById(R.id.common_alert_dialog_title);
        title.setText(this.title);
        msg.setText(message);
        //隐藏空标题
        if(this.title ==null || this.title.equals("")){
            title.setVisibility(View.GONE);
        }
        //隐藏空信息
        if(this.message ==null || this.message.equals("")){
            msg.setVisibility(View.GONE);
        }
        //设置确定按钮文字
        if(this.confirmText != null){
            confirm.setText(this.confirmText);
        }
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
        if(hideCancel){
            cancel.setVisibility(View.GONE);
        }
        Window window = getWindow();
        if(window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
        // Outside touches and the back key are both ignored, so the dialog closes only through its
        // buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }


    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    @Override
    public void show() {
        super.show();
    }


    public interface CommonAlertListener{
        void onConfirm();
    }
}
