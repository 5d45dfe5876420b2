/*
 * Sets, changes or checks an unlock gesture drawn on a GesturePwdView. The "isModify" extra picks
 * the mode; updateUiForMode sets the title, the prompt and the view's validation status, and
 * onGestureFinish reacts to the status codes the view reports. A successful check resets a failure
 * counter kept in UserSettings; five failed checks log the user out and clear the gesture. A newly
 * set gesture is stored and announced by broadcast. onNewIntent resets the mini dots and applies
 * the mode from the new intent.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import app.api.ApiHelper;
import app.api.ImageUtils;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.widget.CircleImage;
import com.lanmenix.widget.GesturePwdView;

import java.util.ArrayList;
import java.util.List;

public class ShapeLocker extends BaseActivity implements GesturePwdView.OnGestureFinishListener {
    private GesturePwdView gestureView;
    private TextView promptView;
    /**
     * Nine small dot images that mirror the first drawn pattern while a gesture is being set;
     * highlightDots and resetMiniDots use indexes 0 to 8.
     */
    private List<ImageView> miniDots;
    private RelativeLayout titleLayout;
    private CircleImage photoView;
    private TableLayout miniArea;
    private Animation shakeAnim;
    // 1: change gesture, 2: set gesture, 3: verify gesture to unlock
    private int unlockMode;
    private ApiHelper uiHelper;

    private void broadcastAction(String action) {
        sendBroadcast(new Intent(action));
    }

    @Override
    public void onGestureFinish(int status, String passwordShape,
                                List<Integer> passwordPointIndexList) {
        switch (status) {
            // 1002 shows the first pattern on the mini dots and asks for it a second time.
            case 1002:
                promptView.setText(R.string.input_gesture_again);
                highlightDots(passwordPointIndexList);
                break;
            // 1004 clears the failure count; in mode 1 the old gesture has just been checked, so
            // the view is switched to status 1001 to record a new one, and break leaves the switch
            // without finishing. Other modes finish here.
            case 1004:
                UserSettings.resetTimes();
                if (unlockMode == 1) {
                    promptView.setText(R.string.input_new_gesture);
                    gestureView.setValidationStatus(1001);
                    gestureView.reset();
                    break;
                }
                finish();
                break;
            case 1005:
                onVerifyFailed();
                break;
            case 1006:
                // Under status 1003, which the checking modes set, a too-short pattern counts as a
                // failed attempt; while setting a gesture it only shakes the prompt.
                if (gestureView.getValidationStatus() == 1003) onVerifyFailed();
                else {
                    promptView.setText(R.string.point_at_least);
                    promptView.startAnimation(shakeAnim);
                }
                break;
            case 1007:
                promptView.setText(R.string.inconsistent_twice);
                promptView.startAnimation(shakeAnim);
                break;
            case 1008:
                // 1008 saves the new shape, turns gesture unlock on and broadcasts
                // "actionShapeSet" before closing.
                UserSettings.setShapeKey(passwordShape);
                UserSettings.setUnlockShape(true);
                uiHelper.showToast(getString(R.string.set_gesture_success));
                broadcastAction("actionShapeSet");
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shape_locker);
        gestureView = findViewById(R.id.shape_locker_view);
        promptView = findViewById(R.id.shape_locker_prompt);
        titleLayout = findViewById(R.id.shape_locker_title);
        photoView = findViewById(R.id.shape_locker_photo);
        miniArea = findViewById(R.id.shape_locker_mini_area);
        shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
        gestureView.setOnGestureFinishListener(this);
        uiHelper = new ApiHelper(this);
        miniDots = new ArrayList<>();
        int[] miniDotIds = {
                R.id.shape_locker_mini0,
                R.id.shape_locker_mini1,
                R.id.shape_locker_mini2,
                R.id.shape_locker_mini3,
                R.id.shape_locker_mini4,
                R.id.shape_locker_mini5,
                R.id.shape_locker_mini6,
                R.id.shape_locker_mini7,
                R.id.shape_locker_mini8
        };
        // The array order ties list index i to mini dot i, which is what highlightDots compares
        // against.
        for (int id : miniDotIds) {
            miniDots.add(findViewById(id));
        }
        applyIntentMode(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused screen clears the dots from the previous attempt before the new mode is
        // applied.
        resetMiniDots();
        applyIntentMode(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Mode 3 sends the exit broadcast on back; every other mode sends "actionShapeBack".
        if (unlockMode != 3) broadcastAction("actionShapeBack");
        else uiHelper.sendExitBroadcast();
    }

    private void applyIntentMode(Intent intent) {
        // A missing "isModify" extra means mode 2; visibility is reset first because mode 3 hides
        // the title and the mini dots, and a later intent may select another mode.
        unlockMode = intent.getIntExtra("isModify", 2);
        titleLayout.setVisibility(View.VISIBLE);
        photoView.setVisibility(View.GONE);
        miniArea.setVisibility(View.VISIBLE);
        updateUiForMode();
    }

    private void updateUiForMode() {
        switch (unlockMode) {
            case 2:
                uiHelper.setTitle(getString(R.string.set_unlock_pwd));
                promptView.setText(getString(R.string.set_unlock_pwd));
                gestureView.setValidationStatus(1001);
                break;
            case 1:
                uiHelper.setTitle(getString(R.string.change_unlock_gesture));
                promptView.setText(R.string.verify_gesture);
                // Modes 1 and 3, and any other value, load the stored shape key as the pattern to
                // compare against; mode 2 loads none.
                gestureView.setOriginalPwd(UserSettings.getShapeKey());
                gestureView.setValidationStatus(1003);
                break;
            case 3:
                titleLayout.setVisibility(View.INVISIBLE);
                photoView.setVisibility(View.VISIBLE);
                miniArea.setVisibility(View.GONE);
                String photoUrl = UserSettings.getUserPhoto(UserSettings.getAccNum());
                ImageUtils.loadImage(photoView, photoUrl);
                promptView.setText(R.string.verify_gesture);
                gestureView.setOriginalPwd(UserSettings.getShapeKey());
                gestureView.setValidationStatus(1003);
                break;
            default:
                promptView.setText(R.string.verify_gesture);
                gestureView.setOriginalPwd(UserSettings.getShapeKey());
                gestureView.setValidationStatus(1003);
                break;
        }
    }

    private void onVerifyFailed() {
        // Uses the count returned by incrementTimes: after the third miss the prompt shows 5 - 3 =
        // 2 tries left, and the fifth miss takes the branch below.
        int times = UserSettings.incrementTimes();

        if (times >= 5) {
            Intent intent = new Intent(ShapeLocker.this, Login.class);
            // Login status is cleared before Login starts, and the counter, shape key and unlock
            // flag are then reset, so the next login begins without a gesture.
            UserSettings.setLoginStatus(false);
            startActivity(intent);
            finish();
            UserSettings.resetTimes();
            UserSettings.setShapeKey("");
            UserSettings.setUnlockShape(false);
            return;
        }

        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append(getString(R.string.gesture_error)).append(5 - times).append(getString(R.string.times));
        promptView.setText(errorMessage.toString());
        promptView.startAnimation(shakeAnim);
    }

    private void resetMiniDots() {
        for (int i = 0; i < miniDots.size(); i++) {
            miniDots.get(i).setImageResource(R.drawable.gesture_pwd_round_normal);
        }
    }

    /**
     * Each dot is first set to normal and then to selected when its index is in the list, e.g. [0,
     * 4, 8] lights dots 0, 4 and 8; indexes outside 0..8 match no dot.
     */
    public void highlightDots(List<Integer> indexList) {
        for (int i = 0; i < miniDots.size(); i++) {
            miniDots.get(i).setImageResource(R.drawable.gesture_pwd_round_normal);
            for (Integer index : indexList) {
                if (i == index) miniDots.get(i).setImageResource(R.drawable.gesture_pwd_round_selected);
            }
        }
    }
}
