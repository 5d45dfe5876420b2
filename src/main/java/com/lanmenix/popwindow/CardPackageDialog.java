/*
 * Offers "show details", "delete" and "cancel" actions in a full-width panel at the bottom of the
 * screen, and reports the choice through CardPackageListener. The constructor stores the listener
 * and whether the details button should appear. onCreate builds the window and hides that button
 * when showButton is false. onClick dismisses first, then forwards delete or details; cancel
 * matches no case, so it only closes.
 */
package com.lanmenix.popwindow;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.lanmenix.easytong.xibeishida.R;

public class CardPackageDialog extends BaseDialog implements View.OnClickListener {
    private CardPackageListener listener;
    private boolean showButton;

    public CardPackageDialog(Context context, CardPackageListener listener,
                             boolean showButton) {
        super(context);
        this.listener = listener;
        this.showButton = showButton;
    }

    @Override
    public void onClick(View v) {
        // Dismiss runs before the null check, so every button, including cancel, closes the dialog
        // even when no listener is set.
        dismiss();
        if(listener == null) return;

        switch (v.getId()){
            case R.id.card_package_dialog_delete:
                listener.onDelete();
                break;
            case R.id.card_package_dialog_show:
                listener.onShowDetails();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Without a window no content or buttons are created, so onClick can never be reached.
        if(window == null) return;

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);

        // The content is set after the width and gravity attributes, giving a panel that spans the
        // width and is anchored to the bottom.
        window.setContentView(R.layout.card_package_dialog);
        window.setWindowAnimations(R.style.bottom_appearence);

        Button showDetails = window.findViewById(R.id.card_package_dialog_show);
        Button delete = window.findViewById(R.id.card_package_dialog_delete);
        Button cancel = window.findViewById(R.id.card_package_dialog_cancel);

        showDetails.setOnClickListener(this);
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);


        if(!showButton){
            showDetails.setVisibility(View.GONE);
        }
    }

    public interface CardPackageListener{
        void onShowDetails();
        void onDelete();
    }
}
