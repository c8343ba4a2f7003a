/*
 * Starts or stops the ringing of a stored alarm, depending on the start/stop extra. Starting
 * launches a countdown thread, raises a shared ring counter, plays the ring sound at the clock's
 * volume, shows a non-cancelable dialog on the current activity and posts a notification. Ringing
 * ends when the user presses close or the countdown reaches its limit. Both of those paths go
 * through closeClock, which also restores the saved volume. All state lives in this receiver
 * instance and is shared by onReceive, the dialog callbacks and the countdown thread.
 */
package com.talsavel.calm.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

import com.talsavel.calm.R;
import com.talsavel.calm.bean.AlarmClock;
import com.talsavel.calm.bean.AlarmClockStatus;
import com.talsavel.calm.data.AlarmClockStore;
import com.talsavel.calm.manager.ActivityStack;
import com.talsavel.calm.util.AlarmNotifier;
import com.talsavel.calm.util.SoundPlayer;
import com.talsavel.calm.widget.BaseDialog;

/**
 * 闹钟响铃广播，负责响铃、显示通知、弹出提示框
 */
public class AlarmClockRingBroadcast extends BroadcastReceiver {

    /**
     * Read by the countdown loop and cleared by closeClock, so a single close ends both the
     * ringing and the thread.
     */
    private boolean running = true;
    private AudioManager audioManager;
    /**
     * Ring length factor: the countdown runs 30 seconds per unit, so the default 1 gives 30
     * seconds when no stored clock is found.
     */
    private int duration = 1;

    /**
     * Music-stream volume captured before the clock's volume is applied; closeClock puts it back.
     */
    private int originalVolume;
    private Context context;

    private BaseDialog dialog;
    private AlarmClock alarmClock;
    private int startStop;
    private int clockId;

    private Runnable timeThread;


    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Id 0 is used when the extra is missing; startAlarm and playRingtone both allow the
        // lookup below to yield a null clock.
        clockId = intent.getIntExtra("alarm_clock_start_stop_id", 0);
        startStop = intent.getIntExtra("alarm_clock_start_stop", 0);
        alarmClock = AlarmClockStore.getInstance().getClock(context, clockId);

        // Only the value 1 starts ringing; any other value, including the default 0, stops the
        // shared player.
        if (startStop == 1) {
            //打开闹钟
            startAlarm();
        } else {
            //关闭闹钟
            stopRingtone(this.context);
        }
    }


    public void startAlarm() {
        if (alarmClock != null) {
            // Must be set before the task is created below, because TimeUpdateTask computes its
            // limit from duration when it is constructed.
            duration = alarmClock.getTimeLong();
        }
        //启动一条线程，计时用，关闭闹钟
        timeThread = new TimeUpdateTask();
        new Thread(timeThread).start();
        //闹铃次数增加
        AlarmClockStatus.sDialogNumber++;
        //播放闹铃
        playRingtone();
        //弹框提示，关闭闹铃
        showDialog();
        //显示通知，表明时间到了
        AlarmNotifier.showAlarmNotification(context, alarmClock, clockId);
    }

    // 创建取消、关闭对话框
    private void showDialog() {
        Activity activity = ActivityStack.getCurrentActivity();
        dialog = new BaseDialog(activity);
        //睡眠液部分闹钟，起床闹钟
        if (clockId == 1) {
            // Clock id 1 gets the sleep reminder title; every other id gets the get-up title.
            dialog.setTitleText(context.getResources().getString(R.string.sleep_reminder));
        } else {
            dialog.setTitleText(context.getResources().getString(R.string.get_up_reminder));
        }
        dialog.setContainer(R.layout.layout_alarm_clock_pic);
        // Not cancelable, so back presses and outside touches cannot hide it; only the two buttons
        // can.
        dialog.setCancelable(false);
        dialog.setLeftButton(context.getResources().getString(R.string.cancel), this::onCancelClick);
        dialog.setRightButton(context.getResources().getString(R.string.close_clock), this::onCloseClick);

        dialog.show();
    }

    // 取消按钮
    private void onCancelClick(View view) {
        // Hides the dialog only; the sound keeps playing until the countdown reaches its limit.
        dismissDialog();
    }

    // 关闭按钮
    private void onCloseClick(View view) {
        stopAlarm();
        dismissDialog();
    }

    // 隐藏对话框
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    private void stopAlarm() {
        closeClock();
    }

    private void playRingtone() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Saved before the change below so closeClock can restore it; this read happens even when
        // no clock was found, in which case nothing is played.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (alarmClock != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alarmClock.getVolume(), 0);
            SoundPlayer.getInstance(context).play(alarmClock.getRingUrl(), true, true);
        }
    }

    public void closeClock() {
        Log.e("AlarmClock", "closeClock-->");
        running = false;
        // The counter is raised in startAlarm for each ring. With two alarms ringing it is 2, so
        // the first close leaves the shared player running and only the second, at 1, stops it.
        if (AlarmClockStatus.sDialogNumber <= 1)
            SoundPlayer.getInstance(context).stop();
        AlarmClockStatus.sDialogNumber--;
        if (audioManager != null)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);

        timeThread = null;

    }


    /**
     * Stops the shared player directly, without touching the ring counter, the volume or any
     * countdown.
     */
    public static void stopRingtone(Context context) {
        SoundPlayer.getInstance(context).stop();
    }

    /**
     * 闹钟倒计时
     * 计时到规定时间自动关闭闹钟
     */
    private class TimeUpdateTask implements Runnable {
        private int elapsed = 0; //已用时间
        /**
         * Computed when startAlarm creates the task, so it uses the clock's time length: a value
         * of 2 gives 60 one-second ticks.
         */
        private int limit = 30 * duration;//设定多长时间关闭闹钟

        @Override
        public void run() {
            //每循环一次延时一秒
            while (running) {
                Log.e("AlarmClock", "TimeUpdateThread(已启动时间): " + elapsed);
                try {
                    // Checked before sleeping, so with limit 30 the alarm closes on the 31st pass,
                    // about 30 seconds after start. stopAlarm clears running, so the loop ends
                    // after this sleep.
                    if (elapsed == limit) {
                        stopAlarm();
                        dismissDialog();
                    }
                    Thread.sleep(1000);
                    elapsed++;
                } catch (InterruptedException | NullPointerException e) {
                    // Errors are logged and the loop keeps going for as long as running stays
                    // true.
                    Log.e("AlarmClock", "run方法出现错误：" + e.toString());
                }
            }
        }
    }

}
