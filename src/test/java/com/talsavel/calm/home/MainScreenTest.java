/*
 * Drives MainActivity end to end under Robolectric with the server rule behind it. It covers tab
 * switching and the back stack, the looping video pager, the offline prompt and retry, the update
 * dialog in optional and forced form, region-dependent login and member screens, alarms, crash
 * logging, the subscription refresh and first-launch cleanup. Most tests launch through AppHost,
 * act through taps, broadcasts or bus events, and then use await to wait for work that finishes
 * off the main thread. The default locale picks the domestic or overseas path, so several tests
 * set SIMPLIFIED_CHINESE or UK before acting, and HomeTestBase restores it.
 */
package com.talsavel.calm.home;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsavel.calm.R;
import com.talsavel.calm.bean.AlarmClock;
import com.talsavel.calm.bean.DataMonitor;
import com.talsavel.calm.bean.ShareRewardRes;
import com.talsavel.calm.data.AlarmClockStore;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.receiver.AlarmClockRingBroadcast;
import com.talsavel.calm.service.AlarmClockService;
import com.talsavel.calm.service.DownLoadService;
import com.talsavel.calm.ui.activity.SplashActivity;
import com.talsavel.calm.ui.activity.foreign.ForeignLoginActivity;
import com.talsavel.calm.ui.activity.inland.InlandLoginActivity;
import com.talsavel.calm.ui.activity.inland.MemberActivity;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.FileUtil;
import com.talsavel.calm.util.FileLogger;
import com.talsavel.calm.widget.exoplayer.MyExoPlayerView;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import relaxstub.AppHost;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity and the start-up joins: tabs, pushed pages and Back, the video wall, going offline, the
 * update check, the region switch, the alarm hand-off, the crash log and the subscription refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends HomeTestBase {

    @Test
    public void tabsSwitchPagesAPushedPagePopsOnBackAndBackTwiceLeaves() throws Exception {
        launch();
        // Keeping the home fragment lets the test check later that switching tabs hides and shows
        // this same instance.
        Fragment home = openTab(main, 0);
        Fragment meditate = openTab(main, 2);
        assertTrue(meditate.isVisible());
        assertTrue(home.isHidden());
        FragmentManager pages = main.getSupportFragmentManager();
        // Tapping the first row of section 1 pushes a page onto the activity's fragment back
        // stack, giving one entry.
        tap(row(list(openSection(meditate, 1)), 0));
        assertEquals(1, pages.getBackStackEntryCount());
        main.onBackPressed();
        // The pop does not take effect at once; the looper must run before the count drops to 0.
        AppHost.idle();
        assertEquals(0, pages.getBackStackEntryCount());
        assertTrue(meditate.isVisible());

        tap(row(list(openSection(meditate, 1)), 0));
        // Switching tabs while a page is pushed leaves no back-stack entry, so the next Back
        // reaches the exit check.
        openTab(main, 0);
        assertEquals(0, pages.getBackStackEntryCount());
        assertTrue(home.isVisible());
        // Resetting the static timestamp makes the next Back count as a first press, whatever
        // presses earlier tests in this JVM made.
        ReflectionHelpers.setStaticField(CommonUtils.class, "lastBackPressTime", 0L);
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_again_to_exit_the_program), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second press comes right after the first, inside the window, so the activity
        // finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theVideoWallPlaysTheShownPagesVideoAndSwipingPlaysTheNext() throws Exception {
        launch();
        ViewPager wall = main.findViewById(R.id.rv_video);
        List<String> videos = DataMonitor.copyAssetVideos(main);
        assertTrue(videos.size() > 1);
        VideoPlayerContrller player = VideoPlayerContrller.getInstance(main);
        // The wall starts at item 100, so it can be swiped both ways. A page plays the video at
        // its index modulo the list size: with 3 videos, page 100 plays entry 1 and page 101 plays
        // entry 2.
        assertEquals(100, wall.getCurrentItem());
        assertEquals(videos.get(100 % videos.size()), player.getCurVideoUrl());
        assertTrue(player.isPlaying());

        wall.setCurrentItem(101);
        // One second of looper time lets the page change settle, the new video start and its cover
        // hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(videos.get(101 % videos.size()), player.getCurVideoUrl());
        List<MyExoPlayerView> screens = views(wall, MyExoPlayerView.class);
        // Exactly one player view exists in the wall after the swipe, so it is the one now showing
        // the new page's video.
        assertEquals(1, screens.size());
        // the cover over the playing video is gone after a second
        View cover = ((ViewGroup) screens.get(0).getParent()).getChildAt(1);
        assertEquals(View.INVISIBLE, cover.getVisibility());
    }

    @Test
    public void offlineWithoutACatalogueItPromptsAndLoadsOnceTheNetworkIsBack() throws Exception {
        // -1 is passed as the network type here and later to take the device offline.
        network(-1);
        String proxyPort = System.getProperty("http.proxyPort");
        // Binds a free port and closes the socket at once, so the proxy port points where nothing
        // listens and requests sent through the proxy fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        AtomicBoolean loaded = new AtomicBoolean();
        // Subscribed before the activity is built, so the event with code 3 from the failed load
        // cannot be missed.
        RxBus.getInstance().observeOfType(BusEvent.class).subscribe(event -> {
            if (event.code == 3) loaded.set(true);
        });
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The connectivity broadcast makes the screen notice it is offline and show the prompt
        // that is checked next.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.please_check_network_connection),
                ((TextView) prompt.findViewById(R.id.dlg_content)).getText().toString());
        // the failed load still tells the screens waiting for it
        await(loaded::get);
        tap(prompt.findViewById(R.id.dlg_right_btn));
        // The prompt's right button opens the system settings screen and dismisses the prompt.
        assertEquals(Settings.ACTION_SETTINGS, nextStarted(main).getAction());
        assertFalse(prompt.isShowing());
        // Every request failed, so no music catalogue was stored.
        assertNull(MusicStore.getAllMusics(main));

        // Restoring the proxy port, going back on Wi-Fi and broadcasting again makes the screen
        // retry the catalogue load.
        System.setProperty("http.proxyPort", proxyPort);
        network(ConnectivityManager.TYPE_WIFI);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> MusicStore.getAllMusics(main));
        AppHost.idle();
        TabLayout sections = openTab(main, 1).getView().findViewById(R.id.tablayout);
        // Tab 1 has five sections once the catalogue has loaded.
        assertEquals(5, sections.getTabCount());
    }

    @Test
    public void anUpdateOnTheWebIsOfferedAndOpensItsPage() throws Exception {
        // The server answers the update check with this link and message. With 4 here the dialog
        // keeps its cancel button; the next test uses 5 and gets no cancel button.
        server.server.setUpdate(4, "http://app.example/download", "Version 2 is out");
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE); // the start's update check is domestic
        launch();
        Dialog update = updateDialog();
        // The pause and idle give a second update check time to show a dialog, so a count of 1
        // shows the update is offered only once.
        Thread.sleep(500);
        AppHost.idle();
        assertEquals(1, updateDialogs());
        assertEquals("Version 2 is out", ((TextView) update.findViewById(R.id.update_content)).getText().toString());
        assertEquals(View.VISIBLE, update.findViewById(R.id.update_cancel).getVisibility());
        tap(update.findViewById(R.id.update_now));
        Intent browser = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // An optional update opens the link as a view intent, with no download service involved.
        assertEquals("http://app.example/download", browser.getDataString());
        assertFalse(update.isShowing());
    }

    @Test
    public void aForcedUpdateCannotBeCancelledAndDownloadsThePackage() throws Exception {
        server.server.setUpdate(5, "http://app.example/update/relax-update.apk", "Please update");
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        launch();
        Dialog update = updateDialog();
        assertEquals(View.GONE, update.findViewById(R.id.update_cancel).getVisibility());
        tap(update.findViewById(R.id.update_now));
        // A forced update hands the link to DownLoadService in the "url" extra, and the dialog
        // stays open showing its progress bar.
        Intent download = startedService(DownLoadService.class);
        assertEquals("http://app.example/update/relax-update.apk", download.getStringExtra("url"));
        assertEquals(View.VISIBLE, update.findViewById(R.id.download_progressbar).getVisibility());
        assertTrue(update.isShowing());
    }

    @Test
    public void theRegionSwitchPicksTheLoginAndMemberPages() throws Exception {
        launch();
        // Captured before the tab switch and tapped again later, after tab 1 is shown once more.
        View unlock = row(list(openSection(openTab(main, 1), 0)), 2).findViewById(R.id.bt_unlock);
        View logIn = openTab(main, 4).getView().findViewById(R.id.bt_log_in);
        // Under the starting default locale the overseas login screen opens.
        tap(logIn);
        assertEquals(ForeignLoginActivity.class.getName(), startedScreen(main));
        // Only the default locale changes between the two taps, so the region is read again on
        // each tap.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        tap(logIn);
        assertEquals(InlandLoginActivity.class.getName(), startedScreen(main));
        openTab(main, 1);
        // With the domestic locale the unlock row opens MemberActivity, where TabPagesTest sees
        // GooGlePayInfoActivity under the starting locale.
        tap(unlock);
        assertEquals(MemberActivity.class.getName(), startedScreen(main));
    }

    @Test
    public void aStoredAlarmThatFiresReachesTheMainScreen() throws Exception {
        AlarmClock clock = new AlarmClock();
        clock.setId(2);
        clock.setHour(7);
        clock.setMinute(30);
        // With no repeat days the alarm rings once, which the later check that it switched itself
        // off relies on.
        clock.setWeeks("");
        clock.setOnOff(true);
        clock.setTimeLong(1);
        AlarmClockStore.getInstance().saveClock(app(), clock);
        launch();
        // Launching must have started AlarmClockService; the test builds that service from the
        // started intent and creates it, which schedules the alarm.
        Robolectric.buildService(AlarmClockService.class, startedService(AlarmClockService.class)).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Waits until an alarm is scheduled and fires it at once, instead of waiting until 7:30.
        alarms.fireAlarm(await(alarms::peekNextScheduledAlarm));
        AppHost.idle();

        Intent ring = null;
        // Keeps the last broadcast sent to AlarmClockRingBroadcast; if there is none, ring stays
        // null and the next line throws.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(AlarmClockRingBroadcast.class.getName())) ring = sent;
        }
        // The ring broadcast carries 1 as the start/stop flag and the alarm's id, 2.
        assertEquals(1, ring.getIntExtra("alarm_clock_start_stop", 0));
        assertEquals(2, ring.getIntExtra("alarm_clock_start_stop_id", 0));
        // a one-time alarm switches itself off once it has rung
        assertFalse(AlarmClockStore.getInstance().getClock(app(), 2).isOnOff());
        Dialog ringing = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.get_up_reminder), ((TextView) ringing.findViewById(R.id.dlg_title)).getText().toString());
        tap(ringing.findViewById(R.id.dlg_right_btn));
        assertFalse(ringing.isShowing());
    }

    @Test
    public void anUncaughtCrashIsWrittenToTheLogFolder() throws Exception {
        Thread crashing = new Thread(() -> {
            // Nothing on this thread catches the exception, so it goes to the default
            // uncaught-exception handler.
            throw new IllegalStateException("crash for the log");
        });
        crashing.start();
        // join returns only after the thread, handler included, has ended, so the log file can be
        // read right away.
        crashing.join();
        File[] logs = new File(Environment.getExternalStorageDirectory(), FileLogger.logDir).listFiles();
        assertNotNull(logs);
        boolean written = false;
        for (File log : logs) {
            assertFalse("no colon, which shared storage refuses: " + log.getName(), log.getName().contains(":"));
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            // A log counts when it starts with the exception's class and message and also holds a
            // stack frame line.
            written |= text.startsWith("java.lang.IllegalStateException: crash for the log") && text.contains("\tat ");
        }
        assertTrue(written);
    }

    @Test
    public void theSubscriptionRefreshStoresTheServersAnswer() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // logIn returns the user's uid, needed later to build the share link.
        String uid = logIn("ann@example.com");
        // Set to true first, so the await below only passes if the start-up refresh clears it for
        // a user without membership.
        PrefsHelper.saveRelaxBoolean(app(), "isSubscribed", true);
        launch();
        await(() -> !PrefsHelper.getRelaxBoolean(main, "isSubscribed", true));

        friendsOpenShareLink(uid);
        // answer turns the callback-based call into a returned result; isSuccess 1 means the
        // reward was granted.
        ShareRewardRes reward = answer(callback -> UserApi.shareReward(app(), callback));
        assertEquals(1, reward.isSuccess);
        // what a log-in or a purchase posts
        RxBus.getInstance().post(new BusEvent(10));
        await(() -> PrefsHelper.getRelaxBoolean(main, "isSubscribed", false));

        // overseas, billing has no purchase: the server's membership still counts
        Locale.setDefault(Locale.UK);
        // Cleared first, so the await below only passes if the overseas refresh sets it again.
        PrefsHelper.saveRelaxBoolean(main, "isSubscribed", false);
        RxBus.getInstance().post(new BusEvent(10));
        await(() -> PrefsHelper.getRelaxBoolean(main, "isSubscribed", false));
    }

    @Test
    public void anUpgradeMarksAFirstLaunchWhoseCopiedVideosGoWhenTheMainScreenCloses() throws Exception {
        launch();
        PrefsHelper.saveRelaxBoolean(main, "is_first_lancher", false); // as the first run's close leaves it
        // Raising the installed versionCode to 2 makes SplashActivity treat this start as an
        // upgrade and set the first-launch flag again.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(PrefsHelper.getRelaxBoolean(main, "is_first_lancher", false));

        File videos = new File(FileUtil.appDir + "/video");
        assertTrue(videos.exists());
        // onDestroy is called directly by reflection, so the activity's cleanup runs without going
        // through the lifecycle controller.
        ReflectionHelpers.callInstanceMethod(main, "onDestroy");
        assertFalse(videos.exists());
        assertFalse(PrefsHelper.getRelaxBoolean(main, "is_first_lancher", true));
    }

    /**
     * Counts every shown dialog that has the update button, so a duplicate update dialog is
     * noticed.
     */
    private static int updateDialogs() {
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.update_now) != null) shown++;
        }
        return shown;
    }

    private static Dialog updateDialog() throws Exception {
        // Looks through the shown dialogs for one with the update button; returning null lets
        // await try again.
        return await(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.findViewById(R.id.update_now) != null) return shown;
            }
            return null;
        });
    }
}
