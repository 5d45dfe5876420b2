/*
 * Robolectric tests drive the recharge and bank-card screens as account 1001 against the `server`
 * test double, then check the wallet balance and the records the server kept. Each test reaches
 * its screen through helpers: they sign in, build CardDetail for the campus card (EPID 3), tap a
 * button and take the next started activity. Other helpers tick list rows, pick dialog items and
 * type digits by walking view trees. Every test expects wallet "1" of card account 100101 at
 * 424.80 before it acts. `idle()` runs queued main-looper work so that rows and replies are in
 * place before they are read.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ccb.ccbnetpay.CcbNetPay;
import com.lanmenix.easytong.xibeishida.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.data.UserSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recharge and bank cards (JOBS.md 17-21), as 1001 on the campus card (EPID 3). */
public class RechargeTest extends AppTestBase {
    /**
     * Card numbers in the server's bankcard records for account 1001; their tails, 0123 and 7890,
     * are what pickCard and the lists match on.
     */
    private static final String CCB = "6217001234567890123";
    private static final String ICBC = "6222021234567890";

    @Test
    public void rechargeFromBoundCardRaisesBalance() {
        BankTransfer page = openRecharge();
        // 424.80 is the starting balance, shown on the page before anything is paid.
        assertTrue(screenText(page).contains("424.80"));
        pickCard(page, "0123");
        type(page, R.id.bank_transfer_trans_money, "50");
        click(page, R.id.bank_transfer_confirm);
        enterPassword("123456");
        assertTrue(screenText(next(SuccessActivity.class)).contains("充值成功"));
        // 424.80 plus the 50 recharged gives 474.80 on wallet "1" of card account 100101.
        assertEquals("474.80", server.balance("100101", "1"));
        Map<String, String> deal = last("deal");
        assertEquals("10", deal.get("TypeNum"));
        assertEquals(CCB, deal.get("BankCardNum"));
        // The card used is kept as the default bank card, which BankTransfer and CampusNetBank read.
        assertEquals(CCB, UserSettings.getBankNum());
    }

    @Test
    public void rechargeRefusedWithWrongPassword() {
        BankTransfer page = openRecharge();
        type(page, R.id.bank_transfer_trans_money, "50");
        click(page, R.id.bank_transfer_confirm);
        // Confirming with no card or channel ticked is refused with a toast, before any password
        // dialog opens.
        assertEquals("请选择支付方式", toast());
        pickCard(page, "0123");
        click(page, R.id.bank_transfer_confirm);
        enterPassword("111111");
        // The refusal comes from the server's reply, so the test waits for the toast instead of
        // reading it at once.
        waitFor(() -> "密码错误".equals(toast()));
        // A card with its own password asks for that one, not the pay password.
        pickCard(page, "7890");
        click(page, R.id.bank_transfer_confirm);
        // Only the card ending 7890 asks for its own bank-card password, so this dialog proves
        // that card was picked.
        assertTrue(screenText(ShadowDialog.getLatestDialog()).contains("银行卡密码"));
        enterPassword("123456");
        waitFor(() -> "银行卡密码错误".equals(toast()));
        // Both refusals leave the balance untouched and start no success screen.
        assertEquals("424.80", server.balance("100101", "1"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Job 17: a card's box, recycled for the other card as the list scrolls and then ticked, picks that card. */
    @Test
    public void recycledBoxPicksItsCard() {
        BankTransfer page = openRecharge();
        pickCard(page, "0123");
        ListView list = page.findViewById(R.id.bank_transfer_bank_list);
        View row = list.getChildAt(0);
        // Binding position 1 into the first row's view does what ListView recycling does on
        // scroll; the tail check confirms the row now shows the second card.
        list.getAdapter().getView(1, row, list);
        assertEquals("7890", ((TextView) row.findViewById(R.id.bank_transfer_item_tail_num)).getText().toString());
        // Ticking the recycled box must select the card the row now shows, which the bank-card
        // password dialog then proves.
        row.findViewById(R.id.bank_transfer_item_check).performClick();
        type(page, R.id.bank_transfer_trans_money, "50");
        click(page, R.id.bank_transfer_confirm);
        assertTrue(screenText(ShadowDialog.getLatestDialog()).contains("银行卡密码"));
    }

    @Test
    public void thirdPartyRechargeShowsResultOnlyWhenPaid() {
        BankTransfer page = openRecharge();
        click(page, R.id.bank_transfer_alipay);
        type(page, R.id.bank_transfer_trans_money, "20");
        click(page, R.id.bank_transfer_confirm);
        OtherWayPay pay = next(OtherWayPay.class);
        WebView web = pay.findViewById(R.id.other_way_pay_web);
        String order = server.lastOtherPayOrder();
        // The WebView loads the server's pay page for the order the app just opened.
        assertEquals(server.baseUrl() + "/pay?OrderNo=" + order, shadowOf(web).getLastLoadedUrl());
        // Unpaid: the order stays open and the wallet as it was.
        assertEquals("0", last("payorder").get("Status"));
        assertEquals("424.80", server.balance("100101", "1"));
        // The payment completes; the pay page sends the browser to the app's callback.
        String callback = server.completeOtherPay(order);
        // The WebViewClient must claim the callback URL (return true) and open the success screen
        // itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        assertTrue(screenText(next(SuccessActivity.class)).contains("充值成功"));
        // 424.80 plus 20 gives 444.80, credited only after the payment completes.
        assertEquals("444.80", server.balance("100101", "1"));
    }

    @Test
    public void ccbRechargeUnpaidUntilTheBankReports() {
        BankTransfer page = openRecharge();
        click(page, R.id.bank_transfer_ccb);
        type(page, R.id.bank_transfer_trans_money, "30");
        click(page, R.id.bank_transfer_confirm);
        // The order is created through a server request, so the test waits for it and then drains
        // the looper.
        waitFor(() -> server.lastOtherPayOrder() != null);
        idle();
        // The order goes to the bank SDK, which opens nothing and leaves it unpaid.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("000011", last("payorder").get("PayChannelId"));
        assertEquals("0", last("payorder").get("Status"));
        assertEquals("424.80", server.balance("100101", "1"));
        // The bank pays and its app returns to this one through the manifest's ccbpay: entry.
        server.completeOtherPay(server.lastOtherPayOrder());
        // The bank SDK's test hook is polled until it reports that it finished the payment and
        // sent its return intent.
        waitFor(CcbNetPay::completePaymentForTest);
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The returned intent names no component; resolving it through the package manager finds
        // the activity the manifest declares for it.
        back.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0)
                .activityInfo.getComponentName());
        assertEquals(CCBResult.class.getName(), back.getComponent().getClassName());
        CCBResult result = Robolectric.buildActivity(CCBResult.class, back).setup().get();
        assertTrue(screenText(result).contains("充值成功"));
        // 424.80 plus 30 gives 454.80.
        assertEquals("454.80", server.balance("100101", "1"));
    }

    @Test
    public void listsBoundCardsAndUnsignsOne() {
        CampusNetBank page = openBankCards();
        String text = screenText(page);
        // A row's text is the bank name, a newline, then the tail number, because `screenText`
        // puts each TextView on its own line.
        assertTrue(text, text.contains("中国建设银行\n0123") && text.contains("中国工商银行\n7890"));
        assertFalse(text.contains("中国农业银行"));
        // Making this card the default lets the test show that unsigning it clears the default.
        UserSettings.setBankCardNum(CCB);
        unsign(page, 0);
        enterPassword("123456");
        assertTrue(screenText(next(SuccessActivity.class)).contains("解约成功"));
        // An unsigned card stays on the server with state "history" instead of being removed.
        assertEquals("history", card(CCB).get("State"));
        // The unsigned card was the default one, which is then forgotten.
        assertEquals("0", UserSettings.getBankNum());
    }

    @Test
    public void unsignRefusals() {
        CampusNetBank page = openBankCards();
        unsign(page, 1);
        // The second row's card is refused before any password is asked.
        assertEquals("该银行卡不支持解约", toast());
        unsign(page, 0);
        enterPassword("111111");
        waitFor(() -> "密码错误".equals(toast()));
        // After the refusal and the wrong password, both cards are still bound.
        assertEquals("bound", card(CCB).get("State"));
        assertEquals("bound", card(ICBC).get("State"));
    }

    @Test
    public void bindsNewCard() {
        SignBankCard page = openSignBankCard();
        assertTrue(screenText(page).contains("张三"));
        click(page, R.id.sign_bank_card_bank);
        chooseItem("中国工商银行");
        typeDigits(page, "6222020000111122");
        // Sixteen digits typed one by one are grouped in fours: 6222020000111122 shows as "6222
        // 0200 0011 1122".
        assertEquals("6222 0200 0011 1122", ((TextView) page.findViewById(R.id.sign_bank_card_num)).getText().toString());
        // a dash of the phone keypad typed amid the digits is taken out where it was typed
        ((EditText) page.findViewById(R.id.sign_bank_card_num)).getText().insert(2, "-");
        assertEquals("6222 0200 0011 1122", ((TextView) page.findViewById(R.id.sign_bank_card_num)).getText().toString());
        click(page, R.id.sign_bank_card_next);
        enterPassword("123456");
        assertTrue(screenText(next(SuccessActivity.class)).contains("银行卡签约成功"));
        Map<String, String> card = card("6222020000111122");
        assertEquals("bound", card.get("State"));
        // The bank chosen from the dialog is stored as BankNum "102" on the new record.
        assertEquals("102", card.get("BankNum"));
    }

    @Test
    public void bindRefusalsAndHistoryCard() {
        SignBankCard page = openSignBankCard();
        typeDigits(page, "622202");
        click(page, R.id.sign_bank_card_next);
        // Six digits are refused for length before the password dialog opens.
        assertEquals("银行卡号长度不正确", toast());
        // A card bound before is offered again and bound with the pay password.
        click(page, R.id.sign_bank_card_quick);
        // The dialog lists earlier cards and is filled from a server reply, so the test waits
        // until the 7890 tail shows.
        waitFor(() -> screenText(ShadowDialog.getLatestDialog()).contains("7890"));
        chooseItem("中国农业银行");
        click(page, R.id.sign_bank_card_next);
        enterPassword("111111");
        waitFor(() -> "密码错误".equals(toast()));
        // After the wrong password, tapping next again opens the password dialog anew.
        click(page, R.id.sign_bank_card_next);
        enterPassword("123456");
        next(SuccessActivity.class);
        assertEquals("bound", card("6228481234567890").get("State"));
    }

    // ---- helpers ----

    /** Signs in and taps recharge on the campus card's detail page (WalletNavigator 2). */
    private BankTransfer openRecharge() {
        click(cardDetail(), R.id.card_detail_recharge);
        return next(BankTransfer.class);
    }

    private CampusNetBank openBankCards() {
        click(cardDetail(), R.id.card_detail_bank_card);
        CampusNetBank page = next(CampusNetBank.class);
        // The list fills from a server reply; its adapter always holds the add footer, so a count
        // above 1 means at least one card has arrived.
        waitFor(() -> ((ListView) page.findViewById(R.id.campus_net_bank_list)).getAdapter().getCount() > 1);
        // Draining the looper lays out the rows that unsign and the footer click read as children.
        idle();
        return page;
    }

    /** CampusNetBank's add footer opens SignBankCard. */
    private SignBankCard openSignBankCard() {
        CampusNetBank bank = openBankCards();
        ListView list = bank.findViewById(R.id.campus_net_bank_list);
        // The add footer is the adapter's last position.
        int footer = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getChildAt(footer), footer, footer);
        return next(SignBankCard.class);
    }

    private CardDetail cardDetail() {
        signIn("1001", "123456");
        // EPID "3" selects the campus card, whose detail page holds the recharge and bank-card
        // buttons.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardDetail.class).putExtra("EPID", "3");
        CardDetail page = Robolectric.buildActivity(CardDetail.class, intent).setup().get();
        // Main's tabs ask for permissions on their own; only what the test taps counts from here.
        idle();
        // Clearing started activities lets `next` find only what the test's own taps open.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return page;
    }

    /** Ticks the bound card with that tail number in BankTransfer's list. */
    private static void pickCard(BankTransfer page, String tail) {
        // Rows are bound after queued looper work, so it must run before the children are read.
        idle();
        ListView list = page.findViewById(R.id.bank_transfer_bank_list);
        // Only child views laid out on screen are searched, not every adapter position.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.bank_transfer_item_tail_num)).getText().toString().equals(tail)) {
                row.findViewById(R.id.bank_transfer_item_check).performClick();
                return;
            }
        }
        throw new AssertionError("no card " + tail + " in\n" + screenText(page));
    }

    private static void unsign(CampusNetBank page, int position) {
        ListView list = page.findViewById(R.id.campus_net_bank_list);
        // `position` is the index among visible child rows, which matches the adapter position
        // only while the list is not scrolled.
        list.getChildAt(position).findViewById(R.id.bank_card_list_item_unsigned).performClick();
    }

    /** Taps the row of the open ChooseDialog whose text contains that name. */
    private static void chooseItem(String name) {
        idle();
        // The first ListView in the latest dialog's view tree, found depth-first, is taken as the
        // choice list.
        ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when its joined TextView text contains the name, so a partial name is
            // enough.
            if (text(list.getChildAt(i)).contains(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    /** Types a card number digit by digit, as a keyboard does. */
    private static void typeDigits(SignBankCard page, String digits) {
        EditText input = page.findViewById(R.id.sign_bank_card_num);
        // Appending one character at a time raises a text change for each digit, the way the
        // page's formatter sees real typing.
        for (char c : digits.toCharArray()) input.append(String.valueOf(c));
    }

    private static View find(View view, Class<?> type, String text) {
        // A non-null text makes a match cast to TextView, so `type` must then be TextView or a
        // subclass of it; the first match in depth-first order wins.
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View view) {
        StringBuilder sb = new StringBuilder();
        // Each TextView adds its text and a newline, parents before children, which yields the
        // "name\ntail" layout matched above.
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(text(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    private static void idle() {
        // Runs every task now due on the main looper without advancing the clock.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Map<String, String> last(String kind) {
        java.util.List<Map<String, String>> records = server.records(kind);
        // Returns the newest record of that kind; an empty list throws IndexOutOfBoundsException.
        return records.get(records.size() - 1);
    }

    private Map<String, String> card(String number) {
        for (Map<String, String> c : server.records("bankcard"))
            if (c.get("BankCardNum").equals(number) && c.get("AccNum").equals("1001")) return c;
        throw new AssertionError("no card " + number);
    }
}
