/*
 * Asks for a fingerprint while the dialog is visible, using FingerprintManager. Authentication
 * starts in onShow with a fresh CancellationSignal, and FingerprintAuthCallback handles the
 * outcomes. On success it calls onFingerprintVerified, shows the optional progress dialog, and
 * dismisses. A failed match shakes the message. Lockout hands over to password entry, and errors
 * other than cancellation show a toast. The cancel button cancels the signal, notifies the
 * optional click listener and dismisses.
 */
package com.lanmenix.popwindow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import app.api.ApiHelper;
import app.callback.StartStopListener;

import com.lanmenix.easytong.xibeishida.R;

public class FingerprintDialog extends AlertDialog implements View.OnClickListener,
        DialogInterface.OnShowListener {
    private Animation shakeAnimation;
    private StartStopListener callback;
    private Context context;
    private FingerprintManager fingerprintManager;
    private TextView messageText;
    private CancellationSignal cancellationSignal;
    private ApiHelper progressHelper;
    private View.OnClickListener clickListener;

    public FingerprintDialog(Context context, StartStopListener callback,
                             View.OnClickListener clickListener) {
        // The cast picks the ApiHelper overload, so dialogs built through this constructor have no
        // progressHelper.
        this(context,callback,(ApiHelper)null);
        this.clickListener = clickListener;
    }

    public FingerprintDialog(Context context, StartStopListener callback,
                             ApiHelper progressHelper) {
        super(context);
        this.context = context;
        this.callback = callback;
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.
                FINGERPRINT_SERVICE);
        // When the service is unavailable, the signal and progressHelper stay unset and onShow
        // skips authentication.
        if(fingerprintManager == null) return;
        cancellationSignal = new CancellationSignal();
        this.progressHelper = progressHelper;
    }

    @Override
    public void onClick(View v) {
        // Cancelling ends the pending authenticate call, which then reports
        // FINGERPRINT_ERROR_CANCELED. The callback ignores that code, so no toast follows.
        if(!cancellationSignal.isCanceled()){
            cancellationSignal.cancel();
        }
        if(clickListener != null){
            clickListener.onClick(v);
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_alert);
        Window window = getWindow();
        if(window == null)return;

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        Button cancel =  findViewById(R.id.fingerprint_alert_cancel);
        messageText=  findViewById(R.id.fingerprint_alert_msg);
        shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
        cancel.setOnClickListener(this);
        // Back and outside touches are ignored, leaving the cancel button or an authentication
        // result as the only ways to close.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Registered in onCreate, so authentication starts each time the dialog is shown.
        setOnShowListener(this);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        //开始监听指纹
        cancellationSignal = new CancellationSignal();
        if(fingerprintManager == null) return;
        // Calls authenticate with no CryptoObject and flags 0; a null handler delivers callbacks
        // on the main looper.
        fingerprintManager.authenticate(null,
                cancellationSignal,0,
                new FingerprintAuthCallback(),
                null);
    }

    @Override
    public void show() {
        super.show();
    }

    private class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback{
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            dismiss();
            ApiHelper apiHelper = new ApiHelper(context);
            // Lockout after repeated failures switches to password entry. CANCELED comes from the
            // signal cancelled in onClick and stays silent; every other code shows a toast.
            if(errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT){
                callback.onUsePassword();
            }else if(errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED){
                apiHelper.showToast(context.getString(R.string.unable_verify_fingerprint));
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            // A failed match leaves the sensor listening; only the message text changes and
            // shakes.
            messageText.setText(R.string.try_again);
            messageText.startAnimation(shakeAnimation);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // The verified callback runs before the progress dialog appears and before dismiss.
            callback.onFingerprintVerified();
            if (progressHelper != null) {
                progressHelper.showProgressDialog();
            }
            dismiss();
        }
    }
}
