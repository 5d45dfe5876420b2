/*
 * Robolectric tests cover startup routing, sign-in in its several forms, password recovery, the
 * server address, the update offer, lock screens on return, session expiry and Main's tabs and
 * back key. Each test builds an activity, acts on its views, follows the next started activity and
 * then checks UserSettings or the account records `server` holds. Several tests rely on
 * `signInAndLeave` and `main.restart()` to simulate returning to the app, which is when gesture,
 * fingerprint and session checks run. Asynchronous replies are awaited with `waitFor` or
 * `awaitReplies` before toasts or screens are read.
 */
package com.lanmenix.scp50;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lanmenix.easytong.xibeishida.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import app.api.ResultNotifier;
import app.data.UserSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-9: the start, sign-in, the session and Main. */
public class SignInTest extends AppTestBase {

    @Test
    public void splashRoutesToLoginWhenSignedOutAndToMainWhenSignedIn() {
        // Signed out, StartPage routes to Login; the same launcher after a sign-in routes to Main
        // instead.
        Robolectric.buildActivity(StartPage.class).setup();
        Login login = next(Login.class);
        signIn(login, "1001", "123456");
        // The launcher again while the app still holds the session.
        Robolectric.buildActivity(StartPage.class).setup();
        Main main = next(Main.class);
        assertTrue(screenText(main).contains("校园卡"));
    }

    @Test
    public void signInThroughCasAndThroughAccountLogin() {
        // This sign-in ends on account 1003 with verify type "0", while the account sign-in below
        // gives "1"; both store the same device id on the server's account.
        signIn("2021003", "Cas@2021");
        assertEquals("1003", UserSettings.getAccNum());
        assertEquals("0", UserSettings.getVerifyType());
        assertEquals("a1b2c3d4e5f60718", account("1003").get("Imei"));

        // Clearing the first sign-in's Main lets the second sign-in's `next` find its own screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        signIn("1001", "123456");
        assertEquals("1001", UserSettings.getAccNum());
        assertEquals("1", UserSettings.getVerifyType());
        assertEquals("a1b2c3d4e5f60718", account("1001").get("Imei"));
        // The account typed is kept and offered at the next sign-in.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("1001", text(again, R.id.login_usr_name));
    }

    @Test
    public void signInRefusesEmptyFieldsAndAnswersWrongPasswordWithServerMessage() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.login_usr_name, "1001");
        type(login, R.id.login_password, "123456");
        click(login, R.id.login_bt);
        // The agreement check comes before the empty-field checks: both fields are filled here and
        // sign-in is still refused.
        assertEquals("请先同意《隐私协议》和《人脸服务协议》", toast());
        click(login, R.id.agree);
        type(login, R.id.login_usr_name, "");
        click(login, R.id.login_bt);
        assertEquals("请输入用户名", toast());
        type(login, R.id.login_usr_name, "1001");
        type(login, R.id.login_password, "");
        click(login, R.id.login_bt);
        assertEquals("请输入密码", toast());
        type(login, R.id.login_password, "654321");
        awaitReplies();   // the version check Login sent as it opened
        click(login, R.id.login_bt);
        // The wrong-password toast comes from the server's reply; the app stays on Login and
        // starts nothing.
        waitFor(() -> "密码错误".equals(toast()));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void sendCodeSendsSmsCodeAndCountsDown() {
        // A device provisioned for SMS-code sign-in.
        UserSettings.setGlobal("MsgCode", "1");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The code area is shown only because the "MsgCode" global setting was set to "1" before
        // Login opened.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_msg_code_area).getVisibility());
        type(login, R.id.login_usr_name, "13800000001");
        awaitReplies();
        click(login, R.id.login_send_code);
        waitFor(() -> "验证码已发送".equals(toast()));
        // The server records the code under account 1001, so the phone number typed maps to that
        // account.
        assertNotNull(server.smsCode("1001"));
        // While counting down, the button shows seconds such as "59s".
        waitFor(() -> text(login, R.id.login_send_code).matches("\\d+s"));
        // Sixty seconds of looper time run the countdown out and restore the button's label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", text(login, R.id.login_send_code));
        // Signing in with the phone number needs the code the phone got.
        click(login, R.id.agree);
        type(login, R.id.login_password, "123456");
        click(login, R.id.login_bt);
        // A password alone is refused for a phone-number sign-in until the SMS code is typed.
        assertEquals("请输入短信验证码", toast());
        type(login, R.id.login_msg_code, server.smsCode("1001"));
        click(login, R.id.login_bt);
        next(Main.class);
    }

    @Test
    public void forgottenPasswordSetsNewPasswordThatSignsIn() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(login, R.id.login_forget_password);
        FindPassword1 step1 = next(FindPassword1.class);
        type(step1, R.id.find_password1_id, "2021001");
        click(step1, R.id.find_password1_next);
        FindPassword2 step2 = next(FindPassword2.class);
        click(step2, R.id.password_protect_question);
        pick(0);
        assertEquals("您母亲的姓名是？", text(step2, R.id.password_protect_question));
        type(step2, R.id.password_protect_answer, "王芳");
        click(step2, R.id.password_protect_btn);
        // A wrong answer keeps the user on step two with the server's message.
        waitFor(() -> "密保问题或答案错误".equals(toast()));
        type(step2, R.id.password_protect_answer, "李梅");
        click(step2, R.id.password_protect_btn);
        FindPassword3 step3 = next(FindPassword3.class);
        type(step3, R.id.find_password3_new, "246810");
        type(step3, R.id.find_password3_again, "246810");
        click(step3, R.id.find_password3_submit);
        SuccessActivity done = next(SuccessActivity.class);
        assertTrue(screenText(done).contains("密码设置成功"));
        // The server holds the new password, and signing in with it proves it took effect.
        assertEquals("246810", account("1001").get("Password"));
        signIn("1001", "246810");
    }

    @Test
    public void leavingFindPasswordMidwayReleasesItsScreens() {
        // Observer count before the flow, compared at the end: each step registered with
        // ResultNotifier must unregister when destroyed.
        int observers = ResultNotifier.getInstance().countObservers();
        ActivityController<FindPassword1> step1 = Robolectric.buildActivity(FindPassword1.class).setup();
        type(step1.get(), R.id.find_password1_id, "2021001");
        click(step1.get(), R.id.find_password1_next);
        ActivityController<FindPassword2> step2 = nextController(FindPassword2.class);
        click(step2.get(), R.id.password_protect_question);
        pick(0);
        type(step2.get(), R.id.password_protect_answer, "李梅");
        click(step2.get(), R.id.password_protect_btn);
        ActivityController<FindPassword3> step3 = nextController(FindPassword3.class);
        // Back, back, back: out of the flow without a new password.
        for (ActivityController<?> step : new ActivityController<?>[]{step3, step2, step1}) {
            step.get().onBackPressed();
            // Each step is taken through pause, stop and destroy, last screen first, as pressing
            // back would.
            step.pause().stop().destroy();
        }
        assertEquals(observers, ResultNotifier.getInstance().countObservers());
    }

    @Test
    public void splashLeftWithBackOpensNothingLater() {
        ActivityController<StartPage> splash = Robolectric.buildActivity(StartPage.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Three seconds of looper time pass after the splash is gone; any delayed routing it
        // scheduled must not start a screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void serverSettingDecidesWhereRequestsGo() {
        // An address on port 9 is stored first, so only the address typed below can make sign-in
        // work.
        UserSettings.setServerAddress("http://127.0.0.1:9/easytong_app");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(login, R.id.login_server_setting);
        ServerSetting setting = next(ServerSetting.class);
        assertEquals("http://127.0.0.1:9/easytong_app", text(setting, R.id.server_setting_address));
        // The new address is typed without the scheme and with a trailing slash; the sign-in
        // succeeding afterwards shows requests went to it.
        type(setting, R.id.server_setting_address, server.baseUrl().substring("http://".length()) + "/");
        click(setting, R.id.server_setting_confirm);
        assertTrue(setting.isFinishing());
        signIn(login, "1001", "123456");
    }

    @Test
    public void newerVersionOnServerIsOfferedAndDownloaded() throws Exception {
        server.offerVersion("5.1.231213");
        Robolectric.buildActivity(Login.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(screenText(update).contains("V：5.1.231213"));
        clickText(update, "立即更新");
        // Tapping update downloads the package and starts a view intent with the Android package
        // MIME type.
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "scp50.apk");
        // The downloaded file in the external cache holds what the server sent.
        assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).startsWith("Stand-in update package"));
    }

    @Test
    public void gestureUnlocksOnReturnAndFiveWrongGesturesSignOut() {
        ActivityController<Main> main = signInAndLeave();
        // The saved gesture is the point sequence 0-1-2-5-8, drawn below to unlock.
        UserSettings.setShapeKey("01258");
        UserSettings.setUnlockShape(true);
        main.restart();
        ActivityController<ShapeLocker> unlock = nextController(ShapeLocker.class);
        draw(unlock.get(), 0, 1, 2, 5, 8);
        // The right gesture finishes the locker, returning to Main.
        assertTrue(unlock.get().isFinishing());
        unlock.pause().stop().destroy();

        main.pause().stop().restart();
        ShapeLocker locker = next(ShapeLocker.class);
        for (int i = 1; i <= 4; i++) {
            draw(locker, 0, 3, 6, 7);
            // After the i-th wrong gesture the prompt shows 5 - i tries left, from 4 after the
            // first down to 1 after the fourth.
            assertEquals("手势错误，还可以输入" + (5 - i) + "次", text(locker, R.id.shape_locker_prompt));
        }
        // The fifth wrong gesture signs out, goes to Login and switches gesture unlocking off.
        draw(locker, 0, 3, 6, 7);
        next(Login.class);
        assertFalse(UserSettings.isLoggedIn());
        assertFalse(UserSettings.isUnlockShape());
    }

    @Test
    public void fingerprintUnlocksOnReturn() {
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // The shadowed sensor reports hardware present and one enrolled fingerprint, so
        // fingerprint unlocking can be offered.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        ActivityController<Main> main = signInAndLeave();
        UserSettings.setUnlockFingerPrint(true);
        main.restart();
        FingerprintVerify verify = next(FingerprintVerify.class);
        // Put aside and asked for again: the sensor listens again.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.fingerprint_alert_cancel).performClick();
        click(verify, R.id.fingerprint_verify_retry);
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        // Queued looper work runs so the retried dialog's listening is in place before the sensor
        // succeeds.
        shadowOf(Looper.getMainLooper()).idle();
        sensor.authenticationSucceeds();
        assertTrue(verify.isFinishing());
    }

    @Test
    public void expiredSessionReturnsToLoginAndBackExits() {
        ActivityController<Main> main = signInAndLeave();
        // With sessions expired on the server, Main's request on returning fails and sends the
        // user to Login.
        server.expireSessions();
        main.restart().resume();
        Login login = next(Login.class);
        waitFor(() -> ShadowToast.showedToast("登录已过期，请重新登录"));
        assertFalse(UserSettings.isLoggedIn());
        // Main is finished as well, so back on Login has nothing to return to and ends the app.
        assertTrue(main.get().isFinishing());
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void mainShowsTabsReloadsWebTabAndExitsOnDoubleBack() {
        Main main = signIn("1001", "123456");
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals("我的", tabs.getTabAt(4).getText().toString());
        WebView web = find(main.getWindow().getDecorView(), WebView.class);
        // Loading a blank page first makes the tab's reload visible in the last loaded URL.
        web.loadUrl("about:blank");
        tabs.getTabAt(0).select();
        // The reloaded URL carries the signed-in user's uId.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("uId=2021001"));
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first back only warns with a toast; a second one closes Main.
        assertEquals("再按一次退出程序", toast());
        assertFalse(main.isFinishing());
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainWarnsOfExpiryAndForcesNewPasswordAndQuestion() {
        // This account is signed in with a default password, so Main sends it through the password
        // and question screens.
        signIn("T1002", "888888");
        // Days counted by day of the year (a year taken as 366 days).
        waitFor(() -> toast() != null && toast().matches("您的账户还有(20|21)天到期"));
        ForceSetPassword force = next(ForceSetPassword.class);
        type(force, R.id.reset_password_new, "135790");
        type(force, R.id.reset_password_confirm, "135790");
        click(force, R.id.reset_password_commit);
        PwdQuestionSet question = next(PwdQuestionSet.class);
        click(question, R.id.password_protect_question);
        pick(1);
        type(question, R.id.password_protect_answer, "兰州");
        click(question, R.id.password_protect_btn);
        Dialog popup = ShadowDialog.getLatestDialog();
        // The closing popup asks for the new password again before Main opens.
        find(popup.getWindow().getDecorView(), EditText.class).setText("135790");
        clickText(popup, "确定");
        Main main = next(Main.class);
        Map<String, String> acc = account("1002");
        assertEquals("135790", acc.get("Password"));
        // IsDefaultPWD "0" and question "2", from picking the second entry, show the server stored
        // both changes.
        assertEquals("0", acc.get("IsDefaultPWD"));
        assertEquals("2", acc.get("QuestionID"));
        assertEquals("兰州", acc.get("Answer"));
        // The Main they lead to asks for neither again and keeps the user signed in.
        settle();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertNull(started.getComponent());   // the system's permission requests alone
        // Main stays open, so the user is not signed out after the forced changes.
        assertFalse(main.isFinishing());
    }

    // ---- helpers ----

    private static void clickText(Dialog dialog, String label) {
        // Searches the dialog's whole view tree for the label, using the shared helper that takes
        // a view.
        clickText(dialog.getWindow().getDecorView(), label);
    }
}
