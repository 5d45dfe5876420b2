/*
 * Lets the user submit feedback with a title, text and optional pictures. Pictures live in
 * mBitmaps and show through PicGridAdapter. The grid cell after the last picture opens
 * PictureTakeTypeDialog: choice 1 takes a camera photo once permission is held, and any other
 * choice opens the gallery. The returned image is decoded and appended to mBitmaps. Submitting
 * checks the title and text, then runs a task that sends each picture as Base64 JPEG inside a JSON
 * array with the CommitAdvice request. After a successful send the activity observes
 * ResultNotifier and finishes when it is notified.
 */
package com.lanmenix.scp50;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import app.advice.ui.PicGridAdapter;
import app.api.ApiHelper;
import app.api.ImageUtils;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.callback.PageListener;
import app.callback.SelectListener;
import app.callback.VolumeListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.PictureTakeTypeDialog;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeAdvice extends BaseActivity
        implements View.OnClickListener,
        PageListener, VolumeListener,
        SelectListener, Observer,
        AdapterView.OnItemClickListener {

    /**
     * content and mTitle are set in onClick before the task starts, and commitAdvice reads them
     * when the task runs.
     */
    private String content;
    private EditText contentEdit;
    private EditText mTitleEdit;
    private ArrayList<Bitmap> mBitmaps;
    private PicGridAdapter mPicGridAdapter;
    private String mTitle;
    /**
     * Target of the camera capture. The camera result is read from here, not from the returned
     * intent, so it is saved in onSaveInstanceState and restored in onCreate in case the activity
     * is rebuilt while the camera is open.
     */
    private Uri mImgUri;
    private ApiHelper client;
    private JSONArray jArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_advice);

        mTitleEdit = findViewById(R.id.make_advice_theme);
        contentEdit = findViewById(R.id.make_advice_content);
        GridView gridView = findViewById(R.id.make_advice_pics);
        Button btn = findViewById(R.id.make_advice_commit);

        client = new ApiHelper(this);
        client.setTitle(getString(R.string.i_have_advice));

        btn.setOnClickListener(this);

        mBitmaps = new ArrayList<>();
        // The adapter gets this activity as its SelectListener, so picture removal arrives in
        // onSelect.
        mPicGridAdapter = new PicGridAdapter(this, mBitmaps, this);
        gridView.setAdapter(mPicGridAdapter);
        gridView.setOnItemClickListener(this);

        jArray = new JSONArray();
        if (savedInstanceState != null) mImgUri = savedInstanceState.getParcelable("ImgUri");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("ImgUri", mImgUri);
    }

    //检测权限
    private boolean checkCameraPermission() {
        // Below API 23 the permission is not requested at runtime, and the method returns true. On
        // 23 or later without the grant it requests the permission with code 1 and returns false,
        // and capture then starts from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                return false;
            }
        }
        return true;
    }

    //删除选中图片
    @Override
    public void onSelect(int position) {
        // position must be a valid index in mBitmaps; the adapter's index is removed directly.
        mBitmaps.remove(position);
        mPicGridAdapter.notifyDataSetChanged();
    }

    //提交反馈
    private boolean commitAdvice() throws JSONException {
        // A fresh array on each commit keeps a repeated submit from sending the pictures twice.
        jArray = new JSONArray();
        for (Bitmap bitmap : mBitmaps) {
            JSONObject jObject = new JSONObject();
            byte[] jpegBytes = ImageUtils.toJpegBytes(bitmap);
            // Base64.DEFAULT wraps the output with line breaks, so the encoded text spans several
            // lines.
            String picBase64 = Base64.encodeToString(jpegBytes, Base64.DEFAULT);
            jObject.put("Pic", picBase64);
            jArray.put(jObject);
        }
        // The picture array is passed as its JSON text, not as a JSON value.
        String body = RequestBuilder.feedbackRequest(UserSettings.getAccNum(), mTitle, content, jArray.toString());
        return client.sendRequest("CommitAdvice", body);
    }

    @Override
    public void onTaskFailed(int task) {
        client.hideProgressDialog();
        client.showResponseMessage();
    }

    @Override
    public void onTaskSuccess(int task) {
        client.hideProgressDialog();
        // The observer is added only after a successful submit, so only then does update finish
        // this screen.
        ResultNotifier.getInstance().addObserver(this);
        client.showSuccess(getString(R.string.my_advice),
                getString(R.string.advice_submitted));
    }

    @Override
    public boolean onTaskRun(int task) {
        try {
            return commitAdvice();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException while building the body ends the task with false.
        return false;
    }

    //相册/相机返回
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Uri uri = null;
            switch (requestCode) {
                // The camera writes to mImgUri, so the picture comes from there. The gallery
                // returns its pick in the result intent.
                case ImageUtils.CAMERA_REQUEST_CODE:    //拍照返回
                    uri = mImgUri;
                    break;
                case ImageUtils.CHOOSE_REQUEST_CODE:    //相册返回
                    uri = data.getData();
                    break;
            }
            Bitmap bitmap = ImageUtils.decodeSampledBitmap(this, uri);
            // A picture that cannot be decoded is skipped, and the grid is left unchanged.
            if (bitmap == null) return;
            mBitmaps.add(bitmap);
            mPicGridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        mTitle = mTitleEdit.getText().toString().trim();
        content = contentEdit.getText().toString().trim();
        if (mTitle.equals("")) {
            client.showToast(getString(R.string.please_input_title));
            return;
        }
        if (content.equals("")) {
            client.showToast(getString(R.string.please_input_content));
            return;
        }
        client.showProgressDialog();
        client.runTask(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The cell at mBitmaps.size() is the one after the last picture. Taps on picture cells do
        // nothing here.
        if (position == mBitmaps.size()) {
            PictureTakeTypeDialog takeTypeDialog = new PictureTakeTypeDialog(this, this);
            takeTypeDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, for example after a cancelled request, is treated as a
        // denial and shows the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mImgUri = ImageUtils.captureImageFromActivity(this);
        } else {
            client.showToast(getString(R.string.camera_permission));
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        finish();
    }

    @Override
    public void onPictureSourceChosen(int type) {
        // Type 1 is the camera; any other value opens the gallery.
        if (type == 1) {
            if (checkCameraPermission())
                mImgUri = ImageUtils.captureImageFromActivity(this);
        } else {
            ImageUtils.pickImageFromActivity(this);
        }
    }
}
