/*
 * Exercises the full-screen player inside MainActivity. The tests cover a server-streamed track,
 * seeking, pausing and resuming, next and previous through a tab's free tracks, moving on at the
 * end of a track, the background-volume panel, collapsing to the mini bar, losing the network, and
 * a bus event that arrives before any track. Each test launches the app, plays through the
 * base-class helpers, acts on views inside PlayerView, and reads the results from MainActivity's
 * show type and current music id, the player singleton and saved preferences. As the collapse test
 * walks through them, show types 0, 1 and 2 are the full player, the mini bar and the closed
 * player.
 */
package com.talsavel.calm.player;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.exoplayer2.Player;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.AllMusicsModel;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.widget.PlayerView;
import com.talsavel.calm.widget.exoplayer.MusicPlayerContrller;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import relaxstub.AppHost;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest extends PlayerTestBase {

    @Test
    public void chosenTrackStreamsFromTheServerSeeksPausesAndResumes() throws Exception {
        MainActivity main = AppHost.launch();
        PlayerView player = player(main);
        play(main, album(main, 3, "Piano Dreams"), 0);

        assertEquals(0, main.getPlayerShowType());
        assertEquals("Piano Dreams", text(player, R.id.tv_bigplayer_title));
        // The total-time label is the 90 000 ms duration shown as minutes and seconds.
        assertEquals("1:30", text(player, R.id.tv_bigplayer_tataltime));
        assertEquals(90000, exo(main).getDuration());
        assertEquals(301, main.getCurrentMusicId());
        // The server's history lists this track first, so starting playback also reported it
        // there.
        assertEquals("Piano Dreams", statistics(main).historyList.get(0).name);

        SeekBar bar = player.findViewById(R.id.sb_bigplayer);
        // The bar is pressed first so the change counts as the user's drag; its units are seconds,
        // so 40 becomes 40 000 ms, checked within 50 ms.
        bar.setPressed(true);
        bar.setProgress(40);
        assertEquals(40000, exo(main).getCurrentPosition(), 50);
        // A move to 88 ends with the bar at 80 and the player at 80 000 ms.
        bar.setProgress(88);
        assertEquals(80, bar.getProgress());
        assertEquals(80000, exo(main).getCurrentPosition(), 50);

        tap(player.findViewById(R.id.iv_big_play));
        // While paused the current id reads -1; resuming brings back 301.
        assertEquals(-1, main.getCurrentMusicId());
        assertEquals(R.mipmap.ic_play, image(player, R.id.iv_big_play));

        tap(player.findViewById(R.id.iv_big_play));
        assertEquals(301, main.getCurrentMusicId());
    }

    @Test
    public void nextAndPreviousWalkTheFreeTracksOfTheTabAndNextWrapsRound() throws Exception {
        MainActivity main = AppHost.launch();
        PlayerView player = player(main);
        play(main, album(main, 3, "Piano Dreams"), 0);
        // exc is the controller's private executor; the test waits on it below to see the poll
        // end.
        ExecutorService poll = ReflectionHelpers.getField(MusicPlayerContrller.getInstance(main), "exc");

        // Left on the first track shows a toast and keeps the title unchanged.
        tap(player.findViewById(R.id.iv_player_left));
        assertEquals(main.getString(R.string.already_the_first_song), ShadowToast.getTextOfLatestToast());
        assertEquals("Piano Dreams", text(player, R.id.tv_bigplayer_title));
        // Soft Strings is for members: a free listener goes on to Ambient Waves' tracks
        tap(player.findViewById(R.id.iv_player_right));
        assertEquals("Low Tide", text(player, R.id.tv_bigplayer_title));
        assertTrue(poll.awaitTermination(2, TimeUnit.SECONDS)); // the last track's poll ends
        tap(player.findViewById(R.id.iv_player_right));
        assertEquals("High Tide", text(player, R.id.tv_bigplayer_title));
        tap(player.findViewById(R.id.iv_player_left));
        assertEquals("Low Tide", text(player, R.id.tv_bigplayer_title));
        // From Low Tide, two rights pass High Tide and wrap round to the first free track, Piano
        // Dreams.
        tap(player.findViewById(R.id.iv_player_right));
        tap(player.findViewById(R.id.iv_player_right));
        assertEquals("Piano Dreams", text(player, R.id.tv_bigplayer_title));
    }

    @Test
    public void endOfTrackPlaysTheNextAndTheEndOfAListClosesThePlayer() throws Exception {
        MainActivity main = AppHost.launch();
        PlayerView player = player(main);
        play(main, album(main, 3, "Piano Dreams"), 0);
        // nearEnd leaves 300 ms of the track; await then waits until the next track's title and
        // its 50 000 ms duration appear.
        nearEnd(main);
        await(() -> text(player, R.id.tv_bigplayer_title).equals("Low Tide"));
        await(() -> exo(main).getDuration() == 50000);

        // a home recommendation belongs to no tab's list: nothing follows it
        AllMusicsModel catalogue = MusicStore.getAllMusics(main);
        // A recommendation is turned into an album and played from position 0.
        play(main, MusicStore.albumFromRecommend(catalogue.recommendMusics.get(0)), 0);
        assertEquals("Body Scan", text(player, R.id.tv_bigplayer_title));
        nearEnd(main);
        // Here the end of the track closes the player instead: show type 2, the controller stopped
        // and the view's root gone.
        await(() -> main.getPlayerShowType() == 2);
        assertTrue(MusicPlayerContrller.getInstance(main).isStoped());
        assertEquals(View.GONE, player.findViewById(R.id.root).getVisibility());
    }

    @Test
    public void volumePanelSetsTheBackgroundSoundAndListAlbumsCollapseInstead() throws Exception {
        MainActivity main = AppHost.launch();
        PlayerView player = player(main);
        View panel = player.findViewById(R.id.rl_backgroud_music_set);
        SeekBar volume = player.findViewById(R.id.sb_volume);
        play(main, album(main, 3, "Piano Dreams"), 0);

        tap(player.findViewById(R.id.iv_player_menu));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel opens with the background volume at 25.
        assertEquals(25, volume.getProgress());
        volume.setPressed(true);
        // Moving to 0 saves the volume under bacgroud_volume, sets SCENE_OFF to false, and sets
        // the video controller's volume to 0.
        volume.setProgress(0);
        assertEquals(0, PrefsHelper.getFansInt(main, "bacgroud_volume", -1));
        assertFalse(PrefsHelper.getRelaxBoolean(main, "SCENE_OFF", true));
        assertEquals(0, VideoPlayerContrller.getInstance(main).getVolume());
        // Going back to 60 sets SCENE_OFF to true again and the video volume to 60.
        volume.setProgress(60);
        assertTrue(PrefsHelper.getRelaxBoolean(main, "SCENE_OFF", false));
        assertEquals(60, VideoPlayerContrller.getInstance(main).getVolume());
        tap(player.findViewById(R.id.iv_close));
        assertEquals(View.GONE, panel.getVisibility());

        // For album type 1 at position 1 the menu button collapses the player to the mini bar
        // (show type 1) and leaves the panel hidden.
        play(main, album(main, 1, "Sleep Stories"), 1);
        tap(player.findViewById(R.id.iv_player_menu));
        frames(main, 1000);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, main.getPlayerShowType());
    }

    @Test
    public void playerCollapsesToTheMiniBarOpensAgainAndCloses() throws Exception {
        MainActivity main = AppHost.launch();
        PlayerView player = player(main);
        View tabs = main.findViewById(R.id.tab);
        play(main, album(main, 2, "Body Scan"), 0);
        frames(main, 500);
        // The open player hides the tab bar.
        assertEquals(View.GONE, tabs.getVisibility());

        tap(player.findViewById(R.id.iv_back));
        frames(main, 1000);
        assertEquals(1, main.getPlayerShowType());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        tap(player.findViewById(R.id.rl_small_player));
        frames(main, 1000);
        assertEquals(0, main.getPlayerShowType());
        // Back from the full player collapses it to the mini bar instead of leaving the activity.
        main.onBackPressed();
        frames(main, 1000);
        assertEquals(1, main.getPlayerShowType());

        // The mini bar's cancel closes the player and stops playback, and the tabs stay visible.
        tap(player.findViewById(R.id.iv_player_cancel));
        frames(main, 500);
        assertEquals(2, main.getPlayerShowType());
        assertTrue(MusicPlayerContrller.getInstance(main).isStoped());
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    @Test
    public void losingTheNetworkPausesAnOnlineTrackAndItsReturnPlaysItAgain() throws Exception {
        MainActivity main = AppHost.launch();
        PlayerView player = player(main);
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // Kept so the same network info can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        play(main, album(main, 3, "Piano Dreams"), 0);

        // A null active network followed by the connectivity broadcast is how the app learns it is
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertFalse(MusicPlayerContrller.getInstance(main).isPlaying());
        assertEquals(main.getString(R.string.please_connect_network), ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_play, image(player, R.id.iv_big_play));
        // The static counter is read right after the pause.
        int listened = ReflectionHelpers.getStaticField(PlayerView.class, "time");
        frames(main, 3000);
        assertEquals(listened, (int) ReflectionHelpers.getStaticField(PlayerView.class, "time")); // paused seconds don't count

        shadowOf(connectivity).setActiveNetworkInfo(online);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        // Restoring the network and broadcasting again reloads the same track, 301.
        await(() -> exo(main).getPlaybackState() == Player.STATE_READY);
        assertEquals(301, main.getCurrentMusicId());
    }

    @Test
    public void playFromTheNotificationBeforeAnyTrackDoesNothingWithoutTwoDailyPicks() throws Exception {
        MainActivity main = AppHost.launch();
        AllMusicsModel catalogue = MusicStore.getAllMusics(main);
        // Drops the second recommendation and saves, so the catalogue no longer holds two.
        catalogue.recommendMusics.remove(1);
        MusicStore.saveAllMusics(main, catalogue);

        // Bus event 23 is the play request named in the test; with fewer than two picks the player
        // stays closed at show type 2.
        RxBus.getInstance().post(new BusEvent(23));
        AppHost.idle();
        assertEquals(2, main.getPlayerShowType());
    }
}
