/*
 * Opens wallet, card and web screens for the account once the data each one needs has been
 * fetched. setEpidAndRun stores the epid that tasks 1, 2 and 6 send, and runTask shows the
 * progress dialog. Each callback hides the dialog before it opens a screen or shows the last
 * server message. Task 6 also leaves the chosen out-wallet and in-wallet maps in fields for
 * openWalletTransfer to pass on.
 */
package app.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.scp50.Balance;
import com.lanmenix.scp50.BankTransfer;
import com.lanmenix.scp50.PickCard;
import com.lanmenix.scp50.ReportLost;
import com.lanmenix.scp50.VirtualCard;
import com.lanmenix.scp50.WalletTransfer;
import com.lanmenix.scp50.Web;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drives the wallet pages through ApiHelper. onTaskRun sends the requests on a worker thread.
 * A true result then goes to onTaskSuccess and a false one to onTaskFailed, both on the thread
 * that built ApiHelper. Task ids 1 to 8 pick the page.
 */
public class WalletNavigator implements PageListener {

    private ApiHelper apiHelper;
    private Activity activity;

    private String epid;
    private HashMap<String, String> outWallet;
    private HashMap<String, String> inWallet;

    public WalletNavigator(Activity activity) {
        this.activity = activity;
        apiHelper = new ApiHelper(activity);
    }

    /**
     * Tries the out-wallets in reply order and keeps the first one whose GetTransferInWallet
     * request succeeds. With wallets A and B, where A fails and B succeeds, outWallet becomes B.
     * An empty list returns false.
     */
    private boolean loadTransferWallets() {
        ArrayList<HashMap<String, String>> outWallets = new ArrayList<>();
        apiHelper.queryTables("GetTransferOutWallet", outWallets);

        boolean result = false;

        for (HashMap<String, String> map : outWallets) {
            String request = RequestBuilder.walletQuery(UserSettings.getAccNum(), epid, map.get("WalletNum"));
            result = apiHelper.sendRequest("GetTransferInWallet", request);
            if (result) {
                outWallet = map;
                ArrayList<HashMap<String, String>> inWallets = new ArrayList<>();
                apiHelper.queryTables("GetTransferInWallet", inWallets);
                // Only the first Table of the in-wallet reply is used as the target wallet.
                inWallet = inWallets.get(0);
                break;
            }
        }
        return result;
    }

    /**
     * Each map is copied key by key into its own Bundle, so WalletTransfer receives two string
     * bundles named outWallet and inWallet plus the EPID.
     */
    private void openWalletTransfer() {
        Intent intent = new Intent(activity, WalletTransfer.class);
        intent.putExtra("EPID", epid);

        Bundle bundle = new Bundle();
        for (String key : outWallet.keySet()) {
            bundle.putString(key, outWallet.get(key));
        }
        intent.putExtra("outWallet", bundle);
        bundle = new Bundle();
        for (String key : inWallet.keySet()) {
            bundle.putString(key, inWallet.get(key));
        }
        intent.putExtra("inWallet", bundle);
        activity.startActivity(intent);
    }

    public void runTask(int taskId) {
        // Must run on the UI thread: it shows a dialog, and the callbacks are delivered on the
        // thread that built the ApiHelper.
        apiHelper.showProgressDialog();
        apiHelper.runTaskWithAction(this, taskId);
    }

    @Override
    public void onTaskFailed(int taskId) {
        apiHelper.hideProgressDialog();
        // For task 5, failure still opens VirtualCard, with Status false, instead of showing the
        // server message.
        if (taskId == 5) {
            Intent intent = new Intent(activity, VirtualCard.class);
            intent.putExtra("Status", false);
            activity.startActivity(intent);
        } else {
            apiHelper.showResponseMessage();
        }
    }

    public void setEpidAndRun(int taskId, String epid) {
        this.epid = epid;
        runTask(taskId);
    }

    @Override
    public void onTaskSuccess(int taskId) {
        apiHelper.hideProgressDialog();
        Intent intent;
        switch (taskId) {
            case 1:
                    intent = new Intent(activity, Balance.class);
                break;
            case 2:
                intent = new Intent(activity, BankTransfer.class);
                intent.putExtra("EPID", epid);
                break;
            case 3:
                intent = new Intent(activity, ReportLost.class);
                break;
            case 4:
                    intent = new Intent(activity, PickCard.class);
                break;
            case 5:
                intent = new Intent(activity, VirtualCard.class);
                intent.putExtra("Status", true);
                break;
            case 6:
                // Needs outWallet and inWallet, which are set only when case 6 of onTaskRun
                // succeeded.
                openWalletTransfer();
                return;
            case 7:
                intent = new Intent(activity, Web.class);
                // Url is read from the stored GetH5Url response requested in onTaskRun.
                intent.putExtra("Url", apiHelper.getResponseField("GetH5Url", "Url"));
                break;
            case 8:
                intent = new Intent(activity, Web.class);
                intent.putExtra("Url", apiHelper.getResponseField("GetH5Url", "Url"));
                break;
            default:
                return;
        }
        activity.startActivity(intent);
    }

    @Override
    public boolean onTaskRun(int taskId) {
        String request;
        String params;
        String type;
        boolean result;
        switch (taskId) {
            case 1:
                request = RequestBuilder.epidDetailQuery(UserSettings.getAccNum(), epid);
                result = apiHelper.sendRequest("GetWalletMoney", request);
                break;
            case 2:
                request = RequestBuilder.epidOnlyQuery(UserSettings.getAccNum(), epid);
                // Only the GetBankTransferWallet result decides success here. The outcomes of the
                // bound-card and pay-type requests are ignored.
                apiHelper.sendRequest("GetBindedBankCard", request);

                request = RequestBuilder.zeroAmountQuery(UserSettings.getAccNum(), epid);
                result = apiHelper.sendRequest("GetBankTransferWallet", request);

                request = RequestBuilder.payOriginQuery(epid);
                apiHelper.sendRequest("getPayTypeFromAggregate", request);

                return result;
            case 3:
                request = RequestBuilder.accountQuery(UserSettings.getAccNum());
                result = apiHelper.sendRequest("GetAccCardInfo", request);
                break;
            case 4:
                request = RequestBuilder.accountBaseRequest(UserSettings.getAccNum());
                result = apiHelper.sendRequest("GetCardPickNotice", request);
                break;
            case 5:
                // The card account number comes from the stored GetAccInfo reply, so that request
                // must have run earlier, for example through loadAccountInfo.
                request = RequestBuilder.cardAccountQuery(UserSettings.getAccNum(), apiHelper.getCardAccNum());
                result = apiHelper.sendRequest("GetQRCode", request);
                break;
            case 6:
                request = RequestBuilder.epidStatusQuery(UserSettings.getAccNum(), epid);
                result = apiHelper.sendRequest("GetTransferOutWallet", request);
                if (result) {
                    result = loadTransferWallets();
                }
                return result;
            case 7:
                // The EPID is taken from the stored GetAccInfo reply. Tasks 7 and 8 differ only in
                // the type sent, "1" or "2".
                params = ApiHelper.buildAccountJson(apiHelper.getResponseField("GetAccInfo", "EPID"));
                type = "1";
                request = RequestBuilder.typeParamsQuery(type, params);
                result = apiHelper.sendRequest("GetH5Url", request);
                break;
            case 8:
                params = ApiHelper.buildAccountJson(apiHelper.getResponseField("GetAccInfo", "EPID"));
                type = "2";
                request = RequestBuilder.typeParamsQuery(type, params);
                result = apiHelper.sendRequest("GetH5Url", request);
                break;
            // Unknown ids report failure, so onTaskFailed shows the last server message.
            default:
                return false;
        }
        return result;
    }
}
