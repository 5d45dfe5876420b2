package com.lanmenix.scp50;

import com.lanmenix.easytong.xibeishida.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

/**
 * The start command (README): launches the manifest's launcher as a user would, signs in with the
 * stand-in account given by -Daccount / -Dpassword and prints the visible text of each screen reached.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        StartPage splash = Robolectric.buildActivity(StartPage.class).setup().get();
        show(splash);
        Login login = next(Login.class);
        show(login);
        click(login, R.id.agree);
        type(login, R.id.login_usr_name, System.getProperty("account", "1001"));
        type(login, R.id.login_password, System.getProperty("password", "123456"));
        click(login, R.id.login_bt);
        Main main = next(Main.class);
        show(main);
        assertTrue(login.isFinishing());
    }

    private static void show(android.app.Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + "\n" + screenText(activity));
    }
}
