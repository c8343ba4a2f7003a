/*
 * Keeps the whole list of alarm clocks as one serialized object in preferences through
 * PrefsHelper. Every method reads the full list, changes it in memory and writes the full list
 * back, so the store holds no clocks itself. Clocks are matched by their integer id. Objects
 * returned by the readers are freshly deserialized copies, so changing one has no effect until it
 * is passed back to saveClock or saveClocks.
 */
package com.talsavel.calm.data;

import android.content.Context;

import com.talsavel.calm.bean.AlarmClock;

import java.util.ArrayList;

/**
 * 闹钟存储类
 */
public class AlarmClockStore {

    private static AlarmClockStore instance;

    /**
     * Creates the single shared instance on first use; synchronized so two threads cannot each
     * create one.
     */
    public static synchronized AlarmClockStore getInstance() {
        if (instance == null) {
            instance = new AlarmClockStore();
        }
        return instance;
    }

    /**
     * 保存一个闹钟
     */
    public void saveClock(Context context, AlarmClock clock) {
        ArrayList<AlarmClock> clocks = getClocks(context);
        // An empty list gives the same result as the else branch finding no matching id: the clock
        // is appended.
        if (clocks.size() == 0) {
            clocks.add(clock);
        } else {
            boolean isChanged = false;
            // On a matching id the stored entry is updated in place, so it keeps its position in
            // the list, and the loop stops at the first match.
            for (AlarmClock tempClock : clocks) {
                if (tempClock.getId() == clock.getId()) {
                    tempClock.setHour(clock.getHour());
                    tempClock.setMinute(clock.getMinute());
                    tempClock.setRepeat(clock.getRepeat());
                    tempClock.setWeeks(clock.getWeeks());
                    tempClock.setRingName(clock.getRingName());
                    tempClock.setRingUrl(clock.getRingUrl());
                    tempClock.setRingPager(clock.getRingPager());
                    tempClock.setVolume(clock.getVolume());
                    tempClock.setVibrate(clock.isVibrate());
                    tempClock.setNap(clock.isNap());
                    tempClock.setNapInterval(clock.getNapInterval());
                    tempClock.setNapTimes(clock.getNapTimes());
                    tempClock.setWeaPrompt(clock.isWeaPrompt());
                    tempClock.setOnOff(clock.isOnOff());
                    tempClock.setTimeLong(clock.getTimeLong());
                    isChanged = true;
                    break;
                }
            }
            if (!isChanged) {
                clocks.add(clock);
            }
        }

        saveClocks(context, clocks);
    }

    /**
     * 保存所有的闹钟
     */
    public void saveClocks(Context context, ArrayList<AlarmClock> clocks) {
        PrefsHelper.saveObject(context, clocks, "clock_file", "clock_key");
    }

    /**
     * 开关闹钟
     */
    public void setClockOnOff(Context context, boolean onOff, int id) {
        ArrayList<AlarmClock> clocks = getClocks(context);
        // Unlike saveClock, this does not stop at the first match, and the list is written back
        // even when no id matched.
        for (AlarmClock tempClock : clocks) {
            if (tempClock.getId() == id) {
                tempClock.setOnOff(onOff);
            }
        }
        saveClocks(context, clocks);
    }

    /**
     * 获取所有闹钟
     */
    public ArrayList<AlarmClock> getClocks(Context context) {
        ArrayList<AlarmClock> clocks = (ArrayList<AlarmClock>) PrefsHelper.
                loadObject(context, "clock_file", "clock_key");
        // Null covers both nothing stored yet and a failed read, so callers always get a list,
        // possibly empty.
        if (clocks == null) {
            clocks = new ArrayList<>();
        }
        return clocks;
    }

    /**
     * 根据闹钟id获取闹钟对象
     */
    public AlarmClock getClock(Context context, int id) {
        for (AlarmClock clock : getClocks(context)) {
            if (clock.getId() == id) {
                return clock;
            }
        }
        return null;
    }
}
