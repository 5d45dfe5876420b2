/*
 * Sets up app-wide services when the process starts and watches every activity to lock the app and
 * end sessions. The lifecycle callbacks keep a set of live activities and a count of started ones.
 * A count of zero when an activity starts means the app is coming to the foreground, which
 * launches the shape or fingerprint check unless the screen is StartPage or Login. A broadcast
 * receiver registered in onCreate uses the same activity set to finish every screen on exit, or to
 * log out and route to Login. Database files other than the current one are deleted at each start.
 */
package com.lanmenix.scp50;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.api.ApiHelper;
import app.data.DaoHolder;
import app.data.UserSettings;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

public class SCP50Application extends Application implements Application.ActivityLifecycleCallbacks{
    /**
     * Rises in onActivityStarted and falls in onActivityStopped, so it is zero only while no
     * activity is started.
     */
    private int startedActivityCount = 0;
    /**
     * Filled on creation and emptied on destruction; the session receiver finishes every activity
     * it holds.
     */
    private HashSet<Activity> activities;
    private ApiHelper uiHelper;

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        uiHelper = new ApiHelper(this);
        DaoHolder.init(this);
        // Clears any session id left from an earlier run before any screen can use it.
        UserSettings.setSessionId("");
        registerActivityLifecycleCallbacks(this);
        activities = new HashSet<>();
        // One filter carries both actions; onReceive tells them apart.
        IntentFilter filter = new IntentFilter("easytongExit");
        filter.addAction("easytongLogout");
        registerReceiver(new SessionReceiver(), filter);
        deleteOtherDatabases();
        appContext = this;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // App comes to the foreground: ask for the unlock pattern or fingerprint
        if (startedActivityCount == 0) {
            String className = activity.getComponentName().getClassName();
            UserSettings.setCheckLoginStatus(true);
            // These two screens come before login, so they are not put behind the lock.
            if (!className.equals(StartPage.class.getName()) &&
                    !className.equals(Login.class.getName())) {
                launchVerificationScreen();
            }
        }
        startedActivityCount++;
    }

    private void launchVerificationScreen(){
        Intent intent;
        // The shape lock wins when both locks are on, and with neither set no screen is launched.
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an activity.
        if(UserSettings.isUnlockShape()) {
            intent = new Intent(this, ShapeLocker.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("isModify", 3);
        } else if(UserSettings.isUnlockFingerPrint()){
            intent = new Intent(this, FingerprintVerify.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else return;
        startActivity(intent);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        // Leaving StartPage while logged in is treated like a return to the foreground, so the
        // lock screen is shown.
        if (isStartPage(activity) && UserSettings.isLoggedIn()) {
            UserSettings.setCheckLoginStatus(true);
            launchVerificationScreen();
        }
    }

    public boolean isStartPage(Activity activity) {
        return activity.getComponentName().getClassName().equals(StartPage.class.getName());
    }

    // Removes every file in the database folder except the current database
    private void deleteOtherDatabases() {
        String path = getDatabasePath("scp50v1.db").getPath();
        // Cuts the file name off the full path to get the folder.
        String dbDirPath = path.substring(0, path.lastIndexOf('/'));
        File[] files = new File(dbDirPath).listFiles();
        if (files == null) return;
        for (File file : files) {
            // The test is a name match, not equality, so companion files such as
            // "scp50v1.db-journal" are kept while any other database is removed.
            if (!file.getName().contains("scp50v1.db"))
                file.delete();
        }
    }

    private class SessionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("easytongExit")) {
                for (Iterator<Activity> iterator = activities.iterator(); iterator.hasNext();) {
                    Activity a = iterator.next();
                    a.finish();
                }
            }else if (intent.getAction().equals("easytongLogout")) {
                UserSettings.setLoginStatus(false);
                Intent i = new Intent(SCP50Application.this, Login.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SCP50Application.this.startActivity(i);
                // Login is started before this loop but is only created later, so it is not yet in
                // the set and is not finished here.
                for (Iterator<Activity> iterator = activities.iterator(); iterator.hasNext();) {
                    Activity a = iterator.next();
                    a.finish();
                }
                uiHelper.showToast("登录已过期，请重新登录");
            }
        }
    }
}
