/*
 * Keeps a static set of live activities: register adds one, unregister removes it, and a repeated
 * register leaves a single entry.
 */
package app.api;

import android.app.Activity;

import java.util.HashSet;

/**
 * 记录当前存活的页面
 */
public class ActivityTracker {
    private static final HashSet<Activity> activities = new HashSet<>();

    public static void register(Activity activity) {
        activities.add(activity);
    }

    public static void unregister(Activity activity) {
        activities.remove(activity);
    }
}
