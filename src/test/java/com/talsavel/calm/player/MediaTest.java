/*
 * Checks the app's media parts on Robolectric's paused main looper: the breathing music
 * controller, the looping background video wall, the bottom tab bar and the alarm sound player.
 * Time moves only when a test calls ShadowLooper.idleMainLooper, so progress, completion and
 * release happen at points the test chooses. Tracks come from the test server, copied into the
 * app's files.
 */
package com.talsavel.calm.player;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.DataMonitor;
import com.talsavel.calm.bean.Music;
import com.talsavel.calm.bean.SpecialTab;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.FileUtil;
import com.talsavel.calm.util.SoundPlayer;
import com.talsavel.calm.widget.exoplayer.MusicPlayerContrller;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import relaxstub.AppHost;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends PlayerTestBase {

    /** The server's track as a file of the app's. */
    private File track(int id) throws Exception {
        File file = new File(app.getFilesDir(), id + ".wav");
        // Files.copy throws if the target already exists, so each id is fetched at most once per
        // test.
        Files.copy(new URL("http://app.example/media/" + id + ".wav").openStream(), file.toPath());
        return file;
    }

    @Test
    public void breathingMusicPlaysALocalFileToItsEndAndStops() throws Exception {
        MusicPlayerContrller player = MusicPlayerContrller.getInstance(app);
        List<String> heard = new CopyOnWriteArrayList<>();
        player.addOnPlayListener("playView", new MusicPlayerContrller.OnPlayListener() {
            public void onStart() {
            }

            public void onProgress(int progress) {
                heard.add("progress " + progress);
            }

            public void onStop() {
            }

            public void onCompleted() {
                heard.add("completed");
            }
        });
        Music music = new Music();
        // The offline path points at the copied file, so the controller plays it locally.
        music.offlineUrl = track(401).getPath();
        music.duration = 30;
        player.play(music, 2);
        // One second of looper time yields the first progress tick.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHost.waitFor(() -> heard.contains("progress 1"), 5000);
        player.pause();
        assertFalse(player.isPlaying());
        // The whole 30-second duration passes while paused, and completion must not fire.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(heard.contains("completed"));

        player.resume();
        // Seeking 60 seconds would pass the end of the 30-second track, so the position is held
        // short of the end.
        player.forwardSeek(60);
        assertEquals(28000, exo(app).getCurrentPosition()); // two seconds before the end
        nearEnd(app);
        AppHost.waitFor(() -> heard.contains("completed"), 5000);
        // After stop, resume has nothing to resume and playback stays off.
        player.stop();
        player.resume();
        assertFalse(player.isPlaying());
    }

    @Test
    public void backgroundWallLoopsTheAssetVideosCopiedToTheAppFolder() throws Exception {
        MainActivity main = AppHost.launch();
        // A file that is not a video sits in the video folder to show that only the copied .mp4
        // files are returned; it is removed straight after.
        File notes = new File(FileUtil.appDir + "/video/notes.txt");
        notes.createNewFile();
        List<String> videos = DataMonitor.copyAssetVideos(main);
        notes.delete();
        assertEquals(4, videos.size());
        for (String video : videos) {
            assertTrue(video, video.startsWith(FileUtil.appDir + "/video/") && video.endsWith(".mp4"));
        }

        VideoPlayerContrller wall = VideoPlayerContrller.getInstance(main);
        // The wall starts on the first copied video, already playing at volume 25.
        assertEquals(videos.get(0), wall.getCurVideoUrl());
        assertTrue(wall.isPlaying());
        assertEquals(25, wall.getVolume());
        ViewPager pager = main.findViewById(R.id.rv_video);
        // A pager position far past the list still shows a listed video; 101 is expected to give
        // the second one.
        pager.setCurrentItem(101);
        assertEquals(videos.get(1), wall.getCurVideoUrl());

        wall.play(track(401).getPath());
        // Eighty seconds of looper time let the player prepare the local file.
        ShadowLooper.idleMainLooper(80, TimeUnit.SECONDS);
        assertEquals(Player.STATE_READY, wall.getPlayer().getPlaybackState());
        wall.pause();
        assertFalse(wall.isPlaying());
        long pausedAt = wall.getPlayer().getCurrentPosition();
        wall.resume();
        assertTrue(wall.isPlaying());
        assertEquals(pausedAt, wall.getPlayer().getCurrentPosition()); // it goes on from where it paused
    }

    @Test
    public void tappedTabShowsItsCheckedIconAndColourAndTheOthersTheirDefault() throws Exception {
        MainActivity main = AppHost.launch();
        ViewGroup bar = main.findViewById(R.id.tab);
        SpecialTab home = (SpecialTab) bar.getChildAt(0);
        SpecialTab sleep = (SpecialTab) bar.getChildAt(1);
        // The tap goes to the tab's first child, as a user's touch would.
        tap(sleep.getChildAt(0));

        assertEquals(R.mipmap.sleep_hover, image(sleep, R.id.icon));
        assertEquals(Color.WHITE, ((TextView) sleep.findViewById(R.id.title)).getCurrentTextColor());
        // The tab not chosen keeps its normal icon and grey title.
        assertEquals(R.mipmap.home_normal, image(home, R.id.icon));
        assertEquals(Color.GRAY, ((TextView) home.findViewById(R.id.title)).getCurrentTextColor());
    }

    @Test
    public void alarmRingtoneLoopsAndVibratesUntilStopped() throws Exception {
        String ring = FileUtil.appDir + "/clock/ring.mp3";
        // Registering media info for the path lets the shadow MediaPlayer prepare it, with a 2000
        // ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ring), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        SoundPlayer sound = SoundPlayer.getInstance(app);

        sound.play(ring, true, true);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The private mediaPlayer field is read by reflection to inspect the player's state.
        MediaPlayer media = ReflectionHelpers.getField(sound, "mediaPlayer");
        assertTrue(media.isPlaying());
        assertTrue(media.isLooping());
        assertTrue(vibrator.isVibrating());
        // The pattern waits one second, then vibrates one second; repeat index 0 makes it repeat
        // from the start until cancelled.
        assertArrayEquals(new long[]{1000, 1000}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());

        sound.stop();
        // stop releases and clears the player and ends the vibration.
        assertNull(ReflectionHelpers.getField(sound, "mediaPlayer"));
        assertFalse(vibrator.isVibrating());

        // Without looping, the 2-second sound ends within the 3 seconds idled and the player is
        // cleared; without vibration nothing vibrates.
        sound.play(ring, false, false);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(ReflectionHelpers.getField(sound, "mediaPlayer"));
        assertFalse(vibrator.isVibrating());
    }
}
