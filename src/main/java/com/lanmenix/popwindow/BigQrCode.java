/*
 * Shows a QR bitmap enlarged in a full-screen popup over the anchor's root view, with clipping
 * turned off. The constructor inflates the layout, makes a tap on the image close the popup, and
 * positions the image with margins taken from a Rect. toggle opens or closes the popup, while hide
 * and a tap on the image close it only when it is open. setImage and updateMargins can be called
 * at any time on the shared image view, and setAlpha fades the whole content.
 */
package com.lanmenix.popwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.Keep;

import com.lanmenix.easytong.xibeishida.R;

public class BigQrCode implements View.OnClickListener {
    private PopupWindow popupWindow;
    private View anchor;
    private ImageView qrImage;
    private View contentView;
    /**
     * The root view is passed as parent only so the layout's params are resolved. Attach is false
     * because the PopupWindow owns the view.
     */
    public BigQrCode(Context context,View anchor, Rect location){
        //Inflate view
        contentView = LayoutInflater.from(context).inflate(R.layout.big_qr_code,
                ((ViewGroup)anchor.getRootView()),false);
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // With clipping disabled the popup may extend past the screen's usable bounds instead of
        // being pushed inside them.
        popupWindow.setClippingEnabled(false);

        //Init qr image
        qrImage = contentView.findViewById(R.id.big_qr_code_image);
        qrImage.setOnClickListener(this);

        //Record common attributes
        this.anchor = anchor;

        //Calculate margins
        updateMargins(location);
    }
    public void hide(){
        if(popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }
    public boolean isShowing(){
        return popupWindow.isShowing();
    }
    public void setImage(Bitmap bitmap){
        qrImage.setImageBitmap(bitmap);
    }

    /**
     * The Rect's four sides are used as margins, not as a position. For example, Rect(10,20,10,20)
     * insets the image 10 px on each side and 20 px at the top and bottom. The cast needs the
     * image's parent to be a LinearLayout.
     */
    public void updateMargins(Rect location) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)qrImage.
                getLayoutParams();
        layoutParams.setMargins(location.left,location.top,location.right,location.bottom);
        qrImage.setLayoutParams(layoutParams);
    }

    public void toggle(){
        if(!popupWindow.isShowing()){
            View rootView = anchor.getRootView();
            popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY,0,0);
        }else{
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if(popupWindow.isShowing()){
            hide();
        }
    }
    //反射动画
    @Keep
    public void setAlpha(float alpha) {
        contentView.setAlpha(alpha);
    }

}
