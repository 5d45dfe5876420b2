package com.lanmenix.scp50;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import app.api.BitmapCache;
import app.data.DaoHolder;
import app.data.UserSettings;
import com.lanmenix.popwindow.InputPopup;
import com.lanmenix.widget.GesturePwdView;
import com.lanmenix.easytong.xibeishida.R;
import stubs.CampusServer;
import stubs.CasServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in servers: a fresh campus-card server per test,
 * pointed at through the server address setting as a user would, and the CAS sign-in once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
// Real graphics: the card home crops its picture with null options, as a device allows.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected CampusServer server;

    @Before
    public void startServers() throws Exception {
        // One sign-in stand-in for the JVM, whichever Robolectric sandbox asks first.
        if (System.getProperties().get("stubs.cas") == null)
            System.getProperties().put("stubs.cas", CasServer.start(443, System.getProperty("cas.keystore"), "changeit", Paths.get("stubs/data/campus.txt")));
        // A new process of the app: Robolectric keeps the static state of the last test's.
        ReflectionHelpers.setStaticField(DaoHolder.class, "session", null);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        BitmapCache.getInstance().evictAll();
        DaoHolder.init(RuntimeEnvironment.getApplication());
        UserSettings.setSessionId("");
        server = CampusServer.start(0);
        UserSettings.setServerAddress(server.baseUrl());
        // The device's id, which a real phone has and Robolectric leaves empty.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void stopServer() throws InterruptedException {
        // Requests still under way end now: a reply posted after this test would reach the next one.
        for (Thread thread : requestThreads()) thread.join(10000);
        server.stop();
    }

    /**
     * Waits until the requests under way have answered and their replies reached the screens, as a
     * user waits for a screen to fill: a reply sent before cannot then overtake the next request's.
     */
    protected static void awaitReplies() {
        do {
            waitFor(() -> requestThreads().isEmpty());
            shadowOf(Looper.getMainLooper()).idle();
        } while (!requestThreads().isEmpty());
    }

    private static List<Thread> requestThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().equals("app.api.ApiHelper$RequestThread")) threads.add(thread);
        return threads;
    }

    /** Restarts the stand-in on a copy of its data file changed by the edit, and points the app at it. */
    protected void serveWith(UnaryOperator<String> edit) throws IOException {
        Path data = Files.createTempFile("campus", ".txt");
        data.toFile().deleteOnExit();
        Files.write(data, edit.apply(new String(Files.readAllBytes(Paths.get("stubs/data/campus.txt")),
                StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = CampusServer.start(0, data);
        UserSettings.setServerAddress(server.baseUrl());
    }

    /** The stand-in's record of that account. */
    protected Map<String, String> account(String accNum) {
        for (Map<String, String> a : server.records("account")) if (a.get("AccNum").equals(accNum)) return a;
        throw new AssertionError("no account " + accNum);
    }

    /** Signs in on the Login screen as a user would and returns the Main screen it opens, its first replies in. */
    protected static Main signIn(String account, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        return signIn(login, account, password);
    }

    protected static Main signIn(Login login, String account, String password) {
        return signInController(login, account, password).get();
    }

    /** Signs in and keeps Main's controller, to move it through its life as Android would. */
    protected static ActivityController<Main> signInController(String account, String password) {
        return signInController(Robolectric.buildActivity(Login.class).setup().get(), account, password);
    }

    protected static ActivityController<Main> signInController(Login login, String account, String password) {
        click(login, R.id.agree);
        type(login, R.id.login_usr_name, account);
        type(login, R.id.login_password, password);
        click(login, R.id.login_bt);
        ActivityController<Main> main = nextController(Main.class);
        awaitReplies();
        return main;
    }

    /** Signs in as 1001 and sends the app to the background: Login gone, Main stopped. */
    protected static ActivityController<Main> signInAndLeave() {
        ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
        ActivityController<Main> main = signInController(login.get(), "1001", "123456");
        login.pause().stop().destroy();
        return main.pause().stop();
    }

    /** Lets two seconds pass: the requests a screen makes as it opens come back before the user goes on. */
    protected static void settle() {
        long until = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /** Lets the main looper run (and its clock move) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next activity the app starts, checks its class and brings it up. */
    protected static <T extends Activity> T next(Class<T> type) {
        return nextController(type).get();
    }

    /** As next(), with the controller, to move the screen through its life as Android would. */
    protected static <T extends Activity> ActivityController<T> nextController(Class<T> type) {
        Intent started = nextStarted();
        assertNotNull(started.getComponent());
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    /** The next activity started, past the system's permission requests (the web tabs ask for some). */
    protected static Intent nextStarted() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(started[0].getAction()));
        return started[0];
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Types the pay password into the password popup on screen and confirms it. */
    protected static void enterPassword(String password) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof InputPopup && ShadowDialog.getLatestDialog().isShowing());
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<View> fields = views(root, EditText.class), buttons = views(root, Button.class);
        awaitReplies();
        ((EditText) fields.get(0)).setText(password);
        buttons.get(buttons.size() - 1).performClick();
    }

    protected static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The visible text of a screen, one line a view. */
    protected static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    /** The visible text of a dialog, one line a view; empty when there is none. */
    protected static String screenText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence s = ((TextView) view).getText();
            if (s.length() > 0) text.append(s).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    protected static boolean clickText(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickText(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    protected static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Draws a gesture through the given points of the 3x3 pattern. */
    protected static void draw(ShapeLocker locker, int... points) {
        GesturePwdView view = locker.findViewById(R.id.shape_locker_view);
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            float x = (view.getWidth() - 3 * cell) / 2 + cell * (points[i] % 3 + 0.5f);
            float y = (view.getHeight() - 3 * cell) / 2 + cell * (points[i] / 3 + 0.5f);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == points.length - 1)
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** Picks a row of the choice dialog on screen. */
    protected static void pick(int row) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.choose_dialog_list) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.choose_dialog_list);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
    }
}
