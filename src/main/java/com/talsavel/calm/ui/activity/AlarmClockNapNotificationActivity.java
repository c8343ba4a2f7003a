/*
 * Cancels the scheduled alarm of the clock whose id arrives in the launching intent, then closes
 * immediately without setting any layout.
 */
package com.talsavel.calm.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.talsavel.calm.data.AlarmClockStore;
import com.talsavel.calm.bean.AlarmClock;
import com.talsavel.calm.util.AlarmHelper;

/**
 * 小睡通知Activity
 */
public class AlarmClockNapNotificationActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives id 0, and when the store returns no clock nothing is cancelled.
        int alarmClockId = getIntent().getIntExtra("ALARM_CLOCK_ID", 0);
        AlarmClock alarmClock = AlarmClockStore.getInstance().getClock(this, alarmClockId);
        if (alarmClock != null) {
            AlarmHelper.cancelAlarm(this, alarmClock.getId());

        }

        // Reached in both cases, so the activity never stays open.
        finish();
    }
}
