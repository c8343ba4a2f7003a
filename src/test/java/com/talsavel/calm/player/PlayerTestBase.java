/*
 * Base class for the player tests. It provides a JUnit rule for the server, a reset before each
 * test, and static helpers that start playback, advance the Robolectric clock while drawing, and
 * reach the ExoPlayer held by MusicPlayerContrller. The helpers are static and take the activity
 * or context, so they also work inside the lambdas passed to await. Time moves only when frames,
 * nearEnd or await push the main looper forward.
 */
package com.talsavel.calm.player;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.talsavel.calm.R;
import com.talsavel.calm.ServerRule;
import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.UserSumInfoRes;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.manager.MusicManager;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.widget.PlayerView;
import com.talsavel.calm.widget.exoplayer.MusicPlayerContrller;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static com.talsavel.calm.AppSteps.*;

/** What the player tests share: the server stand-in, a clean start, playing, frames and a look at the player stand-in. */
abstract class PlayerTestBase {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Taken when the test object is constructed, before setUp runs.
     */
    final Application app = app();

    @Before
    public void setUp() {
        // fresh runs before every test so that state left by one test does not reach the next.
        fresh();
    }

    static PlayerView player(MainActivity main) {
        return main.findViewById(R.id.player_view);
    }

    /** Plays album[pos] as the tab screens do, and waits until the track is ready. */
    static void play(MainActivity main, Album album, int pos) throws Exception {
        // Goes through the listener that MusicManager holds, the same path the tab screens use,
        // instead of calling the player directly.
        MusicManager.getInstance().getListener().playMusic(album, pos);
        // await polls until ExoPlayer reports STATE_READY; the 500 ms of frames that follow let
        // the views catch up.
        await(() -> exo(main).getPlaybackState() == Player.STATE_READY);
        frames(main, 500);
    }

    static Album album(MainActivity main, int type, String name) {
        return MusicStore.getAlbumByName(main, type, name);
    }

    /** Taps the view and gives what it opened; what opened before is passed over. */
    static Intent opened(MainActivity main, View view) {
        // Drains every start recorded so far, so the read after the tap sees only what this tap
        // opened.
        while (nextStarted(main) != null) {
            continue;
        }
        tap(view);
        return nextStarted(main);
    }

    /** Runs the clock in 20 ms frames, drawing the screen so scrolls and animations move on. */
    static void frames(MainActivity main, long millis) {
        View screen = main.getWindow().getDecorView();
        // A single bitmap the size of the decor view is reused for every frame; its pixels are
        // never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // mAttachInfo is a hidden field of View; setting its mDrawingTime to the current uptime on
        // each frame lets time-based drawing see the clock move.
        Object attachInfo = ReflectionHelpers.getField(screen, "mAttachInfo");
        // Example: 1000 ms runs 50 steps of 20 ms; any value from 1 to 19 still runs one step, and
        // 0 runs none.
        for (long t = 0; t < millis; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            screen.draw(canvas);
        }
    }

    /** Runs the clock to 300 ms before the end of the track. */
    static void nearEnd(Context context) {
        // Example: a 90 000 ms track at position 40 000 advances 49 700 ms, leaving 300 ms for the
        // player to reach the end.
        ShadowLooper.idleMainLooper(exo(context).getDuration() - exo(context).getCurrentPosition() - 300, TimeUnit.MILLISECONDS);
    }

    static SimpleExoPlayer exo(Context context) {
        // mPlayer is a private field of the controller singleton, so every caller gets the same
        // ExoPlayer.
        return ReflectionHelpers.getField(MusicPlayerContrller.getInstance(context), "mPlayer");
    }

    /** What the server's statistics hold for this device's user. */
    static UserSumInfoRes statistics(MainActivity main) throws Exception {
        // answer turns the callback-style request into a return value; since the data comes from
        // the server, it reflects what playback reported there.
        return answer(callback -> UserApi.getUserSumInfo(main, callback));
    }
}
