/*
 * Downloads an update package into the external cache directory while showing progress, then opens
 * the system installer. The constructor reads the file id and size from a stored GetVersionInfo
 * response. show displays the dialog and starts DownloadTask. Its background step opens the output
 * file and has the server connection send received bytes to onFrame, which writes them and
 * publishes the running total. onPostExecute dismisses the dialog and then either starts
 * installation or shows an error toast. onCancel and onDismiss cancel the task.
 */
package com.lanmenix.popwindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.api.ServerConnection;
import app.callback.FrameListener;

import com.lanmenix.easytong.xibeishida.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class DownloadDialog extends BaseDialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {
    private ProgressBar progressBar;
    private TextView progressText;
    private String fileId;
    private long fileSize;
    private ApiHelper helper;
    private Context context;
    private DownloadTask downloadTask;
    private File apkFile;
    public DownloadDialog(Context context) {
        super(context);
        helper = new ApiHelper(context);
        fileId = helper.getResponseField("GetVersionInfo","FileID");
        // Long.parseLong throws if the stored field is missing or not numeric, so the version info
        // has to hold a numeric size before construction.
        fileSize = Long.parseLong(helper.getResponseField("GetVersionInfo","FileSize"));
        this.context = context;
        downloadTask = new DownloadTask();
    }

    /**
     * Picks the unit by integer division and always prints two decimals. For example, 1536 bytes
     * gives 1536/1048576 = 0, so "1.50 K". 5,242,880 bytes gives 5 for the first test and 0 for
     * the second, so "5.00 M". 1024*1024*1024 still fits in an int.
     */
    private String formatSize(long bytes){
        DecimalFormat formatter = new DecimalFormat("0.00");
        String formattedSize;
        if(bytes/(1024*1024)== 0){
            formattedSize = formatter.format((double)bytes/1024) + " K";
        }else if(bytes / (1024 * 1024 * 1024) == 0){
            formattedSize = formatter.format((double)bytes/(1024*1024)) + " M";
        }else{
            formattedSize = formatter.format((double) bytes/(1024*1024*1024)) + " G";
        }
        return formattedSize;
    }

    /**
     * Returns null after a toast when there is no external cache directory or it can't be created;
     * the caller treats null as failure. The fixed file name means each download overwrites the
     * previous file.
     */
    private File prepareApkFile(){
        File fileDir = context.getExternalCacheDir();
        if(fileDir == null){
            helper.showToast(ApiHelper.getAppString(R.string.sd_card_read_error));
            return null;
        }
        String dirPath = fileDir.getPath();
        File dir = new File(dirPath);
        if(!dir.exists()){
            if(!dir.mkdirs()){
                helper.showToast(ApiHelper.getAppString(R.string.download_error));
                return null;
            }
        }
        return new File(dirPath + "/scp50.apk");
    }

    private void installApk(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            apkUri = FileProvider.getUriForFile(context,"com.lanmenix.easytong.xibeishida.provider",apkFile);
        } else {
            apkUri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(apkUri,"application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        downloadTask.cancel(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_dialog);
        setCanceledOnTouchOutside(false);
        // Back and outside touches can't cancel it, so the dialog stays until the task finishes.
        setCancelable(false);
        TextView totalText = findViewById(R.id.download_dialog_total);
        progressText = findViewById(R.id.download_dialog_current);
        progressBar = findViewById(R.id.download_dialog_progress);
        totalText.setText(formatSize(fileSize));
        Window window = getWindow();
        if(window == null)return;
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        downloadTask.cancel(true);
    }

    @Override
    public void show() {
        // The dialog is shown first so the progress views from onCreate exist before
        // onProgressUpdate uses them. An AsyncTask executes only once, so a second show throws.
        super.show();
        downloadTask.execute();
    }
    @SuppressLint("StaticFieldLeak")
    private class DownloadTask extends AsyncTask<Void,Long,Boolean> implements FrameListener{
        /**
         * downloadedBytes is the running total passed to publishProgress. lastPercent holds the
         * last percent drawn, and writeFailed records any failed write.
         */
        private long downloadedBytes = 0;
        private OutputStream output;
        private int lastPercent = 0;
        private boolean writeFailed = false;
        @Override
        protected Boolean doInBackground(Void... voids) {
            // This runs on a worker thread; apkFile is later read by installApk on the main thread
            // from onPostExecute.
            apkFile = prepareApkFile();
            if(apkFile == null){
                return false;
            }
            try {
                // If opening throws, output stays null and the check below ends the task as
                // failed.
                output = new FileOutputStream(apkFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if(output == null){
                return false;
            }
            String request = RequestBuilder.fileRequest(fileId);
            ServerConnection connection = new ServerConnection(context,
                    "DownloadFile");
            // This task is the connection's data sink, so received bytes arrive in onFrame. The
            // returned flag is combined with writeFailed below.
            connection.setDataSink(this);
            boolean done = connection.sendStream(request);
            try {
                // Closing before returning flushes the file before the installer reads it; a
                // failed close counts as a failed download.
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // Success needs both the transfer result and every write to succeed; a single failed
            // write marks the whole file as bad.
            return done && !writeFailed;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            dismiss();
            if(success){
                //下载完成安装apk程序
                installApk();
            }else {
                helper.showToast(ApiHelper.getAppString(R.string.download_error));
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            long bytes = values[0];
            //换算为百分比
            int percent = (int)((bytes*100)/fileSize);
            // Only a rise in whole percent redraws, so many frames in the same percent cost one
            // update; 30 followed by 30 is skipped.
            if(percent > lastPercent){
                progressText.setText(formatSize(bytes));
                progressBar.setProgress(percent);
                lastPercent = percent;
            }
        }

        @Override
        public void onFrame(byte[] buffer, int len) {
            try{

                downloadedBytes +=len;
                output.write(buffer,0,len);
                publishProgress(downloadedBytes);
            }catch (Exception e){
                e.printStackTrace();
                // A write error doesn't stop the stream; this flag makes doInBackground report
                // failure at the end.
                writeFailed = true;
            }
        }
    }
}
