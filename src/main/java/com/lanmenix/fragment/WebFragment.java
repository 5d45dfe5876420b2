/*
 * Hosts a WebView on a portal page whose URL carries the account's PersonID, encrypted with
 * CryptoUtil.encryptDes and URL-encoded, plus a timestamp. Every link stays inside the WebView.
 * Special h5call links from the portal's host are parsed into an action map that opens Browser or
 * the scan screen. File chooser requests go through PictureTakeTypeDialog to the gallery or
 * camera, and the chosen Uri is returned through filePathCallback in onActivityResult. Each resume
 * sends a logout-flag request with the Android ID; a response Data of "1" logs the user out to
 * Login.
 */
package com.lanmenix.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

import app.callback.ActivityCallback;
import app.callback.PageListener;
import app.callback.RefreshListener;
import app.callback.VolumeListener;
import app.api.ApiHelper;
import app.api.CryptoUtil;
import app.api.ImageUtils;
import app.api.RequestBuilder;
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

public class WebFragment extends Fragment implements VolumeListener, RefreshListener,
    PageListener, ActivityCallback {

  private WebView webView;
  private Context context;
  private Uri cameraUri;
  private ApiHelper helper;
  /**
   * Pending answer to the page's file chooser; WebView expects it to receive one value, a Uri
   * array or null, after which it is cleared here.
   */
  private ValueCallback<Uri[]> filePathCallback;
  private Activity activity;
  /**
   * Start URL built in onCreateView; used by goHome, by the history clear in onPageFinished and by
   * the host check in isPortalPage.
   */
  private String url;

  /**
   * Time in ms of the last navigation to the message list; 0 means none, and it is reset in
   * onStart and goHome.
   */
  private long lastMessageClickTime = 0;
  /**
   * Receives onExit when the message list is opened twice within 2.5 seconds.
   */
  private UpdateCallback callback;

  public WebFragment(UpdateCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onRefresh() {
    // Answers a pending chooser with null so the page is not left waiting; also used when camera
    // permission is refused.
    if (filePathCallback != null) {
      filePathCallback.onReceiveValue(null);
      filePathCallback = null;
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      cameraUri = ImageUtils.captureImageFromFragment(this);
    } else {
      Toast.makeText(getContext(), "相机权限被禁止", Toast.LENGTH_SHORT).show();
      onRefresh();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    context = getContext();
    // onTaskRun ignores the task id, so every resume sends the same logout-flag request.
    helper.runTask(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    ApiHelper.log("进入生命周期-onStart");
    lastMessageClickTime = 0;
  }

  @Override
  public void onTaskFailed(int taskId) {
    helper.showResponseMessage();
  }

  @Override
  public void goHome() {
    lastMessageClickTime = 0;
    // Reloads the start URL with the timestamp from onCreateView and resets the message-list
    // timer.
    webView.loadUrl(url);
  }

  @Override
  public void goBack() {
    webView.goBack();
  }

  @Override
  public void onScanResult(Intent intent) {
    ApiHelper.sendScanResult(webView, intent);
  }

  @Override
  public void onTaskSuccess(int taskId) {
    String logoutFlag = helper.getLogoutFlag("SetLogoutFlag", "Data");
    ApiHelper.log("啊啊啊啊啊" + logoutFlag);
    // Only the exact value "1" logs out; any other value keeps the session.
    if (logoutFlag.equals("1")) {
      exitAfterPasswordChange();
    }
  }

  @Override
  public boolean canGoBack() {
    if (webView == null)
      return false;
    return webView.canGoBack();
  }

  @Override
  public boolean onTaskRun(int taskId) {
    // Sends the account number, Android ID and the fixed value "1".
    String logoutJson = RequestBuilder.imeiFlagRequest(
        UserSettings.getAccNum(), helper.getAndroidId(),
        "1");
    return helper.sendRequest("SetLogoutFlag", logoutJson);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // With no pending chooser, the result is dropped and super is not called.
    if (filePathCallback == null) {
      return;
    }
    Uri result;
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == ImageUtils.CHOOSE_REQUEST_CODE) {
        // A gallery pick takes its Uri from the intent; any other request code is treated as the
        // camera and uses cameraUri.
        result = data == null ? null : data.getData();
      } else {
        result = cameraUri;
      }
      // A missing Uri is passed as null, not as an empty array.
      filePathCallback.onReceiveValue(result == null ? null : new Uri[] {result});
    } else if (resultCode == Activity.RESULT_CANCELED) {
      filePathCallback.onReceiveValue(null);
    }
    // Cleared after answering so a later result cannot reach the same callback twice.
    filePathCallback = null;
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    helper = new ApiHelper(getActivity());
    // Cookies are cleared at creation, so the portal session starts without old cookies.
    CookieManager.getInstance().removeAllCookie();
    activity = getActivity();
  }

  @Override
  public void onPictureSourceChosen(int takeType) {
    // 2 means gallery; any other value uses the camera once permission is granted.
    if (takeType == 2) {
      ImageUtils.pickImageFromFragment(this);
    } else if (hasCameraPermission()) {
      cameraUri = ImageUtils.captureImageFromFragment(this);
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.main_fg, container, false);
    webView = root.findViewById(R.id.main_fg_web_view);

    // A separate ApiHelper is used only to read the stored GetAccInfo response.
    String personId = new ApiHelper(getActivity())
        .getResponseField("GetAccInfo", "PersonID");

    String userId = null;
    try {
      String encryptedId = CryptoUtil.encryptDes(personId, "PLACEHOLDER_KEY_24_CHARS");
      userId = URLEncoder.encode(encryptedId, "utf-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // Without an encoded id the view is returned blank: no settings, clients or URL are applied.
    if (userId == null) {
      return root;
    }

    // The time parameter makes each created URL distinct, e.g. ...&time=1700000000000.
    url = "https://portal.campus.example/EIP/weixin/action.html?userid=" + userId +
        "&time=" + System.currentTimeMillis();
    ApiHelper.log("webUrl = " + url);

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setDomStorageEnabled(true);
    settings.setJavaScriptEnabled(true);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setAllowFileAccess(true);

    // Cache, history, form data and SSL choices are cleared before the first load.
    clearWebCache();
    // These named JavaScript interfaces are removed so pages cannot reach them.
    webView.removeJavascriptInterface("searchBoxJavaBridge_");
    webView.removeJavascriptInterface("accessibility");
    webView.removeJavascriptInterface("accessibilityTraversal");

    webView.loadUrl(url);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Clearing history on the start URL makes it the bottom of the back stack, so canGoBack is
        // false there.
        if (view.getUrl().equals(WebFragment.this.url)) {
          view.clearHistory(); // 清除历史记录
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ApiHelper.log("url = " + url);
        if ("https://portal.campus.example/EIP/webapp/index.html#/messageList".equals(url)) {
          ApiHelper.log("------请求的url地址-------");
          // 两次打开消息列表间隔不超过2.5秒时触发更新
          if (System.currentTimeMillis() - lastMessageClickTime <= 2500)
            callback.onExit();
          lastMessageClickTime = System.currentTimeMillis();
        }

        // h5call links are never loaded; they act only when the current page shares the portal's
        // host and scheme.
        if (url.startsWith("com.lanmenix.h5call://?")) {
          if (isPortalPage(view)) {
            handleH5Call(url);
          }
          return true;
        } else {
          // Other URLs load in this same WebView, and returning true keeps them from opening
          // elsewhere.
          view.loadUrl(url);
          return true;
        }
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                       FileChooserParams fileChooserParams) {
        // Kept until onActivityResult or onRefresh answers it.
        filePathCallback = callback;
        PictureTakeTypeDialog dialog = new PictureTakeTypeDialog(getContext(), WebFragment.this);
        // The dialog's choice comes back through onPictureSourceChosen.
        dialog.setCallback(WebFragment.this);
        dialog.show();
        return true;
      }
    });

    return root;
  }

  private boolean hasCameraPermission() {
    // A detached fragment has no context, so it returns false without requesting permission.
    if (getContext() == null) {
      return false;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int REQUEST_CODE_CAMERA = 1;
      String[] permissions = {Manifest.permission.CAMERA};
      //验证是否许可权限
      if (ContextCompat.checkSelfPermission(getContext(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
        //申请权限
        requestPermissions(permissions, REQUEST_CODE_CAMERA);
        return false;
      }
    }
    return true;
  }

  private void clearWebCache() {
    webView.clearCache(true);
    webView.clearHistory();
    webView.clearFormData();
    webView.clearSslPreferences();
  }

  /**
   * Unknown or missing actions do nothing; showHead is passed on as a string.
   */
  private void handleAction(HashMap<String, String> paramsMap) {
    String action = paramsMap.get("action");
    if ("openNewWin".equals(action)) {
      Intent intent = new Intent(getContext(), Browser.class);
      intent.putExtra("URL", paramsMap.get("URL"));
      intent.putExtra("showHead", paramsMap.get("showHead"));
      startActivity(intent);
    } else if ("openScan".equals(action)) {
      ApiHelper.startScanActivity(activity);
    }
  }

  private boolean isPortalPage(WebView view) {
    String current = view.getUrl();
    if (current == null || url == null) {
      return false;
    }
    Uri page = Uri.parse(current);
    Uri portal = Uri.parse(url);
    return portal.getHost() != null && portal.getScheme() != null
        && portal.getHost().equalsIgnoreCase(page.getHost())
        && portal.getScheme().equalsIgnoreCase(page.getScheme());
  }

  private void handleH5Call(String url) {
    // Parse errors are printed and the call is dropped.
    String paramJson = Uri.parse(url).getQueryParameter("paramjson");

    try {
      HashMap<String, String> paramsMap = parseParams(paramJson);
      handleAction(paramsMap);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private HashMap<String, String> parseParams(String paramJson) throws JSONException {
    // Every value is read with getString, so numbers and booleans arrive as their string form.
    JSONObject paramJsonObject = new JSONObject(paramJson);
    Iterator<String> iterator = paramJsonObject.keys();

    HashMap<String, String> paramsMap = new HashMap<>();
    while (iterator.hasNext()) {
      String key = iterator.next();
      String value = paramJsonObject.getString(key);
      paramsMap.put(key, value);
    }
    return paramsMap;
  }

  private void exitAfterPasswordChange() {
    Intent loginIntent = new Intent(context, Login.class);
    // Login status is cleared before Login opens, and the host is finished so Back cannot return
    // to the old session.
    UserSettings.setLoginStatus(false);
    startActivity(loginIntent);
    if (getActivity() != null)
      getActivity().finish();
    ApiHelper.log("修改密码成功并退出");
  }
}
