/*
 * Posts the alarm notification for an AlarmClock and checks whether the app may post notifications
 * at all. showAlarmNotification builds a notification that opens AlarmClockNapNotificationActivity
 * with the alarm's id when tapped or cleared. The alarm id keys both the PendingIntent and the
 * notification. On Android O and later it also registers a channel named after the package before
 * posting, while older versions post the same content without a channel. canPostNotifications
 * first checks the app's notification importance on O and later, then asks AppOpsManager through
 * reflection.
 */
package com.talsavel.calm.util;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;

import com.talsavel.calm.R;
import com.talsavel.calm.bean.AlarmClock;
import com.talsavel.calm.ui.activity.AlarmClockNapNotificationActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AlarmNotifier {
    /**
     *  显示闹钟的通知
     *  @param context 上下文对象
     *  @param alarmClockBean 闹钟对象
     *  @param reminderType 提醒类型，1 为睡眠提醒，否则为起床提醒
     */
    @SuppressLint("WrongConstant")
    public static void showAlarmNotification(Context context, AlarmClock alarmClockBean, int reminderType) {
        // reminderType == 1 chooses the sleep title, and any other value chooses the get-up title.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String desc = "Alarm Clock";
        // Vibration pattern of alternating off and on durations in milliseconds: start at once,
        // vibrate 500, pause 1000, vibrate 1500.
        final long[] VIBRATE = new long[]{0, 500, 1000, 1500};
        // Passes the alarm's id to the activity as the ALARM_CLOCK_ID extra.
        Intent alarmIntent = new Intent(context, AlarmClockNapNotificationActivity.class)
                .putExtra("ALARM_CLOCK_ID", alarmClockBean.getId());
        PendingIntent pi;
        // Using the alarm id as the request code keeps the PendingIntents of different alarms
        // apart. FLAG_ONE_SHOT lets this PendingIntent be sent only once, so the tap and the
        // dismissal share a single use.
        pi = PendingIntent.getActivity(context, alarmClockBean.getId(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name and must match the channel created below, or the
            // notification is not shown on O and later.
            Notification.Builder notificationBuilder = new Notification.Builder(context)
                    .setContentTitle(reminderType == 1 ? context.getResources().getString(R.string.sleep_reminder) : context.getResources().getString(R.string.get_up_reminder))
                    .setContentText(desc)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_nap_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setVibrate(VIBRATE)
                    .setContentIntent(pi)
                    .setDeleteIntent(pi)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setChannelId(context.getPackageName())
                    .setSound(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
            // Creating a channel whose id already exists adds no duplicate, so doing this for
            // every alarm is harmless. IMPORTANCE_DEFAULT takes effect only when the channel is
            // first created.
            NotificationChannel mChannel = new NotificationChannel(context.getPackageName(), context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(mChannel);

            // The notification id equals the alarm id, so a newer notification for the same alarm
            // replaces the older one, while different alarms stack.
            manager.notify(alarmClockBean.getId(), notificationBuilder.build());

        } else {
            // Before O there are no channels, so the same content is posted without setChannelId.
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(reminderType == 1 ? context.getResources().getString(R.string.sleep_reminder) : context.getResources().getString(R.string.get_up_reminder))
                    .setContentText(desc)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_nap_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setVibrate(VIBRATE)
                    .setContentIntent(pi)
                    .setDeleteIntent(pi)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSound(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);

            manager.notify(alarmClockBean.getId(), builder.build());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static boolean canPostNotifications(Context context) {
        // On O and later, turning the app's notifications off entirely gives IMPORTANCE_NONE,
        // which answers false without consulting AppOps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        // The uid and package name identify this app to AppOps.
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            // checkOpNoThrow(op, uid, packageName) and OP_POST_NOTIFICATION are looked up
            // reflectively. checkOpNoThrow returns a mode instead of throwing when the op is
            // refused.
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // OP_POST_NOTIFICATION is static, so the argument passed to get is ignored and the
            // field's int op code is returned.
            int value = (int) opPostNotificationValue.get(Integer.class);
            // Only MODE_ALLOWED counts as permitted. MODE_IGNORED, MODE_ERRORED or any other mode
            // yields false.
            return ((int) checkOpNoThrowMethod.invoke(appOpsManager, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when a reflective lookup or call throws, so a failed check reports
        // notifications as not allowed.
        return false;

    }

}
