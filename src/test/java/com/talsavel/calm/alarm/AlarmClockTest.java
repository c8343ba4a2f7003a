/*
 * Tests the alarm-clock settings screen and the parts behind it: showing, storing and arming a
 * clock with AlarmManager, a fired alarm, the notification probe, network-change broadcasts and
 * the clock store. The screen opens with an alarm_clock_type extra. Type 1 shows the sleep
 * reminder and type 2 the get-up reminder, and each value is also the stored clock's id and the
 * alarm's request code. Helpers open the screen, press the on/off box as a user would, and set the
 * day toggles. next computes the expected trigger time, which is compared with the shadow alarm
 * manager's schedule.
 */
package com.talsavel.calm.alarm;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talsavel.calm.R;
import com.talsavel.calm.bean.AlarmClock;
import com.talsavel.calm.data.AlarmClockStore;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.manager.ConfigManager;
import com.talsavel.calm.receiver.AlarmClockBroadcast;
import com.talsavel.calm.receiver.NetStateChangeReceiver;
import com.talsavel.calm.ui.activity.AlarmClockSettingActivity;
import com.talsavel.calm.util.AlarmNotifier;
import com.talsavel.calm.util.NetworkChangeListener;
import com.talsavel.calm.util.NetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscription;

import static com.talsavel.calm.breathe.BreatheScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {

    /** The day toggles, Monday first (DayOfWeek order). */
    static final int[] DAYS = {R.id.tog_btn_monday, R.id.tog_btn_tuesday, R.id.tog_btn_wednesday,
            R.id.tog_btn_thursday, R.id.tog_btn_friday, R.id.tog_btn_saturday, R.id.tog_btn_sunday};

    /**
     * Robolectric's application for this test; every store, preference and system service below is
     * reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storageGranted() {
        // as MoreFragment asks before opening the screen (ringtones are copied to external storage)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Built with setup, so the screen has read the stored clock, or its type's defaults, by the
     * time it is returned; nothing destroys it afterwards.
     */
    static AlarmClockSettingActivity open(Context context, int type) {
        return Robolectric.buildActivity(AlarmClockSettingActivity.class,
                new Intent(context, AlarmClockSettingActivity.class).putExtra("alarm_clock_type", type)).setup().get();
    }

    static ShadowAlarmManager alarms(Context context) {
        // The shadow exposes what the screen scheduled, so tests read and fire alarms without real
        // time passing.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** A user's press on the switch (the screen ignores changes made while it is not pressed). */
    static void press(CheckBox box) {
        // Each press first lets 600 ms of queued main-looper work run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Pressed is true only around the click, so this change counts as the user's, and it is
        // cleared so later changes made by code do not.
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
    }

    /** Taps each day toggle whose checked state differs from the wanted days. */
    static void chooseDays(AlarmClockSettingActivity screen, DayOfWeek... days) {
        for (DayOfWeek day : DayOfWeek.values()) {
            CompoundButton toggle = screen.findViewById(DAYS[day.ordinal()]);
            // Only mismatched toggles are tapped, so passing no days clears them all and repeating
            // a call changes nothing; the tests read the store right after.
            if (toggle.isChecked() != Arrays.asList(days).contains(day)) toggle.performClick();
        }
    }

    /** The first hour:minute strictly after now on one of the days (any day when none). */
    static long next(int hour, int minute, DayOfWeek... days) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime time = now.toLocalDate().atTime(hour, minute);
        // Starts from today at the given time and adds whole days until the time is after now and,
        // when days are given, falls on one of them. A time that passed a minute ago, asked for on
        // today's weekday, moves 7 days on; with no days it moves to tomorrow.
        while (!time.isAfter(now) || (days.length > 0 && !Arrays.asList(days).contains(time.getDayOfWeek()))) {
            time = time.plusDays(1);
        }
        // Turned into epoch milliseconds in the device's default zone, the form triggerAtTime is
        // given in.
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String text(AlarmClockSettingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsTheStoredClockElseTheTypesDefaults() {
        PrefsHelper.saveFansInt(app, "getup_time_hour", 7);
        PrefsHelper.saveFansInt(app, "getuo_time_minute", 5);
        // No clock is stored for type 2, so the time comes from these preferences and the clock
        // shows switched off, with no repeat row.
        AlarmClockSettingActivity getUp = open(app, 2);
        assertEquals(app.getString(R.string.get_up_reminder), text(getUp, R.id.tv_title));
        // The time shows AM or PM, then the 24-hour hour and a two-digit minute: 7 and 5 show as
        // AM 7:05, and 22 and 30 as PM 22:30.
        assertEquals("AM 7:05", text(getUp, R.id.tv_time));
        assertFalse(((CheckBox) getUp.findViewById(R.id.cb_off)).isChecked());
        assertEquals(View.GONE, getUp.findViewById(R.id.ll_zhouqi).getVisibility());

        AlarmClock stored = clock(1, 22);
        stored.setOnOff(true);
        stored.setMinute(30);
        // Days are stored with Sunday as 1, so 2 and 4 are Monday and Wednesday, as the toggle
        // check below confirms.
        stored.setWeeks("2,4,");
        AlarmClockStore.getInstance().saveClock(app, stored);
        AlarmClockSettingActivity sleep = open(app, 1);
        assertEquals(app.getString(R.string.sleep_reminder), text(sleep, R.id.tv_title));
        assertEquals("PM 22:30", text(sleep, R.id.tv_time));
        assertTrue(((CheckBox) sleep.findViewById(R.id.cb_off)).isChecked());
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.ll_zhouqi).getVisibility());
        List<Boolean> checked = new ArrayList<>();
        for (int day : DAYS) checked.add(((CompoundButton) sleep.findViewById(day)).isChecked());
        assertEquals("Monday and Wednesday", Arrays.asList(true, false, true, false, false, false, false), checked);
        assertTrue("opening arms nothing", alarms(app).getScheduledAlarms().isEmpty());
    }

    @Test
    public void weekdayAlarmIsArmedForItsNextTimeAndDisarmedWhenSwitchedOff() {
        PrefsHelper.saveFansInt(app, "getup_time_hour", 7);
        PrefsHelper.saveFansInt(app, "getuo_time_minute", 30);
        AlarmClockSettingActivity screen = open(app, 2);
        // Two days ahead, so the alarm cannot fall today whatever the time, and next must move to
        // that weekday.
        DayOfWeek day = LocalDate.now().plusDays(2).getDayOfWeek();
        chooseDays(screen, day);
        // Days chosen on a switched-off clock are saved, but no alarm is armed.
        assertTrue("off: nothing armed", alarms(app).getScheduledAlarms().isEmpty());

        press(screen.findViewById(R.id.cb_off));
        List<ScheduledAlarm> armed = alarms(app).getScheduledAlarms();
        assertEquals(1, armed.size());
        assertEquals(AlarmManager.RTC_WAKEUP, armed.get(0).type);
        // The one alarm wakes the device at the next 7:30 on that day.
        assertEquals(next(7, 30, day), armed.get(0).triggerAtTime);
        ShadowPendingIntent operation = shadowOf(armed.get(0).operation);
        assertTrue(operation.isBroadcast());
        // The broadcast targets AlarmClockBroadcast and carries the clock id both as request code
        // and as ALARM_CLOCK_ID, so each clock has its own alarm and the receiver knows which
        // clock rang.
        assertEquals("the clock's id", 2, operation.getRequestCode());
        assertEquals(AlarmClockBroadcast.class.getName(), operation.getSavedIntent().getComponent().getClassName());
        assertEquals(2, operation.getSavedIntent().getIntExtra("ALARM_CLOCK_ID", -1));
        assertTrue(AlarmClockStore.getInstance().getClock(app, 2).isOnOff());

        // A second press switches the clock off, cancels its alarm and clears the stored flag.
        press(screen.findViewById(R.id.cb_off));
        assertTrue("switched off: disarmed", alarms(app).getScheduledAlarms().isEmpty());
        assertFalse(AlarmClockStore.getInstance().getClock(app, 2).isOnOff());
    }

    @Test
    public void passedTimeWaitsAWeekOnItsDayAndADayWhenOnce() {
        // One minute ago today, so the time has already passed on today's weekday.
        LocalDateTime past = LocalDateTime.now().minusMinutes(1);
        PrefsHelper.saveFansInt(app, "sleep_time_hour", past.getHour());
        PrefsHelper.saveFansInt(app, "sleep_time_minute", past.getMinute());
        AlarmClockSettingActivity screen = open(app, 1);
        press(screen.findViewById(R.id.cb_off));
        chooseDays(screen, past.getDayOfWeek());
        // With today's weekday chosen, the next time is a week on; with no day chosen, the clock
        // rings once, tomorrow at that time.
        assertEquals(next(past.getHour(), past.getMinute(), past.getDayOfWeek()),
                alarms(app).peekNextScheduledAlarm().triggerAtTime);

        chooseDays(screen);
        // A one-time clock stores an empty week string.
        assertEquals("once", "", AlarmClockStore.getInstance().getClock(app, 1).getWeeks());
        assertEquals(next(past.getHour(), past.getMinute()), alarms(app).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void timePickedInTheDialogIsShownSavedAndRearmed() throws Exception {
        AlarmClockSettingActivity screen = open(app, 1);
        press(screen.findViewById(R.id.cb_off));
        tap(screen.findViewById(R.id.tv_time));
        // The time dialog is the latest dialog shown; its picker is set directly and OK is tapped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        picker.setHour(23);
        picker.setMinute(5);
        tap(dialog.findViewById(R.id.tv_ok));
        assertFalse(dialog.isShowing());
        assertEquals("PM 23:05", text(screen, R.id.tv_time));
        // The picked time goes both to the sleep preferences and to clock 1, and the single alarm
        // is replaced at 23:05 rather than doubled.
        assertEquals(23, PrefsHelper.getFansInt(app, "sleep_time_hour", -1));
        assertEquals(5, PrefsHelper.getFansInt(app, "sleep_time_minute", -1));
        AlarmClock stored = AlarmClockStore.getInstance().getClock(app, 1);
        assertEquals(23, stored.getHour());
        assertEquals(5, stored.getMinute());
        assertEquals(1, alarms(app).getScheduledAlarms().size());
        assertEquals(next(23, 5), alarms(app).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void repeatDaysAreNamedAndStoredAsCalendarDays() {
        AlarmClockSettingActivity screen = open(app, 1);
        // Monday to Friday is named with the week_day string and stored as 2 to 6.
        chooseDays(screen, DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY);
        AlarmClock stored = AlarmClockStore.getInstance().getClock(app, 1);
        assertEquals(app.getString(R.string.week_day), stored.getRepeat());
        assertEquals("2,3,4,5,6", stored.getWeeks());

        chooseDays(screen, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY);
        // Saturday and Sunday are stored as 7,1: days follow toggle order, Monday first, and are
        // not sorted by number.
        assertEquals("7,1", AlarmClockStore.getInstance().getClock(app, 1).getWeeks());

        // The order of the arguments is ignored; only which toggles end checked matters. Two
        // scattered days get an Every name and a trailing comma, unlike the full sets above.
        chooseDays(screen, DayOfWeek.WEDNESDAY, DayOfWeek.MONDAY);
        stored = AlarmClockStore.getInstance().getClock(app, 1);
        assertEquals("Every Mon,Wed", stored.getRepeat());
        assertEquals("2,4,", stored.getWeeks());

        chooseDays(screen);
        stored = AlarmClockStore.getInstance().getClock(app, 1);
        assertEquals(app.getString(R.string.repeat_once), stored.getRepeat());
        assertEquals("", stored.getWeeks());
        // With no days left, the repeat text reads repeat_once and stays visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.repeat_describe).getVisibility());
    }

    @Test
    public void oneTimeAlarmThatFiresSwitchesItselfOff() {
        List<Integer> rung = new ArrayList<>();
        // The alarm callback receives the id of each clock that rings, and the list collects those
        // ids.
        ConfigManager.getInstance().setAlarmCallback(rung::add);
        AlarmClockSettingActivity screen = open(app, 1);
        press(screen.findViewById(R.id.cb_off));
        chooseDays(screen);
        ShadowAlarmManager alarms = alarms(app);
        // fireAlarm delivers the scheduled broadcast; idling the main looper lets the receiver and
        // the bus event reach the open screen.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        assertEquals("handed to the ringing side", Arrays.asList(1), rung);
        assertFalse(AlarmClockStore.getInstance().getClock(app, 1).isOnOff());
        assertFalse("the open screen follows (bus 15)", ((CheckBox) screen.findViewById(R.id.cb_off)).isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_zhouqi).getVisibility());
        assertTrue("not re-armed", alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void notificationProbeRefusesABlockedAppOrOperation() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // At importance NONE the app's notifications are blocked and the probe answers false. At
        // DEFAULT it answers true, until the post-notification app op is set to ignored.
        shadowOf(notifications).setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        assertTrue(AlarmNotifier.canPostNotifications(app));
        shadowOf(notifications).setImportance(NotificationManager.IMPORTANCE_NONE);
        assertFalse(AlarmNotifier.canPostNotifications(app));

        shadowOf(notifications).setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_POST_NOTIFICATION,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(AlarmNotifier.canPostNotifications(app));
    }

    private void connect(ConnectivityManager connectivity, NetworkInfo network) {
        // Sets the active network, where null means none, then broadcasts the change and idles the
        // looper so the receiver has run before the next step.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void networkChangesReachListenersOnlyWhenTheTypeChanges() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivity.getActiveNetworkInfo();
        List<String> heard = new ArrayList<>();
        NetworkChangeListener listener = new NetworkChangeListener() {
            @Override
            public void onNetworkChanged(NetworkUtil.NetworkType type) {
                heard.add(type.name());
            }

            @Override
            public void onNetworkUnavailable() {
                heard.add("none");
            }
        };
        List<Integer> bus = new ArrayList<>();
        // Bus code 20 is counted apart from the listener to show that every broadcast reaches the
        // bus, even one the listener never hears about.
        Subscription subscription = RxBus.getInstance().observeOfType(BusEvent.class)
                .filter(event -> event.code == 20).subscribe(event -> bus.add(event.code));
        NetStateChangeReceiver.register(app);
        try {
            // This first broadcast comes before the listener is added and sets the known type to
            // mobile, so the later return to mobile counts as a change.
            connect(connectivity, mobile);
            NetStateChangeReceiver.addListener(listener);
            connect(connectivity, null);
            // A second broadcast with no network repeats the type, so the listener hears nothing
            // new.
            connect(connectivity, null);
            connect(connectivity, mobile);
        } finally {
            // Removed even when a step throws, since the listener, receiver and bus subscription
            // are held through static calls and a shared bus that outlive the test.
            NetStateChangeReceiver.removeListener(listener);
            NetStateChangeReceiver.unregister(app);
            subscription.unsubscribe();
        }
        assertEquals(Arrays.asList("none", "NETWORK_MOBILE"), heard);
        assertEquals("the player hears every broadcast (bus 20)", 4, bus.size());
    }

    private static AlarmClock clock(int id, int hour) {
        AlarmClock clock = new AlarmClock();
        clock.setId(id);
        clock.setHour(hour);
        // An empty week string makes these clocks one-time unless a test sets days.
        clock.setWeeks("");
        return clock;
    }

    @Test
    public void clockStoreUpdatesByIdInPlaceAndReadsAnUnreadableStoreAsEmpty() {
        AlarmClockStore store = AlarmClockStore.getInstance();
        store.saveClock(app, clock(2, 7));
        store.saveClock(app, clock(1, 22));
        // Saving id 2 again replaces that entry where it stood: there are still two clocks, id 2
        // is still first, and its hour is now 8.
        store.saveClock(app, clock(2, 8));
        assertEquals(2, store.getClocks(app).size());
        assertEquals("updated where it stood", 2, store.getClocks(app).get(0).getId());
        assertEquals(8, store.getClock(app, 2).getHour());

        // Switching one clock on leaves the other as it was, and an id that was never saved gives
        // null.
        store.setClockOnOff(app, true, 1);
        assertTrue(store.getClock(app, 1).isOnOff());
        assertFalse(store.getClock(app, 2).isOnOff());
        assertNull(store.getClock(app, 3));

        // A value in the clock file that is no stored object makes getClocks give an empty list
        // rather than throw.
        app.getSharedPreferences("clock_file", Context.MODE_PRIVATE).edit().putString("clock_key", "ABCD").commit();
        assertTrue("hex that is no stored object reads as no clocks", store.getClocks(app).isEmpty());
    }
}
