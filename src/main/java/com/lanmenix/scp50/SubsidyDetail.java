/*
 * Displays one subsidy record: onCreate loads the subsidy_detail layout, sets the page title
 * through ApiHelper and then calls showDetails, which copies eight string extras of the launching
 * Intent into their TextViews.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;

/**
 * 补助详情
 *
 */
public class SubsidyDetail extends BaseActivity {
  /**
   * Must run after setContentView, or every lookup returns null; an extra the caller left out
   * makes getStringExtra return null, and the TextView then shows empty text.
   */
  private void showDetails() {
    Intent intent = getIntent();

    TextView money = findViewById(R.id.subsidy_detail_money);
    TextView walletName = findViewById(R.id.subsidy_detail_wallet_name);
    TextView typeName = findViewById(R.id.subsidy_detail_type);
    TextView time = findViewById(R.id.subsidy_detail_time);
    TextView balance = findViewById(R.id.subsidy_detail_balance);
    TextView status = findViewById(R.id.subsidy_detail_status);
    TextView batch = findViewById(R.id.subsidy_detail_batch);
    TextView ep = findViewById(R.id.subsidy_detail_ep);

    money.setText(intent.getStringExtra("Money"));
    walletName.setText(intent.getStringExtra("WalletName"));
    typeName.setText(intent.getStringExtra("TypeName"));
    status.setText(intent.getStringExtra("Status"));
    // The balance row is filled from the WalletMoney key, not from a key named for balance.
    balance.setText(intent.getStringExtra("WalletMoney"));
    time.setText(intent.getStringExtra("Time"));
    batch.setText(intent.getStringExtra("BatchNum"));
    ep.setText(intent.getStringExtra("EPName"));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.subsidy_detail);
    ApiHelper helper = new ApiHelper(this);
    helper.setTitle(getString(R.string.subsidy_detail));
    showDetails();
  }
}
