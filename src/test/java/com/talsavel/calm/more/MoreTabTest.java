package com.talsavel.calm.more;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.talsavel.calm.R;
import com.talsavel.calm.ServerRule;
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

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.talsavel.calm.more.MoreApp.nextStarted;
import static com.talsavel.calm.more.MoreApp.page;
import static com.talsavel.calm.more.MoreApp.started;
import static com.talsavel.calm.more.MoreApp.tap;
import static com.talsavel.calm.more.MoreApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The More tab's rows and login block, and the login page statistics send a guest to. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void leave() {
        MoreApp.leave();
    }

    @Test
    public void rowsOpenTheirPagesAndScreens() throws Exception {
        MainActivity main = MoreApp.launch();
        View more = MoreApp.more(main);
        int[] rows = {R.id.item_child_course, R.id.item_master_course, R.id.item_body_relax, R.id.item_setting};
        Class<?>[] pages = {ChildCourseFragment.class, MasterCourseFragment.class, BodyRelaxFragment.class, SettingFragment.class};
        for (int i = 0; i < rows.length; i++) {
            tap(more, rows[i]);
            assertEquals(pages[i], page(main).getClass());
            main.onBackPressed();
            until(() -> page(main) == null);
        }
        tap(more, R.id.item_breath);
        assertEquals(BreatheTimeActivity.class.getName(), started(main));
        tap(more, R.id.item_gcode);
        assertEquals(GCodeActivity.class.getName(), started(main));
        assertEquals(View.GONE, more.findViewById(R.id.ll_sign_up).getVisibility());
    }

    @Test
    public void statisticsRowNeedsTheNetworkThenALogin() throws Exception {
        MainActivity main = MoreApp.launch();
        View more = MoreApp.more(main);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(more, R.id.item_statistical);
        assertNull(page(main));
        assertEquals(main.getString(R.string.please_connect_network), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        tap(more, R.id.item_statistical);
        assertEquals(ProfileLoginFragment.class, page(main).getClass());
        main.onBackPressed();
        MoreApp.logIn(main, more.findViewById(R.id.bt_log_in), "stats@example.com");
        tap(more, R.id.item_statistical);
        assertEquals(StatisticalFragment.class, page(main).getClass());
    }

    @Test
    public void alarmRowsOpenTheirSettingOnlyOnceStorageIsGranted() throws Exception {
        MainActivity main = MoreApp.launch();
        View more = MoreApp.more(main);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(more, R.id.item_sleep_alarm_clock);
        answerPermission(main, PackageManager.PERMISSION_DENIED);
        assertNull(nextStarted(main));

        tap(more, R.id.item_getup_alarm_clock);
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        Intent getUp = nextStarted(main);
        assertEquals(AlarmClockSettingActivity.class.getName(), getUp.getComponent().getClassName());
        assertEquals(2, getUp.getIntExtra("alarm_clock_type", 0));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(more, R.id.item_sleep_alarm_clock);
        assertEquals(1, nextStarted(main).getIntExtra("alarm_clock_type", 0));
    }

    /** The user's answer to the permission dialog the row opened. */
    private static void answerPermission(MainActivity main, int result) {
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        Intent dialog = nextStarted(main);
        String[] asked = dialog.getStringArrayExtra(names);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra(names, asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        relaxstub.AppHost.idle();
    }

    @Test
    public void loginBlockAndBottomSpacerFollowTheirState() throws Exception {
        MainActivity main = MoreApp.launch();
        View more = MoreApp.more(main);
        assertEquals(View.VISIBLE, more.findViewById(R.id.ll_login).getVisibility());
        Intent login = MoreApp.logIn(main, more.findViewById(R.id.bt_log_in), "more@example.com");
        assertEquals(ForeignLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(View.GONE, more.findViewById(R.id.ll_login).getVisibility());

        assertEquals(View.GONE, more.findViewById(R.id.ll_bottom_view).getVisibility());
        RxBus.getInstance().post(new BusEvent(9, true)); // the mini player shows
        assertEquals(View.VISIBLE, more.findViewById(R.id.ll_bottom_view).getVisibility());
        RxBus.getInstance().post(new BusEvent(9, false));
        assertEquals(View.GONE, more.findViewById(R.id.ll_bottom_view).getVisibility());
    }

    @Test
    public void guestsPremiumRowOpensTheMemberPageUntilAPurchaseHidesIt() throws Exception {
        MainActivity main = MoreApp.launch();
        tap(MoreApp.more(main), R.id.item_statistical);
        View login = page(main).getView();
        assertEquals(View.VISIBLE, login.findViewById(R.id.rl_premium).getVisibility());
        tap(login, R.id.rl_premium);
        assertEquals(GooGlePayInfoActivity.class.getName(), started(main));
        RxBus.getInstance().post(new BusEvent(12));
        assertEquals(View.GONE, login.findViewById(R.id.rl_premium).getVisibility());
        tap(login, R.id.iv_left);
        assertNull(page(main));
    }

    @Test
    public void guestWhoLogsInGoesOnToTheStatistics() throws Exception {
        MainActivity main = MoreApp.launch();
        tap(MoreApp.more(main), R.id.item_statistical);
        View login = page(main).getView();
        MoreApp.logIn(main, login.findViewById(R.id.bt_log_in), "profile@example.com");
        assertEquals(View.GONE, login.findViewById(R.id.bt_log_in).getVisibility());
        until(() -> page(main) instanceof StatisticalFragment);
        main.onBackPressed();
        until(() -> page(main) == null);
    }
}
