/*
 * Stand-in for the China Construction Bank pay SDK's message reminder (see CcbNetPay): only the
 * listener type the app implements. The stand-in answers unpaid and sends no message.
 */
package com.ccb.ccbnetpay.util;

public class SyncMessageReminder {

    public interface OnSyncMessageReceivedListener {
        void receivedMessage(int status, String msg);
    }
}
