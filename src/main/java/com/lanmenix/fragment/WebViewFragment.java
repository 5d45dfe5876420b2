/*
 * Hosts the app's main web page in a WebView and bridges it to native features. onCreateView
 * builds the home URL from an encrypted person ID and the user role, then installs a WebViewClient
 * that routes links and a WebChromeClient that handles geolocation, media permissions, fullscreen
 * video and file choosing. Pending work is kept in fields across asynchronous steps:
 * filePathCallback and cameraImageUri span the picture-source dialog, permission prompts and
 * onActivityResult, and pendingPhotoData spans a storage permission prompt. Each resume runs task
 * 1, a logout-flag request; unless that forces logout, it chains task 2, an account query that can
 * show a birthday dialog once per day.
 */
package com.lanmenix.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.api.ApiHelper;
import app.api.CryptoUtil;
import app.api.ImageUtils;
import app.api.LocationHelper;
import app.api.RequestBuilder;
import app.callback.ActivityCallback;
import app.callback.PageListener;
import app.callback.RefreshListener;
import app.callback.VolumeListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.BirthdayDialogFragment;
import com.lanmenix.popwindow.PictureTakeTypeDialog;
import com.lanmenix.scp50.Browser;
import com.lanmenix.scp50.Login;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends Fragment implements VolumeListener, RefreshListener, PageListener, ActivityCallback
{
    private WebView webView;
    private Activity activity;
    private Context appContext;
    private String homeUrl;
    /**
     * Startup permissions. Each request sends the whole array, with request code 1000 when the
     * missing entry is CAMERA and 100 otherwise.
     */
    private String[] requiredPermissions= new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.CAMERA};
    /**
     * Notified when the page navigates to the exit page twice within 2500 ms.
     */
    private UpdateCallback exitCallback;
    /**
     * Non-null only while a page's fullscreen view is shown; enterFullscreen and exitFullscreen
     * test it to decide whether to act.
     */
    private View customView;
    private FrameLayout fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Shared match-parent params, used both for the custom view inside the overlay and for the
     * overlay inside the decor view.
     */
    protected static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Target the camera writes to; onActivityResult hands it to filePathCallback for any request
     * code other than the gallery one.
     */
    private Uri cameraImageUri;
    /**
     * Pending file-chooser answer from the page. Each path that answers it also sets it to null,
     * so it is answered once.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Time in milliseconds of the last navigation to the exit page. Zero means the next visit
     * cannot count as the second of a pair.
     */
    private long lastUrlTime = 0;
    private ApiHelper uiHelper;
    private LocationHelper locationHelper;
    /**
     * Photo JSON kept across the storage permission prompt so that request code 99 can retry the
     * save.
     */
    private String pendingPhotoData;
    public WebViewFragment(UpdateCallback exitCallback){
        this.exitCallback = exitCallback;
    }
    /**
     * Reads the "paramjson" query parameter of a custom-scheme URL, flattens it and dispatches it.
     * For example, paramjson={"action":"openScan"} starts the scanner. Malformed JSON is printed
     * and otherwise ignored.
     */
    private void handleH5Call(String url){
        Uri uri = Uri.parse(url);
        String paramJson = uri.getQueryParameter("paramjson");
        try {
            HashMap<String, String> paramMap = this.parseParams(paramJson);
            this.handleAction(paramMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Copies every top-level key into a string map using getString. Keys come from the object
     * itself, so none is missing or duplicated.
     */
    private HashMap<String, String> parseParams(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        Iterator<String> keys = jsonObject.keys();
        HashMap<String, String> paramMap = new HashMap<>();
        String key = null;
        while (keys.hasNext()){
            key = keys.next();
            paramMap.put(key, jsonObject.getString(key));
        }
        return paramMap;
    }
    /**
     * Unknown or absent actions do nothing. openNewWin passes the URL and showHead values through
     * as string extras, which may be null.
     */
    private void handleAction(HashMap<String, String> paramHashMap){
        String action = paramHashMap.get("action");
        if("openNewWin".equals(action)){
            Intent intent = new Intent(this.getContext(), Browser.class);
            intent.putExtra("URL", paramHashMap.get("URL"));
            intent.putExtra("showHead", paramHashMap.get("showHead"));
            this.startActivity(intent);
        }else if("openScan".equals(action)){
            ApiHelper.startScanActivity(this.activity);
        }else if("openLocation".equals(action)){
            // Request code 2. If the permission is already granted, location starts now; otherwise
            // onRequestPermissionsResult starts it after a grant.
            if(this.requestPermissionIfNeeded(Manifest.permission.ACCESS_COARSE_LOCATION, 2)) {
                this.locationHelper.startLocation();
            }
        }
    }
    private void logout(){
        Intent intent = new Intent(appContext, Login.class);
        // The login flag is cleared before Login starts, so the new screen sees the user as logged
        // out.
        UserSettings.setLoginStatus(false);
        this.startActivity(intent);
        if(this.getActivity() != null) this.getActivity().finish();
        ApiHelper.log("修改密码成功并退出");
    }
    private void requestStartupPermissions() {
        // One request for the whole array is issued for each permission that is still missing.
        for (String requiredPermission : this.requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this.getActivity(), requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                // 请求所有权限
                if(requiredPermission.equals(Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this.getActivity(), this.requiredPermissions, 1000);
                }else ActivityCompat.requestPermissions(this.getActivity(), this.requiredPermissions,100);
            }
        }
    }
    /**
     * Returns true when the caller may act now. It returns false when there is no context, or when
     * a prompt was started and the follow-up will arrive in onRequestPermissionsResult under
     * requestCode. Below API 23, permissions are granted at install time, so it returns true.
     */
    private boolean requestPermissionIfNeeded(String permission, int requestCode) {
        if(this.getContext() == null) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (ContextCompat.checkSelfPermission(this.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }

    // 门户的页面（http与https）都在首页地址的主机上
    private boolean isPortalPage(String pageUrl) {
        // Only hosts are compared, case-insensitively; scheme and port are ignored. Returns false
        // for a null page URL or when the home URL was never built.
        if (pageUrl == null || this.homeUrl == null) return false;
        String host = Uri.parse(this.homeUrl).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost());
    }

    /**
     * Drops disk cache, back history, form data and stored SSL choices, so the first load starts
     * from scratch.
     */
    private void clearWebCache(){
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearSslPreferences();
    }
    /**
     * Black overlay for fullscreen video. It consumes every touch, so none reaches the WebView
     * underneath.
     */
    static class FullscreenContainer extends FrameLayout{
        public FullscreenContainer(Context context){
            super(context);
            this.setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }
        @Override
        public boolean onTouchEvent(MotionEvent event){
            return true;
        }
    }
    /**
     * Exposed to page scripts as "androidFunction". JavascriptInterface methods run on a WebView
     * background thread, not the UI thread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void savePhoto(String data) {
            pendingPhotoData = data;
            // From Android Q on, inserting into MediaStore needs no storage permission. Below Q
            // the save goes ahead only when WRITE_EXTERNAL_STORAGE is held; otherwise request code
            // 99 is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                savePhotoToGallery(pendingPhotoData);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
            }
        }
    }
    /**
     * Decodes and stores the image on a worker thread. All UI calls go through runOnUiThread, and
     * every outcome hides the progress dialog.
     */
    private void savePhotoToGallery(String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uiHelper.showProgressDialog();
                        }
                    });
                    JSONObject jsonObject = new JSONObject(data);
                    // Expects "fileUrl" to be a data URL. The part after the first comma is the
                    // base64 payload; for "data:image/png;base64,AAAA" only "AAAA" is decoded.
                    String base64Data = (String) jsonObject.get("fileUrl");
                    String fileName = RequestBuilder.currentTimestamp() + ".jpg";
                    byte[] imageBytes = Base64.decode(base64Data.split(",")[1], Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                    // 使用 ContentResolver 将图片保存到相册
                    ContentResolver resolver = appContext.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (TextUtils.isEmpty(imageUri.toString())) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                uiHelper.showToast("照片保存失败");
                                uiHelper.hideProgressDialog();
                            }
                        });
                        return;
                    }
                    OutputStream outputStream = appContext.getContentResolver().openOutputStream(imageUri);
                    // compress returns false when encoding fails, which leads to the failure toast
                    // instead of the success toast.
                    boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                    if (saved) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                uiHelper.showToast("照片保存成功！");
                                uiHelper.hideProgressDialog();
                            }
                        });
                    } else activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uiHelper.showToast("照片保存失败！");
                            uiHelper.hideProgressDialog();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uiHelper.showToast("照片保存异常！");
                            uiHelper.hideProgressDialog();
                        }
                    });
                }
            }
        }).start();
    }
    @Override
    public void onPictureSourceChosen(int takeType){
        // A takeType of 2 picks from the gallery. Any other value uses the camera, which first
        // needs permission under request code 1.
        if(takeType == 2){
            ImageUtils.pickImageFromFragment(this);
        }else{
            if(this.requestPermissionIfNeeded(Manifest.permission.CAMERA, 1))
                this.cameraImageUri = ImageUtils.captureImageFromFragment(this);
        }
    }
    @Override
    public void onRefresh(){
        if (this.filePathCallback != null){
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
        }
    }

    @Override
    public void onTaskFailed(int taskId){
        // Only task 1 reports failures to the user; task 2 failures are silent.
        if(taskId == 1) this.uiHelper.showResponseMessage();
    }
    @Override
    public boolean onTaskRun(int taskId){
        if(taskId == 1){
            // Task 1 sends the account number, device ID and "1" to set the logout flag. Task 2
            // fetches account info. Unknown IDs return false.
            return this.uiHelper.sendRequest("SetLogoutFlag", RequestBuilder.imeiFlagRequest(UserSettings.getAccNum(), this.uiHelper.getAndroidId(), "1"));
        }else if(taskId == 2){
            return this.uiHelper.sendRequest("GetAccInfo", RequestBuilder.accountInfoQuery(UserSettings.getAccNum()));
        }
        return false;
    }
    @Override
    public void onTaskSuccess(int taskId) {
        if(taskId == 1) {
            // A returned flag of "1" logs out. Any other value chains task 2, so the account query
            // runs only when the user stays logged in.
            String logoutFlag = this.uiHelper.getLogoutFlag("SetLogoutFlag", "Data");
            if(logoutFlag.equals("1")) {
                this.logout();
            }else this.uiHelper.runTaskWithAction(this, 2);
        }
        if(taskId == 2){
            String currentDate = RequestBuilder.currentDate();
            String birthDate = this.uiHelper.getResponseField("GetAccInfo", "birthday");
            if(birthDate != null && birthDate.length() > 4){
                birthDate = birthDate.replace("-", "");
                // The last four characters of today's date and of the birthday with dashes removed
                // are compared as numbers. For example, "1990-05-17" becomes "19900517", whose
                // tail "0517" matches a date ending in "0517".
                String today = currentDate.substring(currentDate.length()-4);
                String birthday = birthDate.substring(birthDate.length()-4);
                if(Long.parseLong(today) == Long.parseLong(birthday)){
                    // A global entry keyed by today's date is set to "1" when the dialog shows, so
                    // it appears at most once per day.
                    if(!"1".equals(UserSettings.getGlobal(currentDate))) {
                        UserSettings.setGlobal(currentDate, "1");
                        BirthdayDialogFragment bdialog = new BirthdayDialogFragment();
                        bdialog.show(this.getChildFragmentManager(), "bdialog");
                    }
                }
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // appContext is refreshed here, and task 1 runs on every resume, so the logout check
        // repeats each time the fragment returns.
        this.appContext = this.getContext();
        this.uiHelper.runTaskWithAction(this, 1);
    }
    @Override
    public void onStart(){
        super.onStart();
        ApiHelper.log("进入生命周期-onStart");
        // Forgets any earlier exit-page visit, so the first visit after returning cannot trigger
        // an exit.
        this.lastUrlTime = 0L;
    }
    @Override
    public void goHome(){ //返回首页
        // Resets the exit timer before reloading home. onPageFinished then clears history once the
        // home page loads.
        this.lastUrlTime = 0L;
        this.webView.loadUrl(this.homeUrl);
    }
    @Override
    public void goBack(){ //返回上一页
        this.webView.goBack();
    }
    @Override
    public boolean canGoBack(){
        if(this.webView == null) return false;
        return this.webView.canGoBack();
    }
    @Override
    public void onScanResult(Intent intent) {
        ApiHelper.sendScanResult(this.webView, intent);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results that arrive with no pending chooser are ignored.
        if(this.filePathCallback == null) return;
        if(resultCode == Activity.RESULT_OK){
            Uri selectedImageUri = null;
            // A gallery pick returns its URI in the intent. Every other request code is treated as
            // the camera, whose output URI was saved beforehand.
            if(requestCode == ImageUtils.CHOOSE_REQUEST_CODE){
                selectedImageUri = data == null ? null : data.getData();
            }else{
                selectedImageUri = this.cameraImageUri;
            }
            this.filePathCallback.onReceiveValue(selectedImageUri == null ? null : new Uri[]{selectedImageUri});
        }else if(resultCode == Activity.RESULT_CANCELED){
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = null;
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.activity = this.getActivity();
        this.uiHelper = new ApiHelper(this.getActivity());
        // Cookies are removed each time the fragment is created, so the portal session starts
        // without earlier cookies.
        CookieManager.getInstance().removeAllCookie();
        this.requestStartupPermissions();
    }
    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.main_fg, container, false);

        ApiHelper helper = new ApiHelper(activity);
        this.webView = rootView.findViewById(R.id.main_fg_web_view);
        this.locationHelper = new LocationHelper(activity, this.webView);

        // The person ID comes from the cached GetAccInfo response. It is DES-encrypted with a
        // fixed key, then URL-encoded so it can sit in a query string.
        String personID = helper.getResponseField("GetAccInfo", "PersonID");
        String userType = UserSettings.getUserRole();
        String userCode = null;

        try {
            userCode = CryptoUtil.encryptDes(personID, "KEY_PLACEHOLDER_24_CHARS");
            userCode = URLEncoder.encode(userCode, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            userCode = null;
        }
        // If encoding fails, the view is returned without a home URL or any WebView setup.
        if(userCode == null)
            return rootView;

        // A non-null role other than "3" gets the portal page with the encrypted ID and a
        // timestamp that makes each URL distinct. A null role or "3" gets the mobile page with the
        // plain person ID and role.
        if(userType != null && !userType.equals("3")){
            this.homeUrl = "http://portal.example/EIP/weixin/weui/yidongmenhu.html?" +
                    "userid=" + userCode + "&time=" + System.currentTimeMillis();
        }else {
            this.homeUrl = "http://mobile.example/index.html#/index?uId="+ personID +
                    "&uType="+ UserSettings.getUserRole();
        }
        ApiHelper.log("webUrl = " + this.homeUrl);
        // Web View Settings
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        // Geolocation data is stored in an app-private directory named "database".
        settings.setGeolocationDatabasePath(getActivity().getDir("database", Context.MODE_PRIVATE).getPath());
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Removes three JavaScript interfaces that older Android WebView versions register on
        // their own.
        this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
        this.webView.removeJavascriptInterface("accessibility");
        this.webView.removeJavascriptInterface("accessibilityTraversal");

        this.clearWebCache();
        this.webView.loadUrl(this.homeUrl);
        this.webView.addJavascriptInterface(new JsBridge(), "androidFunction");
        this.webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                String currentUrl = view.getUrl();
                if(currentUrl.equals(WebViewFragment.this.homeUrl)){
                    view.clearHistory();
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ApiHelper.log("url = " + url);
                if("https://portal.example/EIP/webapp/index.html".equals(url)){
                    ApiHelper.log("------请求的url地址-------");
                    // For example, visits at t=1000 and t=3000 are 2000 ms apart, which is within
                    // 2500 ms, so onExit fires. With lastUrlTime at 0, the gap is far larger and
                    // the visit only records the time.
                    if(System.currentTimeMillis() - lastUrlTime <= 2500)
                        exitCallback.onExit();
                    lastUrlTime = System.currentTimeMillis();
                }
                // Every branch returns true. Attachments open in an external viewer, and all other
                // URLs are loaded into this same WebView.
                if(url.contains("/vendor/campus/attachment")){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }else if (url.startsWith("com.lanmenix.h5call://?")) {
                    // Custom-scheme calls are honoured only while the current page is on the home
                    // host; elsewhere they are swallowed.
                    if(isPortalPage(view.getUrl())) handleH5Call(url);
                    return true;
                }else {
                    view.loadUrl(url);
                    return true;
                }
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation only to portal origins, and does not retain the decision.
                callback.invoke(origin, isPortalPage(origin),false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
            @SuppressLint("SourceLockedOrientationActivity")
            @Override
            public void onHideCustomView() {
                exitFullscreen();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants every requested resource to portal origins and denies all others, on the
                // UI thread.
                getActivity().runOnUiThread(() -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (isPortalPage(request.getOrigin().toString())) request.grant(request.getResources());
                        else request.deny();
                    }
                });
            }
            @SuppressLint("SourceLockedOrientationActivity")
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The overlay is added before the orientation switches to landscape;
                // onHideCustomView restores portrait.
                enterFullscreen(view, callback);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Stores the callback, then shows the source dialog, which reports back through
                // onPictureSourceChosen or onRefresh. Returning true tells the WebView the
                // callback will be answered.
                WebViewFragment.this.filePathCallback = filePathCallback;
                PictureTakeTypeDialog pictureTakeTypeDialog = new PictureTakeTypeDialog(getContext(), WebViewFragment.this);
                pictureTakeTypeDialog.setCallback(WebViewFragment.this);
                pictureTakeTypeDialog.show();
                return true;
            }
        });
        return rootView;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1000 checks only the first entry of grantResults before warning about scanning.
        if(requestCode == 1000){
            if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                this.uiHelper.showToast("未授权相机权限，将无法使用扫一扫功能!");
            }
        }
        // Code 99 resumes a save with the stored photo JSON and returns, so it never reaches the
        // shared tail below.
        if (requestCode == 99) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                savePhotoToGallery(pendingPhotoData); // 权限获取成功重新保存
            } else {
                this.uiHelper.showToast("权限不足，无法保存图片！");
            }
            return;
        }
        // Code 100 shows a toast and returns on the first denied entry. An empty result also shows
        // the toast, then returns at the empty check below.
        if (requestCode == 100) {
            try {
                if(grantResults.length > 0){
                    for(int i=0;i<grantResults.length;i++){
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                            Toast.makeText(this.appContext, "定位权限被禁止", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }else{
                    Toast.makeText(this.appContext, "定位权限被禁止", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length == 0) return;
        // Code 1 starts the camera. Every other code that reaches here (2, 100 and 1000) starts
        // location on a grant.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                this.cameraImageUri = ImageUtils.captureImageFromFragment(this);
            } else {
                this.locationHelper.startLocation();
            }
        } else {
            // A denied camera request answers the pending chooser with null so the page is not
            // left waiting.
            if (requestCode == 1) this.onRefresh();
            Toast toast = (requestCode == 1) ?
                    Toast.makeText(this.getContext(), "相机权限被禁止", Toast.LENGTH_SHORT)
                    : Toast.makeText(this.getContext(), "定位权限被禁止", Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    // 定位客户端随视图创建，也随视图释放
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        this.locationHelper.destroyLocation();
    }
    @Override
    public void onDestroy(){
        // Cookies are cleared again and the WebView is destroyed and released. canGoBack checks
        // for null, but goHome and goBack do not.
        super.onDestroy();
        CookieManager.getInstance().removeAllCookie();
        this.webView.destroy();
        this.webView = null;
    }

    private void exitFullscreen() {
        // Does nothing when no custom view is shown. Otherwise it restores the window, removes the
        // overlay and resets its fields before notifying the callback.
        if(this.customView == null) return;
        this.setFullscreenFlag(true);
        FrameLayout decor = (FrameLayout)this.activity.getWindow().getDecorView();
        decor.removeView(this.fullscreenContainer);
        this.fullscreenContainer = null;
        this.customView = null;
        this.customViewCallback.onCustomViewHidden();
        this.webView.setVisibility(WebView.VISIBLE);
    }

    private void enterFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        // While one view is already fullscreen, a new one is refused at once through its own
        // callback.
        if(this.customView != null) {
            callback.onCustomViewHidden();
        }else{
            FrameLayout decor = (FrameLayout)this.activity.getWindow().getDecorView();
            // Uses appContext, which is assigned in onResume.
            this.fullscreenContainer = new FullscreenContainer(this.appContext);
            this.fullscreenContainer.addView(view, FULL_SCREEN_PARAMS);
            decor.addView(this.fullscreenContainer, FULL_SCREEN_PARAMS);
            this.customView = view;
            this.setFullscreenFlag(false);
            this.customViewCallback = callback;
        }
    }

    // true clears the fullscreen window flag, false sets it
    private void setFullscreenFlag(boolean windowed){
        int flag = windowed ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // setFlags changes only the bits in the FLAG_FULLSCREEN mask. With windowed true, the
        // value 0 clears that bit; with false, it sets it.
        this.activity.getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
