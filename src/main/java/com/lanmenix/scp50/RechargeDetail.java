/*
 * Shows one recharge record passed entirely in Intent extras; nothing is requested. showDetails
 * copies each string extra into its TextView and masks the bank card number, hiding the card row
 * when the number is shorter than four characters.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;

/**
 * 充值明细Activity
 */

public class RechargeDetail extends BaseActivity {

    private void showDetails() {
        Intent intent;
        TextView walletName;
        TextView money;
        TextView type;
        TextView time;
        TextView balance;
        TextView bankName;
        TextView number;
        TextView channel;
        String bankCardNumber;

        intent = getIntent();
        money = findViewById(R.id.recharge_detail_money);
        walletName = findViewById(R.id.recharge_detail_wallet_name);
        type = findViewById(R.id.recharge_detail_type);
        time = findViewById(R.id.recharge_detail_time);
        balance = findViewById(R.id.recharge_detail_balance);
        bankName = findViewById(R.id.recharge_detail_bank_name);
        number = findViewById(R.id.recharge_detail_bank_card_num);
        channel = findViewById(R.id.recharge_detail_ditch);
        TextView ep = findViewById(R.id.recharge_detail_ep);

        money.setText(intent.getStringExtra("Money"));
        walletName.setText(intent.getStringExtra("WalletName"));
        type.setText(intent.getStringExtra("TypeName"));
        channel.setText(intent.getStringExtra("TransInterfaceType"));
        bankName.setText(intent.getStringExtra("BankName"));
        balance.setText(intent.getStringExtra("WalletMoney"));
        time.setText(intent.getStringExtra("Time"));
        ep.setText(intent.getStringExtra("EPName"));

        // The number shows its first and last four characters around a fixed mask, e.g.
        // 6222021234567890 becomes 6222 **** **** 7890. For four to seven characters the two parts
        // overlap, e.g. 12345 gives 1234 **** **** 2345. A value under four characters has no such
        // parts, so the row and its divider line are hidden instead.
        bankCardNumber = intent.getStringExtra("BankCardNum");
        if(bankCardNumber.length() < 4) {
            LinearLayout bankCardNumArea = findViewById(R.id.recharge_detail_bank_card_num_area);
            ImageView bankCardNumLine = findViewById(R.id.recharge_detail_bank_card_num_line);
            bankCardNumArea.setVisibility(View.GONE);
            bankCardNumLine.setVisibility(View.GONE);
            return;
        }
        bankCardNumber = bankCardNumber.substring(0, 4) + " **** **** " +
                bankCardNumber.substring(bankCardNumber.length() - 4);
        number.setText(bankCardNumber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_detail);
        // The helper here only sets the title.
        ApiHelper helper = new ApiHelper(this);
        helper.setTitle(getString(R.string.recharge_detail));
        showDetails();
    }
}
