/*
 * Shows a private copy of a bitmap full screen and closes when the picture is tapped. The
 * constructor copies the image so the caller's bitmap is independent of this dialog. onCreate adds
 * the fullscreen flag and fills the window, and dismiss clears that flag before closing. The
 * cancel and dismiss listeners recycle the copy, and the isRecycled check makes a second call
 * harmless.
 */
package com.lanmenix.popwindow;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanmenix.easytong.xibeishida.R;

public class MagnifierDialog extends BaseDialog implements View.OnClickListener,
        DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private Bitmap image;
    private Window window;
    public MagnifierDialog(Context context, Bitmap image) {
        super(context);
        setOnCancelListener(this);
        setOnDismissListener(this);
        // The copy is immutable and keeps the source's config; image must not be null here.
        this.image = image.copy(image.getConfig(),false);
    }

    @Override
    public void dismiss() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.dismiss();
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        //释放资源
        if(image == null || image.isRecycled())return;
        image.recycle();
    }
    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field because dismiss uses it to clear the fullscreen flag.
        window = getWindow();
        if(window == null)return;
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.picture_magnifier);
        ImageView photoView = findViewById(R.id.picture_magnifier_photo);
        photoView.setImageBitmap(image);
        photoView.setOnClickListener(this);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // The window matches the parent in both directions and is centered, so the picture fills
        // the screen.
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
        window.setWindowAnimations(R.style.magnifier_appearance);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        //释放资源
        if(image == null || image.isRecycled())return;
        image.recycle();
    }

    @Override
    public void show() {
        super.show();
    }
}
