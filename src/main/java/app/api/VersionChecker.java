/*
 * Decides from the stored GetVersionInfo reply whether to show the update dialog, comparing its
 * ForceVersion against the version string inside isUpdateRequired. checkVersion sends no request
 * itself, so that reply must already be stored. Dismissing the update dialog opens the download
 * dialog.
 */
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

    private int parseVersion(String version) {
        // Removes the dots before parsing, so "5.1.231212" becomes 51231212.
        return Integer.parseInt(version.replace(".", ""));
    }

    private boolean isUpdateRequired(String newVersion) {
        //版本号按点分段、逐段按整数比较，服务端返回0时同样需要更新
        int newV = parseVersion(newVersion);
        if (newV == 0){
            return true;
        } else {
            // For "5.2.0" the first parts 5 and 5 match, then 1 < 2 returns true. "5.1.231212"
            // matches every part and reaches the length test.
            String[] newParts = newVersion.split("\\."), oldParts = "5.1.231212".split("\\.");
            for (int i = 0; i < newParts.length && i < oldParts.length; i++) {
                if (parseVersion(newParts[i]) != parseVersion(oldParts[i]))
                    return parseVersion(oldParts[i]) < parseVersion(newParts[i]);
            }
            // When every shared part matches, the longer string counts as newer, so "5.1.231212.1"
            // needs an update.
            return oldParts.length < newParts.length;
        }
    }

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
