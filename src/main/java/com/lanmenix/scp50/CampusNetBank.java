/*
 * Lists the bank cards bound to one wallet and lets the user add or unsign cards. The wallet id
 * comes in as the EPID extra and goes into every request. Each command number passed to
 * presenter.runTaskWithAction matches a case in onTaskRun, onTaskSuccess and onTaskFailed. Command
 * 3 reloads the bound cards on every resume, 1 fetches signable banks before opening SignBankCard,
 * and 2 unsigns the selected card. Unsigning needs onUnsignedClick to set selectedCardNum first.
 * Then onFingerprintVerified or onMessage sets password and starts command 2.
 */
package com.lanmenix.scp50;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.callback.MessageListener;
import app.callback.PageListener;
import app.callback.StartStopListener;
import app.data.UserSettings;
import app.advice.ui.SignedBankCardAdapter;

import com.lanmenix.easytong.xibeishida.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 网上银行的查询与管理
 */
public class CampusNetBank extends BaseActivity implements
        PageListener, AdapterView.OnItemClickListener, MessageListener,
        SignedBankCardAdapter.OnUnsignedClickListener, StartStopListener, DialogInterface.OnClickListener {

    private ApiHelper presenter; // 网络交互的类
    /**
     * The adapter is built on this list, so reloads clear and refill it in place instead of
     * assigning a new list.
     */
    private ArrayList<HashMap<String, String>> cardList; // 绑定的银行卡

    private SimpleAdapter cardAdapter; // ListView的适配器
    /**
     * Read once in onCreate and sent with every request and with the SignBankCard intent.
     */
    private String epId; // 消费钱包的Id
    /**
     * onMessage sets this from the entered code. onFingerprintVerified sets it from the stored
     * password. Command 2 reads it.
     */
    private String password; // 解约时提交的密码
    private String selectedCardNum; // 列表中选中的银行卡号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.campus_net_bank);
        presenter = new ApiHelper(this);
        presenter.setTitle(getResources().getString(R.string.bank_card));

        ListView cardListObj = findViewById(R.id.campus_net_bank_list);
        cardList = new ArrayList<HashMap<String, String>>();

        //自定义adapter
        cardAdapter = new SignedBankCardAdapter(this, cardList,
                R.layout.bank_card_list_item, new String[]{"Logo",
                "BankType", "CardNum"}, new int[]{
                R.id.bank_card_list_item_logo,
                R.id.bank_card_list_item_bank_name,
                R.id.bank_card_list_item_num}, this);
        // The footer comes after the adapter's rows, so its list position equals
        // cardAdapter.getCount(). onItemClick uses that to tell the footer apart from a card row.
        View footer = LayoutInflater.from(this).inflate(
                R.layout.campus_add, cardListObj, false);
        cardListObj.addFooterView(footer);
        cardListObj.setAdapter(cardAdapter);
        cardListObj.setOnItemClickListener(this);
        epId = getIntent().getStringExtra("EPID");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Only the footer is handled here; e.g. with three cards the rows are 0 to 2 and the
        // footer is 3. Unsigning a card row comes through onUnsignedClick from the adapter
        // instead.
        if (position == cardAdapter.getCount()) {
            presenter.showProgressDialog();
            presenter.runTaskWithAction(this, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading in onResume also refreshes the list after returning from SignBankCard.
        presenter.runTaskWithAction(this, 3);
    }

    @Override
    public void onTaskFailed(int command) {
        presenter.hideProgressDialog();
        presenter.dismissPopup();
        switch (command) {
            case 3:
                // A failed reload drops the old rows instead of leaving them visible, and shows no
                // response message for this command.
                cardList.clear();
                cardAdapter.notifyDataSetChanged();
                break;
            default:
                presenter.showResponseMessage();
        }
    }

    @Override
    public void onTaskSuccess(int command) {
        presenter.hideProgressDialog();
        presenter.dismissPopup();
        switch (command) {
            case 1:
                // The GetSignableBank response is not read here; SignBankCard gets the request
                // name as "address" together with the wallet id.
                Intent intent = new Intent(this, SignBankCard.class);
                intent.putExtra("address", "GetSignableBank");
                intent.putExtra("EPID", epId);
                startActivity(intent);
                break;
            case 3:
                cardList.clear();
                presenter.queryTables("GetBindedBankCard", cardList);
                // This must run after queryTables and before the notify, because the adapter binds
                // the Logo and CardNum keys it adds.
                fillCardInfo(); // 填充银行卡信息
                cardAdapter.notifyDataSetChanged();
                break;
            case 2:
                presenter.dismissPopup();
                /* 如果为默认银行卡，删除后把缴费默认卡号设为"0" */
                if (UserSettings.getBankNum().equals(selectedCardNum))
                    UserSettings.setBankCardNum("0");
                String title = getString(R.string.unsign_result);
                presenter.showSuccess(title, getString(R.string.unsign_success));
        }
    }

    @Override
    public boolean onTaskRun(int command) {
        String params;
        boolean result;
        switch (command) {
            case 1:
                // The signable-bank query reuses the balanceQuery builder with the account number
                // and wallet id.
                params = RequestBuilder.balanceQuery(UserSettings.getAccNum(),
                        epId);
                result = presenter.sendRequest("GetSignableBank", params);
                break;
            case 3:
                params = RequestBuilder.epidOnlyQuery(UserSettings.getAccNum(),
                        epId);
                result = presenter.sendRequest("GetBindedBankCard", params);
                break;
            case 2:
                // 请求随机数
                params = RequestBuilder.currentTimestampRequest();
                result = presenter.sendRequest("GetRandomNumber", params);
                // If the random-number request fails, command 2 stops here and the unsign request
                // is never sent.
                if (!result) {
                    return result;
                }
                // The value read from the GetRandomNumber response goes into cardPayRequest with
                // the card number and password, so the two requests must stay in this order.
                String randomNumber = presenter.getRandomNumber();
                // 进行解约
                params = RequestBuilder.cardPayRequest(
                        UserSettings.getAccNum(), epId, selectedCardNum,
                        password, randomNumber);
                result = presenter.sendRequest("UnsignBankCard", params);
                break;
            // Any other command number returns false without sending anything.
            default:
                return false;
        }
        return result;
    }

    /**
     * @apiNote 向列表中每一张银行卡填充银行的logo和尾号。
     */
    private void fillCardInfo() {
        // Adds the CardNum and Logo keys that the adapter binds to each row from
        // GetBindedBankCard. BankCardNum must be present and at least four characters long; e.g. a
        // number ending in 7890 gets CardNum "7890".
        for (int i = 0; i < cardList.size(); i++) {
            HashMap<String, String> bankCard = cardList.get(i);
            String bankNum = bankCard.get("BankCardNum");
            int len = bankNum.length();
            int logoIndex = -1;
            bankCard.put("CardNum", bankNum.substring(len - 4));
            // CategoryID must be present, since a switch on a null string throws.
            String categoryId = bankCard.get("CategoryID");
            // Categories other than 1 to 6 and 8 leave logoIndex at -1. Those rows skip the Logo
            // put below and get no Logo value.
            switch (categoryId) {
                case "1":
                    logoIndex = 0;
                    break;
                case "2":
                    logoIndex = 1;
                    break;
                case "3":
                    logoIndex = 2;
                    break;
                case "4":
                    logoIndex = 3;
                    break;
                case "5":
                    logoIndex = 4;
                    break;
                case "6":
                    logoIndex = 5;
                    break;
                case "8":
                    logoIndex = 6;
                    break;
            }
            String logoId;
            // Turns the index into a drawable resource id stored as a string; e.g. CategoryID "2"
            // gives index 1 and the icbc drawable.
            switch (logoIndex) {
                case 0:
                    logoId = String.valueOf(R.drawable.boc);
                    break;
                case 1:
                    logoId = String.valueOf(R.drawable.icbc);
                    break;
                case 2:
                    logoId = String.valueOf(R.drawable.cbc);
                    break;
                case 3:
                    logoId = String.valueOf(R.drawable.abc);
                    break;
                case 4:
                    logoId = String.valueOf(R.drawable.bocom);
                    break;
                case 5:
                    logoId = String.valueOf(R.drawable.psbc);
                    break;
                case 6:
                    logoId = String.valueOf(R.drawable.bog);
                    break;
                default:
                    continue;
            }
            bankCard.put("Logo", logoId);
        }
    }

    @Override
    public void onUnsignedClick(int position) {
        HashMap<String, String> bankCard = cardList.get(position);
        String isCanCancle = bankCard.get("IsCanCancle");
        // Only an IsCanCancle value of "1" allows unsigning. Any other value shows a toast and
        // leaves selectedCardNum unchanged.
        if (!isCanCancle.equals("1")) {
            presenter.showToast(getString(R.string.sign_not_support));
            return;
        }
        // Read later by command 2 in onTaskRun and compared with the default payment card in
        // onTaskSuccess.
        selectedCardNum = bankCard.get("BankCardNum");
        // When fingerprint payment is on, toggleFingerprintDialog is used. Otherwise input goes straight
        // through the password popup.
        if (UserSettings.isPayFingerPrint()) {
            presenter.toggleFingerprintDialog(this);
        } else {
            presenter.showPasswordPopup(this);
        }
    }

    @Override
    public void onFingerprintVerified() {
        // The fingerprint path sends the stored password and never asks for one.
        password = UserSettings.getPassword();
        presenter.runTaskWithAction(this, 2);
    }

    @Override
    public void onUsePassword() {
        // Falls back to the password popup, whose entry arrives in onMessage.
        presenter.showPasswordPopup(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any dialog button reported here opens the password popup, whichever button it is.
        presenter.showPasswordPopup(this);
    }

    @Override
    public void onMessage(String code) {
        password = code;
        presenter.runTaskWithAction(this, 2);
    }
}
