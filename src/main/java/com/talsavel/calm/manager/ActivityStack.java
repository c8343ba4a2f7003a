/*
 * Keeps a static, process-wide list of registered activities and a separately set current
 * activity, so code without an activity reference can reach one or close them all.
 */
package com.talsavel.calm.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理 Activity 的 stack
 *
 */
public class ActivityStack {

    private static Activity currentActivity;

    public static List<Activity> activities = new ArrayList<>();

    public static void push(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    public static void setCurrentActivity(Activity activity){
        currentActivity = activity;
    }

    public static Activity getCurrentActivity(){
        return currentActivity;
    }

    /**
     * Calls finish on each registered activity not already finishing; the list itself is not
     * cleared here.
     */
    public static void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }

    }

}
