package com.lanmenix.scp50;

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
        Main main = signIn(login, System.getProperty("account", "1001"), System.getProperty("password", "123456"));
        show(main);
        assertTrue(login.isFinishing());
    }

    private static void show(android.app.Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + "\n" + screenText(activity));
    }
}
