/*
 * Shows the account page: the account name and avatar, plus buttons that open detail, safety,
 * record, about, language, face and logout screens. Each resume creates a fresh ApiHelper and runs
 * task 2, which queries account info and photo; on success the returned photo is stored in
 * UserSettings and drawn by loadAvatar. A new avatar is chosen through PictureTakeTypeDialog and
 * onPictureSourceChosen. The camera or gallery result reaches onActivityResult and is stored as
 * Base64 JPEG in picBase64, and the next task 2 run starts upload task 1. Task 3 fetches a URL for
 * the face button and opens it in Web.
 */
package com.lanmenix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.callback.PageListener;
import app.callback.VolumeListener;
import app.api.ApiHelper;
import app.api.ImageUtils;
import app.api.RequestBuilder;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.PictureTakeTypeDialog;
import com.lanmenix.scp50.About;
import com.lanmenix.scp50.AccountDetail;
import com.lanmenix.scp50.ChangeLanguage;
import com.lanmenix.scp50.Login;
import com.lanmenix.scp50.OptRec;
import com.lanmenix.scp50.SafeCenter;
import com.lanmenix.scp50.Web;
import com.lanmenix.widget.CircleImage;

public class MineFragment extends Fragment implements View.OnClickListener,
    VolumeListener, PageListener {

  /**
   * Inflated once and reused, so later onCreateView calls return the same views without rebinding
   * them.
   */
  private View rootView;
  private ApiHelper helper;
  private Context context;
  private CircleImage avatarView;

  /**
   * Set once a picked image is encoded; the next task 2 run starts task 1 and clears it, so one
   * pick leads to one upload.
   */
  private boolean avatarChanged = false;
  /**
   * Output URI given to the camera; read back in onActivityResult for CAMERA_REQUEST_CODE.
   */
  private Uri cameraUri;
  private String picBase64;

  /**
   * Below API 23 camera permission is granted at install, so this returns true. Otherwise, if the
   * permission is not granted, it is requested and false is returned, and the capture starts later
   * from onRequestPermissionsResult.
   */
  private boolean hasCameraPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      int REQUEST_CODE_CAMERA = 1;
      String[] permissions = {Manifest.permission.CAMERA};
      //验证是否许可权限
      if (ContextCompat.checkSelfPermission(context, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
        //申请权限
        requestPermissions(permissions, REQUEST_CODE_CAMERA);
        return false;
      }
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the first entry is checked because only CAMERA is ever requested; requestCode is not
    // compared.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      cameraUri = ImageUtils.captureImageFromFragment(this);
    else
      helper.showToast(context.getString(R.string.camera_permission));
  }

  @Override
  public void onResume() {
    super.onResume();
    helper = new ApiHelper(getActivity());
    context = getContext();
    // Runs on every resume; because onActivityResult is delivered before onResume, a freshly
    // picked avatar is uploaded on the resume that follows the picker.
    helper.runTaskWithAction(this, 2);
  }

  @Override
  public void onTaskFailed(int taskId) {
    helper.hideProgressDialog();
    // Task 2 failures only close the dialog; upload and URL failures also show the server message.
    if (taskId == 1 || taskId == 3) {
      helper.showResponseMessage();
    }
  }

  @Override
  public boolean onTaskRun(int taskId) {
    String json;
    boolean succeeded = false;
    switch (taskId) {
      case 1:
        json = RequestBuilder.photoUploadRequest(UserSettings.getAccNum(), picBase64);
        succeeded = helper.sendRequest("UploadAccPhoto", json);
        break;
      case 2:
        json = RequestBuilder.accountInfoQuery(UserSettings.getAccNum());
        // This result is not checked; only the photo query decides success. Its fields are read
        // later through getResponseField("GetAccInfo", ...).
        helper.sendRequest("GetAccInfo", json);

        json = RequestBuilder.accountStatusQuery(UserSettings.getAccNum());
        succeeded = helper.sendRequest("GetAccPhoto", json);

        // 头像已更换时再执行上传
        if (avatarChanged) {
          helper.runTaskWithAction(this, 1);
          avatarChanged = false;
        }
        break;
      case 3:
        // Uses EPID from the stored GetAccInfo response, so it relies on an earlier task 2 run.
        json = RequestBuilder.typeParamsQuery("4", ApiHelper.buildAccountJson(helper.getResponseField(
            "GetAccInfo", "EPID")));
        succeeded = helper.sendRequest("GetH5Url", json);
        break;
    }
    return succeeded;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled picks change nothing, and avatarChanged keeps its previous value.
    if (resultCode == Activity.RESULT_OK) {
      Uri result = null;
      switch (requestCode) {
        case ImageUtils.CHOOSE_REQUEST_CODE:
          result = data.getData();
          break;
        case ImageUtils.CAMERA_REQUEST_CODE:
          result = cameraUri;
          break;
      }
      Bitmap initBitmap = ImageUtils.decodeSampledBitmap(getContext(), result);
      // If no bitmap is decoded, nothing is stored and no upload is queued.
      if (initBitmap == null) {
        return;
      }
      byte[] byteImages = ImageUtils.toJpegBytes(initBitmap);
      // Base64.DEFAULT breaks lines every 76 characters; the string goes into the upload request
      // as it is.
      picBase64 = Base64.encodeToString(byteImages, Base64.DEFAULT);
      initBitmap.recycle();
      avatarChanged = true;
    }
  }

  @Override
  public void onTaskSuccess(int taskId) {
    helper.hideProgressDialog();
    switch (taskId) {
      case 1:
        // The avatar is not redrawn here; it changes only when a later GetAccPhoto returns the new
        // photo.
        helper.showSuccess(context.getString(R.string.upload_pic),
            context.getString(R.string.picture_is_pending));
        break;
      case 3:
        openWebPage();
        break;
      case 2:
        String photo = helper.getResponseField("GetAccPhoto", "Photo");
        // Stored per account number so loadAvatar can draw it again after the view is rebuilt.
        UserSettings.setUserPhoto(UserSettings.getAccNum(), photo);
        loadAvatar();
        break;
    }
  }

  @Override
  public void onClick(View v) {
    Intent intent;
    // Cases that break share the startActivity at the end; cases that return handle their own
    // action.
    switch (v.getId()) {
      case R.id.mine_detail_btn:
        intent = new Intent(context, AccountDetail.class);
        intent.putExtra("AccName",
            helper.getResponseField("GetAccInfo", "AccName"));
        break;
      case R.id.mine_safe:
        intent = new Intent(context, SafeCenter.class);
        break;
      case R.id.mine_opt:
        intent = new Intent(context, OptRec.class);
        break;
      case R.id.mine_about:
        intent = new Intent(context, About.class);
        break;

      case R.id.mine_language:
        intent = new Intent(context, ChangeLanguage.class);
        // Started from the host activity, so its result goes to that activity with request code
        // 100, not to this fragment.
        getActivity().startActivityForResult(intent, 100);
        return;
      case R.id.mine_quit:
        logout();
        return;
      case R.id.mine_face:
        helper.showProgressDialog();
        // The dialog is hidden again in onTaskSuccess or onTaskFailed.
        helper.runTaskWithAction(this, 3);
        return;
      case R.id.min_photo:
        PictureTakeTypeDialog dialog = new PictureTakeTypeDialog(context, this);
        dialog.show();
        return;
      default:
        return;
    }
    startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    helper = new ApiHelper(getActivity());
    context = getContext();
  }

  @Override
  public void onPictureSourceChosen(int takeType) {
    // 1 means camera; any other value opens the gallery.
    if (takeType == 1) {
      if (hasCameraPermission()) {
        cameraUri = ImageUtils.captureImageFromFragment(this);
      }
    } else {
      ImageUtils.pickImageFromFragment(this);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.mine, container, false);

      TextView detailButton = rootView.findViewById(R.id.mine_detail_btn);
      TextView safeButton = rootView.findViewById(R.id.mine_safe);
      TextView optButton = rootView.findViewById(R.id.mine_opt);
      TextView aboutButton = rootView.findViewById(R.id.mine_about);
      TextView languageButton = rootView.findViewById(R.id.mine_language);
      TextView quitButton = rootView.findViewById(R.id.mine_quit);
      TextView faceBtn = rootView.findViewById(R.id.mine_face);

      avatarView = rootView.findViewById(R.id.min_photo);
      TextView userNameText = rootView.findViewById(R.id.mine_name);
      // Filled only on first inflation, from whatever GetAccInfo response is stored at that
      // moment.
      String userName = helper.getResponseField("GetAccInfo", "AccName");
      userNameText.setText(userName);

      avatarView.setOnClickListener(this);
      loadAvatar();

      detailButton.setOnClickListener(this);
      safeButton.setOnClickListener(this);
      optButton.setOnClickListener(this);
      aboutButton.setOnClickListener(this);
      quitButton.setOnClickListener(this);
      faceBtn.setOnClickListener(this);
      avatarView.setOnClickListener(this);
      languageButton.setOnClickListener(this);
    }
    return rootView;
  }

  private void logout() {
    Intent intent = new Intent(context, Login.class);
    // Login status is cleared before Login opens, and the host is finished so Back cannot return
    // here.
    UserSettings.setLoginStatus(false);
    startActivity(intent);
    if (getActivity() != null)
      getActivity().finish();
  }

  private void loadAvatar() {
    String userPhoto = UserSettings.getUserPhoto(UserSettings.getAccNum());
    // A missing, empty or undecodable photo falls back to the default drawable.
    if (userPhoto == null || userPhoto.equals("")) {
      avatarView.setImageResource(R.drawable.login_photo);
    } else {
      Bitmap bitmap = ImageUtils.decodeBase64Bitmap(userPhoto);
      if (bitmap != null) {
        avatarView.setImageBitmap(bitmap);
      } else {
        avatarView.setImageResource(R.drawable.login_photo);
      }
    }
  }

  private void openWebPage() {
    Intent intent = new Intent(context, Web.class);
    // The URL comes from the task 3 GetH5Url response.
    intent.putExtra("Url", helper.getResponseField("GetH5Url", "Url"));
    startActivity(intent);
  }
}
