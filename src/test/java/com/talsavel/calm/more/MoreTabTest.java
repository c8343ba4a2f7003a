/*
 * Checks the More tab itself: which page or screen each row opens, what stands in front of the
 * statistics row (first the network, then a login), the storage permission needed before the alarm
 * settings, and how the login block, bottom spacer and premium row react to logins and bus events.
 * Pages opened inside MainActivity are read with page(main), and screens started as activities
 * with startedScreen or nextStarted. Logins go through MoreTestBase.logIn, which runs the login
 * activity and brings main back. Instrumentation lifecycle calls move main to the background and
 * back where the app would do so on opening another screen.
 */
package com.talsavel.calm.more;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talsavel.calm.AppSteps;
import com.talsavel.calm.R;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.ui.activity.AlarmClockSettingActivity;
import com.talsavel.calm.ui.activity.BreatheTimeActivity;
import com.talsavel.calm.ui.activity.GCodeActivity;
import com.talsavel.calm.ui.activity.foreign.ForeignLoginActivity;
import com.talsavel.calm.ui.activity.foreign.GooGlePayInfoActivity;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.ui.more.fragment.BodyRelaxFragment;
import com.talsavel.calm.ui.more.fragment.ChildCourseFragment;
import com.talsavel.calm.ui.more.fragment.MasterCourseFragment;
import com.talsavel.calm.ui.more.fragment.ProfileLoginFragment;
import com.talsavel.calm.ui.more.fragment.SettingFragment;
import com.talsavel.calm.ui.more.fragment.StatisticalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The More tab's rows and login block, and the login page statistics send a guest to. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest extends MoreTestBase {

    @Test
    public void rowsOpenTheirPagesAndScreens() throws Exception {
        openMore(null);
        // rows and pages are parallel arrays: the row at index i must open the fragment class at
        // the same index, so both must change together.
        int[] rows = {R.id.item_child_course, R.id.item_master_course, R.id.item_body_relax, R.id.item_setting};
        Class<?>[] pages = {ChildCourseFragment.class, MasterCourseFragment.class, BodyRelaxFragment.class, SettingFragment.class};
        for (int i = 0; i < rows.length; i++) {
            tap(more, rows[i]);
            assertEquals(pages[i], page(main).getClass());
            // until waits for back to remove the page, so each row is tapped from the bare More
            // tab and page(main) returns that row's own fragment.
            main.onBackPressed();
            until(() -> page(main) == null);
        }
        tap(more, R.id.item_breath);
        assertEquals(BreatheTimeActivity.class.getName(), startedScreen(main));
        tap(more, R.id.item_gcode);
        assertEquals(GCodeActivity.class.getName(), startedScreen(main));
        // Checked after a guest's visit: the sign-up block stays hidden while no one is logged in.
        assertEquals(View.GONE, more.findViewById(R.id.ll_sign_up).getVisibility());
    }

    @Test
    public void statisticsRowNeedsTheNetworkThenALogin() throws Exception {
        openMore(null);
        // -1 is ConnectivityManager.TYPE_NONE, so the row refuses with the please_connect_network
        // toast and opens no page.
        network(-1);
        tap(more, R.id.item_statistical);
        assertNull(page(main));
        assertEquals(main.getString(R.string.please_connect_network), ShadowToast.getTextOfLatestToast());

        // With Wi-Fi back, a guest is sent to ProfileLoginFragment instead; after a login from the
        // More tab's own button, the same row opens StatisticalFragment.
        network(ConnectivityManager.TYPE_WIFI);
        tap(more, R.id.item_statistical);
        assertEquals(ProfileLoginFragment.class, page(main).getClass());
        main.onBackPressed();
        logIn(main, more.findViewById(R.id.bt_log_in), "stats@example.com");
        tap(more, R.id.item_statistical);
        assertEquals(StatisticalFragment.class, page(main).getClass());
    }

    @Test
    public void backRightAfterLoggingInOnTheLoginPageLeavesItWithoutStatistics() throws Exception {
        openMore(null);
        tap(more, R.id.item_statistical);
        // The login here happens without the login screen; the away and the restart, start and
        // resume calls then play out that screen's visit as main would live through it.
        AppSteps.logIn("quick@example.com");
        away(main); // the login screen's visit
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Back is pressed while the login page's delayed move is still pending.
        main.onBackPressed(); // before the page's 500 ms move on
        until(() -> page(main) == null);
        // Idling a full second runs past the 500 ms delay, so a move left pending after back would
        // put a StatisticalFragment here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(page(main));
    }

    @Test
    public void alarmRowsOpenTheirSettingOnlyOnceStorageIsGranted() throws Exception {
        openMore(null);
        // Storage starts denied, so both alarm rows have to go through the permission dialog,
        // which answerPermission replies to on the user's behalf.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(more, R.id.item_sleep_alarm_clock);
        answerPermission(main, PackageManager.PERMISSION_DENIED);
        // A denied answer starts nothing after the dialog.
        assertNull(nextStarted(main));

        tap(more, R.id.item_getup_alarm_clock);
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        Intent getUp = nextStarted(main);
        assertEquals(AlarmClockSettingActivity.class.getName(), getUp.getComponent().getClassName());
        // The getup row passes alarm_clock_type 2 and the sleep row 1; the 0 passed to getIntExtra
        // is only the default when the extra is missing.
        assertEquals(2, getUp.getIntExtra("alarm_clock_type", 0));

        // Once storage is granted, the sleep row skips the dialog, so the next started intent is
        // the setting screen itself.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(more, R.id.item_sleep_alarm_clock);
        assertEquals(1, nextStarted(main).getIntExtra("alarm_clock_type", 0));
    }

    /** The user's answer to the permission dialog the row opened. */
    private static void answerPermission(MainActivity main, int result) {
        // Robolectric records a permission request as a started intent carrying these names; the
        // answer goes back through receiveResult with the same names and one result per name, in
        // the same order.
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        Intent dialog = nextStarted(main);
        String[] asked = dialog.getStringArrayExtra(names);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra(names, asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        // Runs the app's handling of the result before the caller checks what was started.
        relaxstub.AppHost.idle();
    }

    @Test
    public void loginBlockAndBottomSpacerFollowTheirState() throws Exception {
        openMore(null);
        assertEquals(View.VISIBLE, more.findViewById(R.id.ll_login).getVisibility());
        // logIn returns the intent the More tab's button started, which must target
        // ForeignLoginActivity; once main is back, the login block is hidden.
        Intent login = logIn(main, more.findViewById(R.id.bt_log_in), "more@example.com");
        assertEquals(ForeignLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(View.GONE, more.findViewById(R.id.ll_login).getVisibility());

        // The spacer follows the flag carried by BusEvent 9: shown for true, hidden again for
        // false.
        assertEquals(View.GONE, more.findViewById(R.id.ll_bottom_view).getVisibility());
        RxBus.getInstance().post(new BusEvent(9, true)); // the mini player shows
        assertEquals(View.VISIBLE, more.findViewById(R.id.ll_bottom_view).getVisibility());
        RxBus.getInstance().post(new BusEvent(9, false));
        assertEquals(View.GONE, more.findViewById(R.id.ll_bottom_view).getVisibility());
    }

    @Test
    public void guestsPremiumRowOpensTheMemberPageUntilAPurchaseHidesIt() throws Exception {
        openMore(null);
        tap(more, R.id.item_statistical);
        View login = page(main).getView();
        assertEquals(View.VISIBLE, login.findViewById(R.id.rl_premium).getVisibility());
        tap(login, R.id.rl_premium);
        assertEquals(GooGlePayInfoActivity.class.getName(), startedScreen(main));
        // BusEvent 12 hides the premium row on the open login page, and iv_left then closes the
        // page without opening statistics.
        RxBus.getInstance().post(new BusEvent(12));
        assertEquals(View.GONE, login.findViewById(R.id.rl_premium).getVisibility());
        tap(login, R.id.iv_left);
        assertNull(page(main));
    }

    @Test
    public void guestWhoLogsInGoesOnToTheStatistics() throws Exception {
        openMore(null);
        tap(more, R.id.item_statistical);
        View login = page(main).getView();
        logIn(main, login.findViewById(R.id.bt_log_in), "profile@example.com");
        // After a login from the login page's own button, that button hides and the page moves on
        // to StatisticalFragment by itself, which until waits for.
        assertEquals(View.GONE, login.findViewById(R.id.bt_log_in).getVisibility());
        until(() -> page(main) instanceof StatisticalFragment);
        main.onBackPressed();
        until(() -> page(main) == null);
    }
}
