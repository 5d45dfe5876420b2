/*
 * Binds a bank card to the account. onCreate loads the signable banks already held by uiHelper and
 * shows the first; the user can pick another bank, or fetch history cards (task 2) and pick one,
 * which fills in both bank and number. The TextWatcher methods keep the number field to digits and
 * group it in fours, sharing the deleting, spaceInserted and length fields. Next strips the
 * spaces, checks the length and asks for a fingerprint or password; task 1 then sends the bind
 * request, and after success the screen waits for ResultNotifier to close it.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.callback.StartStopListener;
import app.callback.MessageListener;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.ChooseDialog;
import com.lanmenix.popwindow.CommonAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class SignBankCard extends BaseActivity implements View.OnClickListener, PageListener, MessageListener, TextWatcher, StartStopListener, AdapterView.OnItemClickListener, Observer {
    /**
     * signableBanks backs the bank chooser and onActivityResult, historyCards backs the history
     * chooser; queryTables fills both in place.
     */
    private ArrayList<HashMap<String, String>> signableBanks, historyCards;
    private Button nextButton;
    private EditText cardNumInput;
    private ImageView bankIcon;
    private TextView bankNameView;
    private ApiHelper uiHelper;
    private ChooseDialog bankPopup, historyPopup;
    private String bankNum, verifyCode, cardNumber, epId;
    /**
     * TextWatcher state: deleting, deleteStart and deleteCount pass a rejected insertion from
     * onTextChanged to afterTextChanged, lastLength is the length after the last handled edit, and
     * spaceInserted marks the watcher's own space insert.
     */
    private boolean deleting;
    private int deleteStart, deleteCount, lastLength = 0;
    private boolean spaceInserted = false;

    /**
     * Adds an "Icon" entry holding the drawable id as text ("0" when there is none) to each row
     * that has a CategoryID; rows without one are left unchanged. With appendCardNum, rows with a
     * BankCardNum also get a BankName showing only its last four digits, e.g. a number ending in
     * 4321 gives the bank type followed by ( **** **** **** 4321 ).
     */
    private void populateBankItems(ArrayList<HashMap<String, String>> bankList, boolean appendCardNum) {
        for (HashMap<String, String> bank : bankList) {
            String bankName = bank.get("BankType");
            String categoryId = bank.get("CategoryID");
            if (categoryId == null) continue;

            bank.put("Icon", "" + getBankIconRes(categoryId, bankName));

            if (!appendCardNum) continue;

            String cardNum = bank.get("BankCardNum");
            if (cardNum == null) continue;

            cardNum = "**** **** **** " + cardNum.substring(cardNum.length() - 4);
            bank.put("BankName", bank.get("BankType") + " ( " + cardNum + " )");
        }
    }

    /**
     * Maps category ids to bank icons, with 0 meaning no icon; category "8" gets an icon only when
     * the bank name contains the given text.
     */
    private int getBankIconRes(String categoryId, String bankName) {
        switch (categoryId) {
            case "1":
                return R.drawable.boc_icon;
            case "2":
                return R.drawable.icbc_icon;
            case "3":
                return R.drawable.cbc_icon;
            case "4":
                return R.drawable.abc_icon;
            case "5":
                return R.drawable.bocom_icon;
            case "6":
                return R.drawable.psbc_icon;
            case "8":
                if (bankName.contains("甘肃")) return R.drawable.bocom_icon;
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Only the ASCII digits 0 to 9 pass; letters, spaces and digits of other scripts count as
     * non-digits.
     */
    private boolean isNonDigit(char c) {
        return !(
                c == '0' || c == '1' || c == '2' || c == '3' || c == '4' ||
                c == '5' || c == '6' || c == '7' || c == '8' || c == '9'
        );
    }

    private void showBank(HashMap<String, String> bank) {
        // The shown bank's BankNum is the one sent by task 1.
        bankNum = bank.get("BankNum");
        String bankName = bank.get("BankType");
        String categoryId = bank.get("CategoryID");
        if (categoryId != null) bankIcon.setImageResource(getBankIconRes(categoryId, bankName));
        bankNameView.setText(bankName);
    }

    @Override
    public void onTaskFailed(int taskId) {
        // Task 2 failures show the message as a toast; task 1 failures use the standard response
        // message.
        if (taskId == 2) uiHelper.showToast(uiHelper.getMsg());
        else uiHelper.showResponseMessage();
        uiHelper.hideProgressDialog();
        uiHelper.dismissPopup();
    }

    @Override
    public void onTaskSuccess(int taskId) {
        uiHelper.hideProgressDialog();
        switch (taskId) {
            case 1:
                // Registers for ResultNotifier so update() closes this screen once the notifier
                // reports.
                ResultNotifier.getInstance().addObserver(this);
                uiHelper.dismissPopup();
                uiHelper.showSuccess(getString(R.string.sign_result), getString(R.string.bank_card_sign_success));
                break;
            case 2:
                historyCards.clear();
                // Refilled on each fetch so positions from the history chooser match the rows
                // built here.
                uiHelper.queryTables("GetHistoryBankCard", historyCards);
                populateBankItems(historyCards, true);
                historyPopup = new ChooseDialog(SignBankCard.this, getString(R.string.choose_bank),
                        R.layout.sign_bank_choose, historyCards, new String[]{"Icon", "BankName"},
                        new int[]{R.id.sign_bank_choose_icon, R.id.sign_bank_choose_name},
                        new HistoryItemClickListener());
                historyPopup.show();
                break;
        }
    }

    @Override
    public boolean onTaskRun(int taskId) {
        boolean result;
        String address, parameter = null;
        switch (taskId) {
            case 1:
                // If GetRandomNumber fails, task 1 returns false without sending SignBankCard;
                // otherwise the bind request carries uiHelper.getRandomNumber() and verifyCode.
                String randomRequest = RequestBuilder.currentTimestampRequest();
                result = uiHelper.sendRequest("GetRandomNumber", randomRequest);
                if (!result) return result;
                String randomNumber = uiHelper.getRandomNumber();
                parameter = RequestBuilder.bankBindRequest(UserSettings.getAccNum(), epId, bankNum,
                        cardNumber, "1", verifyCode, randomNumber);
                address = "SignBankCard";
                break;
            case 2:
                parameter = RequestBuilder.accountEpidQuery(UserSettings.getAccNum(), epId);
                address = "GetHistoryBankCard";
                break;
            default:
                return false;
        }
        result = uiHelper.sendRequest(address, parameter);
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code itself is the index into signableBanks; RESULT_OK, which is -1, returns
        // without a change.
        if (resultCode == RESULT_OK) return;
        showBank(signableBanks.get(resultCode));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_bank_card_next:
                submitCardNum();
                break;
            case R.id.sign_bank_card_quick:
                uiHelper.showProgressDialog();
                uiHelper.runTaskWithAction(this, 2);
                break;
            case R.id.sign_bank_card_info:
                // Builds the message from the stored GetAccInfo reply; the leading ideographic
                // space pads the name line.
                String accName = uiHelper.getResponseField("GetAccInfo", "AccName");
                String idNo = uiHelper.getResponseField("GetAccInfo", "IDNo");
                StringBuilder message = new StringBuilder();
                message.append("\u3000").append(getString(R.string.name)).append(": ").append(accName).append("\n");
                message.append(getString(R.string.id_no)).append(": ").append(idNo);
                CommonAlertDialog dialog = new CommonAlertDialog(this, getString(R.string.user_info), message.toString(), true);
                dialog.show();
                break;
            case R.id.sign_bank_card_bank:
                // With an empty list the chooser would have nothing to show, so a toast is shown
                // instead.
                if (signableBanks.size() == 0) {
                    uiHelper.showToast(getString(R.string.no_signable_bank));
                    return;
                }
                bankPopup = new ChooseDialog(this, getString(R.string.choose_bank),
                        R.layout.sign_bank_choose, signableBanks, new String[]{"Icon", "BankType"},
                        new int[]{R.id.sign_bank_choose_icon, R.id.sign_bank_choose_name}, this);
                bankPopup.show();
                break;
        }
    }

    private void submitCardNum() {
        // Spaces added by the formatter are removed before the checks, so "1234 5678 90" counts as
        // 10 digits and passes; when fingerprint payment is on, the fingerprint dialog comes first
        // and calls back onFingerprintVerified or onUsePassword.
        cardNumber = cardNumInput.getText().toString().replace(" ", "");
        if (cardNumber.equals("")) uiHelper.showToast(getString(R.string.please_input_bank_card_num));
        else if (cardNumber.length() < 10) uiHelper.showToast(getString(R.string.bank_card_num_lenth_error));
        else if (UserSettings.isPayFingerPrint()) uiHelper.toggleFingerprintDialog(this);
        else uiHelper.showPasswordPopup(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_bank_card);
        nextButton = findViewById(R.id.sign_bank_card_next);
        cardNumInput = findViewById(R.id.sign_bank_card_num);
        TextView accNameView = findViewById(R.id.sign_bank_card_name);
        bankNameView = findViewById(R.id.sign_bank_card_bank_name);
        LinearLayout bankLayout = findViewById(R.id.sign_bank_card_bank);
        bankIcon = findViewById(R.id.sign_bank_card_icon);
        bankLayout.setOnClickListener(this);
        cardNumInput.addTextChangedListener(this);
        uiHelper = new ApiHelper(this);
        uiHelper.setTitle(getString(R.string.sign_bank_card));
        String accName = uiHelper.getResponseField("GetAccInfo", "AccName");
        accNameView.setText(accName);
        nextButton.setOnClickListener(this);
        Intent intent = getIntent();
        // This bankNum is replaced when showBank displays the first signable bank below; get(0)
        // needs at least one signable bank.
        bankNum = intent.getStringExtra("BankNum");
        epId = intent.getStringExtra("EPID");
        signableBanks = new ArrayList<>();
        historyCards = new ArrayList<>();
        uiHelper.queryTables("GetSignableBank", signableBanks);
        populateBankItems(signableBanks, false);
        showBank(signableBanks.get(0));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // count 0 is a deletion and spaceInserted marks the watcher's own space, so neither is
        // filtered, and both flags are cleared. Any insert of more than one character is rejected,
        // and a single character is rejected only when it is not a digit.
        if (count == 0 || spaceInserted) {
            deleting = false;
            spaceInserted = false;
            return;
        }
        deleteStart = start;
        deleteCount = count;
        if (count > 1) deleting = true;
        else {
            char c = s.charAt(start);
            deleting = isNonDigit(c);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        int currentLength = s.length();
        if (deleting) {
            // Removes the rejected characters where they were entered.
            s.delete(deleteStart, deleteStart + deleteCount);
            return;
        }
        if (currentLength > 0) {
            nextButton.setBackgroundResource(R.drawable.alert_confirm_bg);
            nextButton.setEnabled(true);
            // Growing to a multiple of five inserts a space before the last character: "1234" plus
            // "5" has length 5, so the space goes at index 4, giving "1234 5"; spaceInserted keeps
            // onTextChanged from rejecting that space.
            if (lastLength < currentLength) {
                if (currentLength % 5 == 0) {
                    spaceInserted = true;
                    s.insert(currentLength - 1, " ");
                }
            } else if (lastLength > currentLength) {
                // Backspacing "1234 5" to "1234 " leaves length 5, so the trailing space is
                // removed too, giving "1234".
                if (currentLength % 5 == 0) s.delete(currentLength - 1, currentLength);
            }
            // Read after any insert or delete above, so the next edit is compared against the
            // formatted length.
            lastLength = s.length();
        } else {
            // An empty field disables Next; lastLength is not updated on this path.
            nextButton.setBackgroundResource(R.drawable.bt_disable_bg);
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onUsePassword() {
        uiHelper.showPasswordPopup(this);
    }

    @Override
    public void onFingerprintVerified() {
        // After a fingerprint match, the stored password is used as the verify code.
        verifyCode = UserSettings.getPassword();
        uiHelper.runTaskWithAction(this, 1);
    }

    @Override
    public void onMessage(String message) {
        verifyCode = message;
        uiHelper.runTaskWithAction(this, 1);
    }

    @Override
    public void update(Observable observable, Object data) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        cardNumInput.setText("");
        // The chooser's position indexes signableBanks in the order it was given; the typed number
        // is cleared whenever the bank changes.
        HashMap<String, String> bank = signableBanks.get(position);
        showBank(bank);
        bankPopup.dismiss();
    }

    private class HistoryItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            cardNumInput.setText("");
            HashMap<String, String> card = historyCards.get(position);
            showBank(card);
            String cardNum = card.get("BankCardNum");
            historyPopup.dismiss();
            if (cardNum == null) return;
            // Appending one character at a time lets each digit pass the watcher on its own and
            // get spaced; setting the whole number at once would count as a multi-character insert
            // and be removed.
            for (int i = 0; i < cardNum.length(); i++) {
                char c = cardNum.charAt(i);
                cardNumInput.append("" + c);
            }
        }
    }
}
