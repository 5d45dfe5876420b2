/*
 * Displays one transfer record: onCreate loads the transfer_detail layout, sets the title through
 * ApiHelper and then has showDetails copy seven string extras of the launching Intent into their
 * TextViews.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;

/**
 * 转账详情
 *
 */
public class TransferDetail extends BaseActivity {
  /**
   * Needs the layout already set; a missing extra yields null and that view shows empty text.
   */
  private void showDetails() {
    Intent intent = getIntent();

    TextView money = findViewById(R.id.transfer_detail_money);
    TextView walletName = findViewById(R.id.transfer_detail_wallet_name);
    TextView time = findViewById(R.id.transfer_detail_time);
    TextView typeName = findViewById(R.id.transfer_detail_type);
    TextView balance = findViewById(R.id.transfer_detail_balance);
    TextView tagWalletOther = findViewById(R.id.transfer_detail_wallet_other);
    TextView ep = findViewById(R.id.transfer_detail_ep);


    money.setText(intent.getStringExtra("Money"));
    walletName.setText(intent.getStringExtra("WalletName"));
    typeName.setText(intent.getStringExtra("TypeName"));
    balance.setText(intent.getStringExtra("WalletMoney"));
    time.setText(intent.getStringExtra("Time"));
    // The other party's wallet row shows the AccName extra, and the balance row above uses
    // WalletMoney.
    tagWalletOther.setText(intent.getStringExtra("AccName"));
    ep.setText(intent.getStringExtra("EPName"));


  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.transfer_detail);
    ApiHelper helper = new ApiHelper(this);
    helper.setTitle(getString(R.string.transfer_detail));
    showDetails();
  }
}
