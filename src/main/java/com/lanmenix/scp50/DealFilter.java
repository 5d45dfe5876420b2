/*
 * Returns a chosen transaction type to the caller as the TypeNum extra and closes at once.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;

/**
 * 对交易记录的筛选
 */
public class DealFilter extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_filter);
        ApiHelper helper = new ApiHelper(this);
        helper.setTitle(getString(R.string.filter));
    }

    //筛选类型的点击事件，把选中的类型返回
    @Override
    public void onClick(View v) {
        // Consume returns "-2", recharge "-3", subsidy "-4" and transfer "-5"; any other clicked
        // view returns "-1".
        String typeNum;
        switch (v.getId()) {
            case R.id.my_deal_filter_consume:
                typeNum = "-2";
                break;
            case R.id.my_deal_filter_recharge:
                typeNum = "-3";
                break;
            case R.id.my_deal_filter_transfer:
                typeNum = "-5";
                break;
            case R.id.my_deal_filter_subsidy:
                typeNum = "-4";
                break;
            default:
                typeNum = "-1";
        }
        Intent intent = new Intent();
        intent.putExtra("TypeNum", typeNum);
        // The result is RESULT_OK for every click, including the "-1" default.
        setResult(RESULT_OK, intent);
        finish();
    }
}
