/*
 * Lets the user top up a wallet, either from a bound bank card or through a third-party pay
 * channel. initViews reads the bound cards, the default wallet and the offered channels through
 * ApiHelper. The card toggles and the three check boxes set payType, payChannelId and bankCardNum.
 * The confirm button checks these and turns them into numbered tasks. ApiHelper calls onTaskRun to
 * send each request, then onTaskSuccess or onTaskFailed with the same number. Payments that reach
 * the server register with ResultNotifier, so its update() call closes the screen.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.advice.ui.BankCardAdapter;
import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.callback.MessageListener;
import app.callback.PageListener;
import app.callback.StartStopListener;
import app.callback.ToggleListener;
import app.data.UserSettings;

import com.ccb.ccbnetpay.CcbNetPay;
import com.ccb.ccbnetpay.util.SyncMessageReminder;
import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.widget.MoneyEditText;
import com.lanmenix.widget.ScrollListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class BankTransfer extends BaseActivity implements View.OnClickListener, PageListener, MessageListener, AdapterView.OnItemClickListener, SyncMessageReminder.OnSyncMessageReceivedListener, ToggleListener, StartStopListener, Observer {
    private ScrollListView bankList;
    private MoneyEditText moneyInput;
    private BankCardAdapter bankAdapter;

    private CheckBox wechatPayBox;
    private CheckBox alipayBox;
    private CheckBox ccbPayBox;

    private TextView cardNameView;
    private TextView walletNameView;
    private TextView walletMoneyView;

    /**
     * True when the selected card's IsNeedPwd field is "1". It forces the card-password prompt
     * instead of the fingerprint dialog or the usual password popup.
     */
    private boolean needPwd;
    private ApiHelper requester;

    /**
     * The same list object is handed to bankAdapter, so code here clears and refills it in place
     * and then calls notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> bankCards;
    /**
     * Wallet rows from GetBankTransferWallet. The first row is the default, and onActivityResult
     * indexes into this list with the position that WalletChoose returns.
     */
    private ArrayList<HashMap<String, String>> wallets;

    private String epId;
    private String cardAccNum;
    private String walletNum;
    private String walletMoney;

    /**
     * Trimmed text of moneyInput. It is read each time confirm is pressed and sent unchanged in
     * the transfer or pay request.
     */
    private String transferMoney;
    /**
     * Card used by task 3. It is set from the toggled or clicked row, defaulted in loadBankCards,
     * cleared when a toggle is turned off, and saved to UserSettings after a successful transfer.
     */
    private String bankCardNum;

    /**
     * Holds either the password typed into a popup (onMessage) or the stored password after a
     * fingerprint match. Task 3 sends it with the transfer.
     */
    private String token;

    private String payChannelId;
    /**
     * Records the chosen payment path: -1 none, 6 a bank card toggled in the list, and 7, 8 and 9
     * the wechatPayBox, alipayBox and ccbPayBox. Only 6 goes through password checks, and 9 also
     * launches CcbNetPay after task 5.
     */
    private int payType = -1;

    private void initViews() {
        requester = new ApiHelper(this);
        requester.setTitle(getResources().getString(R.string.recharge));
        // Reads the GetBindedBankCard rows before the adapter exists, so the size check below can
        // choose between hiding the list and loading it.
        requester.queryTables("GetBindedBankCard", bankCards);

        LinearLayout bankLayout = findViewById(R.id.bank_transfer_wallet);
        cardNameView = findViewById(R.id.bank_transfer_card_name);
        walletNameView = findViewById(R.id.bank_transfer_wallet_name);
        walletMoneyView = findViewById(R.id.bank_transfer_wallet_money);
        bankList = findViewById(R.id.bank_transfer_bank_list);

        moneyInput = findViewById(R.id.bank_transfer_trans_money);
        Button confirmButton = findViewById(R.id.bank_transfer_confirm);
        TextView bankBindView = findViewById(R.id.bank_transfer_bank_bind);
        wechatPayBox = findViewById(R.id.bank_transfer_wechat_pay);
        alipayBox = findViewById(R.id.bank_transfer_alipay);
        ccbPayBox = findViewById(R.id.bank_transfer_ccb);

        confirmButton.setOnClickListener(this);
        bankBindView.setOnClickListener(this);
        bankLayout.setOnClickListener(this);
        wechatPayBox.setOnClickListener(this);
        alipayBox.setOnClickListener(this);
        ccbPayBox.setOnClickListener(this);

        // Must run after the wallet views are looked up, since loadWallet writes straight into
        // them.
        loadWallet();

        bankAdapter = new BankCardAdapter(this, bankCards, this);
        bankList.setAdapter(bankAdapter);

        // With no cards the list is hidden. Otherwise loadBankCards refills the rows, picks the
        // default card and adds icons.
        if (bankCards.size() == 0)
            bankList.setVisibility(View.GONE);
        else
            loadBankCards();

        showThirdPayOptions();
    }

    private void fillBankIcons() {
        for (HashMap<String, String> map : bankCards) {
            // Stores the drawable id as a string under "Icon". A category with no match gets "0".
            map.put("Icon", getBankIconRes(map.get("CategoryID"), map.get("BankType")) + "");
        }
    }

    private boolean checkTransferInput() {
        int msgId = -1;

        // Checks run in this order and only the first failure is shown: no pay type, then no
        // wallet (loadWallet found none), then an empty amount.
        if (payType == -1)
            msgId = R.string.choose_pay_type;
        else if (walletNum == null)
            msgId = R.string.choose_in_wallet;
        else if (transferMoney.equals(""))
            msgId = R.string.input_transfer_money;

        if (msgId != -1) {
            requester.showToast(getString(msgId));
            return false;
        }

        return true;
    }

    private int getBankIconRes(String bankCategoryId, String bankName) {
        int res = 0;

        // Any category not listed below returns 0.
        switch (bankCategoryId) {
            case "1"://中国银行
                res = R.drawable.boc;
                break;
            case "2"://工商银行
                res = R.drawable.icbc;
                break;
            case "3"://建设银行
                res = R.drawable.cbc;
                break;
            case "4"://农业银行
                res = R.drawable.abc;
                break;
            case "5"://交通银行
                res = R.drawable.bocom;
                break;
            case "6"://邮政储蓄银行
                res = R.drawable.psbc;
                break;
            // Category 8 gets an icon only when the bank name contains the given text. Other names
            // in this category keep 0.
            case "8":
                if (bankName.contains("甘肃"))
                    res = R.drawable.bog;
                break;
            default:
                break;
        }

        return res;
    }

    /**
     * Each known PayChannelId returned by getPayTypeFromAggregate makes its matching check box
     * visible. Unknown ids reach continue and change nothing.
     */
    private void showThirdPayOptions() {
        ArrayList<HashMap<String, String>> payTypes = new ArrayList<>();
        requester.queryTables("getPayTypeFromAggregate", payTypes);

        LinearLayout payListLayout = findViewById(R.id.bank_transfer_third_pay);

        // An empty answer hides the whole third-party section.
        if (payTypes.size() == 0) {
            payListLayout.setVisibility(View.GONE);
        }

        for (HashMap<String, String> map : payTypes) {
            String payChannelId = map.get("PayChannelId");
            CheckBox payBox;

            switch (payChannelId) {
                case "000001"://支付宝
                    payBox = alipayBox;
                    break;
                case "000002"://微信
                    payBox = wechatPayBox;
                    break;
                case "000011"://建行
                    payBox = ccbPayBox;
                    break;
                default:
                    continue;
            }

            payBox.setVisibility(View.VISIBLE);
        }
    }

    private void loadWallet() {
        requester.queryTables("GetBankTransferWallet", wallets);

        // With no wallet, walletNum stays null, and checkTransferInput then reports it.
        if (wallets.size() == 0)
            return;

        // The first row is the default until the user picks another wallet in WalletChoose.
        HashMap<String, String> map = wallets.get(0);

        cardNameView.setText(map.get("CardName"));
        walletNameView.setText(map.get("WalletName"));
        walletMoney = map.get("WalletMoney");

        walletMoneyView.setText(walletMoney);
        cardAccNum = map.get("CardAccNum");
        walletNum = map.get("WalletNum");
    }

    private void verifyPayment() {
        boolean isFingerPrintFree = UserSettings.isPayFingerPrint();

        // Falls back to a password when fingerprint payment is off in UserSettings, when the card
        // needs its own password, or below API 23, where the platform has no fingerprint API.
        if (!isFingerPrintFree || needPwd || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            showPasswordPrompt();
        else
            requester.toggleFingerprintDialog(this);
    }

    /**
     * Cards with needPwd get a text popup asking for the bank card password. Other cards get the
     * showPasswordPopup popup, which is also what onUsePassword opens from the fingerprint dialog.
     */
    private void showPasswordPrompt() {
        if (needPwd)
            requester.showPopupWithText(this, "银行卡密码");
        else
            requester.showPasswordPopup(this);
    }

    /**
     * Called from initViews and after task 1 succeeds. It re-reads the cards from the
     * GetBindedBankCard response.
     */
    private void loadBankCards() {
        bankCards.clear();
        requester.queryTables("GetBindedBankCard", bankCards);

        // On empty input only the toast is shown; the list's visibility and the current card stay
        // as they were.
        if (bankCards.size() == 0) {
            requester.showToast(getString(R.string.no_bound_bank_card));
            return;
        }

        bankCardNum = UserSettings.getBankNum();

        // A stored "0" means no saved card, so the first bound card becomes the default.
        if (bankCardNum.equals("0"))
            bankCardNum = bankCards.get(0).get("BankCardNum");

        bankList.setVisibility(View.VISIBLE);
        fillBankIcons();
        bankAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTaskFailed(int taskId) {
        requester.hideProgressDialog();
        requester.dismissPopup();

        // A failed card reload (task 1) closes the dialogs without a message. Other failures show
        // the server's message.
        if (taskId == 1)
            return;

        requester.showResponseMessage();
    }

    @Override
    public void onTaskSuccess(int taskId) {
        requester.hideProgressDialog();

        switch (taskId) {
            case 1:
                loadBankCards();
                break;
            case 3:
                requester.dismissPopup();
                // Registers for the payment result so that update() can close this screen, then
                // remembers the card used.
                ResultNotifier.getInstance().addObserver(this);
                UserSettings.setBankCardNum(bankCardNum);
                requester.showSuccess(getString(R.string.recharge_result), getString(R.string.recharge_success));
                break;
            case 4:
                Intent intent = new Intent(this, SignBankCard.class);
                intent.putExtra("EPID", epId);
                // Request code 1 makes onActivityResult reload the bound cards once signing
                // returns.
                startActivityForResult(intent, 1);
                break;
            case 5:
                // For the ccbPayBox path the pay response carries a Url, so task 9 runs next
                // instead of opening OtherWayPay.
                if (payType == 9) {
                    requester.runTaskWithAction(this, 9);
                    return;
                }
                ResultNotifier.getInstance().addObserver(this);
                Intent otherPayIntent = new Intent(this, OtherWayPay.class);
                startActivity(otherPayIntent);
                break;
            default:
                break;
        }

        requester.hideProgressDialog();
    }

    @Override
    public boolean onTaskRun(int taskId) {
        String request;
        String methodName;
        boolean success = true;

        switch (taskId) {
            case 1:
                methodName = "GetBindedBankCard";
                request = RequestBuilder.epidOnlyQuery(UserSettings.getAccNum(), epId);
                break;
            case 3:
                // A fresh random number is fetched first. If that request fails, the transfer is
                // never sent.
                String randomRequest = RequestBuilder.currentTimestampRequest();
                success = requester.sendRequest("GetRandomNumber", randomRequest);

                if (!success)
                    return success;

                // Read from the GetRandomNumber response just received, so this must follow that
                // sendRequest.
                String randomNumber = requester.getRandomNumber();
                methodName = "BankTransfer";
                request = RequestBuilder.bankCardBindRequest(UserSettings.getAccNum(), cardAccNum, epId, bankCardNum, walletNum, transferMoney, token, randomNumber);
                break;
            case 4:
                methodName = "GetSignableBank";
                request = RequestBuilder.balanceQuery(UserSettings.getAccNum(), epId);
                break;
            case 5:
                methodName = "lanmenixPayByOtherType";
                request = RequestBuilder.inEWalletPayRequest(epId, UserSettings.getAccNum(), cardAccNum, walletNum, transferMoney, payChannelId);
                break;
            case 9:
                methodName = "lanmenixPayByOtherType";
                // Reads Url from the task 5 response. Task 9 sends no request of its own and
                // returns true.
                String url = requester.getResponseField(methodName, "Url");
                ApiHelper.log(url);
                // Registered before the payment starts, so a result arriving from it ends this
                // screen.
                ResultNotifier.getInstance().addObserver(this);
                new CcbNetPay(this, this, null).doStartAppOrH5(url);
                return success;
            default:
                // Unknown task numbers report failure.
                return false;
        }

        success = requester.sendRequest(methodName, request);
        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 (SignBankCard) reloads the cards; request 2 (WalletChoose) applies the picked
        // wallet.
        if (requestCode == 1) {
            bankCards.clear();
            requester.showProgressDialog();
            requester.runTaskWithAction(this, 1);
        } else if (requestCode == 2 && data != null) {
            int index = data.getIntExtra("position", -1);

            // A missing or negative position leaves the current wallet unchanged.
            if (index < 0)
                return;

            // The position indexes wallets directly, so WalletChoose must list the same rows in
            // the same order.
            HashMap<String, String> map = wallets.get(index);

            cardNameView.setText(map.get("CardName"));
            walletNameView.setText(map.get("WalletName"));
            walletMoney = map.get("WalletMoney");

            walletMoneyView.setText(walletMoney);
            cardAccNum = map.get("CardAccNum");
            walletNum = map.get("WalletNum");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bank_transfer_alipay:
                // Checking one box unchecks the other two and clears the card selection, so only
                // one path stays chosen. Unchecking it drops back to no pay type.
                if (((CheckBox) v).isChecked()) {
                    wechatPayBox.setChecked(false);
                    ccbPayBox.setChecked(false);
                    bankAdapter.clearSelection();

                    payType = 8;
                    payChannelId = "000001";
                } else
                    payType = -1;

                break;
            case R.id.bank_transfer_bank_bind:
                requester.showProgressDialog();
                requester.runTaskWithAction(this, 4);
                break;
            case R.id.bank_transfer_ccb:
                if (((CheckBox) v).isChecked()) {
                    wechatPayBox.setChecked(false);
                    alipayBox.setChecked(false);
                    bankAdapter.clearSelection();

                    payType = 9;
                    payChannelId = "000011";
                } else
                    payType = -1;

                break;
            case R.id.bank_transfer_confirm:
                requester.hideKeyboard();

                // Read only here, so changing the amount after confirm has no effect on a request
                // already started.
                transferMoney = moneyInput.getText().toString().trim();

                if (checkTransferInput()) {
                    // Only the bank card path (6) needs password or fingerprint verification
                    // before task 3. Channel payments go straight to task 5.
                    if (payType == 6) {
                        verifyPayment();
                        return;
                    }

                    requester.showProgressDialog();
                    requester.runTaskWithAction(this, 5);
                }

                break;
            case R.id.bank_transfer_wallet:
                // With a single wallet there is nothing else to pick, so the picker opens only for
                // two or more.
                if (wallets.size() == 0 || wallets.size() == 1) {
                    requester.showToast(getString(R.string.no_recharge_wallet));
                    return;
                }

                Intent walletIntent = new Intent(this, WalletChoose.class);
                walletIntent.putExtra("Type", "GetBankTransferWallet");
                startActivityForResult(walletIntent, 2);
                break;
            case R.id.bank_transfer_wechat_pay:
                if (((CheckBox) v).isChecked()) {
                    alipayBox.setChecked(false);
                    ccbPayBox.setChecked(false);
                    bankAdapter.clearSelection();

                    payType = 7;
                    payChannelId = "000002";
                } else
                    payType = -1;

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bank_transfer);

        bankCards = new ArrayList<>();
        wallets = new ArrayList<>();

        Intent intent = getIntent();
        epId = intent.getStringExtra("EPID");

        initViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selects the card for task 3 without touching payType or needPwd.
        HashMap<String, String> map = bankCards.get(position);
        bankCardNum = map.get("BankCardNum");
    }

    @Override
    public void receivedMessage(int status, String msg) {
        // Stops listening for the payment result and shows the received message.
        ResultNotifier.getInstance().deleteObserver(this);
        requester.showToast(msg);
    }

    /**
     * Turning a card on selects the card path and clears all three channel boxes. Turning it off
     * clears the card, needPwd and the pay type.
     */
    @Override
    public void onToggle(int position, boolean toggleOn) {
        if (toggleOn) {
            payType = 6;
            wechatPayBox.setChecked(false);
            alipayBox.setChecked(false);
            ccbPayBox.setChecked(false);

            HashMap<String, String> map = bankCards.get(position);
            bankCardNum = map.get("BankCardNum");

            String isNeedPwd = map.get("IsNeedPwd");

            // A missing IsNeedPwd counts as no card password.
            needPwd = isNeedPwd != null && isNeedPwd.equals("1");

        } else {
            needPwd = false;
            bankCardNum = null;
            payType = -1;
        }
    }

    @Override
    public void onUsePassword() {
        requester.showPasswordPopup(this);
    }

    /**
     * Takes the typed password as the token and starts the transfer (task 3).
     */
    @Override
    public void onMessage(String msg) {
        this.token = msg;
        requester.runTaskWithAction(this, 3);
    }

    /**
     * Fired by ResultNotifier after a payment. It unregisters first, so a later notification does
     * not reach this screen again.
     */
    @Override
    public void update(Observable o, Object arg) {
        o.deleteObserver(this);
        finish();
    }

    @Override
    public void onFingerprintVerified() {
        // The stored password stands in for a typed one once the fingerprint matches.
        token = UserSettings.getPassword();
        requester.runTaskWithAction(this, 3);
    }
}
