/*
 * Drives the breathing setup screens: the time wheel that picks a session length, the pattern and
 * pace settings, and the share screen. The helpers make taps that pass the app's fast-click guard,
 * touch events with chosen timestamps, and wheel drags measured in rows. Results are read from
 * PrefsHelper keys, started intents, RxBus event codes, dialogs and toasts. Saved prefs carry over
 * between screens opened within one test, which the settings test relies on.
 */
package com.talsavel.calm.breathe;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsavel.calm.AppSteps;
import com.talsavel.calm.R;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.ui.activity.BreatheActivity;
import com.talsavel.calm.ui.activity.BreatheSettingActivity;
import com.talsavel.calm.ui.activity.BreatheShareActivity;
import com.talsavel.calm.ui.activity.BreatheTimeActivity;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.Timewheel.LoopView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BreatheScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Sets the component on the given intent, so callers can pass a blank Intent with only
        // extras.
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    /** A tap the app's fast-click guard (400 ms of wall-clock time since any earlier tap) lets through. */
    public static void tap(View view) throws InterruptedException {
        // Calling the guard first stamps the last-click time, so the real click lands 401 ms after
        // it whatever came before. The sleep is real time and does not move the looper.
        CommonUtils.isFastClick();
        Thread.sleep(401);
        view.performClick();
    }

    static int picture(Activity screen, int id) {
        // The resource id the drawable was inflated from, so tests can compare it with R.mipmap
        // and R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void touch(View view, int action, float x, float y, long at) {
        long t = SystemClock.uptimeMillis();
        // The down time is now and the event time is now plus `at`, so offsets set the gesture's
        // speed without waiting.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, x, y, 0));
    }

    /** Drags the wheel by a number of rows (positive: finger moves up) slowly enough not to fling. */
    private static void drag(LoopView wheel, float rows) {
        // Takes one row as 2.2 × 20 sp in pixels; at a scaled density of 1 that is 44 px, so two
        // rows are 88 px.
        float dy = rows * 2.2f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                wheel.getResources().getDisplayMetrics());
        float y = wheel.getHeight() / 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, 10, y, 0);
        // The move is stamped 500 ms after the down. The up comes 500 ms later at the same point,
        // so it adds no distance.
        touch(wheel, MotionEvent.ACTION_MOVE, 10, y - dy, 500);
        touch(wheel, MotionEvent.ACTION_UP, 10, y - dy, 1000);
        // Two seconds of looper time let the wheel settle onto a row and save its position.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void wheelPicksLengthAndStartOpensSessionOfThatLength() throws Exception {
        List<Integer> codes = new ArrayList<>();
        // Collects every bus event code. It is unsubscribed in `finally` so the subscriber cannot
        // outlive this test.
        Subscription bus = RxBus.getInstance().observeOfType(BusEvent.class).subscribe(e -> codes.add(e.code));
        try {
            BreatheTimeActivity screen = open(BreatheTimeActivity.class, new Intent());
            LoopView wheel = screen.findViewById(R.id.loopView);
            // With no saved position, the wheel starts on row 1.
            assertEquals(1, wheel.getSelectedItem());
            drag(wheel, 2);
            // Row 1 plus two rows gives row 3, which the wheel also saves.
            assertEquals(3, wheel.getSelectedItem());
            assertEquals(3, PrefsHelper.getFansInt(app, "breathe_time_pos", -1));

            tap(screen.findViewById(R.id.bt_start_breath));
            // 23 must be posted before 11. If 11 never arrives, indexOf gives -1 and the check
            // fails.
            assertTrue("the main player is toggled, then closed: " + codes,
                    codes.indexOf(23) >= 0 && codes.indexOf(23) < codes.indexOf(11));
            // Nothing starts at once; the session intent appears only after a second of looper
            // time.
            assertNull("the session opens after the loading second", shadowOf(screen).getNextStartedActivity());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent session = shadowOf(screen).getNextStartedActivity();
            assertEquals(BreatheActivity.class.getName(), session.getComponent().getClassName());
            // The "min" extra carries the wheel's row, here 3.
            assertEquals(3, session.getIntExtra("min", -1));
        } finally {
            bus.unsubscribe();
        }
    }

    @Test
    public void wheelStartsOnSavedRowAndStopsAtItsEnds() throws Exception {
        PrefsHelper.saveFansInt(app, "breathe_time_pos", 5);
        BreatheTimeActivity screen = open(BreatheTimeActivity.class, new Intent());
        LoopView wheel = screen.findViewById(R.id.loopView);
        assertEquals(5, wheel.getSelectedItem());
        // A drag of 100 rows stops at the last row (30), and a drag back stops at row 0.
        drag(wheel, 100);
        assertEquals("last row of min.json", 30, PrefsHelper.getFansInt(app, "breathe_time_pos", -1));
        drag(wheel, -100);
        assertEquals("no limit", 0, PrefsHelper.getFansInt(app, "breathe_time_pos", -1));

        // The left button only closes the screen; the position was already saved by the drags.
        tap(screen.findViewById(R.id.iv_left));
        assertTrue(screen.isFinishing());
    }

    /**
     * Index of the dot showing the lit drawable, or -1 if none is lit.
     */
    private static int litDot(BreatheSettingActivity settings) {
        ViewGroup dots = settings.findViewById(R.id.ll_container);
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId()
                    == R.drawable.bg_breathe_dian_2) return i;
        }
        return -1;
    }

    /** Turns the pager to the last pattern and touches the seek bar's last step, as a swipe and a touch do. */
    private static void chooseLast(BreatheSettingActivity settings) {
        ((ViewPager) settings.findViewById(R.id.vp_guide)).setCurrentItem(2);
        // The lit dot follows the pager's page.
        assertEquals(2, litDot(settings));
        View seekBar = settings.findViewById(R.id.seekbar);
        View hint = settings.findViewById(R.id.rl_time_3);
        // x = width − 1 touches the seek bar's last pixel, which should select its last step.
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() - 1, 10, 0);
        assertEquals("the 8-a-minute hint shows while touched", View.VISIBLE, hint.getVisibility());
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() - 1, 10, 0);
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void patternAndPaceAreSavedByTheRightButtonOnly() throws Exception {
        // Start from pattern 1 so that any change to 2 is visible.
        PrefsHelper.saveFansInt(app, "breath_type", 1);
        BreatheSettingActivity settings = open(BreatheSettingActivity.class, new Intent());
        assertEquals(1, ((ViewPager) settings.findViewById(R.id.vp_guide)).getCurrentItem());
        assertEquals(1, litDot(settings));
        chooseLast(settings);
        tap(settings.findViewById(R.id.iv_left));
        assertTrue(settings.isFinishing());
        // The left button discards: breath_type stays 1, and the pace key is still absent, so the
        // default −1 comes back.
        assertEquals(1, PrefsHelper.getFansInt(app, "breath_type", -1));
        assertEquals(-1, PrefsHelper.getFansInt(app, "breathe_per_time", -1));

        // The reopened screen starts on pattern 1 again because nothing was saved.
        settings = open(BreatheSettingActivity.class, new Intent());
        chooseLast(settings);
        tap(settings.findViewById(R.id.iv_right));
        assertTrue(settings.isFinishing());
        // The right button saves both the page (2) and the seek bar's step (2).
        assertEquals(2, PrefsHelper.getFansInt(app, "breath_type", -1));
        assertEquals(2, PrefsHelper.getFansInt(app, "breathe_per_time", -1));
    }

    @Test
    public void shareSendsAPictureOfTheResult() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // breathe_type 2 should show the third picture.
        BreatheShareActivity share = open(BreatheShareActivity.class, new Intent().putExtra("breathe_type", 2));
        assertEquals(R.mipmap.ic_breath_pic_3, picture(share, R.id.iv_breath_pic));

        tap(share.findViewById(R.id.ll_share));
        // AppSteps checks that a share of an image was started from this screen.
        AppSteps.assertSharedAnImage(share);
    }

    @Test
    public void shareReportsAPictureTheGalleryCouldNotSave() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the screen's first picture finds the storage full
        shadowOf(app.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        // Both write and close throw, so the save fails whether the picture is
                        // streamed or only closed.
                        throw new IOException("No space left on device");
                    }

                    @Override
                    public void close() throws IOException {
                        throw new IOException("No space left on device");
                    }
                });
        BreatheShareActivity share = open(BreatheShareActivity.class, new Intent());

        tap(share.findViewById(R.id.ll_share));
        // The failed save shows request_fail, and no share screen opens.
        assertEquals(app.getString(R.string.request_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void shareWithoutStoragePermissionPointsToSettings() throws Exception {
        // Denied storage means no share starts, only a dialog asking to go to settings.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BreatheShareActivity share = open(BreatheShareActivity.class, new Intent());
        assertEquals("no type: the second pattern", R.mipmap.ic_breath_pic_2, picture(share, R.id.iv_breath_pic));

        tap(share.findViewById(R.id.ll_share));
        assertNull(shadowOf(share).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.please_go_to_settings),
                ((TextView) dialog.findViewById(R.id.dlg_content)).getText().toString());
    }
}
