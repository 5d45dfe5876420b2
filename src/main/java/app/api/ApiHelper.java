/*
 * Collects the screen, device and server helpers that the app's pages share, built around one
 * Activity or Context. Server calls go through sendRequest, and callers then read the reply back
 * by address with getResponseField, which runs a fresh ResponseParser over the text stored in
 * UserSettings. runTaskWithAction runs a PageListener's onTaskRun on a new thread. It then posts
 * the boolean outcome through ResultHandler to onTaskSuccess or onTaskFailed, on the thread that
 * built this helper. The progress dialog, toast, popup and fingerprint dialog each live in a field
 * and are reused across calls. Pressing back on the progress dialog clears threadId, so a pending
 * result is dropped.
 */
package app.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.MessageListener;
import app.callback.PageListener;
import app.callback.RetryListener;
import app.callback.StartStopListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.CommonAlertDialog;
import com.lanmenix.popwindow.FingerprintDialog;
import com.lanmenix.popwindow.InputPopup;
import com.lanmenix.scp50.FailedActivity;
import com.lanmenix.scp50.SCP50Application;
import com.lanmenix.scp50.Scan;
import com.lanmenix.scp50.SuccessActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper implements DialogInterface.OnKeyListener, CommonAlertDialog.CommonAlertListener, View.OnClickListener {

    private AlertDialog progressDialog;
    private Context context;
    private Activity activity;
    private Toast toast;
    private FingerprintDialog fingerprintDialog;
    private InputPopup popup;
    /**
     * Holds the id of the most recently started RequestThread, or -1 after the progress dialog was
     * cancelled with back. RequestThread posts its result only while this is not -1, and each new
     * task overwrites it.
     */
    private long threadId = -1;

    /**
     * Delivers RequestThread results on the thread that created this helper. It stays null when
     * the Context constructor runs off the main thread, so runTask needs a helper built with an
     * Activity or on the main thread.
     */
    private ResultHandler handler;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this constructor must run
     * on a thread that has one, normally the UI thread.
     */
    public ApiHelper(Activity activity) {
        this.activity = activity;
        this.context = activity;
        handler = new ResultHandler();
    }

    /**
     * activity stays null here, so setTitle, hideKeyboard, onClick and promptUninstallOld work
     * only on helpers built with the Activity constructor.
     */
    public ApiHelper(Context context) {
        this.context = context;
        if (Looper.myLooper() == Looper.getMainLooper())
            handler = new ResultHandler();
    }

    /**
     * Produces {"AccNum": stored account number, "EPID": epid} as text. WalletNavigator sends it
     * as the params of its GetH5Url requests.
     */
    public static String buildAccountJson(String epid) {
        JSONObject json = new JSONObject();
        try {
            json.put("AccNum", UserSettings.getAccNum());
            json.put("EPID", epid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static void sendScanResult(WebView webView, Intent intent) {
        // The wrapped JSON is spliced unquoted into the javascript: URL, so the page receives an
        // object literal. Nothing is sent when wrapping returned null.
        String result = wrapScanResult(intent.getStringExtra("data"));
        if (result != null) {
            webView.loadUrl("javascript:native.sendScanInfo(" + result + ")");
        }
    }

    //调试输出
    public static void log(String message) {
    }

    public static int spToPx(Context context, float spValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the int cast rounds to the nearest pixel; 14sp at scaledDensity 3.0
        // gives 42.5, which truncates to 42.
        return (int) (spValue * fontScale + 0.5f);
    }

    public static void startScanActivity(Activity activity) {
        Intent intent = new Intent(activity, Scan.class);
        // The same value is both the extra and the request code, so the caller's onActivityResult
        // must match that code before passing the returned Intent to sendScanResult.
        intent.putExtra("data", 0x00000070);
        activity.startActivityForResult(intent, 0x00000070);
    }

    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // With density 2.75, 10dp gives 27.5 + 0.5 = 28.0, which becomes 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Returns null only on a JSONException. The code field is always the string "1", with the
     * scanned text under data.
     */
    private static String wrapScanResult(String code) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", "1");
            json.put("msg", "扫码成功");
            json.put("data", code);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getAppString(int id) {
        // Reads through the application context, so static callers such as ResponseParser can get
        // resource text without a helper instance.
        return SCP50Application.getAppContext().getString(id);
    }

    public static String getAccountNum() {
        return UserSettings.getLoginName();
    }

    //隐藏软键盘
    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) return;
        // Uses the window token of the activity's decor view, so the keyboard is hidden for
        // whichever view currently holds focus.
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public void showFailed(String title, String message) {
        // showFailed and showSuccess pass the same Title and Msg extras, differing only in the
        // screen they start.
        Intent intent = new Intent(context, FailedActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Msg", message);
        context.startActivity(intent);
    }

    public void showSuccess(String title, String message) {
        Intent intent = new Intent(context, SuccessActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Msg", message);
        context.startActivity(intent);
    }

    public boolean sendRequest(String address, String request) {
        log("address = " + address);
        // Only the success flag comes back here. As verifyPassword shows, the reply is then read
        // through getResponseField with the same address string.
        ServerConnection connection = new ServerConnection(context, address);
        return connection.sendRequest(request);
    }

    public String getLogoutFlag(String address, String request) {
        return getResponseField("SetLogoutFlag", "Data");
    }

    public void setTitle(String title) {
        ImageButton back = activity.findViewById(R.id.title_back);
        TextView text = activity.findViewById(R.id.title_text);
        // The back button is wired to this helper, whose onClick calls onBackPressed on the
        // activity.
        back.setOnClickListener(this);
        text.setText(title);
    }

    public void showResponseMessage() {
        // lastMessage is static, so this shows the Msg of the most recently parsed reply from any
        // parser. Text containing the invalid access_token phrase is suppressed, and anything else
        // goes to the shared toast.
        String msg = ResponseParser.getLastMessage();
        if (msg.contains("无效的access_token")) return;
        showToast(msg);
    }

    public void toggleFingerprintDialog(StartStopListener listener) {
        // The first call creates and shows the dialog, and later calls alternate between show and
        // dismiss. The listener passed on later calls is ignored, because the first dialog is
        // kept.
        if (fingerprintDialog == null) {
            fingerprintDialog = new FingerprintDialog(context, listener, this);
            fingerprintDialog.show();
        } else if (!fingerprintDialog.isShowing()) {
            fingerprintDialog.show();
        } else {
            fingerprintDialog.dismiss();
        }
    }

    public void showPasswordPopup(MessageListener listener) {
        // A new popup is built only when none is open. Calls made while one is open do nothing,
        // and their listener is dropped.
        if (popup == null || !popup.isOpen()) {
            popup = new InputPopup(context, listener);
        }
    }

    public void showPopupWithCallback(MessageListener listener, RetryListener retryListener) {
        if (popup == null || !popup.isOpen()) {
            popup = new InputPopup(context, listener);
            popup.setRetryListener(retryListener);
        }
    }

    public void showPopupWithText(MessageListener listener, String message) {
        if (popup == null || !popup.isOpen()) {
            popup = new InputPopup(context, listener);
            popup.showText(message);
        }
    }

    public void showProgressDialog() {
        // The dialog is built once and then only re-shown, so its window setup happens on the
        // first call only.
        if (progressDialog == null) {
            progressDialog = new AlertDialog.Builder(context).create();
            progressDialog.show();
            // setCancelable(false) stops the default back handling, so back reaches onKey, which
            // cancels the dialog and also clears threadId.
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(this);
            Window window = progressDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                window.setAttributes(params);
                // The content view is set after show(), once the AlertDialog has installed its own
                // layout, so the progress layout replaces it.
                window.setContentView(R.layout.progress_dialog);
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void showToast(CharSequence text) {
        // One Toast is reused, so rapid calls replace the visible text instead of queueing several
        // toasts.
        if (toast == null)
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        else
            toast.setText(text);
        toast.show();
    }

    public void runTask(PageListener listener) {
        runTaskWithAction(listener, 0);
    }

    public void runTaskWithAction(PageListener listener, int taskId) {
        Thread thread = new RequestThread(listener, taskId);
        // threadId is recorded before start so that RequestThread's check at the end of run
        // already sees this thread's id.
        this.threadId = thread.getId();
        thread.start();
    }

    public boolean verifyPassword(String pwd) {
        // A random value is fetched first. CheckPassword is sent only when that request succeeded,
        // using the Random field of the stored GetRandomNumber reply together with the password.
        boolean result = sendRequest("GetRandomNumber", RequestBuilder.currentTimestampRequest());
        if (result) {
            String random = getResponseField("GetRandomNumber", "Random");
            result = sendRequest("CheckPassword", RequestBuilder.passwordQuery(UserSettings.getAccNum(), pwd, random));
        }
        return result;
    }

    public void promptUninstallOld() {
        PackageManager packageManager = activity.getPackageManager();
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, so the
            // dialog appears only if the older package is found. The GET_UNINSTALLED_PACKAGES flag
            // also matches packages removed with their data kept.
            packageManager.getApplicationInfo("com.lanmenix.smartandroid_standard", PackageManager.GET_UNINSTALLED_PACKAGES);
            CommonAlertDialog dialog = new CommonAlertDialog(activity, "卸载旧版APP", "您已经升级到新版本APP，建议卸载旧版本APP，是否立即卸载？", false);
            dialog.setConfirmListener(this);
            dialog.show();
        } catch (PackageManager.NameNotFoundException exception) {
            log("未安装旧版APP");
        }
    }

    public void dismissPopup() {
        if (popup != null && popup.isOpen()) {
            popup.close();
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void sendExitBroadcast() {
        Intent intent = new Intent("easytongExit");
        context.sendBroadcast(intent);
    }

    /**
     * Returns -1 below API 23 or when there is no service or hardware, 0 when hardware exists but
     * no fingerprint is enrolled, and 1 when at least one is enrolled.
     */
    public int fingerprintStatus() {
        if (Build.VERSION.SDK_INT >= 23) {
            FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (manager == null) return -1;
            if (!manager.isHardwareDetected()) {
                return -1;
            } else {
                if (!manager.hasEnrolledFingerprints()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
        return -1;
    }

    public boolean loadAccountInfo() {
        String request = RequestBuilder.accountInfoQuery(UserSettings.getAccNum());
        boolean result = sendRequest("GetAccInfo", request);
        // Settings are updated only for fields present in the stored reply, so a missing field
        // keeps the previous stored value.
        if (result) {
            String pwd = getResponseField("GetAccInfo", "IsDefaultPWD");
            String question = getResponseField("GetAccInfo", "QuestionSetted");
            if (pwd != null) UserSettings.setDefaultPwd(pwd);
            if (question != null) UserSettings.setQuestionSetted(question);
        }
        return result;
    }

    /**
     * Each call parses the stored reply again, which repeats the parser's side effects:
     * lastMessage is updated, the login code is saved for AccountLogin, and local data is saved
     * when Code is "1".
     */
    public String getResponseField(String address, String field) {
        ResponseParser parser = new ResponseParser(address);
        String result;
        // AccountLogin replies are kept in their own login slot of UserSettings instead of the
        // per-address results.
        if (address.equals("AccountLogin")) {
            result = UserSettings.getLoginResult();
        } else {
            result = UserSettings.getReqResult(address);
        }
        // A missing or empty stored reply yields null. A reply that parses with no header fields
        // yields "", and a header without the field yields null.
        if (result == null || result.equals("")) return null;
        parser.parseResponse(result);
        return parser.getField(field);
    }

    public String getCardAccNum() {
        return getResponseField("GetAccInfo", "CardAccNum");
    }

    public int getClientId() {
        String clientId = getResponseField("GetAccInfo", "ClientID");
        // Integer.parseInt throws NumberFormatException when ClientID is absent or not numeric.
        return Integer.parseInt(clientId);
    }

    public String getAndroidId() {
        ContentResolver cr = context.getContentResolver();
        return Settings.System.getString(cr, Settings.System.ANDROID_ID);
    }

    public String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    @Override
    public void onClick(View v) {
        // Reached from the title bar's back button wired in setTitle.
        activity.onBackPressed();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.cancel();
            // Setting -1 makes a running RequestThread skip its callback, unless another task
            // starts and overwrites threadId first.
            this.threadId = -1;
        }
        return true;
    }

    @Override
    public void onConfirm() {
        uninstallOldApp();
    }

    //卸载旧版本
    private void uninstallOldApp() {
        Uri packageURI = Uri.fromParts("package", "com.lanmenix.smartandroid_standard", null);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
        activity.startActivity(intent);
    }

    public String getMsg() {
        return ResponseParser.getLastMessage();
    }

    /**
     * Fills outRows with the response's Table entries, while queryRows below fills it with Row
     * entries. If no response is stored, parsing fails, the list stays unchanged and the last
     * message becomes the data error text.
     */
    public void queryTables(String address, ArrayList<HashMap<String, String>> outRows) {
        ResponseParser parser = new ResponseParser(address);
        parser.parseResponse(UserSettings.getReqResult(address));
        parser.copyTables(outRows);
    }

    /**
     * 获取网络类型
     *
     * @return 0：未知，2：2G，3：3G，4：4G，5：wifi
     */
    public String getNetworkType() {
        // The result is a string code, starting as "0" (unknown) until a connected network is
        // found.
        String netType = "0";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return netType;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isAvailable()) return netType;
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            NetworkInfo.State state = wifiInfo.getState();
            if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                netType = "5";//wifi
            }
        }

        // The mobile check runs after the Wi-Fi check and can overwrite "5". For example, with
        // both connected, a mobile subtype name of WCDMA in the default branch turns the result
        // into "3".
        NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netInfo != null) {
            NetworkInfo.State state = netInfo.getState();
            String strSubTypeName = netInfo.getSubtypeName();
            if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                // The switch reads the subtype of the active network, while the fallback below
                // uses the mobile network's subtype name.
                switch (activeNetwork.getSubtype()) {

                    case TelephonyManager.NETWORK_TYPE_UMTS: //UMTS
                    case TelephonyManager.NETWORK_TYPE_EVDO_0: //EVDO_0
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: //EVDO_A
                    case TelephonyManager.NETWORK_TYPE_HSDPA: //HSDPA
                    case TelephonyManager.NETWORK_TYPE_HSUPA: //HSUPA
                    case TelephonyManager.NETWORK_TYPE_HSPA: //HSPA
                    case TelephonyManager.NETWORK_TYPE_EVDO_B: //EVDO_B
                    case TelephonyManager.NETWORK_TYPE_EHRPD: //EHRPD
                    case TelephonyManager.NETWORK_TYPE_HSPAP: //HSPAP
                        netType = "3";//3G
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS: //GPRS
                    case TelephonyManager.NETWORK_TYPE_EDGE: //EDGE
                    case TelephonyManager.NETWORK_TYPE_CDMA: //CDMA
                    case TelephonyManager.NETWORK_TYPE_1xRTT: //1xRTT
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netType = "2";// 2G
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE: //LTE  4G
                        netType = "4";// 4G
                        break;
                    default:
                        // 中国移动 联通 电信 三种3G制式
                        if (strSubTypeName.equalsIgnoreCase("TD-SCDMA") || strSubTypeName.equalsIgnoreCase("WCDMA") || strSubTypeName.equalsIgnoreCase("CDMA2000")) {
                            netType = "3";
                            break;
                        }
                }
            }
        }
        return netType;
    }

    //操作系统版本号,如 7.0
    public String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public String getRandomNumber() {
        return getResponseField("GetRandomNumber", "Random");
    }

    /**
     * Row i of queryRows and entry i of the nested list belong together, because the parser adds
     * one nested list per Row, even an empty one.
     */
    public void queryNested(String address, ArrayList<ArrayList<HashMap<String, String>>> nestedTables) {
        ResponseParser parser = new ResponseParser(address);
        parser.parseResponse(UserSettings.getReqResult(address));
        parser.copyNested(nestedTables);
    }

    public void queryRows(String address, ArrayList<HashMap<String, String>> outRows) {
        // Appends the Row maps of the stored reply to outRows without clearing it.
        ResponseParser parser = new ResponseParser(address);
        parser.parseResponse(UserSettings.getReqResult(address));
        parser.copyRows(outRows);
    }

    /**
     * what -1 means onTaskRun returned false, and the message goes to onTaskFailed; any
     * other value goes to onTaskSuccess. arg1 carries the task id.
     */
    private static class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PageListener listener = (PageListener) msg.obj;
            int result = msg.what;
            int taskId = msg.arg1;
            if (result == -1) {
                listener.onTaskFailed(taskId);
            } else {
                listener.onTaskSuccess(taskId);
            }
        }
    }

    private class RequestThread extends Thread {

        private int taskId;
        private PageListener callback;

        RequestThread(PageListener callback, int taskId) {
            this.taskId = taskId;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();
            // onTaskRun runs here, off the UI thread, so it may block on network requests.
            boolean result = callback.onTaskRun(taskId);
            // threadId is -1 only after the progress dialog was cancelled with back. In that case
            // the result is dropped and neither callback runs.
            if (threadId != -1) {
                Message msg = handler.obtainMessage();
                msg.obj = callback;
                msg.arg1 = taskId;
                // ResultHandler treats -1 as failure and any other value as success, so true maps
                // to 1.
                msg.what = result ? 1 : -1;
                msg.sendToTarget();
            }
        }
    }
}
