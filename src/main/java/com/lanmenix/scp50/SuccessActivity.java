/*
 * Shows the outcome of a transaction, with a title and message from the Intent and an info block
 * made visible only when a Promt extra is present. The top back view and the bottom button both
 * route to onClick, which publishes this activity through the ResultNotifier singleton, as the
 * system back key also does; onPublished, the ClickListener callback, closes the page.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ResultNotifier;
import app.callback.ClickListener;

import com.lanmenix.easytong.xibeishida.R;

/**
 * 交易结果通知
 *
 */
public class SuccessActivity extends BaseActivity
    implements View.OnClickListener, ClickListener {
  private void showInfo(Intent intent) {
    String promt = intent.getStringExtra("Promt");
    // Without Promt the info block keeps the visibility set in the layout; the Unit extra goes
    // into the message view and Value into the value view.
    if (promt != null) {
      LinearLayout frame = findViewById(R.id.success_info);
      frame.setVisibility(View.VISIBLE);
      String unit = intent.getStringExtra("Unit");
      String value = intent.getStringExtra("Value");
      TextView promtView = findViewById(R.id.success_info_promt);
      TextView msgView = findViewById(R.id.success_info_msg);
      TextView valueView = findViewById(R.id.success_info_value);
      promtView.setText(promt);
      msgView.setText(unit);
      valueView.setText(value);
    }
  }

  @Override
  public void onPublished() {
    finish();
  }

  public void showTitleAndMsg(String title, String message) {
    TextView backView = findViewById(R.id.success_title_back);
    TextView titleView = findViewById(R.id.success_title);
    TextView msgView = findViewById(R.id.success_msg);
    titleView.setText(title);
    backView.setOnClickListener(this);
    msgView.setText(message);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // super.onBackPressed has already begun finishing the page, yet the notifier is still told,
    // the same as for a tap on either back control.
    ResultNotifier.getInstance().publish(this);
  }

  @Override
  public void onClick(View v) {
    ResultNotifier.getInstance().publish(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.success);

    Button next = findViewById(R.id.success_back);

    Intent intent = getIntent();

    showTitleAndMsg(intent.getStringExtra("Title"), intent.getStringExtra("Msg"));
    next.setOnClickListener(this);

    showInfo(intent);
  }
}
