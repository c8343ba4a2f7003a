/*
 * Exercises the alarm path from start to finish under Robolectric. Clocks are saved to the store,
 * and the service the app starts arms them with the alarm manager. Firing that alarm must ring
 * (vibration, raised music volume, a dialog and a notification) until the main screen pauses and
 * the dialog is dismissed. The second test checks that the notification's intent, opened as the
 * nap screen, disarms only the clock whose id it carries. `store` must run before `rearmed`,
 * because the service arms whatever is stored when it starts.
 */
package com.talsavel.calm.alarm;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.widget.TextView;

import com.talsavel.calm.R;
import com.talsavel.calm.ServerRule;
import com.talsavel.calm.bean.AlarmClock;
import com.talsavel.calm.data.AlarmClockStore;
import com.talsavel.calm.service.AlarmClockService;
import com.talsavel.calm.ui.activity.AlarmClockNapNotificationActivity;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.AlarmNotifier;
import com.talsavel.calm.util.CommonUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;

import static com.talsavel.calm.alarm.AlarmClockTest.alarms;
import static com.talsavel.calm.breathe.BreatheSessionTest.await;
import static com.talsavel.calm.breathe.BreatheSessionTest.run;
import static com.talsavel.calm.alarm.AlarmClockTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {

    /**
     * A JUnit rule, so it wraps every test in this class.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Robolectric's application for the current test; the store, the service and every
     * system-service lookup below go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void frameByFrame() {
        // With frames paused, animations and delayed work advance only when the looper clock is
        // stepped, which `run` does in 50 ms slices.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The id doubles as the alarm's pending-intent request code, the notification id and the
     * ALARM_CLOCK_ID extra, as the tests assert.
     */
    private AlarmClock store(int id, boolean on) {
        AlarmClock clock = new AlarmClock();
        clock.setId(id);
        clock.setOnOff(on);
        clock.setHour(6);
        clock.setMinute(45);
        // Seven day values, so the clock counts as repeating and is armed again after it fires.
        clock.setWeeks("2,3,4,5,6,7,1");
        clock.setTimeLong(1);
        // 22 may exceed the music stream's maximum, so the ring test expects min(22, max); with a
        // maximum of 15 it expects 15.
        clock.setVolume(22);
        // Takes the first ringtone listed; the ring test checks that it is an existing .mp3 file.
        clock.setRingUrl(CommonUtils.listClockRingtones(app).get(0));
        AlarmClockStore.getInstance().saveClock(app, clock);
        return clock;
    }

    /** Runs the service the app started: it arms the stored clocks on a thread of its own. */
    private ShadowAlarmManager rearmed(Intent service) throws Exception {
        assertEquals(AlarmClockService.class.getName(), service.getComponent().getClassName());
        // Flags 0 and start id 1, as the system would pass on a first start.
        Robolectric.buildService(AlarmClockService.class, service).create().startCommand(0, 1);
        ShadowAlarmManager alarms = alarms(app);
        // The service arms on its own thread, so this polls for up to five seconds until exactly
        // one alarm is scheduled.
        await(() -> alarms.getScheduledAlarms().size() == 1);
        return alarms;
    }

    @Test
    public void firedAlarmRingsThroughMainUntilStopped() throws Exception {
        // The ringtone copy and the ringing path need these permissions; without them the file
        // check below can fail.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        AlarmClock sleep = store(1, true);
        // A second clock that is off must leave only one alarm scheduled.
        store(2, false);
        assertTrue("a ringtone copied from assets/clock", sleep.getRingUrl().endsWith(".mp3")
                && new java.io.File(sleep.getRingUrl()).isFile());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Kept so the final assert can check that dismissing the dialog restores it.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        // `setup` runs create, start and resume; the main screen starts the service that `rearmed`
        // then runs.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        ShadowAlarmManager alarms = rearmed(shadowOf(app).getNextStartedService());
        assertEquals("only the clock that is on", 1, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
        // `next` gives the coming 6:45 as the expected trigger time.
        assertEquals(next(6, 45), alarms.peekNextScheduledAlarm().triggerAtTime);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The alarm's broadcast work is posted to the main looper, so 100 ms of looper time lets
        // it ring and re-arm.
        run(100);
        assertEquals("a repeating clock is armed again", 1, alarms.getScheduledAlarms().size());
        assertTrue(AlarmClockStore.getInstance().getClock(app, 1).isOnOff());

        assertTrue("ringing", shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(Math.min(22, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.sleep_reminder),
                ((TextView) dialog.findViewById(R.id.dlg_title)).getText().toString());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals(app.getString(R.string.sleep_reminder), notification.extras.getString(Notification.EXTRA_TITLE));
        // The pending intent's saved intent is what the nap screen receives when the notification
        // is tapped.
        Intent nap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AlarmClockNapNotificationActivity.class.getName(), nap.getComponent().getClassName());
        assertEquals(1, nap.getIntExtra("ALARM_CLOCK_ID", -1));

        // Only pausing, not finishing, the main screen must already silence the vibration.
        main.pause();
        run(100);
        assertFalse("leaving the main screen stops the ringtone",
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // The right button both closes the dialog and gives the volume back.
        dialog.findViewById(R.id.dlg_right_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("volume given back", volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void napFromTheNotificationDisarmsThatClock() throws Exception {
        AlarmClock getUp = store(2, true);
        // The service is started here with an explicit intent, not by the main screen.
        ShadowAlarmManager alarms = rearmed(new Intent(app, AlarmClockService.class));
        AlarmNotifier.showAlarmNotification(app, getUp, 2);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertEquals(app.getString(R.string.get_up_reminder), notification.extras.getString(Notification.EXTRA_TITLE));

        // Id 5 was never stored, so the nap screen finishes at once and the armed alarm for clock
        // 2 stays.
        Activity other = Robolectric.buildActivity(AlarmClockNapNotificationActivity.class,
                new Intent(app, AlarmClockNapNotificationActivity.class).putExtra("ALARM_CLOCK_ID", 5)).create().get();
        assertTrue(other.isFinishing());
        assertEquals("an unknown clock disarms nothing", 1, alarms.getScheduledAlarms().size());

        // The notification's own intent carries id 2, so this time the only alarm is removed.
        Activity nap = Robolectric.buildActivity(AlarmClockNapNotificationActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).create().get();
        assertTrue(nap.isFinishing());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
