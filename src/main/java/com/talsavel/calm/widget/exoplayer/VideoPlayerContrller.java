/*
 * Plays one video URL at a time on an endless loop through a single shared SimpleExoPlayer, and
 * keeps its own Playing/Paused/Stoped status next to the player's state. play() builds an
 * extractor source, wraps it in a LoopingMediaSource, prepares it and starts playback. pause() and
 * resume() only toggle play-when-ready, and resume() re-prepares the kept looping source if the
 * player has gone idle. stop() and onDestroy() release the player and clear the shared instance,
 * so the next getInstance() builds a fresh player. getVolume, setVolume, play and resume use
 * mPlayer without a null check, so they need an instance that has not been released.
 */
package com.talsavel.calm.widget.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.talsavel.calm.event.RxBus;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.concurrent.ExecutorService;

public class VideoPlayerContrller {

    private String mVideoUrl;

    public enum PlayStatus {
        Playing, Paused, Stoped
    }

    private SimpleExoPlayer mPlayer;
    private Context mContext;
    private ExecutorService exc;
    private final Handler mHandler;
    /**
     * Starts as Stoped, so pause() and resume() do nothing until play() has run once.
     */
    private PlayStatus mPlayStatus = PlayStatus.Stoped;

    private DefaultDataSourceFactory dataSourceFactory;
    private LoopingMediaSource loopingSource;
    private ExtractorsFactory extractorsFactory;

    private static VideoPlayerContrller mVideoPlayerContrller;

    /**
     * The context is used only when no instance exists; later calls ignore it and return the
     * existing controller until stop() or onDestroy() clears the field.
     */
    public static VideoPlayerContrller getInstance(Context context) {
        if (mVideoPlayerContrller == null) {
            synchronized (VideoPlayerContrller.class) {
                if (mVideoPlayerContrller == null) {
                    mVideoPlayerContrller = new VideoPlayerContrller(context);
                }
            }
        }

        return mVideoPlayerContrller;
    }

    public VideoPlayerContrller(Context context) {
        this.mContext = context;
        // A Handler built without a Looper binds to the calling thread's looper, so the first
        // getInstance call must come from a thread that has one, such as the main thread.
        mHandler = new Handler();

        mPlayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(mContext),
                new DefaultTrackSelector(), new DefaultLoadControl());

        dataSourceFactory = new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, "exoPlayerTest"));

        extractorsFactory = new DefaultExtractorsFactory();
    }

    public SimpleExoPlayer getPlayer() {
        return mPlayer;
    }

    public int getVolume() {
        // ExoPlayer volume runs from 0.0 to 1.0 and is scaled to 0–100 here, truncating toward
        // zero; for example 0.756 becomes 75.6, then 75.
        float volumeF = mPlayer.getVolume()*100;
        com.jayfeng.lesscode.core.LogLess.$d("Volume-get->"+volumeF);
        return (int) volumeF;
    }

    public void setVolume(int volume) {
        // The inverse of getVolume: 60 becomes 0.6. Nothing here clamps the value to the 0–100
        // range.
        float volumeF = volume / 100.0f;
        com.jayfeng.lesscode.core.LogLess.$d("Volume-set->"+volumeF);
        mPlayer.setVolume(volumeF);
    }

    public String getCurVideoUrl() {
        return mVideoUrl;
    }


    public void play(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }
        mVideoUrl = videoUrl;
        RxBus.getInstance().post(2);
        com.jayfeng.lesscode.core.LogLess.$d("videoUrl-->" + videoUrl);
        // The proxy URL is computed for every input but used only when the URL starts with "http",
        // which also matches https; any other URL is parsed as given.
        String proxyUrl = HttpProxyHelper.get().getProxy(mContext).getProxyUrl(videoUrl, true);
        com.jayfeng.lesscode.core.LogLess.$d("proxyUrl--1-->" + proxyUrl);
        Uri mediaUri = videoUrl.startsWith("http") ? Uri.parse(proxyUrl) : Uri.parse(videoUrl);
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(mediaUri, dataSourceFactory, extractorsFactory, null, null);
        // Kept in a field so resume() can prepare the same looping source again without the URL.
        loopingSource = new LoopingMediaSource(mediaSource);
        mPlayer.prepare(loopingSource);
        // The status is set before play-when-ready, so isStoped() and getPlayStatus() already
        // report Playing while the media is still buffering.
        mPlayStatus = PlayStatus.Playing;
        mPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        if (mPlayStatus == PlayStatus.Stoped) return;
        mPlayStatus = PlayStatus.Paused;
        setPlayWhenReady(false);
    }

    public void resume() {
        if (mPlayStatus == PlayStatus.Stoped) return;
        // STATE_IDLE means nothing is prepared, for example after a playback error, so setting
        // play-when-ready alone would not restart playback.
        if (mPlayer.getPlaybackState() == Player.STATE_IDLE) mPlayer.prepare(loopingSource);
        mPlayStatus = PlayStatus.Playing;
        setPlayWhenReady(true);
    }

    public PlayStatus getPlayStatus() {
        return mPlayStatus;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    public boolean isPlaying() {
        if (mPlayer == null) {
            return false;
        }
        // Reports the play-when-ready flag rather than actual rendering, so a player that is
        // buffering or idle after an error still counts as playing.
        return mPlayer.getPlayWhenReady();
    }

    public boolean isStoped() {
        return mPlayStatus == PlayStatus.Stoped;
    }

    public void stop() {
        com.jayfeng.lesscode.core.LogLess.$d("Player-->stop");
        mPlayStatus = PlayStatus.Stoped;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            exc = null;
        }

        // Clearing the static reference makes the next getInstance() create a new player; an
        // instance still held elsewhere keeps a null mPlayer.
        mVideoPlayerContrller = null;
    }

    public void onDestroy() {
        com.jayfeng.lesscode.core.LogLess.$d("Player-->onDestroy");
        mPlayStatus = PlayStatus.Stoped;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            exc = null;
        }
        mVideoPlayerContrller = null;
    }
}
