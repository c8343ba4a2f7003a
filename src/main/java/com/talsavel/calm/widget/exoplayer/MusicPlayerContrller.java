/*
 * Controls one app-wide ExoPlayer for audio. play builds a cached media source for a track and
 * starts it, then one background thread polls the player every 500 ms and posts progress or
 * completion to registered listeners through the handler. mPlayStatus is the shared flag that
 * pause and resume check and that the polling thread watches in order to exit. stop halts polling
 * and rewinds. onDestroy releases the player and clears the singleton, so the next getInstance
 * builds a fresh one. The seek and volume calls dereference mPlayer directly, so they need a
 * player that onDestroy has not yet released.
 */
package com.talsavel.calm.widget.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.Music;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.util.MediaCacheManager;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.jayfeng.lesscode.core.LogLess;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 音频播放控制类
 */
public class MusicPlayerContrller {


    /**
     * Singleton instance; onDestroy clears it.
     */
    private static MusicPlayerContrller mMusicPlayerContrller;
    /**
     * Bound to the looper of the thread that built the controller; progress and completion
     * callbacks run there.
     */
    private final Handler mHandler;
    private Context mContext;
    private ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

    private SimpleExoPlayer mPlayer;
    /**
     * Upstream source that play wraps in a cache layer.
     */
    private DefaultDataSourceFactory dataSourceFactory;
    private Music mMusic;


    /**
     * Runs the polling loop; it is shut down and replaced on each play.
     */
    private ExecutorService exc;

    private String mProxyUrl;


    private PlayStatus mPlayStatus = PlayStatus.Stoped;

    public MusicPlayerContrller(Context context) {
        mContext = context;
        mHandler = new Handler();
        // getPlayer assigns mPlayer itself and also builds dataSourceFactory, which play relies
        // on.
        mPlayer = getPlayer();
        mListenerMap = new ConcurrentHashMap<>();
    }

    public static MusicPlayerContrller getInstance(Context context) {
        if (mMusicPlayerContrller == null) {
            synchronized (MusicPlayerContrller.class) {
                if (mMusicPlayerContrller == null) {
                    mMusicPlayerContrller = new MusicPlayerContrller(context);
                }
            }
        }
        return mMusicPlayerContrller;
    }


    /**
     * Each call builds a new player and data source factory and stores both in the fields.
     */
    public SimpleExoPlayer getPlayer() {


        //创建RenderersFactory示例
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext);

        //1  创建一个默认的 TrackSelector
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();


        //2.创建 LoadControl
        MyLoadControl loadControl = new MyLoadControl();

        //3、创建播放器
        mPlayer = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);

        dataSourceFactory = new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, "exoPlayerTest"));

        return mPlayer;
    }

    public void play(Music music, int state) {

        Uri uri;
        // With state 1 the track is looked up for an offline album, and otherwise its online URL
        // is used; any other state plays music.offlineUrl directly.
        if (state == 1) {
            // 有离线专辑时播放本地文件，否则通过代理播放在线地址
            Album album = MusicStore.getOfflineAlbumByMusicId(mContext, music.id);
            // Nothing to play, so the call returns and leaves the current track and player
            // untouched.
            if (TextUtils.isEmpty(music.musicUrl) && album == null) {
                return;
            }
            this.mMusic = music;
            if (album != null) {
                // The first music in the offline album supplies the local path.
                uri = Uri.parse(album.musics.get(0).offlineUrl);
            } else {
                // The stream is routed through the shared HttpProxyCacheServer from
                // HttpProxyHelper.
                uri = Uri.parse(HttpProxyHelper.get().getProxy(mContext).getProxyUrl(music.musicUrl, true));
            }
        } else {
            this.mMusic = music;
            uri = Uri.parse(music.offlineUrl);
        }


        com.google.android.exoplayer2.upstream.cache.Cache downloadCache = MediaCacheManager.getCache();
        CacheDataSinkFactory cacheDataSinkFactory = new CacheDataSinkFactory(downloadCache, Long.MAX_VALUE);
        // Reads are served from MediaCacheManager's cache when present and otherwise from
        // dataSourceFactory; fetched data is written back through the sink, whose cache file size
        // limit is Long.MAX_VALUE.
        CacheDataSourceFactory cacheDataSourceFactory = new CacheDataSourceFactory(
                downloadCache,
                dataSourceFactory,
                new FileDataSourceFactory(),
                cacheDataSinkFactory,
                3,
                null);

        ExtractorMediaSource videoSource = new ExtractorMediaSource(uri, cacheDataSourceFactory,
                extractorsFactory, null, null);

        // Preparing replaces whatever source the player had before.
        mPlayer.prepare(videoSource);

        // Status must be Playing before the poller starts, because the loop returns at once on
        // Stoped.
        mPlayStatus = PlayStatus.Playing;
        mPlayer.setPlayWhenReady(true);


        // Stops the previous track's poller before a new one starts.
        if (exc != null) {
            exc.shutdownNow();
            exc = null;
        }
        exc = Executors.newSingleThreadExecutor();
        // 每 500ms 轮询一次，状态为 3 时在主线程上报进度或播放完成
        exc.execute(() -> {
            // The loop ends when onDestroy nulls mPlayer, and then stop() runs. A Stoped status or
            // the interrupt of shutdownNow returns without calling stop().
            while (mPlayer != null) {
                if (PlayStatus.Stoped == mPlayStatus) {
                    return;
                }
                if (mPlayer.getPlaybackState() == Player.STATE_READY) {
                    mHandler.post(() -> {
                        if (mPlayer == null) {
                            return;
                        }
                        // While the position is within 600 ms of the duration, listeners get onCompleted
                        // on every tick instead of progress.
                        if (mPlayer.getCurrentPosition() >= mPlayer.getDuration() - 600) {
                            // onCompleted is posted as a further message, so it runs after this
                            // tick returns.
                            mHandler.post(() -> setCompletToListener());
                            return;
                        }
                        // The position in ms is reported as whole seconds, e.g. 61750 ms gives 61.
                        setProgressToListener((int) (mPlayer.getCurrentPosition() / 1000));
                    });
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
            stop();
        });

    }

    public void seekTo(int progress) {
        // progress is in seconds; e.g. 90 seeks to 90000 ms.
        long position = progress * 1000;
        mPlayer.seekTo(position);
    }

    public void forwardSeek(int second) {
        long position = mPlayer.getCurrentPosition() + second * 1000;
        // Clamps to 2 s before the track's end. Example: with a duration of 180 s, a position of
        // 175000 ms plus a 10 s jump gives 185000, clamped to 178000.
        if (position >= mMusic.duration * 1000) {
            position = mMusic.duration * 1000 - 2000;
        }
        mPlayer.seekTo(position);
    }

    public void backSeek(int second) {
        long position = mPlayer.getCurrentPosition() - second * 1000;
        // Clamps to the start, so a 15 s jump back from 10000 ms seeks to 0.
        if (position <= 0) {
            position = 0;
        }
        mPlayer.seekTo(position);
    }

    /**
     * 音量按 0-100 返回
     *
     * @return
     */
    public int getVolume() {
        // Player volume from 0.0 to 1.0 is scaled to 0-100 and truncated, e.g. 0.456 gives 45.
        float value = mPlayer.getVolume() * 100;
        LogLess.$d("Volume-get->" + value);
        return (int) value;
    }


    public void setVolume(int value) {
        // Inverse of getVolume: 50 becomes 0.5.
        float fValue = value / 100f;
        LogLess.$d("Volume-set->" + fValue);
        mPlayer.setVolume(fValue);
    }

    public void pause() {
        // Pause and resume do nothing once stopped, so only play can restart playback.
        if (mPlayStatus == PlayStatus.Stoped) {
            return;
        }
        mPlayStatus = PlayStatus.Paused;
        setPlayWhenReady(false);
    }

    public void resume() {
        if (mPlayStatus == PlayStatus.Stoped) {
            return;
        }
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

    /**
     * Reports the play-when-ready flag, which can be true while the player is still buffering.
     */
    public boolean isPlaying() {
        if (mPlayer == null) {
            return false;
        } else if (mPlayer.getPlayWhenReady()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isStoped() {
        return mPlayStatus == PlayStatus.Stoped;
    }

    public void stop() {
        LogLess.$d("Player-->stop");
        // Setting Stoped first ends the polling loop at its next check, and shutdownNow interrupts
        // its sleep.
        mPlayStatus = PlayStatus.Stoped;
        if (exc != null) {
            exc.shutdownNow();
            exc = null;
        }
        if (mPlayer != null) {
            // Rewinds to 0 and leaves the prepared source paused.
            mPlayer.seekTo(0L);
        }
        setPlayWhenReady(false);
    }

    public void onDestroy() {
        LogLess.$d("Player-->onDestroy");
        mPlayStatus = PlayStatus.Stoped;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            // The executor reference is only dropped; the polling loop exits through the Stoped
            // status set above or the null player.
            exc = null;
        }
        // The next getInstance creates a new controller and player.
        mMusicPlayerContrller = null;
    }

    /**
     * Once a track is Stoped, pause and resume ignore it; only play sets Playing again.
     */
    public enum PlayStatus {
        Playing, Paused, Stoped
    }


    private ConcurrentHashMap<String, OnPlayListener> mListenerMap;

    public interface OnPlayListener {
        void onStart();

        void onProgress(int progress);

        void onStop();

        void onCompleted();
    }

    public void addOnPlayListener(String className, OnPlayListener onPlayListener) {
        // Keyed by a name the caller chooses; a second listener under the same name replaces the
        // first.
        mListenerMap.put(className, onPlayListener);
    }


    private void setProgressToListener(int progress) {
        // Runs on the handler's thread; iterating the ConcurrentHashMap tolerates listeners being
        // added at the same time.
        for (Map.Entry<String, OnPlayListener> entry : mListenerMap.entrySet()) {
            entry.getValue().onProgress(progress);
        }
    }

    private void setCompletToListener() {
        for (Map.Entry<String, OnPlayListener> entry : mListenerMap.entrySet()) {
            entry.getValue().onCompleted();
        }
    }
}
