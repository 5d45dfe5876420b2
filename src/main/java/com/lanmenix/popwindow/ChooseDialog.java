/*
 * Shows a titled list, anchored to the bottom of the screen, built from caller data, and passes
 * item taps to the caller's listener. Every setting arrives through the constructor and is held
 * until onCreate. There a SimpleAdapter maps each row's fromKeys values onto the toIds views
 * inside itemLayout. The close button cancels the dialog; an item tap does not close it, so the
 * listener has to dismiss it if needed.
 */
package com.lanmenix.popwindow;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmenix.easytong.xibeishida.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChooseDialog extends BaseDialog implements View.OnClickListener  {
    private Context context;
    private String title;
    private int itemLayout;
    /**
     * Each map is one row. fromKeys[i] is bound to the view with id toIds[i] in itemLayout, so
     * both arrays pair up by index.
     */
    private ArrayList<HashMap<String, String>> data;
    private String[] fromKeys;
    private int[] toIds;
    private AdapterView.OnItemClickListener itemClickListener;
    public ChooseDialog(Context context, String title,
                        int itemLayout, ArrayList<HashMap<String, String>> data,
                        String[] fromKeys,int[] toIds,AdapterView.OnItemClickListener itemClickListener) {
        super(context);
        this.context = context;
        this.title = title;
        this.itemLayout = itemLayout;
        this.data = data;
        this.fromKeys = fromKeys;
        this.toIds = toIds;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onClick(View v) {
        // Uses cancel() rather than dismiss(), so a cancel listener set on the dialog is also
        // notified.
        cancel();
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

        window.setContentView(R.layout.choose_dialog);
        window.setWindowAnimations(R.style.bottom_appearence);

        ImageButton cancel = window.findViewById(R.id.choose_dialog_cancel);
        cancel.setOnClickListener(this);

        ListView listView = window.findViewById(R.id.choose_dialog_list);

        TextView titleTV = window.findViewById(R.id.choose_dialog_title);
        titleTV.setText(title);

        SimpleAdapter adapter = new SimpleAdapter(context,data,itemLayout,fromKeys,toIds);
        listView.setAdapter(adapter);
        // The caller's listener receives the tapped position and row id unchanged.
        listView.setOnItemClickListener(itemClickListener);
    }
}
