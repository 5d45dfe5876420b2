/*
 * Hosts a WebView that loads a portal page addressed by the encrypted user id, and passes requests
 * from that page on to native features. onCreateView builds the URL, sets up the WebView and
 * installs a client that catches the custom h5call scheme. Its paramjson query is parsed into a
 * map and dispatched through handleAction, but only when the current page has the portal's scheme
 * and host. A file-chooser request is kept in fileCallback while a picture-source dialog runs, and
 * onActivityResult or onRefresh later answers it. On each resume a background task sends a
 * logout-flag request, and a returned flag of "1" logs the user out.
 */
package com.lanmenix.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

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
import com.lanmenix.popwindow.PictureTakeTypeDialog;
import com.lanmenix.scp50.Browser;
import com.lanmenix.scp50.Login;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MineWebFragment extends Fragment implements VolumeListener , RefreshListener, PageListener, ActivityCallback {
    private WebView webView;            // 此Fragment中唯一的网页控件
    private Activity activity;
    // 记录网页上的文件操作
    private ValueCallback<Uri[]> fileCallback;
    // 文件操作时，拍照保存的图片的Uri
    private Uri cameraUri;
    /**
     * Created in onCreate, so it exists before onResume and the task callbacks use it.
     */
    private ApiHelper dataManager;
    /**
     * Set only in onCreateView, and only after the user id has been encrypted and encoded; until
     * then it is null and isPortalPage returns false.
     */
    private String pageUrl;
    private Context context;
    /**
     * Created in onCreateView around the WebView and released in onDestroyView, so it lives only
     * as long as the view.
     */
    private LocationHelper locator;
    /*
     * 清理缓存数据
     */
    private void clearWebData() {
        // Called before the first loadUrl so that no cache, history, form data or SSL choices from
        // earlier loads carry over.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearSslPreferences();
    }

    /*
     * 检查权限
     */
    private boolean checkPermissions(int which) {
        // 必须有Context可供询问权限
        if (getContext() == null) return false;
        // 安卓6.0以下直接有权限
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return true;
        // 相机权限问题
        if (which == 1) {
            // 已获取权限
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) return true;
            // 动态请求相机权限
            String[] permissions = new String[2];
            permissions[0] = Manifest.permission.CAMERA; // 相机权限
            permissions[1] = Manifest.permission.READ_EXTERNAL_STORAGE; // 相册权限
            // The request code equals which, so onRequestPermissionsResult can tell camera (1)
            // from location (2); false here means the caller must wait for that callback.
            requestPermissions(permissions, which);
            return false;
        }
        // 定位权限问题
        else if (which == 2) {
            // 已获取权限
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) return true;
            // 动态请求定位权限
            String[] permissions = new String[2];
            // Unlike the camera case, either location permission is enough to return true.
            permissions[0] = Manifest.permission.ACCESS_COARSE_LOCATION; // 粗略定位权限
            permissions[1] = Manifest.permission.ACCESS_FINE_LOCATION; // 精确定位权限
            requestPermissions(permissions, which);
            return false;
        }
        // Any which value other than 1 or 2 neither checks nor requests anything.
        return false;
    }



    // 处理H5动作
    private void handleAction(HashMap<String, String> jsonValues) {
        // A missing action gives null, which matches no branch, so nothing happens.
        String action = jsonValues.get("action");
        if ("openNewWin".equals(action)) {
            Intent intent = new Intent(getContext(), Browser.class);
            intent.putExtra("URL", jsonValues.get("URL"));
            intent.putExtra("showHead", jsonValues.get("showHead"));
            startActivity(intent);
        } else if ("openScan".equals(action)) {
            ApiHelper.startScanActivity(activity);
        }else if ("openLocation".equals(action)) {
            // If permission is not yet held, a request has just been sent and the toast shows at
            // once; location then starts from onRequestPermissionsResult if the user grants it.
            if (checkPermissions(2)) {
                locator.startLocation();
            } else {
                Toast.makeText(getContext(), "请查看定位权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 当前页面是否与门户地址同源（协议与主机相同）
    private boolean isPortalPage(WebView view) {
        String current = view.getUrl();
        if (current == null || pageUrl == null) return false;
        Uri page = Uri.parse(current);
        Uri portal = Uri.parse(pageUrl);
        return portal.getHost() != null && portal.getScheme() != null
                && portal.getHost().equalsIgnoreCase(page.getHost())
                && portal.getScheme().equalsIgnoreCase(page.getScheme());
    }

    // 处理H5代码的自定义协议调用，处理H5动作
    private void handleH5Call(String url) {
        Uri uri = Uri.parse(url);
        // 获取H5页面上附加的JSON文本
        String jsonStr = uri.getQueryParameter("paramjson");
        // 将json文本解释成HashMap
        try {
            HashMap<String, String> jsonValues = parseParams(jsonStr);
            handleAction(jsonValues); // 处理H5动作
        } catch (JSONException e) {
            // Malformed JSON is only logged, and no action runs.
            e.printStackTrace();
        }
    }

    // 将json文本解释成HashMap
    private HashMap<String, String> parseParams(String jsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonStr);
        Iterator<String> iterator = jsonObject.keys();
        HashMap<String, String> jsonValues = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // getString returns non-string values as text, so {"showHead":true} stores "true".
            String value = jsonObject.getString(key);
            jsonValues.put(key, value);
        }
        return jsonValues;
    }
    private void logout() {
        Intent intent = new Intent(context, Login.class);
        // The login status is cleared before the login screen starts, and the host activity is
        // then finished so that Back cannot return to it.
        UserSettings.setLoginStatus(false);
        startActivity(intent);
        if (getActivity() != null) {
            getActivity().finish();
        }
        ApiHelper.log("修改密码成功并退出");
    }

    // 取消未完成的文件选择
    @Override
    public void onRefresh() {
        if (fileCallback != null) {
            // A null value tells the WebView that the selection was cancelled; clearing the field
            // makes onActivityResult ignore any later result.
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The dialog reports its choice back through onPictureSourceChosen. Only the first
                // result, the camera permission, decides whether it opens.
                PictureTakeTypeDialog dialog = new PictureTakeTypeDialog(getContext(),this);
                dialog.setCallback(this);
                dialog.show();
            } else {
                Toast.makeText(getContext(), "相机或相册权限被禁止", Toast.LENGTH_SHORT).show();
                // On denial the pending chooser is cancelled, so the page is not left waiting.
                onRefresh();
            }
        }
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locator.startLocation();
            } else {
                Toast.makeText(getContext(), "定位权限被禁止", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume because logout builds its Intent from this field.
        context = getContext();
        // Passes this fragment to dataManager, so every resume sends the logout-flag request
        // again.
        dataManager.runTask(this);
        Log.d("日志2", "～～～～～～～～～～～～");
    }


    @Override
    public  void onTaskFailed(int taskId) {
        dataManager.showResponseMessage();
    }

    @Override
    public void goHome() {
        webView.loadUrl(pageUrl);
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    @Override
    public void onScanResult(Intent data) {
        // Forwards the scan result to the page in this WebView.
        ApiHelper.sendScanResult(webView, data);
    }

    @Override
    public void onTaskSuccess(int taskId) {
        // Reads the Data field of the SetLogoutFlag response; any value other than "1" leaves the
        // user signed in.
        String logoutFlag = dataManager.getLogoutFlag("SetLogoutFlag", "Data");
        if (logoutFlag.equals("1")) {
            logout();
        }
    }

    @Override
    public boolean canGoBack() {
        // webView is null until onCreateView runs.
        if (webView != null) {
            return webView.canGoBack();
        } else {
            return false;
        }
    }

    @Override
    public boolean onTaskRun(int taskId) {
        // Builds the request from the account number, the Android id and flag "1"; the name
        // "SetLogoutFlag" matches the one read in onTaskSuccess.
        String json = RequestBuilder.imeiFlagRequest(
                UserSettings.getAccNum(),
                dataManager.getAndroidId(),
                "1");
        return dataManager.sendRequest("SetLogoutFlag", json);
    }

    @Override
    public void onPictureSourceChosen(int takeType){
        if (checkPermissions(1)) {
            // Type 2 picks from the gallery and any other value takes a photo. The photo's Uri is
            // kept here because onActivityResult uses cameraUri for every result that is not a
            // gallery pick.
            if (takeType==2){
                ImageUtils.pickImageFromFragment(this);
            }else {
                cameraUri=ImageUtils.captureImageFromFragment(this);
            }
        } else {
            Toast.makeText(getContext(), "相机或相册权限被禁止", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All cookies are removed each time the fragment is created, so the portal session starts
        // without earlier cookies.
        CookieManager.getInstance().removeAllCookie();
        activity = getActivity();
        dataManager = new ApiHelper(getActivity());
    }

    // 处理文件选择的结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 返回的如果不是文件选择器传回的数据，不需要处理
        if (fileCallback == null) return;
        if (resultCode == Activity.RESULT_OK) {
            Uri result; // 文件选择的结果的Uri
            // 请求码1002的结果在返回的Intent中，其余为拍照保存的图片
            if (requestCode == ImageUtils.CHOOSE_REQUEST_CODE) {
                // A gallery pick comes back in the Intent; missing data gives a null result.
                result = data == null ? null : data.getData();
            } else {
                result = cameraUri;
            }
            // A null result is passed as null rather than as an empty array, so the page sees a
            // cancellation.
            fileCallback.onReceiveValue(result == null ? null : new Uri[]{result});
        } else if (resultCode == Activity.RESULT_CANCELED) {
            fileCallback.onReceiveValue(null);
        }
        // Cleared for every result code; for codes other than OK or CANCELED the callback is
        // dropped without a value.
        fileCallback = null;
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 定位客户端随视图创建，也随视图释放
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the creation of the location helper in onCreateView.
        locator.destroyLocation();
    }

    /*
     * 初始化Fragment的视图
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fg, container, false);
        // 查找WebView视图
        webView = view.findViewById(R.id.main_fg_web_view);
        locator = new LocationHelper(activity, webView);
        // Reads PersonID from the stored GetAccInfo response, using a new helper because this can
        // run before the field is needed elsewhere.
        String personId = new ApiHelper(getActivity()).getResponseField("GetAccInfo", "PersonID");
        // 对PersonID加密，并对加密后的密文进行URLEncode
        String userId = null;
        try {
            // The ciphertext is URL-encoded so that any reserved characters in it cannot break the
            // query string.
            userId = URLEncoder.encode(CryptoUtil.encryptDes(
                    personId, "DES_KEY_PLACEHOLDER_0000"),
                    "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If encoding fails, the view is returned with no settings, URL or clients, and pageUrl
        // stays null.
        if (userId == null) return view;
        // The time value makes the URL differ on each creation; since userid and time follow '#',
        // they are part of the fragment and not of the HTTP request.
        pageUrl = "https://portal.example/EIP/webapp/index.html#/mine?userid=" + userId + "&time=" + System.currentTimeMillis();
        ApiHelper.log("webUrl = " + pageUrl);
        // 设置可以访问WebView
        WebSettings webSetting = webView.getSettings();
        // 自动打开子窗口
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // 支持DOM存储
        webSetting.setDomStorageEnabled(true);
        // 支持JavaScript
        webSetting.setJavaScriptEnabled(true);
        // 支持缩放
        webSetting.setSupportZoom(true);
        // 显示缩放图标
        webSetting.setBuiltInZoomControls(true);
        // 不显示缩放按钮
        webSetting.setDisplayZoomControls(false);
        // 自适应手机屏幕进行缩放
        webSetting.setUseWideViewPort(true);
        // 缩小内容以适应屏幕
        webSetting.setLoadWithOverviewMode(true);
        // 设置可访问文件
        webSetting.setAllowFileAccess(true);
        // 清空数据
        clearWebData();
        // 移除WebView上可能被利用的接口
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        // 加载web地址
        webView.loadUrl(pageUrl);
        // 添加客户端支持
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Back on the exact portal URL, history is cleared so that canGoBack and goBack
                // cannot reach pages opened before it.
                if (view.getUrl().equals(pageUrl)) {
                    view.clearHistory();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Custom-scheme URLs are never loaded, whether or not the call is handled.
                if (url.startsWith("com.lanmenix.h5call://?")) {
                    // 只处理门户自己页面的调用
                    if (isPortalPage(view)) {
                        handleH5Call(url); // 处理自定义协议调用命令
                    }
                    return true;
                } else {
                    // All other links open in this same WebView rather than in an external
                    // browser.
                    view.loadUrl(url); // 加载网页
                }
                return true;
            }
        });

        // 设置Web视图
        webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
                    // Stored until onActivityResult or onRefresh answers it.
                    fileCallback = filePathCallback;
                    Log.d("日志", "～～～～～～～～～～～～");
                    PictureTakeTypeDialog dialog = new PictureTakeTypeDialog(getContext(), MineWebFragment.this);
                    dialog.setCallback(MineWebFragment.this);
                    dialog.show();
                    // Returning true tells the WebView that the app will answer filePathCallback
                    // itself.
                    return true;
                }
            }

                    );
        return view;
    }
}
