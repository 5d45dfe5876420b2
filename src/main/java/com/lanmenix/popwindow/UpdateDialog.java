package com.lanmenix.popwindow;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;

/**
 * 强制更新提示：不能取消，只能点“立即更新”，随后回调 onDismiss 开始下载。
 */
public class UpdateDialog extends BaseDialog implements View.OnClickListener {
    private DialogCallback callback;

    public UpdateDialog(Activity activity, String versionText, DialogCallback callback) {
        super(activity);
        this.callback = callback;
        int padding = ApiHelper.dpToPx(activity, 16.0F);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(activity);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        title.setText(R.string.update_dialog_title);
        root.addView(title);

        TextView version = new TextView(activity);
        version.setGravity(Gravity.CENTER);
        version.setPadding(0, padding, 0, padding);
        version.setText(versionText);
        root.addView(version);

        Button update = new Button(activity);
        update.setText(R.string.update_dialog_update);
        update.setOnClickListener(this);
        root.addView(update);

        setContentView(root);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
        callback.onDismiss();
    }

    public interface DialogCallback {
        void onDismiss();
    }
}
