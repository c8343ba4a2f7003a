/*
 * A mutable, serializable record of one alarm clock: when it rings (hour, minute, weekdays), how
 * it rings (ringtone name and file path, volume, vibrate, ring length) and its nap settings. Every
 * field has a plain getter and setter, except tag, which has only a setter and so is seen only
 * through toString. AlarmHelper reads id, hour, minute and weeks to arm the system alarm.
 */
package com.talsavel.calm.bean;

import java.io.Serializable;

/**
 * One alarm clock; its id is the alarm type (1 = sleep reminder). AlarmClockStore keeps them as a
 * serialized list.
 */
public class AlarmClock implements Serializable {

    /**
     * Fixed so that stored alarms still deserialize after the class is rebuilt. Changing this
     * number, or the type of a field, makes lists written earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Also used as the PendingIntent request code in AlarmHelper, so two clocks with the same id
     * replace each other's system alarm.
     */
    private int id;
    // 24-hour clock; -1 = unset
    private int hour;
    /**
     * AlarmHelper sets hour and minute on a lenient Calendar, so an out-of-range minute rolls
     * over. For example, 75 lands at 15 past the next hour.
     */
    private int minute;
    // Calendar.DAY_OF_WEEK numbers, comma separated (may end with ','); "" = ring once
    private String weeks;
    private String repeat;
    private boolean onOff;
    private String tag;
    private String ringName;
    // absolute path of the ringtone file
    private String ringUrl;
    private int ringPager;
    private int volume;
    private boolean vibrate;
    private boolean nap;
    private int napInterval;
    private int napTimes;
    // ring length: it stops by itself after 30 s times this
    private int timeLong;
    private boolean weaPrompt;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public String getWeeks() {
        return weeks;
    }

    public void setWeeks(String weeks) {
        this.weeks = weeks;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public boolean isOnOff() {
        return onOff;
    }

    public void setOnOff(boolean onOff) {
        this.onOff = onOff;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getRingName() {
        return ringName;
    }

    public void setRingName(String ringName) {
        this.ringName = ringName;
    }

    public String getRingUrl() {
        return ringUrl;
    }

    public void setRingUrl(String ringUrl) {
        this.ringUrl = ringUrl;
    }

    public int getRingPager() {
        return ringPager;
    }

    public void setRingPager(int ringPager) {
        this.ringPager = ringPager;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean isNap() {
        return nap;
    }

    public void setNap(boolean nap) {
        this.nap = nap;
    }

    public int getNapInterval() {
        return napInterval;
    }

    public void setNapInterval(int napInterval) {
        this.napInterval = napInterval;
    }

    public int getNapTimes() {
        return napTimes;
    }

    public void setNapTimes(int napTimes) {
        this.napTimes = napTimes;
    }

    public int getTimeLong() {
        return timeLong;
    }

    public void setTimeLong(int timeLong) {
        this.timeLong = timeLong;
    }

    public boolean isWeaPrompt() {
        return weaPrompt;
    }

    public void setWeaPrompt(boolean weaPrompt) {
        this.weaPrompt = weaPrompt;
    }

    @Override
    public String toString() {
        // Prints every field, including the ring file path, which is useful when logging a stored
        // list.
        return "AlarmClock{" +
                "id=" + id +
                ", hour=" + hour +
                ", minute=" + minute +
                ", weeks='" + weeks + '\'' +
                ", repeat='" + repeat + '\'' +
                ", onOff=" + onOff +
                ", tag='" + tag + '\'' +
                ", ringName='" + ringName + '\'' +
                ", ringUrl='" + ringUrl + '\'' +
                ", ringPager=" + ringPager +
                ", volume=" + volume +
                ", vibrate=" + vibrate +
                ", nap=" + nap +
                ", napInterval=" + napInterval +
                ", napTimes=" + napTimes +
                ", timeLong=" + timeLong +
                ", weaPrompt=" + weaPrompt +
                '}';
    }
}
