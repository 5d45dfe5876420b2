/*
 * Runs the first step of password recovery. It takes an ID number, pre-filled and trimmed from the
 * IDNo extra when one is given, and passes it to FindPassword2. After starting the next step it
 * registers with ResultNotifier, and update finishes it when the notifier calls its observers.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.api.ApiHelper;
import app.api.ResultNotifier;

import com.lanmenix.easytong.xibeishida.R;

import java.util.Observable;
import java.util.Observer;

public class FindPassword1 extends BaseActivity implements View.OnClickListener, Observer {
    private EditText idInput;
    private ApiHelper netHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_password1);

        netHelper = new ApiHelper(this);
        netHelper.setTitle(getString(R.string.find_password));

        idInput = findViewById(R.id.find_password1_id);
        Intent intent = getIntent();
        String idNo = intent.getStringExtra("IDNo");
        if (null != idNo) {
            idInput.setText(idNo.trim());
            // The cursor is placed after the pre-filled text.
            idInput.setSelection(idNo.trim().length());
        }
    }

    @Override
    public void onClick(View v) {
        // The clear button only empties the field. Every other clicked view is handled as the next
        // button.
        if (v.getId() == R.id.find_password1_clear) {
            idInput.setText("");
            return;
        }
        String idNo = idInput.getText().toString().trim();
        if (idNo.equals("")) {
            netHelper.showToast(getString(R.string.please_input_user_name));
            return;
        }

        Intent intent = new Intent(this, FindPassword2.class);
        intent.putExtra("IDNo", idNo);
        startActivity(intent);
        // java.util.Observable ignores an observer that is already added, so repeated clicks
        // register this screen only once.
        ResultNotifier.getInstance().addObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        finish();
    }
}
