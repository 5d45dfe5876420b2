/*
 * Hosts a WebView page that talks to the app in both directions. The page calls the app by loading
 * a com.lanmenix.h5call URL whose paramjson query holds a JSON object. Its action key picks what
 * handleAction does, such as scanning, picking an image, tinting the status bar, changing
 * brightness or closing. Results go back by loading "javascript:native.<method>(json)" with code
 * "1" for success or "2" for failure. Camera permission, the scanner, the picture dialog and the
 * page's own file chooser all report back through onActivityResult, onRequestPermissionsResult or
 * onNewIntent. These then either complete the pending filePathCallback or send the image to the
 * page.
 */
package com.lanmenix.scp50;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.callback.RefreshListener;
import app.callback.VolumeListener;
import app.api.ImageUtils;
import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.PictureTakeTypeDialog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Web extends BaseActivity implements VolumeListener, RefreshListener {
    /**
     * Window brightness read in onCreate, before anything changes it, so reBrightness can restore
     * it.
     */
    private float brightness;

    private WebView webView;

    /**
     * Pending file chooser request from the page. Every path that finishes it calls onReceiveValue
     * once and then clears the field, so a later chooser can be opened.
     */
    private ValueCallback<Uri[]> filePathCallback;

    private PictureTakeTypeDialog popup;

    private Uri cameraUri;

    private void sendImage(Intent img) {
        // The image arrives as a Uri in the "data" extra. A decode failure is sent to the page as
        // code "2" with an empty data value.
        Uri imgUri = img.<Uri>getParcelableExtra("data");
        Bitmap bitmap = ImageUtils.decodeSampledBitmap(this, imgUri);
        if (bitmap == null) {
            sendToWeb("2", "", this.getString(R.string.get_pic_failed), "sendImgInfo");
        } else {
            String picBase64 = Base64.encodeToString(ImageUtils.toJpegBytes(bitmap), Base64.DEFAULT);
            sendToWeb("1", picBase64, this.getString(R.string.get_pic_success), "sendImgInfo");
        }

    }

    private void sendScanResult(Intent data) {
        String code = data.getStringExtra("data");
        // Same message shape as sendToWeb with method sendScanInfo, carrying the scanned text as
        // data.
        String response = buildResponse("1", code, this.getString(R.string.scan_success));
        if (response != null) {
            String url = "javascript:native.sendScanInfo(" + response + ")";
            webView.loadUrl(url);
        }
    }

    private void handleJsCall(String url) {
        Uri uri = Uri.parse(url);
        String param = uri.getQueryParameter("paramjson");
        try {
            HashMap<String, String> map = parseJsonParams(param);
            handleAction(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds {"code":..,"msg":..,"data":..}; it returns null if JSON building fails, and callers
     * then send nothing.
     */
    private String buildResponse(String code, String data, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("msg", msg);
            json.put("data", data);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void openScanner() {
        Intent intent = new Intent(this, Scan.class);
        intent.putExtra("data", 6);
        // Request code 1 marks a scan result in onActivityResult and a scan permission in
        // onRequestPermissionsResult.
        this.startActivityForResult(intent, 1);
    }

    private HashMap<String, String> parseJsonParams(String jsonArgs) throws JSONException {
        JSONObject json = new JSONObject(jsonArgs);
        Iterator<String> it = json.keys();
        HashMap<String, String> map = new HashMap<>();

        while (it.hasNext()) {
            String key = it.next();
            // Values are read with getString, so every parameter reaches handleAction as a string.
            map.put(key, json.getString(key));
        }

        return map;
    }

    private boolean checkCameraPermission(int requestCode) {
        // Below API 23 permissions are granted at install time. From 23 on, a false return means
        // the request is pending, and the work continues in onRequestPermissionsResult with the
        // same requestCode.
        if (Build.VERSION.SDK_INT < 23)
            return true;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
            return false;
        }
        return true;
    }

    public void setStatusBarColors(String bg, String content) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // bg is hex without the '#', e.g. "1E88E5" becomes "#1E88E5".
            window.setStatusBarColor(Color.parseColor("#" + bg));

            if (Build.VERSION.SDK_INT >= 23) {
                View decor = window.getDecorView();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // content "1" asks for a light status bar (dark icons); any other value clears the
                // flags.
                decor.setSystemUiVisibility(content.equals("1") ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
            }
        }
    }

    private void sendToWeb(String code, String data, String msg, String method) {
        String response = buildResponse(code, data, msg);
        if (response != null) {
            // Example: method "sendImgInfo" with code "1" loads
            // javascript:native.sendImgInfo({"code":"1",...}).
            String url = "javascript:native." + method + "(" + response + ")";
            webView.loadUrl(url);
        }
    }

    private void sendVersionInfo() {
        sendToWeb("1", "5.1.231212", this.getString(R.string.get_version_success), "sendAppVersion");
    }

    private void handleAction(HashMap<String, String> params) {
        String action = params.get("action");
        // Calls with no action, or with an action not listed below, are ignored.
        if (action == null)
            return;
        switch (action) {
            case "openScan":
                if (checkCameraPermission(1))
                    openScanner();
                break;
            case "setNativeHeadColor":
                setStatusBarColors(params.get("colorBg"), params.get("colorText"));
                break;
            case "closeWin":
                // super.finish is used so the page closes the activity instead of going back in
                // history like the overridden finish.
                super.finish();
                break;
            case "getAppVersion":
                sendVersionInfo();
                break;
            case "openUploadImg":
                // With no file chooser pending, the chosen image reaches the page through
                // sendImage.
                popup.show();
                break;
            case "reBrightness":
                setScreenBrightness(this.brightness);
                break;
            case "upBrightness":
                setScreenBrightness(0.8f);
                break;
        }
    }

    private void setScreenBrightness(float brightness) {
        Window window = this.getWindow();
        // Besides setting brightness, this keeps the screen on while the window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = brightness;
        window.setAttributes(params);
    }

    @Override
    public void onRefresh() {
        if (filePathCallback != null) {
            // Answering null completes the page's chooser request as cancelled.
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    @Override
    public void finish() {
        // Back navigation walks the page history first; the activity closes only when there is
        // none.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.finish();
    }

    @Override
    public void onPictureSourceChosen(int type) {
        // Type 1 means camera. cameraUri is kept because onActivityResult reads the photo location
        // from it, not from the result intent. If permission is still pending, request code 2
        // resumes the capture after the grant.
        if (type == 1) {
            if (checkCameraPermission(2))
                cameraUri = ImageUtils.captureImageFromActivity(this);
        } else {
            ImageUtils.pickImageFromActivity(this);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        // Saved before any brightness action so reBrightness can return to it.
        brightness = getWindow().getAttributes().screenBrightness;

        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);

        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        Intent intent = getIntent();
        String startUrl = intent.getStringExtra("Url");

        final ApiHelper helper = new ApiHelper(this);
        helper.setTitle("");

        ApiHelper.log("url = " + startUrl);

        webView.loadUrl(startUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ApiHelper.log("loading = " + url);
                // calls from the page to the app use this scheme
                if (url.startsWith("com.lanmenix.h5call://?")) {
                    handleJsCall(url);
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title replaces the heading only when it isn't part of the start URL, so
                // titles that just echo the address aren't shown.
                if (startUrl == null)
                    return;
                if (!startUrl.contains(title)) {
                    helper.setTitle(title);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true promises a result. It is delivered from onActivityResult, or as
                // null from onRefresh, a denied permission or onDestroy.
                Web.this.filePathCallback = filePathCallback;
                popup.show();
                return true;
            }
        });

        popup = new PictureTakeTypeDialog(this, this);
        popup.setCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.filePathCallback != null) {
            // A chooser still open when the activity goes away is completed with null.
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Scan and image results can also arrive as new intents tagged with the action name.
        dispatchIntent(intent);
    }

    private void dispatchIntent(Intent data) {
        String action = data.getAction();
        if (action == null)
            return;
        switch (action) {
            case "openScan":
                sendScanResult(data);
                break;
            case "openUploadImg":
                sendImage(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed result also cancels a pending page chooser.
        if (resultCode != RESULT_OK) {
            if (this.filePathCallback != null) {
                this.filePathCallback.onReceiveValue(null);
                this.filePathCallback = null;
            }
            return;
        }
        if (requestCode == 1) {
            // Scan results are tagged so dispatchIntent sends them to sendScanInfo.
            data.setAction("openScan");
            dispatchIntent(data);
        } else {
            Uri uri = null;
            // The camera returns its image at the uri stored in cameraUri, while the gallery
            // returns it in the result data; other request codes leave uri null.
            if (requestCode == ImageUtils.CAMERA_REQUEST_CODE) {
                uri = cameraUri;
            } else if (requestCode == ImageUtils.CHOOSE_REQUEST_CODE) {
                Uri result = data.getData();
                if (result != null)
                    uri = result;
            }
            if (this.filePathCallback != null) {
                // A pending page chooser receives the image directly. Otherwise the uri goes to
                // the page as base64 through sendImage.
                this.filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                this.filePathCallback = null;
            } else {
                Intent intent = new Intent("openUploadImg");
                intent.putExtra("data", uri);
                dispatchIntent(intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String result = "2";
        String message;
        // On grant, the action that asked for permission runs now: code 1 scans, any other code
        // captures a photo.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                openScanner();
            } else {
                cameraUri = ImageUtils.captureImageFromActivity(this);
            }
            return;
        } else if (requestCode == 1) {
            message = this.getString(R.string.camera_permission);
            // On denial, the page gets code "2" on the same method a success would have used.
            sendToWeb(result, "", message, "sendScanInfo");
        } else {
            message = this.getString(R.string.camera_permission);
            sendToWeb(result, "", message, "sendImgInfo");
            // Also cancels any pending file chooser, since no image will come.
            onRefresh();
        }
    }

}
