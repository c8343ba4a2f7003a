/*
 * Turns a clock's hour, minute and weekdays into the next wall-clock instant, then arms an exact
 * RTC_WAKEUP alarm that broadcasts to AlarmClockBroadcast with the clock id as an extra. Each
 * clock owns one PendingIntent keyed by its id. Arming it again replaces the earlier time, and
 * cancelAlarm with the same id removes it. Each setAlarm call arms a single upcoming ring.
 */
package com.talsavel.calm.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.talsavel.calm.bean.AlarmClock;
import com.talsavel.calm.receiver.AlarmClockBroadcast;

import java.util.Calendar;
import java.util.Locale;

/**
 * Arms and disarms the AlarmManager alarm of each alarm clock; the clock id is the request code.
 */
public class AlarmHelper {

    /**
     * Arms the clock's next hour:minute strictly after now, on one of its weeks days
     * (Calendar.DAY_OF_WEEK numbers, comma separated), or on any day when weeks is empty.
     */
    public static void setAlarm(Context context, AlarmClock clock) {
        long time = nextAlarmTime(clock.getHour(), clock.getMinute(), clock.getWeeks());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = alarmIntent(context, clock.getId());
        // On API 23 and above, setExactAndAllowWhileIdle is used so the alarm still fires in Doze;
        // older versions use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    public static void cancelAlarm(Context context, int clockId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context, clockId));
    }

    /**
     * Zero-pads both parts to two digits, e.g. (7, 5) gives "07:05". Locale.US keeps ASCII digits
     * whatever the device language.
     */
    public static String formatTime(int hour, int minute) {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    private static PendingIntent alarmIntent(Context context, int clockId) {
        Intent intent = new Intent(context, AlarmClockBroadcast.class);
        intent.putExtra("ALARM_CLOCK_ID", clockId);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per id and refreshes its extra. cancel
        // matches by request code and intent filter, and extras are ignored there.
        return PendingIntent.getBroadcast(context, clockId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static long nextAlarmTime(int hour, int minute, String weeks) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = (Calendar) now.clone();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Wrapping in commas makes the match exact and tolerates a trailing comma. For example,
        // "1,7," becomes ",1,7,,", which contains ",7," but not ",17,".
        String days = "," + weeks + ",";
        // Today plus seven days covers every weekday even when today's time has passed.
        for (int i = 0; i < 8; i++) {
            // Example: it is Wednesday 08:00 and the clock is 07:30 on "2" (Monday). Today's time
            // has passed and Thursday to Sunday do not match, so the loop stops on the next Monday
            // 07:30 after five added days. If weeks names no day from 1 to 7, nothing matches and
            // the result is eight days from today.
            if (calendar.after(now) && (TextUtils.isEmpty(weeks)
                    || days.contains("," + calendar.get(Calendar.DAY_OF_WEEK) + ","))) {
                break;
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }
}
