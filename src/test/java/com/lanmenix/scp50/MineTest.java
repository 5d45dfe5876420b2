/*
 * Exercises the Mine tab and its security settings end to end against the test server from the
 * shared base class. Each test signs in, opens a screen from the Mine fragment, drives its views,
 * and then checks both what is shown and what the server's account records or UserSettings hold
 * afterwards. Some tests first rewrite the server's seeded text with serveWith, adding records or
 * swapping values. Helpers at the end find the Mine fragment, the birthday dialog and Security
 * center rows, and feed photo-app and language results back into Main. The language and avatar
 * tests hold an ActivityController so they can pause, resume or follow Main when it is recreated.
 */
package com.lanmenix.scp50;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

import app.data.UserSettings;
import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.fragment.MineFragment;
import com.lanmenix.fragment.WebViewFragment;
import com.lanmenix.popwindow.FingerprintDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mine tab and the security settings (JOBS.md 36-46). */
public class MineTest extends AppTestBase {

    @Test
    public void birthdayGreetsOnHomeAndAccountDetailShowsServerData() throws Exception {
        // The two-digit month and day of the run date, so the seeded birthday lands on today
        // whatever day the suite runs.
        String today = new SimpleDateFormat("MM-dd").format(new Date());
        serveWith(t -> t.replace("birthday=2003-05-20", "birthday=2003-" + today));
        Main main = signIn("1001", "123456");
        // birthday() can return null before the home tab exists, so both the fragment and its
        // dialog are checked before the text is read.
        waitFor(() -> birthday(main) != null && birthday(main).getDialog() != null);
        assertTrue(screenText(birthday(main).getDialog()).contains("生日快乐！"));
        birthday(main).getDialog().findViewById(R.id.birthday_close_image).performClick();
        // Closing the dialog must remove the fragment itself, so the lookup by its tag comes back
        // null.
        waitFor(() -> birthday(main) == null);

        tap(mine(main), R.id.mine_detail_btn);
        String text = screenText(next(AccountDetail.class));
        // Each value is matched as a substring of the whole screen text, so their order and their
        // labels are not checked.
        for (String shown : new String[]{"张三", "计算机科学与工程学院", "男", "2021001", "学生", "2021-09-01", "2030-6-30",
                "13800000001", "zhangsan@school.example", "10001001", "身份证", "620***********234"})
            assertTrue(shown, text.contains(shown));
    }

    @Test
    public void avatarFromGalleryAndCameraIsUploadedAndThenShown() throws Exception {
        // A controller rather than an activity, because uploadedAndShown pauses and resumes Main
        // around each result.
        ActivityController<Main> main = signInController("1001", "123456");
        MineFragment mine = mine(main.get());
        Intent pick = photoAsked(main.get(), mine, R.id.picture_take_picker_choose);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = File.createTempFile("avatar", ".png");
        photo.deleteOnExit();
        // A 40 pixel wide picture; its width is later compared with the bitmap shown, which tells
        // the gallery photo apart from the 60 pixel wide camera photo.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        uploadedAndShown(main, mine, pick, new Intent().setData(Uri.fromFile(photo)), 40);

        // The camera, as Robolectric stands in for the device's: it writes the photo to the uri it is handed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent shoot = photoAsked(main.get(), mine, R.id.picture_take_picker_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        // The camera reports no data of its own, so the test writes the JPEG to the uri the app
        // placed in EXTRA_OUTPUT.
        try (OutputStream out = main.get().getContentResolver().openOutputStream(shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is null because the camera photo is read back from the output uri and
        // not from returned data.
        uploadedAndShown(main, mine, shoot, null, 60);
    }

    @Test
    public void facePageOpensTheServersType4Page() {
        Main main = signIn("1001", "123456");
        tap(mine(main), R.id.mine_face);
        Web web = next(Web.class);
        String url = shadowOf(find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // Only the prefix is compared, so further query parameters may follow EPID.
        assertTrue(url, url.startsWith(server.baseUrl() + "/h5?Type=4&AccNum=1001&EPID=3"));
    }

    @Test
    public void loginPasswordIsChangedOnlyWithTheOldOne() {
        Main main = signIn("1001", "123456");
        tap(mine(main), R.id.mine_safe);
        safeItem(next(SafeCenter.class), "修改密码");
        ModifyPassword modify = next(ModifyPassword.class);
        type(modify, R.id.modify_password_old, "654321");
        type(modify, R.id.modify_password_new, "246810");
        type(modify, R.id.modify_password_confirm, "246810");
        click(modify, R.id.modify_password_complete);
        waitFor(() -> "密码错误".equals(toast()));
        // A wrong old password must leave the server's stored password untouched.
        assertEquals("123456", account("1001").get("Password"));
        type(modify, R.id.modify_password_old, "123456");
        // Only the old password is typed again; the new and confirm fields still hold 246810.
        click(modify, R.id.modify_password_complete);
        next(Login.class);
        assertEquals("246810", account("1001").get("Password"));
        // A successful change opens Login and signs the user out.
        assertFalse(UserSettings.isLoggedIn());
    }

    @Test
    public void securityQuestionIsSetWithTheLoginPassword() {
        Main main = signIn("1001", "123456");
        tap(mine(main), R.id.mine_safe);
        safeItem(next(SafeCenter.class), "密保设置");
        PasswordProtect protect = next(PasswordProtect.class);
        click(protect, R.id.password_protect_question);
        pick(2);
        type(protect, R.id.password_protect_answer, "育才小学");
        click(protect, R.id.password_protect_btn);
        enterPassword("123456");
        assertTrue(screenText(next(SuccessActivity.class)).contains("密保设置成功"));
        Map<String, String> acc = account("1001");
        // Picking the entry at index 2 is expected to store QuestionID 3, and the answer is stored
        // as typed.
        assertEquals("3", acc.get("QuestionID"));
        assertEquals("育才小学", acc.get("Answer"));
    }

    @Test
    public void forcedQuestionPickerAsksOnceWhenTheServerOffersNone() throws Exception {
        // The multiline regex removes every line that starts with "question|", so the server
        // offers no questions at all.
        serveWith(t -> t.replaceAll("(?m)^question\\|.*\n", ""));
        PwdQuestionSet set = Robolectric.buildActivity(PwdQuestionSet.class).setup().get();
        click(set, R.id.password_protect_question);
        settle();
        // The empty list was answered once; no further request is under way or answered.
        shadowOf(Looper.getMainLooper()).idle();
        // Idling once and then sleeping gives any repeated request time to come back; a main
        // looper that is still idle afterwards shows nothing new was posted.
        Thread.sleep(500);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void fingerprintPayTurnsOnOnlyWithTheRightPassword() {
        // The shadow lets the test decide whether sensor hardware exists and how many fingers are
        // enrolled.
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        Main main = signIn("1001", "123456");
        tap(mine(main), R.id.mine_safe);
        safeItem(next(SafeCenter.class), "支付设置");
        PaySetting pay = next(PaySetting.class);
        CheckBox fingerprintPay = pay.findViewById(R.id.pay_setting_switch);

        fingerprintPay.performClick();
        // A wrong payment password must leave both the switch and the stored setting off.
        enterPassword("111111");
        waitFor(() -> "密码错误".equals(toast()));
        assertFalse(fingerprintPay.isChecked());
        assertFalse(UserSettings.isPayFingerPrint());

        fingerprintPay.performClick();
        enterPassword("123456");
        waitFor(UserSettings::isPayFingerPrint);
        assertTrue(fingerprintPay.isChecked());

        // Turned off again with the finger: the stored password is checked.
        fingerprintPay.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FingerprintDialog && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle(); // the dialog starts listening once shown
        // Without the idle above, this success would be reported before the dialog listens, and
        // the setting would stay on.
        sensor.authenticationSucceeds();
        waitFor(() -> !UserSettings.isPayFingerPrint());
        assertFalse(fingerprintPay.isChecked());
    }

    @Test
    public void unlockByFingerprintAndByAGestureThatIsSetThenChanged() {
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // Hardware is detected but no finger is enrolled yet, which is the case the first tap
        // below must refuse.
        sensor.setIsHardwareDetected(true);
        Main main = signIn("1001", "123456");
        tap(mine(main), R.id.mine_safe);
        safeItem(next(SafeCenter.class), "解锁设置");
        UnlockSetting unlock = next(UnlockSetting.class);
        CheckBox fingerSwitch = unlock.findViewById(R.id.unlock_setting_finger_switch);
        CheckBox gestureSwitch = unlock.findViewById(R.id.unlock_setting_shape_switch);

        // No finger enrolled yet: refused.
        fingerSwitch.performClick();
        assertEquals("设备未录入指纹", toast());
        assertFalse(fingerSwitch.isChecked());
        sensor.setDefaultFingerprints(1);
        fingerSwitch.performClick();
        assertTrue(UserSettings.isUnlockFingerPrint());

        // Backed out of without a gesture: the switch goes off again.
        gestureSwitch.performClick();
        ShapeLocker set = next(ShapeLocker.class);
        set.onBackPressed();
        waitFor(() -> !gestureSwitch.isChecked());

        gestureSwitch.performClick();
        set = next(ShapeLocker.class);
        // The gesture is drawn through cells 0, 1, 2, 5 and 8 and is stored as those indexes
        // joined together, here 01258; the first draw only asks for a second one.
        draw(set, 0, 1, 2, 5, 8);
        assertEquals("请再次绘制解锁手势", text(set, R.id.shape_locker_prompt));
        draw(set, 0, 1, 2, 5, 8);
        assertTrue(set.isFinishing());
        assertEquals("01258", UserSettings.getShapeKey());
        assertTrue(UserSettings.isUnlockShape());

        click(unlock, R.id.unlock_setting_shape_setting);
        ShapeLocker change = next(ShapeLocker.class);
        draw(change, 0, 3, 6, 7);
        // A wrong current gesture costs one try and leaves four.
        assertEquals("手势错误，还可以输入4次", text(change, R.id.shape_locker_prompt));
        // The right current gesture unlocks the change; the new gesture is then drawn twice and
        // replaces the stored key.
        draw(change, 0, 1, 2, 5, 8);
        assertEquals("请绘制新的解锁手势", text(change, R.id.shape_locker_prompt));
        draw(change, 0, 3, 6, 7, 8);
        draw(change, 0, 3, 6, 7, 8);
        assertTrue(change.isFinishing());
        assertEquals("03678", UserSettings.getShapeKey());
    }

    @Test
    public void operationRecordsComeTwentyAPage() throws Exception {
        StringBuilder more = new StringBuilder();
        // Twenty-one extra records dated on days 1 to 21, so the newest is the one from day 21.
        for (int i = 1; i <= 21; i++)
            more.append(String.format("opt|AccNum=1001|Time=2026-12-%02d 10:00:00|CardName=校园卡|TypeName=操作%d|OptPlace=手机APP|EPName=校园卡\n", i, i));
        serveWith(t -> t + more);
        Main main = signIn("1001", "123456");
        tap(mine(main), R.id.mine_opt);
        OptRec rec = next(OptRec.class);
        ListView list = rec.findViewById(R.id.opt_rec_list);
        // The adapter holds one item beyond the records, so a count of 21 means the first page of
        // 20 records.
        waitFor(() -> list.getAdapter().getCount() - 1 == 20);
        Map<?, ?> newest = (Map<?, ?>) list.getAdapter().getItem(0);
        // The record's Time field comes back split into separate Date and Time values.
        assertEquals("2026-12-21", newest.get("Date"));
        assertEquals("10:00:00", newest.get("Time"));
        assertEquals("操作21", newest.get("TypeName"));

        // Ten scrolls of a full height each reach the end of the list, which loads the next page.
        for (int i = 0; i < 10; i++) list.scrollListBy(list.getHeight());
        // Twenty-five records in all: the 21 added and four seeded ones, the oldest of which is
        // checked at index 24.
        waitFor(() -> list.getAdapter().getCount() - 1 == 25);
        assertEquals("开户", ((Map<?, ?>) list.getAdapter().getItem(24)).get("TypeName"));
    }

    @Test
    public void aboutShowsTheVersion() {
        Main main = signIn("1001", "123456");
        tap(mine(main), R.id.mine_about);
        assertEquals("版本号：5.1.231212", text(next(About.class), R.id.about_version));
    }

    @Test
    public void englishIsChosenAndChineseAgainAndTheScreensFollow() {
        ActivityController<Main> main = signInController("1001", "123456");
        chooseLanguage(main, R.id.change_language_english);
        // Main's screen must now show the English sign-out label; the second choice brings the
        // Chinese one back.
        assertTrue(screenText(main.get()), screenText(main.get()).contains("Sign out"));
        chooseLanguage(main, R.id.change_language_chinese);
        assertTrue(screenText(main.get()).contains("退出登录"));
    }

    @Test
    public void logOutFromMine() {
        Main main = signIn("1001", "123456");
        tap(mine(main), R.id.mine_quit);
        next(Login.class);
        assertTrue(main.isFinishing());
        assertFalse(UserSettings.isLoggedIn());
    }

    // ---- helpers ----

    /** Selects the Mine tab (4) of Main and waits for its account name. */
    private static MineFragment mine(Main main) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the home tab's permission request
        ((ViewPager) main.findViewById(R.id.main_pages)).setCurrentItem(4, false);
        // A non-empty account name shows that the fragment's view exists and that the account data
        // has filled it.
        waitFor(() -> findMine(main) != null && findMine(main).getView() != null
                && ((TextView) findMine(main).getView().findViewById(R.id.mine_name)).getText().length() > 0);
        return findMine(main);
    }

    private static MineFragment findMine(Main main) {
        // Returns the first MineFragment Main holds, or null while the tab is not yet attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MineFragment) return (MineFragment) f;
        return null;
    }

    private static DialogFragment birthday(Main main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof WebViewFragment) return (DialogFragment) f.getChildFragmentManager().findFragmentByTag("bdialog");
        return null;
    }

    private static void tap(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    /** Opens the Security center item with that text. */
    private static void safeItem(SafeCenter safe, String label) {
        ListView list = safe.findViewById(R.id.safe_center_list);
        // Populating the list creates its row views, so getChildAt(i) gives the row to tap for a
        // matching itemKey.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Map<?, ?>) list.getAdapter().getItem(i)).get("itemKey").equals(label)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        // Fails the test when no row's itemKey equals the label.
        throw new AssertionError("no item " + label);
    }

    /** Opens ChangeLanguage from the Mine tab, picks a language, confirms and hands the result to Main. */
    private static void chooseLanguage(ActivityController<Main> main, int language) {
        tap(mine(main.get()), R.id.mine_language);
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // ChangeLanguage is built by hand from the intent Main started for a result, because
        // Robolectric does not launch it.
        ChangeLanguage change = Robolectric.buildActivity(ChangeLanguage.class, started.intent).setup().get();
        click(change, language);
        click(change, R.id.change_language_confirm);
        assertTrue(change.isFinishing());
        Main before = main.get();
        // The picked result is handed back to the Main that asked for it, not to a newer instance.
        shadowOf(before).receiveResult(started.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        // Choosing a language recreates Main, so the controller ends up holding a new activity;
        // the wait holds until it does.
        waitFor(() -> main.get() != before);
        mine(main.get());
    }

    /** Taps the avatar and a way to take the photo in the dialog; returns what the app asked the photo app for. */
    private static Intent photoAsked(Main main, MineFragment mine, int way) {
        tap(mine, R.id.min_photo);
        ShadowDialog.getLatestDialog().findViewById(way).performClick();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        // The photo app's intent is cleared from the application's list of started activities, so
        // later checks for started screens do not pick it up.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return asked;
    }

    /** Hands Main the photo app's result: the photo is uploaded, and comes back from GetAccPhoto to be shown. */
    private void uploadedAndShown(ActivityController<Main> main, MineFragment mine, Intent asked, Intent result, int width) {
        // Main is paused before the result and resumed after it, as when the user comes back from
        // the photo app.
        main.pause();
        shadowOf(main.get()).receiveResult(asked, Activity.RESULT_OK, result);
        main.resume();
        assertTrue(screenText(next(SuccessActivity.class)).contains("照片已上传，等待审核"));
        String uploaded = account("1001").get("Photo");
        // The stored photo must be real image data, so a short or empty value fails.
        assertTrue(uploaded.length() > 100);
        main.pause().resume();
        // A second pause and resume lets the tab fetch the photo again; the wait holds until the
        // photo cached in UserSettings equals what the server stored.
        waitFor(() -> uploaded.equals(UserSettings.getUserPhoto("1001")));
        Bitmap shown = ((BitmapDrawable) ((ImageView) mine.getView().findViewById(R.id.min_photo)).getDrawable()).getBitmap();
        // Only the width is compared, which is enough to tell the 40 pixel gallery photo from the
        // 60 pixel camera photo.
        assertEquals(width, shown.getWidth());
    }
}
