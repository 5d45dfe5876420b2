package com.lanmenix.scp50;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.qr.OpenCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;

import app.api.QrCodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 30-32: Scan reads codes through the camera (frames fed by Robolectric's camera shadow, each
 * carrying a QR code rendered with zxing) and pays, transfers, signs in at an event or hands the
 * text back to the web page that asked.
 */
public class ScanTest extends AppTestBase {

    /** The school's ClientID of the data file: the key of its codes. */
    private static final int CLIENT_ID = 4660;

    @Test
    public void paysEachKindOfPayCode() {
        Main main = signIn("1001", "123456");
        // typed amount: device at 4, business at 6; more than the balance, a wrong password, then paid
        ScanPay pay = scanTo(main, "1,2,0,0,D1101,0,11,0,1", ScanPay.class);
        assertTrue(screenText(pay).contains("第一食堂"));
        type(pay, R.id.wallet_opt_money, "500");
        click(pay, R.id.scan_pay_next);
        assertEquals(pay.getString(R.string.wallet_balance_insufficient), toast());
        type(pay, R.id.wallet_opt_money, "12.5");
        click(pay, R.id.scan_pay_next);
        enterPassword("111111");
        waitFor(() -> "密码错误".equals(toast()));
        assertEquals("424.80", server.balance("100101", "1"));
        click(pay, R.id.scan_pay_next);
        enterPassword("123456");
        assertTrue(screenText(next(PaySuccess.class)).contains("12.50"));
        assertEquals("412.30", server.balance("100101", "1"));

        // order a campus terminal opened: OrderNum at 4, amount in cents at 5
        String order = server.openTerminalOrder("12", "D1201", "8.00");
        pay = scanTo(main, "1,3,0,0," + order + ",800", ScanPay.class);
        assertTrue(screenText(pay).contains("第二食堂"));
        click(pay, R.id.scan_pay_next);
        enterPassword("123456");
        assertTrue(screenText(next(PaySuccess.class)).contains("8.00"));
        assertEquals("404.30", server.balance("100101", "1"));

        // offline code: cents 5, device 6, business 8, terminal serial 10, wallet 11
        pay = scanTo(main, "1,3,0,0,0,350,D1301,0,13,0,77,1", ScanPay.class);
        assertTrue(screenText(pay).contains("校园超市"));
        // the device is asked about each card chosen: the secondary card has no wallet to pay from
        click(pay, R.id.wallet_opt_change);
        pick(1);
        waitFor(() -> "该卡没有可消费的钱包".equals(toast()));
        click(pay, R.id.wallet_opt_change);
        pick(0);
        settle();
        click(pay, R.id.scan_pay_next);
        enterPassword("123456");
        assertTrue(screenText(next(PaySuccess.class)).contains("3.50"));
        assertEquals("400.80", server.balance("100101", "1"));
    }

    /** A pause that leaves the preview surface alive (a window over the scanner) does not end the scanning. */
    @Test
    public void scansAgainAfterAPause() {
        signIn("1001", "123456");
        grantCamera();
        ActivityController<Scan> scan = Robolectric.buildActivity(Scan.class).setup();
        startScan(scan.get());
        scan.pause().resume();
        show(scan.get(), () -> code(CLIENT_ID, "1,4,0,0,E0101,1,9"));
        assertTrue(screenText(next(SuccessActivity.class)).contains(scan.get().getString(R.string.event_success)));
    }

    @Test
    public void transfersToTheScannedAccount() {
        Main main = signIn("1001", "123456");
        // 王五's pay code as VirtualCard lays it out: AccNum at 4, name 6, PersonID 7, CardAccNum 9
        ScanTransfer transfer = scanTo(main,
                "1,1,52,18,1003,30000301,王五,2021003,1,100301," + System.currentTimeMillis() / 1000 + ",3", ScanTransfer.class);
        assertTrue(screenText(transfer).contains("王五"));
        type(transfer, R.id.wallet_opt_money, "20");
        click(transfer, R.id.scan_transfer_next);
        enterPassword("123456");
        assertTrue(screenText(next(SuccessActivity.class)).contains(transfer.getString(R.string.transfer_success)));
        assertEquals("404.80", server.balance("100101", "1"));
        assertEquals("140.00", server.balance("100301", "1"));
    }

    @Test
    public void eventAndDoorCodes() {
        Main main = signIn("1001", "123456");
        // event device at 4
        Activity done = scanTo(main, "1,4,0,0,E0101,1,9", SuccessActivity.class);
        assertTrue(screenText(done).contains(done.getString(R.string.event_success)));
        assertTrue(server.records("opt").stream().anyMatch(r -> "扫码签到".equals(r.get("TypeName"))
                && "图书馆讲座签到机".equals(r.get("OptPlace"))));
        // a door of another account is refused with the server's message
        Scan scan = openScan(main);
        show(scan, () -> code(CLIENT_ID, "1,5,0,0,DR03,1,9"));
        waitFor(() -> "没有该门的门禁权限".equals(toast()));
    }

    @Test
    public void refusesExpiredAndForeignCodes() {
        Main main = signIn("1001", "123456");
        Scan scan = openScan(main);
        // another school's code does not decode with this ClientID
        show(scan, () -> code(0x5678, "1,4,0,0,E0101,1,9"));
        waitFor(() -> scan.getString(R.string.expire_qr_code).equals(toast()));
        // a code made more than a minute ago has expired (the scanner takes frames again a second after a refusal)
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> {
            show(scan, () -> aged(code(CLIENT_ID, "1,4,0,0,E0101,1,9"), 90));   // the camera keeps sending frames until the scanner takes one again
            return scan.getString(R.string.expire_qr_code).equals(toast());
        });
        assertTrue(server.records("opt").stream().noneMatch(r -> "扫码签到".equals(r.get("TypeName"))));
    }

    @Test
    public void handsTheTextBackToTheWebPage() {
        grantCamera();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Web.class).putExtra("Url", server.baseUrl() + "/h5?Type=2");
        Web web = Robolectric.buildActivity(Web.class, start).setup().get();
        WebView page = web.findViewById(R.id.web_view);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "com.lanmenix.h5call://?paramjson=" + android.net.Uri.encode("{\"action\":\"openScan\"}"));
        ShadowActivity.IntentForResult asked = shadowOf(web).getNextStartedActivityForResult();
        Scan scan = startScan(Robolectric.buildActivity(Scan.class, asked.intent).setup().get());
        show(scan, () -> "ROOM-305");
        waitFor(scan::isFinishing);
        Intent result = shadowOf(scan).getResultIntent();
        shadowOf(web).receiveResult(asked.intent, shadowOf(scan).getResultCode(), result);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:native.sendScanInfo("));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("ROOM-305"));
    }

    // ---- helpers ----

    private static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Taps the campus card tab's scan button and brings up the scanner with its camera open. */
    private static Scan openScan(Main main) {
        grantCamera();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(3).select();
        waitFor(() -> main.findViewById(R.id.campus_card_scan) != null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the home page's permission request, granted
        click(main, R.id.campus_card_scan);
        return startScan(next(Scan.class));
    }

    /** The device creates the preview surface: Scan opens the camera and waits for frames. */
    private static Scan startScan(Scan scan) {
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(holder);
        return scan;
    }

    /** Opens the scanner and shows it the school's code of those fields, made then: a code is valid for a minute. */
    private static <T extends Activity> T scanTo(Main main, String fields, Class<T> screen) {
        Scan scan = openScan(main);
        show(scan, () -> code(CLIENT_ID, fields));
        return next(screen);
    }

    /**
     * Holds a QR code of that text before the camera: one preview frame (640x480 NV21). zxing can't
     * read back a few perfectly drawn codes; such a code is made again a second later.
     */
    private static void show(Scan scan, Supplier<String> text) {
        byte[] frame;
        while ((frame = frame(text.get(), 640, 480)) == null) {
            long second = System.currentTimeMillis() / 1000;
            waitFor(() -> System.currentTimeMillis() / 1000 > second);
        }
        Object manager = ReflectionHelpers.getField(scan, "camera");
        Camera camera = ((OpenCamera) ReflectionHelpers.getField(manager, "camera")).getCamera();
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static byte[] frame(String text, int width, int height) {
        byte[] yuv = new byte[width * height * 3 / 2];
        Arrays.fill(yuv, (byte) 255);
        Arrays.fill(yuv, width * height, yuv.length, (byte) 128);
        try {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            int left = (width - 400) / 2, top = (height - 400) / 2;
            for (int y = 0; y < 400; y++)
                for (int x = 0; x < 400; x++)
                    if (qr.get(x, y)) yuv[(top + y) * width + left + x] = 0;
            BinaryBitmap read = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false)));
            return text.equals(new MultiFormatReader().decode(read).getText()) ? yuv : null;
        } catch (NotFoundException e) {
            return null;
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A code as the school's terminals and VirtualCard make it: encoded text, a comma, its checksum. */
    private static String code(int clientId, String text) {
        String encoded = QrCodec.encode((clientId >> 8) & 0xFFFF, clientId & 0xFF, text);
        return encoded + "," + QrCodec.checksum(encoded.getBytes(StandardCharsets.US_ASCII), encoded.length());
    }

    /**
     * The same code as made that many seconds ago: the codec XORs a key stream over the 4-byte time
     * it puts first, so XORing the encoded time bytes with (now ^ then) turns it into then.
     */
    private static String aged(String code, int seconds) {
        long now = System.currentTimeMillis() / 1000, change = now ^ (now - seconds);
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < 4; i++)
            encoded.append(String.format("%02X", Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16) ^ (int) (change >> (24 - 8 * i)) & 0xFF));
        encoded.append(code, 8, code.indexOf(','));
        return encoded + "," + QrCodec.checksum(encoded.toString().getBytes(StandardCharsets.US_ASCII), encoded.length());
    }

}
