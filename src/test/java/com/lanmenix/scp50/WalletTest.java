/*
 * Drives the card home and wallet screens through Robolectric, signed in as 1001, and checks each
 * user action twice: on screen and in the records of the test server it runs against. Most tests
 * start from home(), which opens the card home tab and waits for its data to load, then reach a
 * screen through next() or nextController(). The pay code tests decode the QR bitmap's pixels with
 * zxing and QrCodec, and match the AuthNum against the server's latest authcode record.
 */
package com.lanmenix.scp50;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import app.api.QrCodec;
import com.lanmenix.easytong.xibeishida.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Card home and wallet (JOBS.md 10-15; 16's pay page is in WebTabTest), signed in as 1001 against the stand-in. The pay code is
 * read back from the bitmap's pixels.
 */
public class WalletTest extends AppTestBase {

    @Test
    public void cardHomeShowsDefaultCardAndNoticesAndForcesLogout() {
        ActivityController<Main> controller = home();
        Main main = controller.get();
        // The default card (EPID 3) is drawn from the stand-in's picture, colour 2E7D32.
        Bitmap card = bitmap(main.findViewById(R.id.main_card_area_card));
        assertEquals(0xFF2E7D32, card.getPixel(card.getWidth() / 2, card.getHeight() / 2));
        RecyclerView list = main.findViewById(R.id.campus_card_recycler_view);
        // Scrolls to the last item so the RecyclerView binds the final notice cell; screenText
        // only sees cells that have a view.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        see(main, "体育场馆开放时间");
        String text = screenText(main);
        // The title and its date are consecutive lines of screenText, so this checks that they
        // appear in the same cell, in that order.
        assertTrue(text, text.contains("寒假校历与报名表\n2026-12-14"));
        assertTrue(text, !text.contains("系统上线"));

        // Back to the app after a password change elsewhere: resuming, the card home asks SetLogoutFlag.
        server.forceLogout("1001");
        // Pausing and then resuming runs Main's resume path, which is where the forced logout is
        // noticed.
        controller.pause().resume();
        next(Login.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void balanceShowsTheWallets() {
        Main main = home().get();
        click(main, R.id.main_card_area_balance);
        Balance balance = next(Balance.class);
        see(balance, "补助钱包");
        String text = screenText(balance);
        // The main wallet's expected amount is read from the server rather than written in,
        // because it is whatever that record holds.
        assertTrue(text, text.contains("校园卡\n主钱包\n" + server.balance("100101", "1")));
        assertTrue(text, text.contains("补助钱包\n300.00"));
    }

    @Test
    public void transferMovesTheAmount() {
        WalletTransfer transfer = transferScreen();
        // No other wallet of 校园卡 takes money from 主钱包, so the navigator pairs 补助钱包 (out) with 主钱包 (in).
        assertEquals("补助钱包", ((TextView) transfer.findViewById(R.id.wallet_opt_wallet)).getText().toString());
        assertEquals("主钱包", ((TextView) transfer.findViewById(R.id.wallet_transfer_in_wallet)).getText().toString());
        type(transfer, R.id.wallet_opt_money, "50");
        click(transfer, R.id.wallet_transfer_next);
        enterPassword("123456");
        SuccessActivity success = next(SuccessActivity.class);
        assertTrue(screenText(success).contains("转账成功"));
        // 300.00 - 50 leaves 250.00 in wallet 2, and 424.80 + 50 gives 474.80 in wallet 1.
        assertEquals("250.00", server.balance("100101", "2"));
        assertEquals("474.80", server.balance("100101", "1"));
        assertTrue(transfer.isFinishing());
    }

    @Test
    public void transferRefusedForWrongPasswordTooMuchOrNoInWallet() {
        WalletTransfer transfer = transferScreen();
        type(transfer, R.id.wallet_opt_money, "50");
        click(transfer, R.id.wallet_transfer_next);
        enterPassword("111111");
        // The toast comes after the server answers, so the test polls for it instead of reading it
        // at once.
        waitFor(() -> "密码错误".equals(toast()));
        // 300.01 is one cent over the 300.00 in 补助钱包, so the password is correct here and the
        // server refuses the amount.
        type(transfer, R.id.wallet_opt_money, "300.01");
        click(transfer, R.id.wallet_transfer_next);
        enterPassword("123456");
        waitFor(() -> "余额不足".equals(toast()));

        // Paying out of 主钱包 (picked in WalletChoose) leaves no wallet to pay into.
        click(transfer, R.id.wallet_opt_change);
        // Robolectric records started activities but does not run them, so the chooser is built by
        // hand from the same intent, and its result is fed back to WalletTransfer.
        ShadowActivity.IntentForResult choose = shadowOf(transfer).getNextStartedActivityForResult();
        WalletChoose chooser = Robolectric.buildActivity(WalletChoose.class, choose.intent).setup().get();
        ListView rows = chooser.findViewById(R.id.wallet_choose_list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(transfer).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        waitFor(() -> "没有可转入的钱包".equals(toast()));
        assertEquals("主钱包", ((TextView) transfer.findViewById(R.id.wallet_opt_wallet)).getText().toString());
        click(transfer, R.id.wallet_transfer_next);
        // No wait here: the refusal is shown synchronously on the click, before any request is
        // made.
        assertEquals("请选择转入钱包", toast());
        // Unchanged balances (300.00 and 424.80) show that none of the three attempts moved money.
        assertEquals("300.00", server.balance("100101", "2"));
        assertEquals("424.80", server.balance("100101", "1"));
        assertTrue(!transfer.isFinishing());
    }

    @Test
    public void reportLostThenFound() {
        Main main = home().get();
        reportLost(main, "挂失", "挂失成功");
        // CardStatusNum goes to "2" after 挂失 and back to "1" after 解挂, read from the server's card
        // record.
        assertEquals("2", card("100101").get("CardStatusNum"));
        reportLost(main, "解挂", "解挂成功");
        assertEquals("1", card("100101").get("CardStatusNum"));
    }

    @Test
    public void pickUpNotice() {
        Main main = home().get();
        clickCell(main, "拾卡招领");
        PickCard pick = next(PickCard.class);
        see(pick, "刘老师");
        String text = screenText(pick);
        assertTrue(text, text.contains("校园副卡") && text.contains("2021001")
                && text.contains("请到行政楼一楼一卡通服务中心领取"));
    }

    @Test
    public void payCodeRefreshesAndATerminalChargeReachesPaySuccess() throws Exception {
        ActivityController<VirtualCard> shown = payCodeScreen();
        VirtualCard card = shown.get();
        ImageView qr = card.findViewById(R.id.virtual_card_qr);
        String[] code = payCode(bitmap(qr));
        // Positions in the decrypted comma-separated payload: 5 is the account, 6 the name, 7 the
        // PersonID, 8 the AuthNum and 9 the card account.
        assertEquals("30000101", code[5]);
        assertEquals("张三", code[6]);
        assertEquals("2021001", code[7]);
        assertEquals("100101", code[9]);
        assertEquals(lastAuthNum(), code[8]);

        click(card, R.id.virtual_card_qr);
        PopupWindow big = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(big.isShowing());
        // QRTime is 30 s: the next code comes with a new AuthNum, in the enlarged code too.
        Bitmap first = bitmap(qr);
        // Moves the main looper's clock forward 30 s so the refresh timer fires without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Compares references: a refresh sets a new Bitmap object, so != means a new code was
        // drawn.
        waitFor(() -> bitmap(qr) != first);
        String[] next = payCode(bitmap(qr));
        assertNotEquals(code[8], next[8]);
        assertEquals(lastAuthNum(), next[8]);
        // assertSame proves that the enlarged popup shows the very same bitmap instance as the
        // small view.
        assertSame(bitmap(qr), bitmap(big.getContentView().findViewById(R.id.big_qr_code_image)));

        // The terminal charge answers "2" when accepted; 424.80 - 12.50 leaves the 412.30 checked
        // below.
        assertEquals("2", server.terminalCharge(next[8], "12.50"));
        PaySuccess paid = next(PaySuccess.class);
        assertTrue(screenText(paid), screenText(paid).contains("支付成功\n应付金额\n12.50"));
        assertEquals("412.30", server.balance("100101", "1"));
        click(paid, R.id.title_back);
        assertTrue(card.isFinishing() && paid.isFinishing());
        shown.destroy();
    }

    @Test
    public void payCodeChargeRefusedShowsFailed() {
        ActivityController<VirtualCard> shown = payCodeScreen();
        // 424.81 is one cent more than the 424.80 balance, so the server answers "3", shows
        // FailedActivity and leaves the balance untouched.
        assertEquals("3", server.terminalCharge(lastAuthNum(), "424.81"));
        FailedActivity failed = next(FailedActivity.class);
        assertTrue(screenText(failed).contains("支付失败"));
        assertEquals("424.80", server.balance("100101", "1"));
        click(failed, R.id.failed_back);
        assertTrue(shown.get().isFinishing() && failed.isFinishing());
        shown.destroy();
    }

    // ---- helpers ----

    /** Signs in as 1001 and taps the card home tab; the controller lets a test pause and resume Main. */
    private ActivityController<Main> home() {
        ActivityController<Main> controller = signInController("1001", "123456");
        Main main = controller.get();
        tab(main, 3);
        // The notices and the card picture load asynchronously; pixel checks need a real
        // 120-pixel-wide bitmap, and bitmap() returns null until one is set.
        waitFor(() -> screenText(main).contains("校园卡通知") && bitmap(main.findViewById(R.id.main_card_area_card)) != null
                && bitmap(main.findViewById(R.id.main_card_area_card)).getWidth() == 120);
        return controller;
    }

    /** Waits until the screen shows that text (prints the screen when it does not). */
    private static void see(android.app.Activity activity, String text) {
        try {
            waitFor(() -> screenText(activity).contains(text));
        } catch (AssertionError e) {
            // Rethrows with the current screen text as the message and keeps the original failure
            // as the cause.
            throw new AssertionError(screenText(activity), e);
        }
    }

    private static void tab(Main main, int index) {
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(index).select();
        // Runs the pending main-looper work so that the selected page is created before the queue
        // is drained.
        shadowOf(Looper.getMainLooper()).idle();
        // The pages' permission requests (camera, location) go to the system's dialog.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    /** The pay code, opened from the card's detail as a user does. */
    private ActivityController<VirtualCard> payCodeScreen() {
        Main main = home().get();
        click(main, R.id.main_card_area_more);
        CardDetail detail = next(CardDetail.class);
        click(detail, R.id.card_detail_qr);
        return nextController(VirtualCard.class);   // its timers stop when it is destroyed
    }

    private WalletTransfer transferScreen() {
        Main main = home().get();
        click(main, R.id.main_card_area_more);
        CardDetail detail = next(CardDetail.class);
        click(detail, R.id.card_detail_transfer);
        return next(WalletTransfer.class);
    }

    /** Opens ReportLost from the card home, taps the first card's button and enters the pay password. */
    private void reportLost(Main main, String button, String done) {
        clickCell(main, "挂失");
        ReportLost lost = next(ReportLost.class);
        ListView list = lost.findViewById(R.id.report_lost_list);
        // The account has two cards; waiting for both rows makes sure the first row is bound
        // before its button is read.
        waitFor(() -> list.getChildCount() == 2);
        Button first = list.getChildAt(0).findViewById(R.id.report_lost_item_btn);
        // The button's label depends on the card's state, so checking it first confirms the test
        // acts on the expected state.
        assertEquals(button, first.getText().toString());
        first.performClick();
        enterPassword("123456");
        SuccessActivity success = next(SuccessActivity.class);
        assertTrue(screenText(success).contains(done));
        click(success, R.id.success_back);
        assertTrue(lost.isFinishing() && success.isFinishing());
    }

    /** Taps a cell of the card home's list by its label. */
    private static void clickCell(Main main, String label) {
        RecyclerView list = main.findViewById(R.id.campus_card_recycler_view);
        // Only cells currently laid out are searched; a label scrolled out of view ends in the
        // AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            for (View v : views(cell, TextView.class)) {
                if (label.equals(((TextView) v).getText().toString())) {
                    cell.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no cell " + label);
    }

    private static Bitmap bitmap(ImageView image) {
        // Any drawable that is not a BitmapDrawable, including none, gives null; callers treat
        // this as not loaded yet.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** Reads a pay code as Scan does: payload,checksum; decoded with the ClientID 4660 key. */
    private static String[] payCode(Bitmap qr) throws Exception {
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        // Copies the pixels row by row with stride w into ARGB ints, the form RGBLuminanceSource
        // takes.
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        // a bitmap of the code alone: read as such, since zxing's finder misses a few perfectly drawn codes
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        String[] v = text.split(",");
        // The text before the comma is the encrypted payload and the text after it is its
        // checksum; the checksum is computed over the payload's bytes and compared as an int.
        assertEquals(QrCodec.checksum(v[0].getBytes(), v[0].length()), Integer.parseInt(v[1]));
        // 4660 is 0x1234, so the two key parts passed are 0x12 = 18 and 0x34 = 52.
        return QrCodec.decode((4660 >> 8) & 0xFFFF, 4660 & 0xFF, v[0]).split(",");
    }

    private String lastAuthNum() {
        List<Map<String, String>> codes = server.records("authcode");
        // Takes the last entry of the authcode list; the tests compare it with the code currently
        // shown.
        return codes.get(codes.size() - 1).get("AuthNum");
    }

    private Map<String, String> card(String cardAccNum) {
        // Linear search by CardAccNum; returns null when no card matches.
        for (Map<String, String> c : server.records("card")) if (c.get("CardAccNum").equals(cardAccNum)) return c;
        return null;
    }
}
