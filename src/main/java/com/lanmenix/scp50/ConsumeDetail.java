/*
 * Shows one consumption record whose fields come as string extras in the starting Intent.
 * fillViews copies eight extras into matching text views without any lookup or formatting.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;

/**
 * 显示消费的详细信息
 */
public class ConsumeDetail extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consume_detail);
        ApiHelper helper = new ApiHelper(this);
        helper.setTitle(getString(R.string.consume_detail));
        fillViews();
    }

    /**
     * The extra names must match the caller's keys; e.g. WalletMoney fills the balance view and
     * EPName fills the wallet type view.
     */
    private void fillViews() {
        Intent intent = getIntent();
        TextView money = findViewById(R.id.consume_detail_money);
        TextView walletName = findViewById(R.id.consume_detail_wallet_name);
        TextView type = findViewById(R.id.consume_detail_type);
        TextView time = findViewById(R.id.consume_detail_time);
        TextView balance = findViewById(R.id.consume_detail_balance);
        TextView business = findViewById(R.id.consume_detail_business);
        TextView terminal = findViewById(R.id.consume_detail_terminal);
        TextView walletType = findViewById(R.id.consume_detail_ep);
        money.setText(intent.getStringExtra("Money"));
        walletName.setText(intent.getStringExtra("WalletName"));
        type.setText(intent.getStringExtra("TypeName"));
        business.setText(intent.getStringExtra("BusinessName"));
        balance.setText(intent.getStringExtra("WalletMoney"));
        time.setText(intent.getStringExtra("Time"));
        terminal.setText(intent.getStringExtra("DeviceName"));
        walletType.setText(intent.getStringExtra("EPName"));
    }

}
