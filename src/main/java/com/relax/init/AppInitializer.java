/*
 * Runs once from the launch activity. It registers that activity as ConfigManager's alarm
 * callback, then starts AlarmClockService.
 */
package com.relax.init;

import android.app.Activity;
import android.content.Intent;

import com.talsavel.calm.manager.ConfigManager;
import com.talsavel.calm.service.AlarmClockService;
import com.talsavel.calm.util.ValueCallback;

/**
 * Start-up joins run from MainActivity: AlarmClockBroadcast hands a ringing alarm to the activity
 * through ConfigManager, and AlarmClockService re-arms the stored alarms.
 */
public class AppInitializer {

    public static void init(Activity activity) {
        // The activity must implement ValueCallback. If it does not, this cast throws
        // ClassCastException and the service is never started.
        ConfigManager.getInstance().setAlarmCallback((ValueCallback) activity);
        activity.startService(new Intent(activity, AlarmClockService.class));
    }
}
