/*
 * Runs BreatheActivity, the timed breathing session, under a paused choreographer and moves its
 * clock with `run` and `await`. Each test opens the session with a "min" extra and preset prefs.
 * It then checks prompts, the countdown or count-up title, the play/pause button, the next started
 * screen and the learn totals the ServerRule server reports through UserApi. The `controller`
 * field holds the open session so @After can tear it down. `run`, `await`, `tap` and `text` are
 * shared with other test classes, so their timing matters beyond this file.
 */
package com.talsavel.calm.breathe;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.talsavel.calm.R;
import com.talsavel.calm.ServerRule;
import com.talsavel.calm.bean.LearnTimeBean;
import com.talsavel.calm.bean.UserSumInfoRes;
import com.talsavel.calm.data.LearnTimeStore;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.activity.BreatheActivity;
import com.talsavel.calm.ui.activity.BreatheSettingActivity;
import com.talsavel.calm.ui.activity.BreatheShareActivity;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.TimerDisplay;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.talsavel.calm.breathe.BreatheScreensTest.picture;
import static com.talsavel.calm.breathe.BreatheScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BreatheSessionTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BreatheActivity> controller;

    @Before
    public void frameByFrame() {
        // the session's endless animations would otherwise run the clock on at every idle
        ShadowChoreographer.setPaused(true);
    }

    /** The session as BreatheTimeActivity starts it, with the wheel's row as "min". */
    private BreatheActivity open(int min) {
        controller = Robolectric.buildActivity(BreatheActivity.class,
                new Intent(app, BreatheActivity.class).putExtra("min", min)).setup();
        return controller.get();
    }

    @After
    public void close() {
        // Pausing, stopping and destroying ends the session's timers before the next test starts.
        if (controller != null) controller.pause().stop().destroy();
    }

    static String text(BreatheActivity session, int id) {
        return ((TextView) session.findViewById(id)).getText().toString();
    }

    static Intent started(android.app.Activity from, Class<?> screen) {
        // If nothing was started this is null, and the next line fails with a NullPointerException
        // rather than an assertion.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Runs the main looper's clock on in small steps: with the session's frames posted one by one, a
     * long jump would stop at the first frame barrier.
     */
    public static void run(long millis) {
        for (long step = 0; step < millis; step += 50) {
            // The last slice takes the remainder, so run(120) idles 50, 50 and 20 ms; run(0) does
            // nothing.
            ShadowLooper.idleMainLooper(Math.min(50, millis - step), TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the looper until the call answers non-null and not false (it may wait on other threads). */
    public static <T> T await(Callable<T> call) throws Exception {
        // Five seconds of real time, not looper time.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Each poll advances the looper 20 ms and sleeps 20 ms of real time, so main-thread
            // and background work both progress. Waiting therefore also moves the session's clock
            // forward.
            run(20);
            T value = call.call();
            // Null and Boolean.FALSE mean keep waiting; any other value, TRUE included, is
            // returned.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The learn totals the server holds for this device, once it holds at least one session. */
    static UserSumInfoRes learned(Context context) throws Exception {
        // The outer await repeats the whole request until the server reports a session; the inner
        // one waits for this request's callback.
        return await(() -> {
            // An array, so the anonymous callback can set a value the lambda reads.
            UserSumInfoRes[] got = new UserSumInfoRes[1];
            UserApi.getUserSumInfo(context, new GenericCallback<UserSumInfoRes>() {
                @Override
                public void onSucceed(UserSumInfoRes data) {
                    got[0] = data;
                }

                @Override
                public void onFailed(Throwable throwable) {
                }
            });
            UserSumInfoRes sums = await(() -> got[0]);
            // Returning null makes the outer await send the request again.
            return sums.allLearnCount > 0 ? sums : null;
        });
    }

    /** Runs the session's clock on until its prompt reads the text (the phase timer polls off the main thread). */
    private static void promptAfter(BreatheActivity session, long millis, int prompt) throws Exception {
        // The looper runs first and the text is polled after, because the phase change comes from
        // another thread.
        run(millis);
        String want = session.getString(prompt);
        await(() -> want.equals(text(session, R.id.tv_action)));
    }

    @Test
    public void boxBreathingCyclePromptsEachQuarter() throws Exception {
        PrefsHelper.saveFansInt(app, "breath_type", 2);
        PrefsHelper.saveFansInt(app, "breathe_per_time", 2);
        BreatheActivity session = open(5);
        assertEquals(R.mipmap.ic_breath_pic_3, picture(session, R.id.iv_breath_pic));
        assertEquals(session.getString(R.string.breathe_in), text(session, R.id.tv_action));

        // a 7.5 s cycle in four equal parts of 1875 ms, after the 200 ms start delay
        promptAfter(session, 2400, R.string.hold);
        // Later quarters need only 1875 ms more. The first waits 2400 rather than 200 + 1875 =
        // 2075 ms, which leaves 325 ms of slack for the looper time each await adds.
        promptAfter(session, 1875, R.string.breathe_out);
        promptAfter(session, 1875, R.string.hold);
        promptAfter(session, 1875, R.string.breathe_in);
    }

    @Test
    public void countdownSessionEndsInShareStepAndRecordsItsLength() throws Exception {
        PrefsHelper.saveFansInt(app, "breath_type", 2);
        BreatheActivity session = open(1);
        // min 1 counts down from one minute.
        assertEquals("01:00", text(session, R.id.tv_title_time));
        run(1000);
        assertEquals("00:59", text(session, R.id.tv_title_time));
        assertNull(shadowOf(session).getNextStartedActivity());

        // 1 s + 59 s reaches the full 60 s, which ends the session and opens sharing with its
        // type.
        run(59000);
        assertEquals(2, started(session, BreatheShareActivity.class).getIntExtra("breathe_type", -1));
        assertTrue(session.isFinishing());
        UserSumInfoRes sums = learned(app);
        assertEquals(1, sums.allLearnCount);
        // The server reports the length in seconds, as a string.
        assertEquals("60", sums.allLearnTime);
        assertEquals("a breathing session (type 2)", "relax_breath", sums.historyList.get(0).name);
    }

    @Test
    public void playPauseHoldsTheCountdown() throws Exception {
        BreatheActivity session = open(1);
        run(1000);
        // Tapping during the session pauses it and swaps the icon to play.
        tap(session.findViewById(R.id.bt_breath_strat));
        assertEquals(R.mipmap.ic_play, picture(session, R.id.bt_breath_strat));
        String held = text(session, R.id.tv_title_time);
        run(5000);
        assertEquals(held, text(session, R.id.tv_title_time));

        tap(session.findViewById(R.id.bt_breath_strat));
        assertEquals(R.mipmap.ic_pause, picture(session, R.id.bt_breath_strat));
        run(5000);
        // The title is zero-padded mm:ss, so string order is time order; "00:59" sorts after
        // "00:54".
        assertTrue(held.compareTo(text(session, R.id.tv_title_time)) > 0);
    }

    @Test
    public void pauseWithinTheStartDelayHoldsAndPlayGoesOn() throws Exception {
        BreatheActivity session = open(1);
        // tap's 401 ms sleep is real time, so in looper time the tap still falls inside the start
        // delay.
        tap(session.findViewById(R.id.bt_breath_strat)); // before the 200 ms start delay is over
        run(1000);
        // No rotation means the circle's animation never started.
        assertEquals(0f, session.findViewById(R.id.iv_circl).getRotation(), 0f);
        assertEquals("01:00", text(session, R.id.tv_title_time));

        tap(session.findViewById(R.id.bt_breath_strat));
        assertEquals(R.mipmap.ic_pause, picture(session, R.id.bt_breath_strat));
        run(5000);
        assertTrue("01:00".compareTo(text(session, R.id.tv_title_time)) > 0);
    }

    @Test
    public void finishNowRecordsTheCountUpTimeAndOpensShareStep() throws Exception {
        PrefsHelper.saveFansInt(app, "breath_type", 1);
        // min 0 counts up instead of down.
        BreatheActivity session = open(0);
        tap(session.findViewById(R.id.tv_right));
        assertEquals(1, started(session, BreatheShareActivity.class).getIntExtra("breathe_type", -1));
        assertTrue(session.isFinishing());
        UserSumInfoRes sums = learned(app);
        assertEquals(1, sums.allLearnCount);
        int seconds = Integer.parseInt(sums.allLearnTime);
        // The count-up reflects real time elapsed, so only a loose range is checked.
        assertTrue("seconds counted up: " + seconds, seconds >= 1 && seconds < 10);
    }

    @Test
    public void countUpTimeReadsWholeMinutesInAHalfHourZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+05:30, so any zone offset mixed into the elapsed time would change
        // the minutes or hours shown.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            BreatheActivity session = open(0);
            // Waits for the first title that differs from 00:00 and returns it.
            String shown = await(() -> "00:00".equals(text(session, R.id.tv_title_time)) ? null : text(session, R.id.tv_title_time));
            assertTrue(shown, shown.startsWith("00:"));
        } finally {
            // The default zone is process-wide, so it is restored for later tests.
            TimeZone.setDefault(zone);
        }
    }

    /** Whether a count-up timer's thread still runs its task. */
    private static boolean countUpTicking() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // A prefix match also catches TimerDisplay's nested and anonymous classes.
                if (frame.getClassName().startsWith(TimerDisplay.class.getName())) return true;
            }
        }
        return false;
    }

    @Test
    public void closingAPausedCountUpEndsItsTimerThread() throws Exception {
        open(0);
        // Real sleep, so the count-up thread is running before the session closes.
        Thread.sleep(1500);
        controller.pause().stop().destroy();
        controller = null;
        // Times out after five seconds if any such frame remains.
        await(() -> !countUpTicking());
    }

    @Test
    public void shareFromSessionNeedsTheNetwork() throws Exception {
        BreatheActivity session = open(0);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored for the second tap.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(session.findViewById(R.id.bt_breath_share));
        assertEquals(app.getString(R.string.please_connect_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(session).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        tap(session.findViewById(R.id.bt_breath_share));
        started(session, BreatheShareActivity.class);
        // Sharing from a running session opens the share screen but leaves the session open.
        assertTrue("the session runs on beneath", !session.isFinishing());
    }

    @Test
    public void settingsPauseTheSessionWhichRestartsWithTheSavedPattern() throws Exception {
        BreatheActivity session = open(3);
        // Opening settings pauses the session, so the button shows play.
        tap(session.findViewById(R.id.bt_breathe_setting));
        started(session, BreatheSettingActivity.class);
        assertEquals(R.mipmap.ic_play, picture(session, R.id.bt_breath_strat));

        PrefsHelper.saveFansInt(app, "breath_type", 0);
        // Pause then resume makes the session reread breath_type (0 → first picture) and play
        // again.
        controller.pause().resume();
        assertEquals(R.mipmap.ic_breath_pic_1, picture(session, R.id.iv_breath_pic));
        assertEquals(R.mipmap.ic_pause, picture(session, R.id.bt_breath_strat));
    }

    @Test
    public void unsentListeningTimeIsSentAtNextStartAndCleared() throws Exception {
        // A pending listening record, standing for what an earlier run failed to send.
        LearnTimeBean last = new LearnTimeBean();
        last.moduleId = 1;
        last.musicId = 101;
        last.duration = 600;
        LearnTimeStore.saveLearnTime(app, last);
        // the splash's next screen: its player sends what the last run's player kept
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).create();
        UserSumInfoRes sums = learned(app);
        assertEquals(1, sums.allLearnCount);
        assertEquals("600", sums.allLearnTime);
        // Sending clears the stored record.
        assertNull(LearnTimeStore.getLearnTime(app));
    }
}
