/*
 * Lets the user switch fingerprint and pattern unlock on or off, writing each choice to
 * UserSettings. The fingerprint box is hidden when fingerprintStatus() is -1 and cannot be turned
 * on when it is 0. Checking the pattern box with no stored pattern opens ShapeLocker instead of
 * saving; ShapeBackReceiver, registered in onCreate and unregistered in onDestroy, hears
 * "actionShapeBack" and unchecks the box if there is still no pattern. The pattern box's checked
 * state also shows or hides the pattern-setting entry.
 */
package com.lanmenix.scp50;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.api.ApiHelper;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;

/**
 * 解锁方式设置
 */
public class UnlockSetting extends BaseActivity
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
  class ShapeBackReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action == null) return;
      if (action.equals("actionShapeBack")) {
        // 用户设置图案后返回，判断是否有效
        String shape = UserSettings.getShapeKey();
        // Unchecking here goes through setChecked, so onCheckedChanged also hides the setting
        // entry, but nothing is written to UserSettings because onClick is not called.
        if (shape == null || shape.equals("")) {
          shapeSwitch.setChecked(false);  // 图案无效
        }
      }
    }
  }

  private ApiHelper helper;
  private CheckBox shapeSwitch;
  private TextView shapeSettingText;
  private ShapeBackReceiver shapeBackReceiver;

  private void setShapeSettingVisible(boolean visible) {
    shapeSettingText.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    setShapeSettingVisible(isChecked);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      case R.id.unlock_setting_finger_switch:
        CheckBox cbFingerSwitch = (CheckBox) v;
        // onClick runs after the CheckBox has toggled itself, so isChecked() is the new state;
        // with status 0 the box ends unchecked whichever way it was tapped and nothing is stored.
        if (helper.fingerprintStatus() == 0) {
          // 检测到未设置指纹，不允许设置为指纹认证方式
          helper.showToast(getString(R.string.no_fingerprint));
          cbFingerSwitch.setChecked(false);
        } else {
          UserSettings.setUnlockFingerPrint(cbFingerSwitch.isChecked());
        }
        break;
      case R.id.unlock_setting_shape_switch: {
        CheckBox cbShapeSwitch = (CheckBox) v;
        String shape = UserSettings.getShapeKey();
        // Only checking with no stored pattern opens the setup page; unchecking, or checking when
        // a pattern exists, is saved at once.
        if (cbShapeSwitch.isChecked() && (shape == null || shape.equals(""))) {
          // 尚未设置图案，先执行图案设置
          Intent intent = new Intent(this, ShapeLocker.class);
          intent.putExtra("isModify", 2);
          startActivity(intent);
        } else {
          UserSettings.setUnlockShape(cbShapeSwitch.isChecked());
        }
      } break;
      case R.id.unlock_setting_shape_setting: {
        Intent intent = new Intent(this, ShapeLocker.class);
        // The setting entry sends isModify 1, while the switch path above sends 2.
        intent.putExtra("isModify", 1);
        startActivity(intent);
      } break;
      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.unlock_setting);
    helper = new ApiHelper(this);
    helper.setTitle(getString(R.string.unlock_setting));

    // 指纹认证功能
    CheckBox fingerSwitch = findViewById(R.id.unlock_setting_finger_switch);
    shapeSettingText = findViewById(R.id.unlock_setting_shape_setting);
    fingerSwitch.setOnClickListener(this);
    if (helper.fingerprintStatus() == -1) {
      // 设备不支持指纹识别
      fingerSwitch.setVisibility(View.GONE);
    }
    // setChecked does not fire the click listener, so restoring the saved state writes nothing
    // back.
    fingerSwitch.setChecked(UserSettings.isUnlockFingerPrint());

    // 图案认证功能
    shapeSwitch = findViewById(R.id.unlock_setting_shape_switch);
    // Attached before setChecked so a restored true also shows the setting entry; when the saved
    // value is false the state does not change, no callback fires, and the next line applies the
    // visibility itself.
    shapeSwitch.setOnCheckedChangeListener(this);
    shapeSwitch.setChecked(UserSettings.isUnlockShape());
    setShapeSettingVisible(shapeSwitch.isChecked());

    // 注册广播接受器，接收来自图案解锁界面的返回
    shapeBackReceiver = new ShapeBackReceiver();
    IntentFilter intentFilter = new IntentFilter("actionShapeBack");
    registerReceiver(shapeBackReceiver, intentFilter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(shapeBackReceiver);
  }
}
