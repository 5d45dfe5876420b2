/*
 * Stand-in for the China Construction Bank pay SDK (com.ccb.ccbnetpay), which is a vendor jar that
 * cannot be had here. It is a billing service, so this stand-in answers unpaid: it opens no bank
 * app or cashier page and never reports a payment on its own. Only a test's own call to
 * completePaymentForTest() makes it report one, and it does so the way the bank app returns to
 * the merchant app: a VIEW intent with the ccbpay: scheme, which the manifest routes to CCBResult.
 */
package com.ccb.ccbnetpay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ccb.ccbnetpay.util.SyncMessageReminder;

public class CcbNetPay {
    private static CcbNetPay pending;

    private final Activity activity;

    public CcbNetPay(Activity activity, SyncMessageReminder.OnSyncMessageReceivedListener listener,
                     String params) {
        this.activity = activity;
    }

    /**
     * Takes the bank order; the order stays unpaid.
     */
    public void doStartAppOrH5(String url) {
        pending = this;
    }

    /**
     * For tests only: pays the last order taken and returns to the app as the bank app would.
     *
     * @return false when no order was taken
     */
    public static boolean completePaymentForTest() {
        CcbNetPay order = pending;
        if (order == null) return false;
        pending = null;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("ccbpay://result"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(order.activity.getPackageName());
        order.activity.startActivity(intent);
        return true;
    }
}
