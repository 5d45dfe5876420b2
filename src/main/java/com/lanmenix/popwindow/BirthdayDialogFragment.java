/*
 * Shows a birthday layout as a full-screen, transparent DialogFragment with a close image that
 * dismisses it. onCreateView only inflates the content and wires the close button. Window styling
 * happens in onStart, once the dialog's window exists.
 */
package com.lanmenix.popwindow;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.lanmenix.easytong.xibeishida.R;

public class BirthdayDialogFragment extends DialogFragment {
    private View birthdayView;
    private Window window;//获取window对象

    @Override//在此方法中对窗口属性进行设置
    public void onStart() {
        super.onStart();
        window = getDialog().getWindow();//获取dialog的window对象
        window.setBackgroundDrawableResource(android.R.color.transparent);//将整个Dialog的背
        // 景设置为透明色，取消默认的白色背景
        window.setWindowAnimations(R.style.magnifier_appearance);//设置dialog的动画效果
        //设置dialog窗口大小
        WindowManager.LayoutParams params = window.getAttributes();
        // The dialog is sized to the display's pixel dimensions so it covers the whole screen, for
        // example 1080×2340.
        params.gravity = Gravity.CENTER;
        params.width = getResources().getDisplayMetrics().widthPixels;
        params.height = getResources().getDisplayMetrics().heightPixels;
        window.setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //去掉对话框的标题栏
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflated with a null parent, so no params come from the container; the window's size is
        // set in onStart instead.
        birthdayView = inflater.inflate(R.layout.dialog_fr_birthday,null);
        ImageView closeImage = birthdayView.findViewById(R.id.birthday_close_image);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return birthdayView;
    }

}
