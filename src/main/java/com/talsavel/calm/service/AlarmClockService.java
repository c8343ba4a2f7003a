/*
 * Each time the service is created, it re-schedules every stored alarm whose switch is on. The
 * store read and the scheduling run on a new thread started from onCreate, which keeps that work
 * off the main thread. The service offers no binding.
 */
package com.talsavel.calm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talsavel.calm.bean.AlarmClock;
import com.talsavel.calm.data.AlarmClockStore;
import com.talsavel.calm.util.AlarmHelper;

import java.util.List;

/**
 * 启动时重设已开启的闹钟
 */
public class AlarmClockService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        startRestoreThread();
    }

    private void startRestoreThread() {
        new Thread(this::restoreAlarms).start();
    }

    private void restoreAlarms() {
        List<AlarmClock> clocks = AlarmClockStore.getInstance().getClocks(this);
        for (AlarmClock clock : clocks) {
            // Clocks that are switched off are skipped, so they stay unscheduled.
            if (clock.isOnOff()) {
                AlarmHelper.setAlarm(this, clock);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopService(new Intent(this, AlarmClockService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }
}
