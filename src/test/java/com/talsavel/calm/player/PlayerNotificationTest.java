/*
 * Checks the music service's status-bar notification. Each test starts the app and MusicService,
 * plays an album through the shared helpers, then reads notification 99 back from the shadow
 * NotificationManager. It inflates that notification's remote layout to check the title, progress
 * and icon, and taps its buttons, which drive the player. Tapping the inflated buttons and
 * recovering the notification's pending intents stand in for the status bar, so results are read
 * from MainActivity and the MusicPlayerContrller singleton. The last test sends broadcasts to a
 * bare service and passes as long as neither one throws.
 */
package com.talsavel.calm.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.talsavel.calm.R;
import com.talsavel.calm.service.MusicService;
import com.talsavel.calm.ui.activity.MusicCancelActivity;
import com.talsavel.calm.ui.activity.MusicNotifyActivity;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.widget.PlayerView;
import com.talsavel.calm.widget.exoplayer.MusicPlayerContrller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import relaxstub.AppHost;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerNotificationTest extends PlayerTestBase {

    /** Opens the app, then the music service it started once the catalogue was in. */
    private MainActivity launchWithService() throws Exception {
        MainActivity main = AppHost.launch();
        // Built with the intent that startedService returns for MusicService, so the service gets
        // the same extras; create then startCommand runs its lifecycle in the order the system
        // would.
        Robolectric.buildService(MusicService.class, startedService(MusicService.class)).create().startCommand(0, 1);
        // A second of frames lets the work queued by the start run before the caller looks at
        // anything.
        frames(main, 1000);
        return main;
    }

    private Notification shown() {
        // Null means no notification is showing under id 99, which the close checks below rely on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(99);
    }

    /** The notification as the status bar draws it. */
    private View drawn() {
        // apply builds a new view tree each time it is called, so callers must call drawn again
        // after any change to see the current state.
        return shown().contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void notificationFollowsTheTrackAndItsProgressAndItsButtonsDriveThePlayer() throws Exception {
        MainActivity main = launchWithService();
        play(main, album(main, 3, "Piano Dreams"), 0);
        frames(main, 700);
        assertEquals("Piano Dreams", text(drawn(), R.id.notification_title));
        assertEquals(R.mipmap.ic_notify_play, image(drawn(), R.id.play_pause));
        frames(main, 3000);
        // Progress counts in seconds: after the 700 ms and 3000 ms of frames the bar reads at
        // least 3, and its max of 90 matches the 90 s track.
        await(() -> ((ProgressBar) drawn().findViewById(R.id.notification_smallplayer)).getProgress() >= 3);
        assertEquals(90, ((ProgressBar) drawn().findViewById(R.id.notification_smallplayer)).getMax());

        tap(drawn().findViewById(R.id.next_song));
        // The tap reaches the player at once, so the big player's title changes before any frame;
        // the notification needs another 700 ms to show the new title.
        assertEquals("Low Tide", text(player(main), R.id.tv_bigplayer_title));
        frames(main, 700);
        assertEquals("Low Tide", text(drawn(), R.id.notification_title));
        tap(drawn().findViewById(R.id.prev_song));
        assertEquals("Piano Dreams", text(player(main), R.id.tv_bigplayer_title));
        tap(drawn().findViewById(R.id.play_pause));
        assertFalse(MusicPlayerContrller.getInstance(main).isPlaying());
        frames(main, 1000);
        assertEquals(R.mipmap.ic_notify_pasue, image(drawn(), R.id.play_pause));

        // The delete button removes the notification, closes the player (show type 2) and stops
        // playback.
        tap(drawn().findViewById(R.id.iv_delet));
        assertNull(shown());
        assertEquals(2, main.getPlayerShowType());
        assertTrue(MusicPlayerContrller.getInstance(main).isStoped());
    }

    @Test
    public void tappingTheNotificationOnlyComesBackAndSwipingItAwayClosesThePlayer() throws Exception {
        MainActivity main = launchWithService();
        play(main, album(main, 2, "Body Scan"), 0);
        frames(main, 700);

        // getSavedIntent recovers the intent wrapped in the pending intent so the activity can be
        // built from it; it finishes at once and track 203 stays current.
        Intent tapped = shadowOf(shown().contentIntent).getSavedIntent();
        assertTrue(Robolectric.buildActivity(MusicNotifyActivity.class, tapped).create().get().isFinishing());
        assertEquals(203, main.getCurrentMusicId());

        Intent swiped = shadowOf(shown().deleteIntent).getSavedIntent();
        assertTrue(Robolectric.buildActivity(MusicCancelActivity.class, swiped).create().get().isFinishing());
        AppHost.idle();
        assertEquals(2, main.getPlayerShowType());
        assertTrue(MusicPlayerContrller.getInstance(main).isStoped());
        // The static listening counter is read after the close; three seconds later it must not
        // have moved.
        int listened = ReflectionHelpers.getStaticField(PlayerView.class, "time");
        frames(main, 3000);
        assertEquals(listened, (int) ReflectionHelpers.getStaticField(PlayerView.class, "time"));
    }

    @Test
    public void aLikeBeforeTheFirstPostAndProgressWithoutATrackAreTakenQuietly() {
        // Only create runs and no track has played, so the service has posted no notification yet.
        Robolectric.buildService(MusicService.class).create();
        app.sendBroadcast(new Intent(MusicService.serviceAction).putExtra(MusicService.actionExtraKey, 5));
        AppHost.idle();
        // 700 ms of main-looper time lets anything the first broadcast scheduled run before the
        // second one arrives.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // Action 4 carries a progress of 3 although no track was ever loaded.
        app.sendBroadcast(new Intent(MusicService.serviceAction).putExtra(MusicService.actionExtraKey, 4)
                .putExtra(MusicService.progressExtraKey, 3));
        AppHost.idle();
    }
}
