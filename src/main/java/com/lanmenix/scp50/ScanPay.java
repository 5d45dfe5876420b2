/*
 * Confirms and sends a QR payment for the fields Scan decoded, which arrive as the "CategoryID"
 * extra. The transaction type at qrParts[1] and the pay mode at qrParts[4] decide which stored
 * response, GetDeviceInfo or GetOrderByNum, supplies the business and wallet. They also decide
 * whether the amount is typed or fixed by the code, and which pay request task 1 sends. onClick
 * checks the amount and balance, the fingerprint or password popup yields a payment token, and
 * task 1 fetches a serial number, pays and then opens PaySuccess. Choosing another card reruns the
 * matching lookup and refreshes the wallet view.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.callback.MessageListener;
import app.callback.PageListener;
import app.callback.StartStopListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.ChooseDialog;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ScanPay extends BaseActivity implements PageListener, MessageListener,
        View.OnClickListener, StartStopListener, AdapterView.OnItemClickListener, Observer {
    private TextView cardNameView;
    private TextView walletNameView;
    private TextView balanceView;
    private MoneyEditText amountInput;
    private ApiHelper uiHelper;
    private String[] qrParts;
    /**
     * Password text that signs the payment: typed in the popup, or the saved password after a
     * fingerprint check.
     */
    private String paymentToken;
    /**
     * Wallet balance text from the last lookup, compared with the amount in onClick.
     */
    private String balance;
    /**
     * Amount in display units: the code's value divided by 100 when fixed, or the typed input for
     * type 2.
     */
    private String fixedAmount;
    private String transactionType;
    private String payMode;
    private ArrayList<HashMap<String, String>> cardList;
    private ChooseDialog cardPopup;
    /**
     * Index into cardList; refreshWalletInfo applies the same index to a fresh read of the card
     * table.
     */
    private int selectedCardIndex = 0;

    private boolean payOffline(String serialNum, String cardId) {
        // Offline mode takes its price and device fields from the code itself, reading as far as
        // qrParts[11].
        String msg = RequestBuilder.durationPayRequest(cardId, qrParts[6], qrParts[5],
                qrParts[11], qrParts[10], qrParts[8], qrParts[9], paymentToken, serialNum);
        return uiHelper.sendRequest("OfflineQRPay", msg);
    }

    private boolean payByQr(String serialNum, String cardId) {
        String msg = RequestBuilder.signedPayRequest(UserSettings.getAccNum(), payMode, cardId, paymentToken, serialNum);
        return uiHelper.sendRequest("QRPay", msg);
    }

    private boolean deductMoney(String serialNum, String cardId) {
        String msg = RequestBuilder.walletPayRequest(UserSettings.getAccNum(), qrParts[6],
                cardId, qrParts[4], fixedAmount, qrParts[7], paymentToken, serialNum, qrParts[8]);
        return uiHelper.sendRequest("DeductMoney", msg);
    }

    private void refreshWalletInfo() {
        ArrayList<HashMap<String, String>> cards = new ArrayList<>();
        uiHelper.queryTables("GetAccCardInfo", cards);
        // Re-reads the stored card table on each call instead of using cardList.
        HashMap<String, String> row = cards.get(selectedCardIndex);
        cardNameView.setText(row.get("CardName"));
        String walletName, walletBalance;
        // Type 2 and offline payments were set up by a device lookup, and online type 3 by an
        // order lookup, so the wallet fields are read from the matching response.
        if (transactionType.equals("2") || payMode.equals("0")) {
            walletName = uiHelper.getResponseField("GetDeviceInfo", "WalletName");
            walletBalance = uiHelper.getResponseField("GetDeviceInfo", "WalletMoney");
        } else {
            walletName = uiHelper.getResponseField("GetOrderByNum", "WalletName");
            walletBalance = uiHelper.getResponseField("GetOrderByNum", "WalletMoney");
        }
        walletNameView.setText(walletName);
        balance = walletBalance;
        balanceView.setText(balance);
    }

    @Override
    public void onTaskFailed(int taskId) {
        uiHelper.showResponseMessage();
        uiHelper.hideProgressDialog();
        uiHelper.dismissPopup();
    }

    @Override
    public void onTaskSuccess(int taskId) {
        uiHelper.hideProgressDialog();
        uiHelper.dismissPopup();
        switch (taskId) {
            case 1: {
                ResultNotifier.getInstance().addObserver(this);
                Intent payIntent = new Intent(this, PaySuccess.class);
                payIntent.putExtra("CategoryID", 2);
                // A type 3 offline payment is reported to PaySuccess as type "0"; every other
                // payment passes its own type.
                if (transactionType.equals("3") && payMode.equals("0")) {
                    payIntent.putExtra("Type", "0");
                } else {
                    payIntent.putExtra("Type", transactionType);
                }
                startActivity(payIntent);
                // Saving the token after a successful payment lets onFingerprintVerified reuse it
                // next time.
                UserSettings.setPassword(paymentToken);
                break;
            }
            case 2:
            case 3:
                refreshWalletInfo();
                break;
        }
    }

    @Override
    public boolean onTaskRun(int taskId) {
        boolean status = false;
        String msg;
        String requestName;
        // The card is read before the switch, so every task uses the currently selected card.
        String cardId = cardList.get(selectedCardIndex).get("CardAccNum");
        switch (taskId) {
            case 1:
                msg = RequestBuilder.currentTimestampRequest();
                // Each payment first fetches a fresh random number from the server and passes it
                // on as the serial of the pay request.
                status = uiHelper.sendRequest("GetRandomNumber", msg);
                if (status) {
                    String serialNum = uiHelper.getResponseField("GetRandomNumber", "Random");
                    // Type 2 deducts the typed amount; otherwise pay mode "0" pays offline, and
                    // any other mode pays online.
                    if (transactionType.equals("2")) {
                        return deductMoney(serialNum, cardId);
                    } else if (payMode.equals("0")) {
                        return payOffline(serialNum, cardId);
                    } else {
                        return payByQr(serialNum, cardId);
                    }
                }
                break;
            case 2:
                String orderID = qrParts[4];
                msg = RequestBuilder.orderQuery(UserSettings.getAccNum(), orderID, cardId);
                requestName = "GetOrderByNum";
                status = uiHelper.sendRequest(requestName, msg);
                break;
            case 3: {
                String businessID = qrParts[4];
                String deviceID = qrParts[6];
                // An offline device code (type 3, pay mode 0) holds the business at 8, as Scan reads it.
                msg = transactionType.equals("3") ? RequestBuilder.businessDeviceQuery(UserSettings.getAccNum(), qrParts[8], deviceID, cardId)
                        : RequestBuilder.businessDeviceQuery(UserSettings.getAccNum(), deviceID, businessID, cardId);
                requestName = "GetDeviceInfo";
                status = uiHelper.sendRequest(requestName, msg);
            }
            break;
        }
        return status;
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than the card changer is treated as the next button.
        if (v.getId() != R.id.wallet_opt_change) {
            Editable money = amountInput.getText();
            fixedAmount = money == null ? "" : money.toString();
            if (fixedAmount.equals("")) {
                uiHelper.showToast(getString(R.string.input_pay_money));
            } else if (balance != null && Float.parseFloat(balance) < Float.parseFloat(fixedAmount)) {
                uiHelper.showToast(getString(R.string.wallet_balance_insufficient));
            } else {
                uiHelper.hideKeyboard();
                // Uses the fingerprint when it is enabled for payment, otherwise the password;
                // both routes end in task 1, through onFingerprintVerified or onMessage.
                if (UserSettings.isPayFingerPrint()) uiHelper.toggleFingerprintDialog(this);
                else uiHelper.showPasswordPopup(this);
            }
        } else {
            cardPopup = new ChooseDialog(this, getString(R.string.choose_card),
                    R.layout.question_item, cardList, new String[]{"CardName"}, new int[]{R.id.pop_window_item_text}, this);
            cardPopup.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_pay);
        uiHelper = new ApiHelper(this);
        qrParts = getIntent().getStringArrayExtra("CategoryID");
        uiHelper.setTitle(getString(R.string.pay));
        TextView businessNameView = findViewById(R.id.scan_pay_business);
        amountInput = findViewById(R.id.wallet_opt_money);
        Button nextButton = findViewById(R.id.scan_pay_next);
        TextView changeView = findViewById(R.id.wallet_opt_change);
        TextView promptView = findViewById(R.id.wallet_opt_prompt);
        walletNameView = findViewById(R.id.wallet_opt_wallet);
        balanceView = findViewById(R.id.wallet_opt_balance);
        cardNameView = findViewById(R.id.wallet_opt_card);
        cardList = new ArrayList<>();
        uiHelper.queryTables("GetAccCardInfo", cardList);
        promptView.setText(R.string.consume_money);
        changeView.setOnClickListener(this);
        transactionType = qrParts[1];
        // qrParts[4] is read as the pay mode for every type, with "0" marking offline.
        payMode = qrParts[4];
        if (!transactionType.equals("2")) {
            // For example, qrParts[5] "1250" gives fixedAmount "12.5", which is shown and locked
            // against editing.
            fixedAmount = "" + Float.parseFloat(qrParts[5]) / 100;
            amountInput.setText(fixedAmount);
            amountInput.setEnabled(false);
            // The business name comes from the same response Scan requested: the device response
            // for offline mode, the order response otherwise.
            businessNameView.setText(uiHelper.getResponseField(payMode.equals("0") ? "GetDeviceInfo" : "GetOrderByNum", "BusinessName"));
        } else {
            businessNameView.setText(uiHelper.getResponseField("GetDeviceInfo", "BusinessName"));
        }
        nextButton.setOnClickListener(this);
        if (transactionType.equals("3")) {
            fixedAmount = "" + Float.parseFloat(qrParts[5]) / 100;
            amountInput.setText(fixedAmount);
            amountInput.setEnabled(false);
        }
        // The first wallet shown belongs to card 0, the card Scan used for its lookup.
        refreshWalletInfo();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedCardIndex = position;
        cardPopup.dismiss();
        uiHelper.showProgressDialog();
        // Reruns the lookup that first filled the screen, now with the chosen card; onTaskSuccess
        // then refreshes the wallet.
        uiHelper.runTaskWithAction(this, transactionType.equals("2") || payMode.equals("0") ? 3 : 2);
    }

    @Override
    public void onUsePassword() {
        uiHelper.showPasswordPopup(this);
    }

    @Override
    public void onFingerprintVerified() {
        // The fingerprint path signs with the password saved after an earlier successful payment.
        paymentToken = UserSettings.getPassword();
        uiHelper.runTaskWithAction(this, 1);
    }

    @Override
    public void onMessage(String password) {
        paymentToken = password;
        uiHelper.runTaskWithAction(this, 1);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Closes this screen when notified after PaySuccess was opened.
        finish();
    }
}
