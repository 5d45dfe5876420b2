/*
 * Runs a money transfer to the account read from a scanned QR code. onCreate takes the payee
 * fields from the "Msg" string array, loads the cached GetQRTransferWallet table and shows its
 * first row. The change link refetches the wallet list (task 2) and opens WalletChoose, whose
 * returned position selects another row. Next checks the amount and opens a password popup. The
 * password arrives in onMessage, which runs task 1; after success the screen observes
 * ResultNotifier and finishes when it is notified.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.api.ApiHelper;
import app.api.ImageUtils;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.callback.MessageListener;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.widget.CircleImage;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ScanTransfer extends BaseActivity implements PageListener, MessageListener, View.OnClickListener, Observer {
    /**
     * Rows of the GetQRTransferWallet table; showWalletAt and the position returned by
     * WalletChoose both index into it, so it is cleared and refilled in place.
     */
    private ArrayList<HashMap<String, String>> wallets;
    private ApiHelper uiHelper;
    /**
     * Inputs to the QRTransfer request: picId and serialNo come from the QR message, cardAccNum
     * and walletNum from the shown wallet row, amount from the Next click and payPassword from the
     * popup, so each is set before task 1 runs.
     */
    private String payPassword, serialNo, picId, walletNum, cardAccNum, epId, amount;
    private MoneyEditText amountEdit;
    private TextView walletNameView, cardNameView, balanceView;

    @Override
    public void onTaskFailed(int taskId) {
        // Closes the password popup as well, leaving the user on the form after a failed transfer.
        uiHelper.dismissPopup();
        uiHelper.hideProgressDialog();
        uiHelper.showResponseMessage();
    }

    @Override
    public void onTaskSuccess(int taskId) {
        uiHelper.hideProgressDialog();
        // Same task ids as onTaskRun: 1 is a finished transfer, 2 is a fresh wallet list.
        switch (taskId) {
            case 1:
                uiHelper.dismissPopup();
                // Registers for ResultNotifier so update() closes this screen once the notifier
                // reports to its observers.
                ResultNotifier.getInstance().addObserver(this);
                uiHelper.showSuccess(getString(R.string.transfer_result), getString(R.string.transfer_success));
                break;
            case 2:
                wallets.clear();
                uiHelper.queryTables("GetQRTransferWallet", wallets);
                // With fewer than two wallets there is nothing to switch to, so only a toast is
                // shown and WalletChoose is not opened.
                if (wallets.size() == 0 || wallets.size() == 1) uiHelper.showToast(getString(R.string.no_wallet_transfer));
                else {
                    Intent intent = new Intent(ScanTransfer.this, WalletChoose.class);
                    intent.putExtra("Type", "GetQRTransferWallet");
                    startActivityForResult(intent, 2);
                }
                break;
        }
    }

    @Override
    public boolean onTaskRun(int taskId) {
        boolean result;
        String address, parameter = null;
        switch (taskId) {
            case 1:
                // Task 1 makes two calls in order: if GetRandomNumber fails, it returns false
                // before the transfer request is built, because that request includes
                // uiHelper.getRandomNumber().
                String randomRequest = RequestBuilder.currentTimestampRequest();
                result = uiHelper.sendRequest("GetRandomNumber", randomRequest);
                if (!result) return result;
                parameter = RequestBuilder.transferRequest(UserSettings.getAccNum(), cardAccNum, walletNum,
                        picId, serialNo, payPassword, amount,
                        uiHelper.getRandomNumber());
                address = "QRTransfer";
                break;
            case 2:
                parameter = RequestBuilder.accountProfileQuery(UserSettings.getAccNum(), epId);
                address = "GetQRTransferWallet";
                break;
            default:
                return false;
        }
        result = uiHelper.sendRequest(address, parameter);
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_transfer);
        uiHelper = new ApiHelper(this);
        uiHelper.setTitle(getString(R.string.transfer));
        TextView accNameView = findViewById(R.id.scan_transfer_acc);
        CircleImage photoView = findViewById(R.id.scan_transfer_pic);
        TextView perNameView = findViewById(R.id.scan_transfer_per);
        amountEdit = findViewById(R.id.wallet_opt_money);
        Button nextButton = findViewById(R.id.scan_transfer_next);
        TextView walletChangeView = findViewById(R.id.wallet_opt_change);
        walletChangeView.setOnClickListener(this);
        walletNameView = findViewById(R.id.wallet_opt_wallet);
        cardNameView = findViewById(R.id.wallet_opt_card);
        balanceView = findViewById(R.id.wallet_opt_balance);
        nextButton.setOnClickListener(this);
        wallets = new ArrayList<>();
        epId = uiHelper.getResponseField("GetAccInfo", "EPID");
        Intent intent = getIntent();
        // The QR message needs at least ten entries; indexes 4, 9, 6 and 7 supply the photo id,
        // serial number and the two names shown.
        String[] qrParts = intent.getStringArrayExtra("Msg");
        picId = qrParts[4];
        serialNo = qrParts[9];
        String accName = qrParts[6];
        String perName = qrParts[7];
        accNameView.setText(accName);
        perNameView.setText(perName);
        // Fills wallets from data already held by uiHelper without a request; showWalletAt(0) then
        // needs at least one row, since get(0) throws on an empty list.
        uiHelper.queryTables("GetQRTransferWallet", wallets);
        String photoUrl = UserSettings.getUserPhoto(picId);
        ImageUtils.loadImage(photoView, photoUrl);
        showWalletAt(0);
    }

    /**
     * Called by the password popup with the entered text, which becomes the payment password sent
     * by task 1.
     */
    @Override
    public void onMessage(String message) {
        payPassword = message;
        uiHelper.runTaskWithAction(this, 1);
    }

    /**
     * Copies the row's card account and wallet numbers into the request fields and shows its names
     * and balance; index must lie inside wallets.
     */
    private void showWalletAt(int index) {
        HashMap<String, String> wallet = wallets.get(index);
        cardAccNum = wallet.get("CardAccNum");
        walletNum = wallet.get("WalletNum");
        cardNameView.setText(wallet.get("CardName"));
        walletNameView.setText(wallet.get("WalletName"));
        balanceView.setText(wallet.get("WalletMoney"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result carrying a non-negative "position" extra changes the wallet; request and
        // result codes are not checked, and a result without data keeps the current row.
        if (data == null) return;
        int position = data.getIntExtra("position", -1);
        if (position < 0) return;
        showWalletAt(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_transfer_next:
                amount = amountEdit.getText().toString();
                // Only an empty amount is refused here; otherwise the text is passed on as typed.
                if (amount.equals("")) uiHelper.showToast(getString(R.string.input_pay_money));
                else {
                    uiHelper.hideKeyboard();
                    uiHelper.showPasswordPopup(this);
                }
                break;
            case R.id.wallet_opt_change:
                // The progress dialog stays up until onTaskSuccess or onTaskFailed hides it.
                uiHelper.showProgressDialog();
                uiHelper.runTaskWithAction(this, 2);
                break;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        finish();
    }
}
