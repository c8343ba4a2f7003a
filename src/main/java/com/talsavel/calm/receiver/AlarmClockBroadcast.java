/*
 * Handles a scheduled alarm broadcast by looking up the stored clock for the id in the intent and
 * deciding what happens next. A one-time clock, which has no week days, is switched off in the
 * store. The settings screen then learns of this through a local broadcast and an event-bus
 * message. A repeating clock is instead scheduled again through AlarmHelper. Finally, the alarm
 * callback held by ConfigManager is given the clock id.
 */
package com.talsavel.calm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.talsavel.calm.bean.AlarmClock;
import com.talsavel.calm.data.AlarmClockStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.manager.ConfigManager;
import com.talsavel.calm.util.AlarmHelper;
import com.talsavel.calm.util.ValueCallback;

/**
 * 闹钟广播
 */
public class AlarmClockBroadcast extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        //取得闹铃数据并重新设置
        int clockId = intent.getIntExtra("ALARM_CLOCK_ID", 1);
        // The id falls back to 1 when the extra is absent.
        AlarmClock clock = AlarmClockStore.getInstance().getClock(context, clockId);
        ValueCallback callback = ConfigManager.getInstance().getAlarmCallback();
        if (clock != null) {
            // An empty weeks string marks a clock that rings once; any other value is treated as
            // repeating.
            if (TextUtils.isEmpty(clock.getWeeks())) {
                //提醒一次性闹钟执行后自动关闭并发送广播让Switch关闭
                AlarmClockStore.getInstance().setClockOnOff(context, false, clock.getId());
                //发送广播让开关关闭
                Intent switchOffIntent = new Intent();
                switchOffIntent.putExtra("isOnOff", false);
                switchOffIntent.putExtra("clockTime", AlarmHelper.formatTime(clock.getHour(), clock.getMinute()));
                switchOffIntent.setAction("clock_setting_action");
                LocalBroadcastManager.getInstance(context).sendBroadcast(switchOffIntent);
                //通知一次性闹钟执行后已关闭
                RxBus.getInstance().post(new BusEvent(15));
            } else {
                //重新设置闹钟
                AlarmHelper.setAlarm(context, clock);
            }
            // Runs after either branch, but only when a stored clock was found; an unknown id
            // leads to no action at all.
            callback.onValue(clockId);
        }

    }
}
