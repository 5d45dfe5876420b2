/*
 * Reports an account card as lost or reverses that, from a list of the account's cards. The list
 * is filled from the stored GetAccCardInfo response; picking a card through onIndex records its
 * position and status and asks for the password, by fingerprint or popup. Both paths store a
 * secret and run the task, which fetches a random number and then sends ReportLost with the card
 * account, EPID, status and secret. On success this activity registers with ResultNotifier and
 * shows a result; a later notification reaches update, which finishes it.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.ListView;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.callback.IndexListener;
import app.callback.MessageListener;
import app.callback.PageListener;
import app.callback.StartStopListener;
import app.data.UserSettings;
import app.advice.ui.ReportLostAdapter;

import com.lanmenix.easytong.xibeishida.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 卡挂失Activity
 */

public class ReportLost extends BaseActivity implements PageListener, Observer, IndexListener, StartStopListener, MessageListener {

    private ApiHelper helper;

    /**
     * Rows read by key: CardAccNum and CardStatusNum here, and four display keys by the adapter.
     */
    private ArrayList<HashMap<String, String>> cards;

    /**
     * Password sent with the request, from the popup or the stored password after a fingerprint
     * match.
     */
    private String secret;

    /**
     * CardStatusNum of the picked card, sent as is; "1" selects the lost result text, any other
     * value the unlost text.
     */
    private String cardStatus;

    /**
     * Position of the card picked in the list. onTaskRun reads its CardAccNum.
     */
    private int selectedIndex = 0;

    @Override
    public void onIndex(int index) {
        selectedIndex = index;
        cardStatus = cards.get(index).get("CardStatusNum");
        // With fingerprint payment on, the fingerprint dialog is tried first and onUsePassword
        // falls back to the popup.
        if(UserSettings.isPayFingerPrint()) {
            helper.toggleFingerprintDialog(this);
        } else {
            helper.showPasswordPopup(this);
        }
    }

    @Override
    public void onTaskFailed(int action) {
        helper.hideProgressDialog();
        helper.dismissPopup();
        helper.showResponseMessage();
    }

    @Override
    public void onTaskSuccess(int action) {
        // Registered only on success, so a later ResultNotifier publish reaches update.
        ResultNotifier.getInstance().addObserver(this);
        if(cardStatus.equals("1")) {
            helper.showSuccess(getString(R.string.report_lost_result), getString(R.string.report_lost_success));
        } else {
            helper.showSuccess(getString(R.string.report_unlost_result), getString(R.string.report_unlost_success));
        }
        helper.hideProgressDialog();
        helper.dismissPopup();
    }

    @Override
    public boolean onTaskRun(int action) {
        // GetRandomNumber must succeed first; its value and the EPID from the stored GetAccInfo
        // response go into the ReportLost request, and a failed first call returns false.
        String data = RequestBuilder.currentTimestampRequest();
        boolean status = helper.sendRequest("GetRandomNumber", data);
        if(status) {
            String randomNumber = helper.getRandomNumber();
            String epId = helper.getResponseField("GetAccInfo", "EPID");
            data = RequestBuilder.optTypeRequest(cards.get(selectedIndex).get("CardAccNum"), epId, cardStatus, secret, randomNumber);
            return helper.sendRequest("ReportLost", data);
        }
        return status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_lost);

        helper = new ApiHelper(this);
        helper.setTitle(getString(R.string.report_lost_or_uncoupling));

        cards = new ArrayList<>();
        // Rows come from a response the helper already stored; no request is sent here.
        helper.queryTables("GetAccCardInfo", cards);
        ListView list = findViewById(R.id.report_lost_list);
        ReportLostAdapter adapter = new ReportLostAdapter(this, cards,
                R.layout.report_lost_item,
                new String[]{"CardName", "MainOrVice", "CardType", "CardStatus"},
                new int[]{R.id.report_lost_item_name, R.id.report_lost_item_main,
                        R.id.report_lost_item_card_type, R.id.report_lost_item_status}, this);
        list.setAdapter(adapter);
    }

    @Override
    public void onUsePassword() {
        helper.showPasswordPopup(this);
    }

    @Override
    public void onMessage(String message) {
        secret = message;
        helper.runTask(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        finish();
    }

    @Override
    public void onFingerprintVerified() {
        secret = UserSettings.getPassword();
        helper.runTask(this);
    }

}
