/*
 * Runs the camera QR scanner and acts on what it reads. The surface callbacks, onResume and
 * onPause open and close the camera, with hasSurface deciding whether a surviving surface is
 * reused, and decoded results arrive in onScanResult. When started with request 6 or 112, the raw
 * text goes back to the caller. Otherwise parseQrCode checks and decodes the code into qrParts,
 * and dispatchScanResult runs a background task chosen by the event type at qrParts[1]. onTaskRun
 * sends the server requests, and onTaskSuccess opens ScanTransfer or ScanPay or shows a result,
 * registering with ResultNotifier so that update finishes this screen; failures restart the
 * preview.
 */
package com.lanmenix.scp50;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.api.ApiHelper;
import app.api.QrCodec;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.callback.PageListener;
import app.callback.ScanResultListener;
import app.data.UserSettings;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.PermissionAlertDialog;
import com.lanmenix.qr.BeepManager;
import com.lanmenix.qr.CameraManager;
import com.lanmenix.qr.CaptureHandler;
import com.lanmenix.qr.ViewfinderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class Scan extends BaseActivity implements SurfaceHolder.Callback, ScanResultListener, PageListener, Observer {
    private CameraManager camera;
    private CaptureHandler captureHandler;
    private BeepManager beepManager;
    private SurfaceHolder surfaceHolder;
    private ViewfinderView viewfinder;
    private ApiHelper uiHelper;
    /**
     * Comma-split fields of the decoded code, with index 1 the event type; read by onTaskRun and
     * sendQrEvent, and passed whole to ScanTransfer and ScanPay.
     */
    private String[] qrParts;
    /**
     * Read from the "data" extra; it is -1 when absent, which takes the decode path.
     */
    private int requestType;
    /**
     * True between surfaceCreated and surfaceDestroyed.
     */
    private boolean hasSurface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.scan);
        requestType = getIntent().getIntExtra("data", -1);
        uiHelper = new ApiHelper(this);
        uiHelper.setTitle(getString(R.string.scan));
        beepManager = new BeepManager(this);
        viewfinder = findViewById(R.id.viewfinder_view);
        SurfaceView preview = findViewById(R.id.preview_view);
        surfaceHolder = preview.getHolder();
        camera = new CameraManager(getApplication());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        beepManager.close();
        if (viewfinder != null) {
            viewfinder.close();
        }
        // Observers are cleared on the shared notifier, which ScanPay also registers on.
        ResultNotifier.getInstance().deleteObservers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (captureHandler != null) {
            // Decoding is stopped before the camera driver is closed below.
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        camera.closeDriver();
        // A live surface keeps the callback, so that its end while paused is heard.
        if (surfaceHolder != null && !hasSurface) {
            surfaceHolder.removeCallback(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera permission is ever requested, so the first result is the camera's.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera(surfaceHolder);
        } else {
            uiHelper.showToast("相机权限被禁用，请先开启相机权限");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is re-added on every resume, because onPause may have removed it.
        surfaceHolder.addCallback(this);
        // A surface that outlived the pause is not created again: the camera reopens on it here.
        if (hasSurface && checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            openCamera(surfaceHolder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        hasSurface = true;
        // A new surface is the first point where the camera can be opened; the permission is
        // checked before opening.
        requestCameraPermission();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onScanResult(Result rawResult) {
        beepManager.playBeepSoundAndVibrate();
        Intent data;
        ParsedResult result = ResultParser.parseResult(rawResult);
        String text = result.getDisplayResult().trim();
        // For 6 and 112, the trimmed text is returned unparsed and the screen closes.
        switch (requestType) {
            case 6:
                data = new Intent();
                data.putExtra("data", text);
                setResult(RESULT_OK, data);
                finish();
                break;
            case 112:
                data = new Intent();
                data.putExtra("data", text);
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                // Nothing is dispatched when parsing fails, because parseQrCode has already shown
                // the toast and restarted the preview.
                if (parseQrCode(text)) dispatchScanResult();
        }
    }

    @Override
    public void onTaskFailed(int taskId) {
        // Re-arms scanning so the user can try again after the error message.
        restartPreview();
        uiHelper.showResponseMessage();
    }

    @Override
    public void onTaskSuccess(int taskId) {
        uiHelper.hideProgressDialog();
        switch (taskId) {
            case 1:
                Intent intent = new Intent(this, ScanTransfer.class);
                // ScanTransfer gets every decoded field under "Msg"; registering first lets update
                // close this scanner when the transfer flow notifies.
                intent.putExtra("Msg", qrParts);
                ResultNotifier.getInstance().addObserver(this);
                startActivity(intent);
                break;
            case 4:
                ResultNotifier.getInstance().addObserver(this);
                uiHelper.showSuccess(getString(R.string.event_result),
                        getString(R.string.event_success));
                break;
            case 5:
                ResultNotifier.getInstance().addObserver(this);
                uiHelper.showSuccess(getString(R.string.open_door_result),
                        getString(R.string.open_request_sent));
                break;
            case 3:
                // Task 3 covers event types 2 and 3; ScanPay reads the device or order response
                // that onTaskRun stored.
                startScanPay();
        }
    }

    @Override
    public boolean onTaskRun(int taskId) {
        boolean status = false;
        String accNum = UserSettings.getAccNum();
        String msg;
        switch (taskId) {
            case 1:
                // The id at qrParts[4] is used for the photo request and as the key of the saved
                // photo; a failed photo request does not stop the wallet query.
                String transferID = qrParts[4];
                msg = RequestBuilder.accountStatusQuery(transferID);
                if (uiHelper.sendRequest("GetAccPhoto", msg)) {
                    UserSettings.setUserPhoto(transferID,
                            uiHelper.getResponseField("GetAccPhoto", "Photo"));
                }
                // EPID is read from a GetAccInfo response that this class never sends itself.
                String epId = uiHelper.getResponseField("GetAccInfo", "EPID");
                msg = RequestBuilder.accountProfileQuery(accNum, epId);
                status = uiHelper.sendRequest("GetQRTransferWallet", msg);
                break;
            case 3:
                msg = RequestBuilder.accountQuery(accNum);
                status = uiHelper.sendRequest("GetAccCardInfo", msg);
                if (status) {
                    ArrayList<HashMap<String, String>> cards = new ArrayList<>();
                    uiHelper.queryTables("GetAccCardInfo", cards);
                    // Only the account's first card is used for the lookup; ScanPay also starts on
                    // card 0.
                    String cardAccNum = cards.get(0).get("CardAccNum");
                    String requestName;
                    // Type 3 with qrParts[4] "0" becomes a device query that passes the value at
                    // index 8 before the device id at index 6; any other type 3 asks for the order
                    // at index 4. Type 2 passes the device id at index 6 before the business id at
                    // index 4. For example, type 3 with parts[4]="0", parts[8]="77" and
                    // parts[6]="D1" gives businessDeviceQuery(acc, "77", "D1", card).
                    if (qrParts[1].equals("3")) {
                        String orderID = qrParts[4];
                        if (orderID.equals("0")) {
                            orderID = "" + qrParts[8];
                            String deviceID = qrParts[6];
                            msg = RequestBuilder.businessDeviceQuery(accNum, orderID, deviceID, cardAccNum);
                            requestName = "GetDeviceInfo";
                        } else {
                            msg = RequestBuilder.orderQuery(accNum, orderID, cardAccNum);
                            requestName = "GetOrderByNum";
                        }
                    } else {
                        String businessID = qrParts[4];
                        String deviceID = qrParts[6];
                        msg = RequestBuilder.businessDeviceQuery(accNum, deviceID, businessID, cardAccNum);
                        requestName = "GetDeviceInfo";
                    }
                    status = uiHelper.sendRequest(requestName, msg);
                }
                break;
            case 4:
            case 5:
                // Types 4 and 5 share one path: fetch the card's QR record, then send the event
                // only if that fetch succeeded.
                String cardAccNum = uiHelper.getCardAccNum();
                msg = RequestBuilder.cardAccountQuery(accNum, cardAccNum);
                status = uiHelper.sendRequest("GetQRCode", msg);
                if (status) status = sendQrEvent();
                break;
        }
        return status;
    }

    private void openCamera(SurfaceHolder holder) {
        // Guards against a second open, since both onResume and the permission result can reach
        // this point.
        if (camera.isOpen()) return;
        try {
            camera.openDriver(holder);
            // Decoding runs through a capture handler bound to this camera, with UTF-8 as the text
            // encoding.
            captureHandler = new CaptureHandler("UTF-8", camera, this);
            viewfinder.setCameraManager(camera);
            restartPreview();
        } catch (Exception e) {
            PermissionAlertDialog dialog = new PermissionAlertDialog(this,
                    getString(R.string.open_camera_failed));
            dialog.show();
        }
    }

    private boolean sendQrEvent() {
        // The card number comes from the GetQRCode response stored by onTaskRun, so that request
        // must have succeeded first.
        String cardAccNum = uiHelper.getResponseField("GetQRCode", "CardNo");
        String eventId = qrParts[1];
        String timeSec = qrParts[4];
        String eventPara = qrParts[5];
        String requestID = qrParts[6];
        String message = RequestBuilder.qrCodeRequest(UserSettings.getAccNum(), eventId, cardAccNum,
                timeSec, eventPara, requestID);
        return uiHelper.sendRequest("QREvent", message);
    }

    // The code parameter holds "payload,checksum"; the payload decodes to comma separated fields
    private boolean parseQrCode(String text) {
        // The match is greedy, so everything up to the last "?code=" is dropped: "p?code=AB,17"
        // becomes "AB,17". Text without this marker, or with it at the very start, is kept whole.
        text = text.replaceAll(".+\\?code=", "");
        String[] v = text.split(",");
        // Exactly two comma parts are required. The second must parse as the checksum of the
        // first; a non-number throws, the exception is caught, and the shared failure path below
        // runs.
        if (v.length == 2) {
            byte[] codeBytes = v[0].getBytes();
            int codeLen = v[0].length();
            int checksum = QrCodec.checksum(codeBytes, codeLen);
            try {
                if (checksum == Integer.parseInt(v[1])) {
                    int clientID = uiHelper.getClientId();
                    // clientID is split into two keys, bits 8 to 23 and the low 8 bits; for
                    // example, 0x012345 gives 0x0123 and 0x45.
                    text = QrCodec.decode((clientID >> 8) & 0xFFFF, clientID & 0xFF, v[0]);
                    // A null decode is reported the same way as an expired code.
                    if (text == null) {
                        uiHelper.showToast(getString(R.string.expire_qr_code));
                        restartPreview();
                        return false;
                    }
                    ApiHelper.log("二维码 = " + text);
                    qrParts = text.split(",");
                    // Codes with fewer fields than their event type needs are rejected here, so
                    // the index reads in this class and in ScanPay stay in range.
                    if (qrParts.length < requiredFieldCount(qrParts)) {
                        uiHelper.showToast(getString(R.string.expire_qr_code));
                        restartPreview();
                        return false;
                    }
                    return true;
                }
            } catch (Exception ignore) {
            }
        }
        uiHelper.showToast(getString(R.string.expire_qr_code));
        restartPreview();
        return false;
    }

    // Number of fields read from the decoded code for its event type, here and in ScanPay
    private static int requiredFieldCount(String[] parts) {
        // With fewer than five fields there is no index 4, so five is demanded and the caller's
        // check fails. A non-numeric type throws below, and parseQrCode catches it.
        if (parts.length < 5) return 5;
        switch (Integer.parseInt(parts[1])) {
            // Type 2 needs 9, because ScanPay's deduction reads index 8. Type 3 with parts[4] "0"
            // needs 12, because offline pay reads index 11, and any other type 3 needs 6. Types 4
            // and 5 need 7, because sendQrEvent reads index 6.
            case 2:
            case 3:
                if (parts[1].equals("2")) return 9;
                if (parts[4].equals("0")) return 12;
                return parts[1].equals("3") ? 6 : 9;
            case 4:
            case 5:
                return 7;
            default:
                return 5;
        }
    }

    private void dispatchScanResult() {
        // The event type picks the task id: 1 for transfers, 3 for both pay types, and 4 or 5
        // unchanged. These ids are the cases of onTaskRun and onTaskSuccess.
        int type = Integer.parseInt(qrParts[1]);
        uiHelper.showProgressDialog();
        switch (type) {
            case 1:
                uiHelper.runTaskWithAction(this, 1);
                break;
            case 2:
            case 3:
                uiHelper.runTaskWithAction(this, 3);
                break;
            case 4:
            case 5:
                uiHelper.runTaskWithAction(this, type);
                break;
        }
    }

    private void startScanPay() {
        Intent scanPayIntent = new Intent(this, ScanPay.class);
        scanPayIntent.putExtra("CategoryID", qrParts);
        // Registered before the pay screen opens, so a notification from the payment flow finishes
        // this scanner.
        ResultNotifier.getInstance().addObserver(this);
        startActivity(scanPayIntent);
    }

    public void restartPreview() {
        uiHelper.hideProgressDialog();
        if (captureHandler != null) {
            // Waits one second before scanning again; with no handler (camera not open), nothing
            // is scheduled.
            captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 1000L);
        }
    }

    private void requestCameraPermission() {
        // Runtime permissions exist only from Android M; earlier versions grant at install, so the
        // camera opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                openCamera(surfaceHolder);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            }
        } else {
            openCamera(surfaceHolder);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any notification from ResultNotifier closes the scanner.
        finish();
    }
}
