/*
 * Asks whether to take a photo or pick one from the album, in a panel at the bottom of the screen.
 * The choice is reported as 1 for camera or 2 for album through onPictureSourceChosen.
 * callbackPending is set in onShow and cleared by any button click. As a result, the optional
 * RefreshListener gets onRefresh only when the dialog closes without a choice. Both the cancel and
 * dismiss handlers check and clear the flag, so onRefresh fires at most once per showing.
 */
package com.lanmenix.popwindow;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.callback.RefreshListener;
import app.callback.VolumeListener;

import com.lanmenix.easytong.xibeishida.R;

public class PictureTakeTypeDialog extends BaseDialog implements View.OnClickListener,
        DialogInterface.OnShowListener,DialogInterface.OnCancelListener,DialogInterface.OnDismissListener {
    private VolumeListener pickerListener;
    public PictureTakeTypeDialog(Context context,VolumeListener pickerListener) {
        super(context);
        this.pickerListener = pickerListener;
    }
    private RefreshListener listener;
    /**
     * True from show until a button is clicked or a close handler has fired.
     */
    private boolean callbackPending;
    public void setCallback(RefreshListener callback){
        listener = callback;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        if(callbackPending && listener != null){
            listener.onRefresh();
            callbackPending = false;
        }
    }
    @Override
    public void onClick(View v) {
        // Cleared before dismiss so the following onDismiss does not report a refresh after a real
        // choice.
        callbackPending = false;
        dismiss();
        // The dialog has already closed even when no picker listener is set.
        if(pickerListener == null)return;
        switch (v.getId()){
            case R.id.picture_take_picker_camera: {
                pickerListener.onPictureSourceChosen(1);
                break;
            }
            case R.id.picture_take_picker_choose: {
                pickerListener.onPictureSourceChosen(2);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if(window == null) return;
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);

        window.setWindowAnimations(R.style.bottom_appearence);
        window.setContentView(R.layout.picture_take_type);

        TextView takePhoto = window.findViewById(R.id.picture_take_picker_camera);
        TextView chooseAlbum = window.findViewById(R.id.picture_take_picker_choose);

        takePhoto.setOnClickListener(this);
        chooseAlbum.setOnClickListener(this);

        // The listeners are registered in onCreate, so they are active from the first show onward.
        setOnCancelListener(this);
        setOnDismissListener(this);
        setOnShowListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(callbackPending && listener != null){
            listener.onRefresh();
            callbackPending = false;
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        callbackPending = true;
    }

}
