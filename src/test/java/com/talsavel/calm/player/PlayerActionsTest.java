/*
 * Drives the player on the launched main screen: the like, download and share buttons and the
 * reporting of listening time. Each test plays an album through the shared helpers, taps a button,
 * then waits on the store, the latest toast or the server's statistics for the asynchronous
 * result. Listening reports follow the main-looper clock, which the tests advance with
 * ShadowLooper.
 */
package com.talsavel.calm.player;

import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.source.MediaSource;
import com.talsavel.calm.AppSteps;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.Section;
import com.talsavel.calm.bean.UserSumInfoRes;
import com.talsavel.calm.data.LearnTimeStore;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.ui.activity.MusicShareActivity;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.FileUtil;
import com.talsavel.calm.widget.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import relaxstub.AppHost;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActionsTest extends PlayerTestBase {

    @Test
    public void likeAsksToLogInThenTogglesTheFavouriteOnTheServer() throws Exception {
        MainActivity main = AppHost.launch();
        PlayerView player = player(main);
        play(main, album(main, 3, "Piano Dreams"), 0);
        // Before log-in the like button opens the log-in screen instead of calling the server.
        Intent login = opened(main, player.findViewById(R.id.iv_collection));
        assertTrue(login.getComponent().getClassName().endsWith("LoginActivity"));
        logIn("ann@relax.test");

        tap(player.findViewById(R.id.iv_collection));
        // The store changes only after the server replies, so icon and toast are checked after the
        // wait.
        await(() -> MusicStore.getCollectedAlbumByMusicId(main, 301) != null);
        assertEquals(R.mipmap.ic_collect, image(player, R.id.iv_collection));
        assertEquals(main.getString(R.string.collect_success), ShadowToast.getTextOfLatestToast());
        tap(player.findViewById(R.id.iv_collection));
        await(() -> MusicStore.getCollectedAlbumByMusicId(main, 301) == null);
        assertEquals(R.mipmap.ic_uncollect, image(player, R.id.iv_collection));
    }

    @Test
    public void downloadKeepsTheTrackInTheAppFolderAndItThenPlaysFromThere() throws Exception {
        MainActivity main = AppHost.launch();
        PlayerView player = player(main);
        // Any earlier type 3 download is removed so that this download really runs.
        FileUtil.deleteDirectory(FileUtil.appDir + "/3");
        play(main, album(main, 3, "Piano Dreams"), 0);

        tap(player.findViewById(R.id.iv_download));
        await(() -> MusicStore.getOfflineAlbumByMusicId(main, 301));
        File track = new File(FileUtil.appDir + "/3/301.wav");
        assertEquals(44 + 8000 * 90, track.length());
        // The completion toast is checked only after 600 frames.
        frames(main, 600);
        assertEquals(main.getString(R.string.down_load_wancheng), ShadowToast.getTextOfLatestToast());
        List<String> downloads = new ArrayList<>();
        // The downloaded album is also listed in the type's Downloads section.
        for (Section section : MusicStore.getForumByType(main, 3).sections) {
            if (section.name.equals("Downloads")) {
                for (Album album : section.albums) downloads.add(album.name);
            }
        }
        assertEquals("[Piano Dreams]", downloads.toString());
        tap(player.findViewById(R.id.iv_download));
        // A second tap finds the track already downloaded and only shows a toast.
        assertEquals(main.getString(R.string.have_down_load), ShadowToast.getTextOfLatestToast());

        play(main, album(main, 3, "Piano Dreams"), 0);
        // The ExoPlayer's media source is read by reflection to show that playback now uses the
        // local file.
        Uri source = ((MediaSource) ReflectionHelpers.getField(exo(main), "source")).getUri();
        assertEquals(track.getPath(), source.getPath());
        assertEquals(90000, exo(main).getDuration());

        play(main, album(main, 4, "Little Breaths"), 0);
        // Children's courses, type 4, hide the download button.
        assertEquals(View.GONE, player.findViewById(R.id.iv_download).getVisibility());
        // Deleting the file keeps later tests from finding the track already downloaded.
        track.delete();
    }

    @Test
    public void shareOpensTheShareScreenWhichSharesTheTrackCard() throws Exception {
        MainActivity main = AppHost.launch();
        play(main, album(main, 3, "Piano Dreams"), 0);
        Intent shareIntent = opened(main, player(main).findViewById(R.id.iv_share));
        assertEquals(MusicShareActivity.class.getName(), shareIntent.getComponent().getClassName());

        MusicShareActivity share = Robolectric.buildActivity(MusicShareActivity.class, shareIntent).setup().get();
        assertEquals("Piano Dreams", text(share.getWindow().getDecorView(), R.id.tv_title));
        // Half a second lets the share screen draw its card before the shared image is checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        AppSteps.assertSharedAnImage(share);
    }

    @Test
    public void listeningOverAMinuteIsReportedAndKeptForTheNextStartWhenTheAppCloses() throws Exception {
        MainActivity main = AppHost.launch();
        play(main, album(main, 3, "Ambient Waves"), 0);
        // Thirty seconds is under a minute, so switching away reports nothing.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        play(main, album(main, 3, "Piano Dreams"), 0);
        // Sixty-one seconds passes the minute, so the next switch reports one session; the check
        // allows 61 to 63 seconds.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        play(main, album(main, 3, "Ambient Waves"), 0);
        UserSumInfoRes stats = await(() -> {
            UserSumInfoRes answer = statistics(main);
            return answer.allLearnCount > 0 ? answer : null;
        });
        assertEquals(1, stats.allLearnCount);
        int seconds = Integer.parseInt(stats.allLearnTime);
        assertTrue(String.valueOf(seconds), seconds >= 61 && seconds <= 63);

        // Forty-five more seconds on Ambient Waves stay under a minute and add no report.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        play(main, album(main, 3, "Piano Dreams"), 0);
        ShadowLooper.idleMainLooper(62, TimeUnit.SECONDS);
        // Destroying the player mid-session stores the unreported session for track 301 instead of
        // sending it.
        player(main).onDestroy(); // as MainActivity.onDestroy does
        assertEquals(301, LearnTimeStore.getLearnTime(main).musicId);
        // A new PlayerView sends the stored session, bringing the count to 2 and emptying the
        // store.
        new PlayerView(main, (AttributeSet) null);
        await(() -> statistics(main).allLearnCount == 2);
        assertNull(LearnTimeStore.getLearnTime(main));
    }
}
