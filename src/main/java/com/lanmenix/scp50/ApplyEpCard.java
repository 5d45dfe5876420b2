/*
 * Lets the user apply for a card of the EP named in the launching intent. A click shows a progress
 * dialog and runs one ApplyForCard request. On success the activity registers itself with
 * ResultNotifier and shows a message that depends on whether the server applied the card
 * automatically; a later notification closes the activity through update. The account name and
 * identity number shown come from the GetAccInfo response.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;

import java.util.Observable;
import java.util.Observer;

public class ApplyEpCard extends BaseActivity
        implements View.OnClickListener, Observer, PageListener {

    private ApiHelper helper;
    private String epId;

    @Override
    public void onTaskFailed(int taskId) {

        helper.hideProgressDialog();

        helper.showResponseMessage();
    }

    @Override
    public void onTaskSuccess(int taskId) {

        helper.hideProgressDialog();

        // Registration happens only after a successful apply, so notifications sent before that do
        // not close this screen.
        ResultNotifier.getInstance().addObserver(this);
        String autoApply = helper.getResponseField("ApplyForCard", "IsAuto");

        // IsAuto equal to "1" shows the applied-at-once message; any other value, or a missing
        // field, shows the request-submitted message.
        if (autoApply != null && autoApply.equals("1")) {
            helper.showSuccess(getString(R.string.apply_card), getString(R.string.apply_card_success));
        } else {
            helper.showSuccess(getString(R.string.apply_card), getString(R.string.request_applied));
        }

    }

    @Override
    public boolean onTaskRun(int taskId) {

        String request = RequestBuilder.optionRequest(
                UserSettings.getAccNum(), helper.getCardAccNum(), epId, "1");

        return helper.sendRequest("ApplyForCard", request);
    }

    @Override
    public void onClick(View v) {
        // The progress dialog stays up until onTaskFailed or onTaskSuccess hides it.
        helper.showProgressDialog();
        helper.runTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apply_ep_card);

        helper = new ApiHelper(this);

        TextView accName = findViewById(R.id.apply_ep_card_acc_name);
        TextView epName = findViewById(R.id.apply_ep_card_ep_name);
        TextView id = findViewById(R.id.apply_ep_card_id);
        helper.setTitle(getString(R.string.apply_card));

        Intent intent = getIntent();

        // The EP id feeds the request, while the name extra is used only for display.
        epId = intent.getStringExtra("EPID");
        epName.append(intent.getStringExtra("EPName"));
        id.setText(helper.getResponseField("GetAccInfo", "IDNo"));
        accName.setText(helper.getResponseField("GetAccInfo", "AccName"));
    }

    @Override
    public void update(Observable o, Object arg) {
        // Closes the screen on any notification once the activity has registered itself.
        finish();
    }
}
