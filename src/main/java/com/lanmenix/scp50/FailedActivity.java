/*
 * Shows a failure screen whose title and message come from the Title and Msg extras of the
 * launching Intent. The back button, the title's back view and the system back key all call
 * ResultNotifier.publish with this activity, and onPublished finishes the activity.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.api.ResultNotifier;
import app.callback.ClickListener;

import com.lanmenix.easytong.xibeishida.R;

public class FailedActivity extends BaseActivity implements View.OnClickListener, ClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.failed);
        Button back = findViewById(R.id.failed_back);
        Intent intent = getIntent();
        String title = intent.getStringExtra("Title");
        String msg = intent.getStringExtra("Msg");
        showTitleAndMsg(title, msg);
        back.setOnClickListener(this);
    }

    /**
     * Also gives the title's back view this click listener, so it acts like the back button.
     */
    public void showTitleAndMsg(String title, String msg) {
        TextView backView = findViewById(R.id.failed_title_back);
        TextView titleView = findViewById(R.id.failed_title);
        TextView msgView = findViewById(R.id.failed_msg);
        titleView.setText(title);
        backView.setOnClickListener(this);
        msgView.setText(msg);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ResultNotifier.getInstance().publish(this);
    }

    @Override
    public void onClick(View v) {
        ResultNotifier.getInstance().publish(this);
    }

    @Override
    public void onPublished() {
        finish();
    }
}
