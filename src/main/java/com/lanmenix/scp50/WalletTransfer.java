/*
 * Lets the user move money from one e-wallet to another: an "out" wallet that pays and an "in"
 * wallet that receives. Both start from bundles passed in the launching intent, and their lists
 * are filled through the helper's table queries. Either side can be changed through the
 * WalletChoose screen. The task ids passed to runTaskWithAction are the ones handled in onTaskRun,
 * onTaskSuccess and onTaskFailed: 2 reloads the in-wallets for the chosen out wallet, and 3
 * performs the transfer. The transfer starts only after onMessage (password) or
 * onFingerprintVerified has stored verifyCode.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback.MessageListener;
import app.callback.PageListener;
import app.callback.StartStopListener;
import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;

public class WalletTransfer extends BaseActivity implements View.OnClickListener, StartStopListener,PageListener, MessageListener {

    /**
     * Field maps for the currently selected wallets, with keys such as WalletNum, CardAccNum,
     * CardName, WalletName and WalletMoney; updateViews copies them to the screen and to the
     * number fields below.
     */
    private HashMap<String,String> inWalletInfo;
    private HashMap<String,String> outWalletInfo;
    private String outCardAccNum;
    private String inCardAccNum;
    private String outWalletNum;
    private String inWalletNum;
    private String transferMoney;
    private String verifyCode;
    private String epId;

    private ArrayList<HashMap<String,String>> outWalletList;
    private ArrayList<HashMap<String,String>> inWalletList;

    private TextView inWalletWidget;
    private TextView inCardWidget;
    private TextView inMoneyWidget;

    private TextView outWalletWidget;
    private TextView outCardWidget;
    private TextView outBalanceWidget;

    private ApiHelper netHelper;

    private MoneyEditText moneyEditText;

    /**
     * Must run after onCreate has created netHelper and found the widgets, because it queries
     * through the helper and ends in updateViews.
     */
    private void initData() {
        Intent intent = getIntent();
        epId = intent.getStringExtra("EPID");
        Bundle outBundle = intent.getBundleExtra("outWallet");
        Bundle inBundle = intent.getBundleExtra("inWallet");

        // Without an out wallet there is nothing to transfer from, so the screen closes at once.
        if (outBundle == null){
            finish();
            return;
        }

        inWalletInfo = new HashMap<>();
        outWalletInfo = new HashMap<>();


        // Each bundle entry is read as a string, so the maps hold only string values.
        for (String key : inBundle.keySet())
            inWalletInfo.put(key,inBundle.getString(key));
        for (String key : outBundle.keySet())
            outWalletInfo.put(key,outBundle.getString(key));

        inWalletList = new ArrayList<>();
        outWalletList = new ArrayList<>();
        netHelper.queryTables("GetTransferInWallet",inWalletList);
        netHelper.queryTables("GetTransferOutWallet",outWalletList);
        updateViews();

    }

    /**
     * An account can't transfer into the wallet it pays from, so the entry with the out wallet's
     * WalletNum is dropped; at most one match is removed, and nothing happens when none matches.
     */
    private void removeOutWalletFromInList() {
        String walletNum = outWalletInfo.get("WalletNum");
        HashMap<String, String> map = null;
        for (HashMap<String,String> hashMap: inWalletList){
            if (walletNum.equals(hashMap.get("WalletNum"))){
                map = hashMap;
                break;
            }
        }

        if (map != null)
            inWalletList.remove(map);
    }


    /**
     * Besides filling the widgets, this caches the account and wallet numbers that onTaskRun
     * sends. Any change to inWalletInfo or outWalletInfo must be followed by this call, or the
     * request would use the previous wallet's numbers.
     */
    private void updateViews(){
        inCardWidget.setText(inWalletInfo.get("CardName"));
        inWalletWidget.setText(inWalletInfo.get("WalletName"));

        outCardWidget.setText(outWalletInfo.get("CardName"));
        outWalletWidget.setText(outWalletInfo.get("WalletName"));
        inMoneyWidget.setText(inWalletInfo.get("WalletMoney"));
        outBalanceWidget.setText(outWalletInfo.get("WalletMoney"));

        outCardAccNum = outWalletInfo.get("CardAccNum");
        inCardAccNum = inWalletInfo.get("CardAccNum");
        inWalletNum = inWalletInfo.get("WalletNum");
        outWalletNum = outWalletInfo.get("WalletNum");
    }

    @Override
    public void onTaskFailed(int taskId) {
        netHelper.hideProgressDialog();
        netHelper.dismissPopup();
        // When reloading in-wallets fails, the in side is blanked and inWalletNum is nulled, so
        // the next-button check in onClick stops a transfer until a new in wallet is loaded.
        if (taskId == 2){
            netHelper.showToast(getString(R.string.no_in_wallet));
            inWalletList.clear();
            inWalletNum = null;
            inWalletWidget.setText("");
            inMoneyWidget.setText("");
            inCardWidget.setText("");
        }else {
            netHelper.showResponseMessage();
        }
    }

    @Override
    public void onTaskSuccess(int taskId) {
        netHelper.hideProgressDialog();
        netHelper.dismissPopup();
        if (taskId == 2){
            // The list is refilled from the reply to task 2, cleared of the out wallet, and its
            // first entry becomes the new default in wallet.
            inWalletList.clear();
            netHelper.queryTables("GetTransferInWallet",inWalletList);
            removeOutWalletFromInList();
            if (inWalletList.size() == 0){
                netHelper.showToast(getString(R.string.no_in_wallet));
            }else {
                inWalletInfo = inWalletList.get(0);
                updateViews();
            }
        }else if (taskId == 3){
            netHelper.showSuccess(getString(R.string.transfer_result), getString(R.string.transfer_success));
            finish();
        }
    }

    @Override
    public boolean onTaskRun(int taskId) {
        boolean success;
        String action;
        String message;
        // Task 2 asks which wallets can receive from the currently cached outWalletNum.
        if (taskId == 2){
            action = "GetTransferInWallet";
            message = RequestBuilder.walletQuery(UserSettings.getAccNum(),epId,outWalletNum);
            success = netHelper.sendRequest(action,message);
            return success;
        }else if (taskId == 3){
            // a random number is fetched first and sent along with the transfer request
            String nonce = RequestBuilder.currentTimestampRequest();
            success = netHelper.sendRequest("GetRandomNumber",nonce);
            // If fetching the random number fails, no transfer request is sent and the task
            // reports failure.
            if (success){
                nonce = netHelper.getRandomNumber();
                action = "WalletTransfer";
                message = RequestBuilder.transferByEWalletRequest(UserSettings.getAccNum(),epId,outCardAccNum,inCardAccNum,
                        outWalletNum,inWalletNum, transferMoney,verifyCode,nonce
                );
                return netHelper.sendRequest(action,message);
            }else {
                return success;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        // Request code 1 comes from the out-wallet chooser and 2 from the in-wallet chooser (see
        // onClick). The returned position indexes the matching list, defaulting to 0.
        int index = data.getIntExtra("position",0);
        if (requestCode == 1){
            // A new out wallet changes which wallets may receive, so task 2 reloads the in-wallet
            // list.
            outWalletInfo = outWalletList.get(index);
            updateViews();
            netHelper.showProgressDialog();
            netHelper.runTaskWithAction(this,2);
        }else if (requestCode == 2){
            inWalletInfo = inWalletList.get(index);
            updateViews();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wallet_transfer_next){

            transferMoney = moneyEditText.getText().toString();
            // Only an empty amount is rejected here; other checks on the value are left to
            // MoneyEditText and the server.
            if (transferMoney.equals("")){
                netHelper.showToast(getString(R.string.please_input_transfer_money));
                return;
            }
            if (inWalletNum == null){
                netHelper.showToast(getString(R.string.please_choose_in_wallet));
                return;
            }
            netHelper.hideKeyboard();

            // Either branch ends in onFingerprintVerified or onMessage, and both of those start
            // task 3.
            if (UserSettings.isPayFingerPrint()) {
                netHelper.toggleFingerprintDialog(this);
            } else {
                netHelper.showPasswordPopup(this);
            }

        }else if (id == R.id.wallet_transfer_in){
            // A chooser is only worth opening when there are at least two wallets to pick from;
            // with 0 or 1 a toast is shown instead.
            if (inWalletList.size() == 0 || inWalletList.size() == 1){
                netHelper.showToast(getString(R.string.no_in_wallet));
                return;
            }else {
                Intent intent = new Intent(this,WalletChoose.class);
                intent.putExtra("Type","GetTransferInWallet");
                startActivityForResult(intent,2);
            }
        }else if (id == R.id.wallet_opt_change){
            if (outWalletList.size() == 0 || outWalletList.size() == 1){
                netHelper.showToast(getString(R.string.no_out_wallet));
                return;
            }
            Intent intent = new Intent(this,WalletChoose.class);
            intent.putExtra("Type","GetTransferOutWallet");
            startActivityForResult(intent,1);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_transfer);
        netHelper = new ApiHelper(this);
        netHelper.setTitle(getString(R.string.transfer));

        LinearLayout changeInWallet = findViewById(R.id.wallet_transfer_in);
        Button nextBtn = findViewById(R.id.wallet_transfer_next);
        TextView changeOutWallet = findViewById(R.id.wallet_opt_change);

        inWalletWidget = findViewById(R.id.wallet_transfer_in_wallet);
        inMoneyWidget = findViewById(R.id.wallet_transfer_in_money);
        inCardWidget = findViewById(R.id.wallet_transfer_in_card);

        outWalletWidget = findViewById(R.id.wallet_opt_wallet);
        outCardWidget = findViewById(R.id.wallet_opt_card);
        outBalanceWidget = findViewById(R.id.wallet_opt_balance);
        moneyEditText = findViewById(R.id.wallet_opt_money);

        changeInWallet.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        changeOutWallet.setOnClickListener(this);

        // Runs last because initData needs netHelper and every widget assigned above.
        initData();

    }

    @Override
    public void onUsePassword() {
        netHelper.showPasswordPopup(this);
    }

    @Override
    public void onMessage(String message) {
        // The entered password becomes the verification code for the transfer request.
        verifyCode = message;
        netHelper.runTaskWithAction(this,3);
    }

    @Override
    public void onFingerprintVerified() {
        // After a fingerprint match, the stored password stands in for the typed one.
        verifyCode = UserSettings.getPassword();
        netHelper.runTaskWithAction(this,3);
    }
}
