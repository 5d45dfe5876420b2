package app.api;

import android.app.Activity;

import com.lanmenix.popwindow.DownloadDialog;
import com.lanmenix.popwindow.UpdateDialog;

public class VersionChecker implements UpdateDialog.DialogCallback {

    private Activity activity;
    private ApiHelper apiHelper;

    public VersionChecker(Activity activity) {
        apiHelper = new ApiHelper(activity);
        this.activity = activity;
    }

    /**
     * Dots are removed before parsing, so "5.1.231212" becomes 51231212. A null or non-numeric
     * value, or more digits than an int holds, throws NumberFormatException.
     */
    private int parseVersion(String version) {
        return Integer.parseInt(version.replace(".", ""));
    }

    private boolean isUpdateRequired(String newVersion) {
        //版本号去掉点后按整数比较，服务端返回0时同样需要更新
        int newV = parseVersion(newVersion);
        if (newV == 0){
            return true;
        } else {
            int oldV = parseVersion("5.1.231212");
            return oldV < newV;
        }
    }

    /**
     * Closing the update dialog opens the download dialog.
     */
    @Override
    public void onDismiss() {
        new DownloadDialog(activity).show();
    }

    public void checkVersion() {
        String newVersion = apiHelper.getResponseField("GetVersionInfo", "ForceVersion");
        if (isUpdateRequired(newVersion)) {
            new UpdateDialog(activity, "V：" + newVersion, this).show();
        }
    }
}
