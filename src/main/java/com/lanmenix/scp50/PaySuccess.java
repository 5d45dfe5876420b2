/*
 * Shows the amounts of a completed payment and ends the payment flow when the user leaves.
 * onCreate picks the API name whose stored response holds the amounts, from the CategoryID and
 * Type extras, and fills four fields from it. Both back paths publish through ResultNotifier,
 * passing this activity, and onPublished finishes it.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.api.ApiHelper;
import app.api.ResultNotifier;
import app.callback.ClickListener;

import com.lanmenix.easytong.xibeishida.R;

/**
 * 交易成功Activity
 */

public class PaySuccess extends BaseActivity implements ClickListener, View.OnClickListener {

    private void initTitleBar() {
        TextView titleText;
        TextView resultMsg;
        ImageButton back;

        titleText = findViewById(R.id.title_text);
        resultMsg = findViewById(R.id.result_msg);
        back = findViewById(R.id.title_back);
        titleText.setText(R.string.deal_detail);
        resultMsg.setText(R.string.pay_success);
        back.setOnClickListener(this);
    }

    @Override
    public void onPublished() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The activity starts finishing first; the publish then lets registered observers react.
        super.onBackPressed();
        ResultNotifier.getInstance().publish(this);
    }

    @Override
    public void onClick(View v) {
        ResultNotifier.getInstance().publish(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_success);

        ApiHelper helper = new ApiHelper(this);
        initTitleBar();
        String address;
        TextView payable;
        TextView discount;
        TextView managerFee;
        TextView real;

        payable = findViewById(R.id.pay_success_payable);
        discount = findViewById(R.id.pay_success_discount);
        managerFee = findViewById(R.id.pay_success_manager);
        real = findViewById(R.id.pay_success_real);

        // Category 2, also the default when the extra is absent, reads DeductMoney for Type 2,
        // OfflineQRPay for any Type other than 2 or 3, and QRPay for a missing Type or 3; any
        // other category reads GetOrderByCode. Example: CategoryID 2 with Type "1" shows
        // OfflineQRPay amounts.
        if(getIntent().getIntExtra("CategoryID", 2) == 2) {
            String type = getIntent().getStringExtra("Type");
            if(type != null && ! type.equals("3")) {
                if(type.equals("2")) {
                    address = "DeductMoney";
                } else {
                    address = "OfflineQRPay";
                }
            } else {
                address = "QRPay";
            }
        } else {
            address = "GetOrderByCode";
        }
        payable.setText(helper.getResponseField(address, "NeedMoney"));
        discount.setText(helper.getResponseField(address, "Discount"));
        managerFee.setText(helper.getResponseField(address, "ManagerFee"));
        real.setText(helper.getResponseField(address, "RealMoney"));
    }
}
