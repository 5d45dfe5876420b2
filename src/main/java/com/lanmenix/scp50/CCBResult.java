/*
 * Result screen for a CCB payment: reuses SuccessActivity and fills it with the recharge result
 * title and the success message.
 */
package com.lanmenix.scp50;

import android.os.Bundle;

import com.lanmenix.easytong.xibeishida.R;

public class CCBResult extends SuccessActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleAndMsg(getString(R.string.recharge_result), getString(R.string.recharge_success));
    }

}
