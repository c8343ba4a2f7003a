/*
 * Drives a music player panel that slides between a collapsed bar, a full-screen player and a
 * hidden state inside a swipeable TopToBottomFinishLayout. A track arrives through the
 * MusicManager listener, the bus subscription, or the next and previous buttons. Each path ends in
 * changeMusicView, which stores the album and position, refreshes both panels and starts
 * MusicPlayerContrller. The progress callback registered there feeds the seek bars and broadcasts
 * to MusicService. Reaching the total time posts bus event 19, which the subscription turns into
 * the next album or a dismiss. Played seconds accumulate in the shared static counter and are
 * reported through learnCount or persisted through saveTime.
 */
package com.talsavel.calm.widget;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.talsavel.calm.R;
import com.talsavel.calm.data.LearnTimeStore;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.HttpRequest;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.http.base.StringCallback;
import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.AllMusicsModel;
import com.talsavel.calm.bean.BaseRec;
import com.talsavel.calm.bean.CollectRec;
import com.talsavel.calm.bean.LearnTimeBean;
import com.talsavel.calm.bean.RecommendMusic;
import com.talsavel.calm.manager.MusicManager;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.service.MusicService;
import com.talsavel.calm.ui.activity.MusicShareActivity;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.FileUtil;
import com.talsavel.calm.widget.exoplayer.MusicPlayerContrller;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.LogLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.util.List;

import rx.Subscriber;
import rx.Subscription;

/**
 * Acts as its own click, touch and seek bar listener, so the handlers below dispatch on the view
 * id.
 */
public class PlayerView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    private RelativeLayout rl_backgroud_music_set;
    private SeekBar sb_volume;
    private TextView tv_volume_percent;
    private KenBurnsView kv_background;
    private ImageView iv_small_play;
    private ImageView iv_big_play;
    ImageView iv_download;
    private ProgressBar pg_smallplayer;
    private TextureView mTextureView;

    private ImageView iv_download_kong;

    private SeekBar sb_bigplayer;
    private TextView tv_bigplayer_time;
    private TextView tv_bigplayer_tataltime;

    private ImageView iv_collection;
    private ImageView iv_share;
    private TextView tv_smallplayer_title;
    private TextView tv_bigplayer_title;
    private TextView tv_bigplayer_desc;
    private ImageView iv_smallplayer_head;
    private TextView tv_smallplayer_time;
    private RelativeLayout rl_big_player;
    private RelativeLayout rl_small_player;
    private TopToBottomFinishLayout root;
    private ImageView iv_player_menu;
    /**
     * Display state: 0 while the big player is shown, 1 for the small bar, and 2 while hidden;
     * dismiss and the swipe-left callback reset it to 2.
     */
    private int showType = 2;
    /**
     * Threshold in seconds; listening sessions of this length or shorter are neither reported nor
     * saved.
     */
    private int learnTime = 60;

    Album mAlbum;
    int mPos;
    private Album previousAlbum;
    Album nextAlbum;
    /**
     * True from the start of downMusic until the delayed completion check finishes, and cleared
     * when changeMusicView cancels the request; a second download tap is refused meanwhile.
     */
    boolean isDown = false;
    /**
     * Last download progress as a whole percent, from 0 to 100, read by the completion check.
     */
    int downloadPercent = 0;
    /**
     * Set when changeMusicView starts a track and cleared by an explicit pause, cancel or
     * swipe-away; bus event 20 replays the current track only while it is true.
     */
    boolean isPlayed = false;
    private int tempprogress = 0;
    /**
     * Handle of the running download, kept so a track change can cancel it.
     */
    private HttpRequest downHttp;
    MusicPlayerContrller mMusicPlayerContrller;
    Context mContext;
    private OnPlayerShowListener onPlayerShowListener;

    /**
     * Inflation constructor; it is the only one that subscribes to the bus, so only views built
     * this way react to events 7, 16, 19 and 20.
     */
    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        View view = View.inflate(context, R.layout.view_home_player, this);
        initView(view);
        initRxBus();
    }

    public void setOnPlayerShowListener(OnPlayerShowListener onPlayerShowListener) {
        this.onPlayerShowListener = onPlayerShowListener;
    }

    /**
     * Programmatic constructor taking the show listener up front; it never calls initRxBus.
     */
    public PlayerView(Context context, OnPlayerShowListener listener) {
        super(context, null);
        this.mContext = context;
        this.onPlayerShowListener = listener;
        View view = View.inflate(context, R.layout.view_home_player, this);
        initView(view);
    }

    private Subscription mEventBus;

    /**
     * On error the subscription calls this method again, which replaces mEventBus with a new
     * subscription.
     */
    final void initRxBus() {
        mEventBus = RxBus.getInstance()
                .observeOfType(BusEvent.class)
                .subscribe(new Subscriber<BusEvent>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        initRxBus();
                    }

                    @Override
                    public void onNext(BusEvent bean) {
                        // Every branch reads mAlbum and mPos except event 7, so the events assume
                        // a track has already been loaded.
                        switch (bean.code) {
                            case 16:
                                // Event 16 follows a collect toggle and redraws the heart from the
                                // stored collection for the current music.
                                showCollectState(mAlbum.musics.get(mPos).id);
                                break;
                            case 7:
                                // Event 7 replaces the album with the posted one and redraws the
                                // heart from that album's own isCollect flag rather than from the
                                // store.
                                mAlbum = (Album) bean.data;
                                updateCollectState();
                                break;
                            case 20:
                                // Event 20 does nothing for a track with an offline copy. Offline,
                                // it pauses and refreshes the notification 200 ms later. Otherwise
                                // it restarts the current track through the MusicManager listener
                                // if one was playing.
                                if (MusicStore.getOfflineAlbumByMusicId(mContext, mAlbum.musics.get(mPos).id) != null) {
                                    return;
                                }
                                if (!NetworkLess.$online()) {
                                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                                    mMusicPlayerContrller.pause();
                                    musicPaused();
                                    stopTimer();
                                    new Handler().postDelayed(() -> {

                                        playMusicUpdateNotifyInfo();
                                    }, 200);
                                    return;
                                }
                                if (isPlayed) {
                                    MusicManager.getInstance().getListener().playMusic(mAlbum, mPos);
                                }
                                break;
                            case 19:
                                // Event 19 is posted at the end of a track. Offline, it dismisses
                                // the player. With a following album, it plays that album from
                                // position 0. Otherwise it reports the listening time, stops the
                                // ticker and dismisses.
                                if (!NetworkLess.$online()) {
                                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                                    dismiss();
                                    return;
                                }
                                if (nextAlbum != null) {
                                    MusicManager.getInstance().getListener().playMusic(nextAlbum, 0);
                                } else {
                                    learnCount(mAlbum.moduleId, mAlbum.musics.get(mPos).id, time);
                                    stopTimer();
                                    dismiss();
                                }
                                break;
                        }
                    }
                });
    }


    /**
     * Uploads any listening time saved by an earlier session before wiring the views, because
     * learnCount also clears the shared counter.
     */
    private void initView(View view) {
        upLoadLastTime();
        mMusicPlayerContrller = MusicPlayerContrller.getInstance(mContext);
        iv_smallplayer_head = view.findViewById(R.id.iv_smallplayer_head);
        tv_smallplayer_title = view.findViewById(R.id.tv_smallplayer_title);
        tv_smallplayer_time = view.findViewById(R.id.tv_smallplayer_time);
        iv_small_play = view.findViewById(R.id.iv_small_play);
        iv_small_play.setOnClickListener(this);
        pg_smallplayer = view.findViewById(R.id.pg_smallplayer);
        kv_background = view.findViewById(R.id.kv_background);
        rl_small_player = view.findViewById(R.id.rl_small_player);
        rl_big_player = view.findViewById(R.id.rl_big_player);
        iv_big_play = view.findViewById(R.id.iv_big_play);
        iv_big_play.setOnClickListener(this);
        iv_download = view.findViewById(R.id.iv_download);
        iv_download.setOnClickListener(this);
        iv_download_kong = view.findViewById(R.id.iv_download_kong);
        sb_bigplayer = view.findViewById(R.id.sb_bigplayer);
        // The big seek bar gets both listeners: onTouch filters drags near the start, and
        // onProgressChanged performs the seek.
        sb_bigplayer.setOnSeekBarChangeListener(this);
        sb_bigplayer.setOnTouchListener(this);
        tv_bigplayer_time = view.findViewById(R.id.tv_bigplayer_time);
        tv_bigplayer_tataltime = view.findViewById(R.id.tv_bigplayer_tataltime);
        // Tapping the collapsed bar expands it to the full player.
        rl_small_player.setOnClickListener((View v) -> scrollToBigPlayerView());
        view.findViewById(R.id.iv_player_left).setOnClickListener(this);
        view.findViewById(R.id.iv_player_right).setOnClickListener(this);
        iv_player_menu = view.findViewById(R.id.iv_player_menu);
        iv_player_menu.setOnClickListener(this);
        rl_backgroud_music_set = view.findViewById(R.id.rl_backgroud_music_set);
        rl_backgroud_music_set.setOnClickListener(this);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.v_bgmusic_close).setOnClickListener(this);
        sb_volume = view.findViewById(R.id.sb_volume);
        tv_volume_percent = view.findViewById(R.id.tv_volume_percent);
        sb_volume.setOnSeekBarChangeListener(this);
        sb_volume.setMax(100);
        tv_bigplayer_title = view.findViewById(R.id.tv_bigplayer_title);
        tv_bigplayer_desc = view.findViewById(R.id.tv_bigplayer_desc);
        iv_collection = view.findViewById(R.id.iv_collection);
        iv_collection.setOnClickListener(this);
        iv_share = view.findViewById(R.id.iv_share);
        iv_share.setOnClickListener(this);
        // The cancel button sends event 5, clears isPlayed, reports the played seconds, then
        // dismisses and refreshes the notification.
        view.findViewById(R.id.iv_player_cancel).setOnClickListener((View v) -> {
            RxBus.getInstance().post(new BusEvent(5));
            isPlayed = false;
            learnCount(mAlbum.moduleId, mAlbum.musics.get(mPos).id, time);
            stopTimer();
            dismiss();
            playMusicUpdateNotifyInfo();
        });
        view.findViewById(R.id.iv_back).setOnClickListener((View v) -> scrollToSmallPlayerView());

        // The root starts hidden; changeMusicView calls show on the first track because showType
        // is still 2.
        root = view.findViewById(R.id.root);
        root.setVisibility(GONE);
        root.setOnScrollListener(new TopToBottomFinishLayout.OnScrollListener() {
            @Override
            public void onStartScroll() {
                rl_big_player.setVisibility(VISIBLE);
                rl_small_player.setVisibility(VISIBLE);
            }

            @Override
            public void onScrolling(float alpha) {
                // The layout reports a signed fraction; its magnitude cross-fades the two panels.
                // For example, 0.3 sets the big player to 0.7 and the bar to 0.3, while -0.3 sets
                // the big player to 0.3 and the bar to 0.7.
                if (alpha > 0) {
                    rl_big_player.setAlpha(1 - alpha);
                    rl_small_player.setAlpha(alpha);
                } else {
                    rl_big_player.setAlpha(Math.abs(alpha));
                    rl_small_player.setAlpha(1 - Math.abs(alpha));
                }
            }

            @Override
            public void onScrolledToTop() {
                // The guard fires the listener only on a change of state. Panel order and
                // clickability are switched only when a listener is set, while showType changes
                // either way.
                if (showType != 0) {
                    showType = 0;
                    if (onPlayerShowListener != null) {
                        onPlayerShowListener.onShowBigPlayer();
                        rl_big_player.bringToFront();
                        rl_small_player.setClickable(false);
                        rl_big_player.setClickable(true);
                    }
                }
            }

            @Override
            public void onScrolledToBottom() {
                // Besides notifying the listener, reaching the bottom posts event 9 with true;
                // dismiss and swipe-left post it with false.
                if (showType != 1) {
                    showType = 1;
                    if (onPlayerShowListener != null) {
                        onPlayerShowListener.onShowSmallPlayer();
                        rl_small_player.bringToFront();
                        rl_small_player.setClickable(true);
                        rl_big_player.setClickable(false);
                        RxBus.getInstance().post(new BusEvent(9, true));
                    }
                }
            }

            // Swiping away stops playback and hides the view, but unlike dismiss it does not call
            // onDismiss.
            @Override
            public void onScrolledToLeft() {
                showType = 2;
                isPlayed = false;
                mMusicPlayerContrller.stop();
                stopTimer();
                root.setVisibility(GONE);
                RxBus.getInstance().post(new BusEvent(9, false));
                RxBus.getInstance().post(new BusEvent(5));
                playMusicUpdateNotifyInfo();
            }
        });

        // The manager's listener is pointed at this view, so playMusic calls elsewhere, including
        // those from events 19 and 20, land in changeMusicView.
        MusicManager.getInstance().setListener((Album album, int pos) -> {
            changeMusicView(album, pos);
        });
    }

    @Override
    public void onClick(View view) {
        // Taps that CommonUtils.isFastClick flags are dropped before any button is handled.
        if(CommonUtils.isFastClick()){
            return;
        }
        switch (view.getId()) {
            case R.id.iv_small_play:
            case R.id.iv_big_play:
                playOrPauseMusic();
                break;
            case R.id.iv_collection:
                notifyLike();
                AnalyticsUtil.trackEvent(mContext, "BUTTON_MUISC_COLLECTION");
                break;
            case R.id.iv_player_left:
                preMusic();
                break;
            case R.id.iv_player_right:
                nextMusic();
                break;
            case R.id.iv_close:
            case R.id.v_bgmusic_close:
                AnalyticsUtil.trackEvent(mContext, "BUTTON_MUISC_CLOSE");
                hideBackgroudMusicSetting();
                playMusicUpdateNotifyInfo();

                break;
            case R.id.iv_player_menu:
                AnalyticsUtil.trackEvent(mContext, "BUTTON_MUISC_MENU");
                // List albums use the menu button to collapse to the bar; other albums open the
                // background-volume panel.
                if (mAlbum.isList == 1) {
                    scrollToSmallPlayerView();
                } else {
                    showBackgroudMusicSetting();
                }
                break;
            case R.id.iv_download:

                // Checks run in order: an existing offline copy, then connectivity, then a
                // download already in progress. Only then, and only while the big player is shown,
                // does the download of the current track start.
                if (MusicStore.getOfflineAlbumByMusicId(mContext, mAlbum.musics.get(mPos).id) != null) {
                    ToastLess.$(getResources().getString(R.string.have_down_load));
                    return;
                }
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                if (isDown) {
                    ToastLess.$(getResources().getString(R.string.download_please_wait));
                    return;
                }
                AnalyticsUtil.trackEvent(mContext, "BUTTON_MUISC_DOWNLOAD");
                if (mAlbum != null && isShowBigPlayer())
                    downMusic(mAlbum.musics.get(mPos).musicUrl);
                break;
            case R.id.iv_share:
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                AnalyticsUtil.trackEvent(mContext, "BUTTON_MUISC_SHARE");
                if (mAlbum != null) {
                    // Sharing passes the whole album to MusicShareActivity.
                    MusicShareActivity.start(mContext, mAlbum);
                }
                break;
        }
    }


    public void musicPaused() {
        iv_small_play.setImageResource(R.mipmap.ic_play);
        iv_big_play.setImageResource(R.mipmap.ic_play);
    }

    public void musicResumed() {
        iv_small_play.setImageResource(R.mipmap.ic_pause);
        iv_big_play.setImageResource(R.mipmap.ic_pause);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only finger-driven changes get through, so the setProgress calls from the playback
        // callback and the clamp below do not trigger another seek.
        if (!seekBar.isPressed()) return;
        switch (seekBar.getId()) {
            case R.id.sb_bigplayer:
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                // Keeps a seek at least 10 seconds before the end. For example, with a duration of
                // 300, dragging to 295 seeks to 290 and moves the thumb there.
                if (mAlbum.musics.get(mPos).duration - progress < 10) {
                    progress = mAlbum.musics.get(mPos).duration - 10;
                    sb_bigplayer.setProgress(progress);
                }
                mMusicPlayerContrller.seekTo(progress);
                break;
            case R.id.sb_volume:
                // The volume is written under two keys, and SCENE_OFF is stored as false only when
                // the volume is 0.
                PrefsHelper.saveFansInt(mContext, "bacgroud_volume", progress);
                PrefsHelper.saveFansInt(mContext, "bacgroud_volume_last", progress);
                if (progress == 0) {
                    PrefsHelper.saveRelaxBoolean(mContext, "SCENE_OFF", false);
                } else {
                    PrefsHelper.saveRelaxBoolean(mContext, "SCENE_OFF", true);
                }
                // The label shows the volume the video player reports after setting it, and event
                // 18 follows each change.
                VideoPlayerContrller.getInstance(mContext).setVolume(progress);
                tv_volume_percent.setText(VideoPlayerContrller.getInstance(mContext).getVolume() + "%");
                RxBus.getInstance().post(new BusEvent(18));
                break;

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.sb_bigplayer:
                // Returning true consumes the touch, so the bar cannot be dragged until playback
                // has passed 5 seconds.
                return sb_bigplayer.getProgress() < 5;
        }
        return false;
    }

    /**
     * Makes both panels visible and scrolls to the expanded position 260 ms later through
     * scrollOriginYNow.
     */
    public void scrollToBigPlayerView() {
        root.setVisibility(VISIBLE);
        rl_big_player.setVisibility(VISIBLE);
        rl_small_player.setVisibility(VISIBLE);
        root.postDelayed(() -> {
            root.scrollOriginYNow();
        }, 260);
    }

    /**
     * Used for the first track: it hides the bar and shows only the big player, then calls
     * scrollOriginNow after 260 ms.
     */
    public void show() {
        root.setVisibility(VISIBLE);
        rl_small_player.setVisibility(GONE);
        rl_big_player.setVisibility(VISIBLE);
        root.postDelayed(() -> {
            root.scrollOriginNow();
        }, 260);
    }

    /**
     * Closes the volume panel if it is open, so the root becomes scrollable again before it is
     * scrolled to the bottom at once.
     */
    public void scrollToSmallPlayerView() {
        if (rl_backgroud_music_set.getVisibility() == VISIBLE) {
            hideBackgroudMusicSetting();
        }
        root.setVisibility(VISIBLE);
        rl_big_player.setVisibility(VISIBLE);
        rl_small_player.setVisibility(VISIBLE);
        root.scrollBottomNow();
    }

    /**
     * Both checks read showType alone; while hidden both return false.
     */
    public boolean isShowBigPlayer() {
        return showType == 0;
    }

    public boolean isShowSmallPlayer() {
        return showType == 1;
    }

    /**
     * Stops playback and the listening ticker, hides every panel, and posts events 5 and 9 with
     * false before notifying the listener.
     */
    public void dismiss() {
        showType = 2;
        root.scrollBottomNow();
        root.setVisibility(GONE);
        rl_backgroud_music_set.setVisibility(GONE);
        mMusicPlayerContrller.stop();
        stopTimer();
        RxBus.getInstance().post(new BusEvent(5));
        RxBus.getInstance().post(new BusEvent(9, false));
        if (onPlayerShowListener != null) {
            onPlayerShowListener.onDismiss();
        }
    }

    /**
     * Unlike the play/pause button, this leaves isPlayed set, so a later event 20 can still replay
     * the track; it does nothing if the player is not playing.
     */
    public void pause() {
        if (mMusicPlayerContrller.isPlaying()) {
            mMusicPlayerContrller.pause();
            musicPaused();
            stopTimer();
            RxBus.getInstance().post(new BusEvent(5));
        }
    }

    /**
     * The context is cast to MainActivity, so this view must live in that activity. Without
     * write-storage permission it only shows the settings dialog and does not touch the current
     * track.
     */
    public void changeMusicView(Album album, int pos) {
        if (!CommonUtils.hasPermission((MainActivity) mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showDialog();
            return;
        }
        RxBus.getInstance().post(new BusEvent(1));
        // Time counted for the outgoing track is reported before mAlbum and mPos change, so it is
        // credited to that track.
        if (time != 0 && mAlbum != null) {
            learnCount(mAlbum.moduleId, mAlbum.musics.get(mPos).id, time);
            time = 0;
        }
        // Any running download belongs to the previous track, so it is cancelled and the flag
        // cleared.
        if (downHttp != null) {
            downHttp.cancel();
            isDown = false;
        }
        // startTimer removes any queued tick before posting a new one, so only one ticker runs.
        startTimer();
        mAlbum = album;
        mPos = pos;
        if (showType == 2) {
            show();
        }
        tv_bigplayer_desc.setText(mAlbum.musics.get(mPos).desctription);
        // Albums of type 4 hide both download icons; otherwise the icon is reset and then replaced
        // below by the offline-state image.
        if(mAlbum.type == 4){
            iv_download_kong.setVisibility(GONE);
            iv_download.setVisibility(GONE);
        }else{
            iv_download_kong.setVisibility(VISIBLE);
            iv_download.setVisibility(VISIBLE);
            iv_download.setBackground(mContext.getDrawable(R.mipmap.ic_download_white));
        }
        tv_smallplayer_title.setText(mAlbum.musics.get(mPos).name);
        tv_bigplayer_title.setText(mAlbum.musics.get(mPos).name);

        if (mAlbum.isList == 1) {

            iv_player_menu.setImageResource(R.mipmap.ic_player_menu);
        } else {

            iv_player_menu.setImageResource(R.mipmap.ic_volume_setting);

        }
        if (MusicStore.getOfflineAlbumByMusicId(mContext, mAlbum.musics.get(mPos).id) != null) {

            iv_download.setBackground(mContext.getDrawable(R.mipmap.ic_download_ok));
        } else {
            iv_download.setBackground(mContext.getDrawable(R.mipmap.ic_download));
        }
        showCollectState(mAlbum.musics.get(pos).id);
        // The duration is in seconds and serves as the maximum for both progress bars.
        int maxDuration = mAlbum.musics.get(pos).duration;
        sb_bigplayer.setMax(maxDuration);
        pg_smallplayer.setMax(maxDuration);
        tv_bigplayer_time.setText("00:00");
        // Builds m:ss with unpadded minutes. For example, 245 gives "4:05" and 600 gives "10:00".
        // The elapsed label starts at "00:00", so it cannot equal the total before the first
        // progress tick.
        int seconds = maxDuration % 60;
        String secondsText;
        if (seconds < 10) {
            secondsText = "0" + seconds;
        } else {
            secondsText = seconds + "";
        }
        String totalTime = (maxDuration / 60) + ":" + secondsText;
        tv_bigplayer_tataltime.setText(totalTime);
        tv_smallplayer_time.setText(totalTime);

        // The background is preloaded as a bitmap. Only once it is ready is the cover image
        // loaded, with a gradient placeholder.
        Glide.with(mContext).asBitmap().load(album.musics.get(pos).backgroundImg).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                kv_background.setImageBitmap(bitmap);
                // loadingColor is a comma-separated list of hex colors without '#'. For example,
                // "AABBCC,DDEEFF" yields two colors, drawn from bottom to top.
                String color = album.loadingColor;
                String[] colorArray = color.split(",");
                int[] colors = new int[colorArray.length];
                for (int i = 0; i < colorArray.length; i++) {
                    colors[i] = Color.parseColor("#" + colorArray[i]);
                }
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(gradientDrawable);
                Glide.with(mContext)
                        .load(album.musics.get(pos).coverImg)
                        .apply(requestOptions)
                        .into(iv_smallplayer_head);
                return false;
            }
        }).preload();
        AnalyticsUtil.trackEvent(mContext, "BUTTON_MUISC_PLAY");
        AnalyticsUtil.trackMusicPlay(mContext, mAlbum.musics.get(mPos).name);
        addUserHistory(mAlbum.moduleId, mAlbum.musics.get(mPos).id);
        // Neighbours are looked up by album type and music id.
        previousAlbum = MusicStore.getPrevAlbum(mContext, mAlbum.type, mAlbum.musics.get(mPos).id);
        nextAlbum = MusicStore.getNextAlbum(mContext, mAlbum.type, mAlbum.musics.get(mPos).id);
        // Without a next album, playback wraps to the first album of the same type when that list
        // is not empty.
        if (nextAlbum == null) {
            List<Album> albumList = MusicStore.getAlbumsByType(mContext, mAlbum.type);
            if (albumList.size() > 0) {
                nextAlbum = albumList.get(0);
            }
        }
        // The player is started before isPlayed is set and the progress listener is attached under
        // the key "playView".
        mMusicPlayerContrller.play(album.musics.get(pos), 1);
        playMusicUpdateNotifyInfo();
        isPlayed = true;
        mMusicPlayerContrller.addOnPlayListener("playView", new MusicPlayerContrller.OnPlayListener() {
            @Override
            public void onStart() {
                tempprogress = 0;
            }

            @Override
            public void onProgress(int progress) {
                // Uses the same m:ss formatting as the total time, so the two labels match exactly
                // when progress reaches the duration; that equality posts event 19 with false.
                int seconds = progress % 60;
                String secondsText;
                if (seconds < 10) {
                    secondsText = "0" + seconds;
                } else {
                    secondsText = seconds + "";
                }
                tv_bigplayer_time.setText((progress / 60) + ":" + secondsText);
                sb_bigplayer.setProgress(progress);
                pg_smallplayer.setProgress(progress);
                playMusicUpdateNotifyProgress(progress);
                // Each tick also broadcasts the progress to MusicService before the end check.
                if (tv_bigplayer_tataltime.getText().toString().equals(tv_bigplayer_time.getText().toString())) {
                    RxBus.getInstance().post(new BusEvent(19, false));
                }
            }

            @Override
            public void onStop() {
            }

            // Natural completion also posts event 19, which the subscription handles the same way
            // as the label match.
            @Override
            public void onCompleted() {
                tempprogress = 0;
                RxBus.getInstance().post(new BusEvent(19));
            }
        });
        musicResumed();
    }

    /**
     * Applies the saved background volume, defaulting to 25, then disables root scrolling so
     * swipes cannot move the player while the panel is open.
     */
    public void showBackgroudMusicSetting() {

        rl_backgroud_music_set.setVisibility(VISIBLE);
        Animation anim = new TranslateAnimation(0, 0, rl_backgroud_music_set.getHeight(), 0);
        anim.setDuration(400);
        int volume = PrefsHelper.getFansInt(mContext, "bacgroud_volume", 25);
        VideoPlayerContrller.getInstance(mContext).setVolume(volume);
        tv_volume_percent.setText(volume + "%");
        sb_volume.setProgress(VideoPlayerContrller.getInstance(mContext).getVolume());
        root.setScrollable(false);
    }

    /**
     * Hides the panel and re-enables root scrolling at once.
     */
    private void hideBackgroudMusicSetting() {
        rl_backgroud_music_set.setVisibility(GONE);
        root.setScrollable(true);
        Animation anim = new TranslateAnimation(0, 0, 0, rl_backgroud_music_set.getHeight());
        anim.setDuration(400);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rl_backgroud_music_set.setVisibility(GONE);
                root.setScrollable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * The server's isCollect decides the result, with 1 meaning collected. The store is updated to
     * match and event 16 is posted, so subscribed views redraw their hearts.
     */
    private void collectMusic() {
        UserApi.collectMusic(mContext, mAlbum.moduleId, mAlbum.musics.get(mPos).id, new GenericCallback<CollectRec>() {
            @Override
            public void onSucceed(CollectRec collectRec) {
                // Success handling runs only when the response state is 1 and an album is still
                // loaded.
                if (collectRec != null && collectRec.State == 1 && mAlbum != null) {
                    if (collectRec.isCollect == 1) {
                        ToastLess.$(getResources().getString(R.string.collect_success));
                        iv_collection.setImageResource(R.mipmap.ic_collect);
                    } else {
                        ToastLess.$(getResources().getString(R.string.cancel_collect));
                        iv_collection.setImageResource(R.mipmap.ic_uncollect);
                    }
                    MusicStore.toggleCollect(mContext, mAlbum, mPos, collectRec.isCollect);
                    RxBus.getInstance().post(new BusEvent(16));
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                ToastLess.$(getResources().getString(R.string.request_fail));
            }
        });
    }

    /**
     * Swaps the icon to a clip drawable, which the progress callback fills, and saves the file
     * under the app directory in a subfolder named after the album type.
     */
    private void downMusic(String url) {
        iv_download.setBackground(mContext.getDrawable(R.drawable.download_drawable));
        isDown = true;
        // On success, the saved path is recorded as offline music for the current album and
        // position, and event 6 is posted.
        downHttp = UserApi.createDownload(url, FileUtil.appDir + "/" + mAlbum.type, new StringCallback() {
            @Override
            public void onSucceed(String s) {
                MusicStore.saveOfflineMusic(mContext, mAlbum.type, mAlbum, mPos, s);
                RxBus.getInstance().post(new BusEvent(6));
            }

            @Override
            public void onDownloading(long total, long loaded) {
                super.onDownloading(total, loaded);
                double fraction = loaded * 1.0 / total;
                // For example, 3.5 MB loaded of 7 MB gives 50 percent and a level of 5000, within
                // ClipDrawable's 0 to 10000 range.
                downloadPercent = (int) (fraction * 100);
                // clip level is derived from the whole percent
                int level = downloadPercent * 100;
                LogLess.$d("ClipDrawable-setLevel->" + level);
                ((ClipDrawable) iv_download.getBackground()).setLevel(level);
            }

            // After 500 ms: offline resets the icon, above 98 percent counts as finished, and
            // anything lower is reported as interrupted; the isDown flag is cleared in every
            // branch.
            @Override
            public void onComplete() {
                super.onComplete();
                new Handler().postDelayed(() -> {
                    if (!NetworkLess.$online()) {
                        ToastLess.$(getResources().getString(R.string.please_connect_network));
                        iv_download.setBackground(mContext.getDrawable(R.mipmap.ic_download));
                        isDown = false;
                    } else {
                        if (downloadPercent > 98) {
                            ToastLess.$(getResources().getString(R.string.down_load_wancheng));
                            iv_download.setBackground(mContext.getDrawable(R.mipmap.ic_download_ok));
                        } else {
                            iv_download.setBackground(mContext.getDrawable(R.mipmap.ic_download));
                            ToastLess.$(getResources().getString(R.string.down_load_interrupted));
                        }
                        isDown = false;
                    }
                }, 500);

            }

            @Override
            public void onFailed(Throwable throwable) {

            }
        });
    }

    /**
     * Reads the flag stored on the album itself, unlike showCollectState, which queries
     * MusicStore.
     */
    final void updateCollectState() {
        if (mAlbum.musics.get(mPos).isCollect == 1) {
            iv_collection.setImageResource(R.mipmap.ic_collect);
        } else {
            iv_collection.setImageResource(R.mipmap.ic_uncollect);
        }
    }

    /**
     * Reports only sessions longer than learnTime. The shared time counter is reset to 0 either
     * immediately or when the request returns, whether it succeeds or fails.
     */
    final void learnCount(int moduleId, int musicId, int duration) {
        if (duration > learnTime) {
            UserApi.reportLearnCount(mContext, moduleId, musicId, duration, 1, new GenericCallback<BaseRec>() {
                @Override
                public void onSucceed(BaseRec baseRec) {
                    time = 0;
                }

                @Override
                public void onFailed(Throwable throwable) {
                    time = 0;
                }
            });
        } else {
            time = 0;
        }
    }

    /**
     * Persists the session only when it exceeds learnTime and a track is loaded; upLoadLastTime
     * sends it on the next construction.
     */
    public void saveTime() {
        if (time > learnTime && mAlbum != null) {
            LearnTimeBean bean = new LearnTimeBean();
            bean.duration = time;
            bean.moduleId = mAlbum.moduleId;
            bean.musicId = mAlbum.musics.get(mPos).id;
            LearnTimeStore.saveLearnTime(mContext, bean);
        }
    }

    /**
     * Reports the saved session and clears it, so it is not sent twice.
     */
    private void upLoadLastTime() {
        LearnTimeBean bean = LearnTimeStore.getLearnTime(mContext);
        if (bean != null) {
            learnCount(bean.moduleId, bean.musicId, bean.duration);
            LearnTimeStore.clearLearnTime(mContext);
        }
    }

    /**
     * Ticks run on the main looper, so the counter and the views are touched on the UI thread.
     */
    private Handler mCalHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, so all player views share one counter of played seconds.
     */
    static int time;

    // counts played seconds, ticking on whole seconds of uptime
    private Runnable mTicker = new Runnable() {
        // Each tick schedules the next one on the following whole second of uptime. For example,
        // at 12345 ms the next tick is at 13000 ms.
        public void run() {
            long now = SystemClock.uptimeMillis();
            long next = now + (1000 - now % 1000);
            mCalHandler.postAtTime(mTicker, next);
            time++;
        }
    };

    /**
     * Clears any pending tick first, so repeated starts never double the counting rate.
     */
    private void startTimer() {
        stopTimer();
        mCalHandler.post(mTicker);
    }

    final void stopTimer() {
        mCalHandler.removeCallbacks(mTicker);
    }

    /**
     * Returns -1 whenever nothing is playing, including while paused.
     */
    public int getMusicId() {
        if (mMusicPlayerContrller.isPlaying()) {
            return mAlbum.musics.get(mPos).id;
        } else {
            return -1;
        }
    }

    /**
     * After redrawing, it broadcasts action 5, so the notification picks up the change.
     */
    final void showCollectState(int musicId) {
        if (MusicStore.getCollectedAlbumByMusicId(mContext, musicId) != null) {
            iv_collection.setImageResource(R.mipmap.ic_collect);
        } else {
            iv_collection.setImageResource(R.mipmap.ic_uncollect);
        }
        playMusicUpdateNotifyLike();
    }


    /**
     * The dialog's go button opens the general system Settings screen, not this app's page.
     */
    public void showDialog() {
        BaseDialog dialog = new BaseDialog(mContext);
        dialog.setTitleText(getResources().getString(R.string.prompt));
        dialog.setContentText(getResources().getString(R.string.please_go_to_settings));
        dialog.setLeftButton(getResources().getString(R.string.cancel), (View view) -> dialog.dismiss());
        dialog.setRightButton(getResources().getString(R.string.go), (View view) -> {
            mContext.startActivity(new Intent(Settings.ACTION_SETTINGS));
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Records the play on the server; both outcomes are ignored.
     */
    private void addUserHistory(int moduleId, int musicId) {
        UserApi.addUserHistory(mContext, moduleId, musicId, new GenericCallback<BaseRec>() {
            @Override
            public void onSucceed(BaseRec baseRec) {

            }

            @Override
            public void onFailed(Throwable throwable) {

            }
        });
    }


    /**
     * Saves the listening time before dismiss stops playback. The bus subscription is null for
     * views built with the listener constructor.
     */
    public void onDestroy() {
        saveTime();
        dismiss();
        if (mEventBus != null) {
            mEventBus.unsubscribe();
        }
    }

    /**
     * Returns 0, 1 or 2 as described for showType.
     */
    public int getShowType() {
        return showType;
    }

    /**
     * Both skip buttons need a connection and start the neighbour album at position 0; neighbours
     * come from the lookups in changeMusicView.
     */
    public void nextMusic() {

        if (!NetworkLess.$online()) {
            ToastLess.$(getResources().getString(R.string.please_connect_network));
            return;
        }
        if (nextAlbum != null) {
            changeMusicView(nextAlbum, 0);
        } else {
            ToastLess.$(getResources().getString(R.string.already_the_last_song));
        }
    }

    public void preMusic() {

        if (!NetworkLess.$online()) {
            ToastLess.$(getResources().getString(R.string.please_connect_network));
            return;
        }
        if (previousAlbum != null) {
            changeMusicView(previousAlbum, 0);
        } else {
            ToastLess.$(getResources().getString(R.string.already_the_first_song));
        }
    }

    /**
     * Requires a connection, then a login. The context is cast to MainActivity to start the login
     * flow before any collect request is sent.
     */
    public void notifyLike() {
        if (!NetworkLess.$online()) {
            ToastLess.$(getResources().getString(R.string.please_connect_network));
            return;
        }

        if (!UserStore.isLoggedIn(mContext)) {
            AccountUtil.loginByRegion((MainActivity) mContext);
            return;
        }
        if (mAlbum != null) {
            collectMusic();
        }
    }

    public void playOrPauseMusic() {

        // When hidden, plays the current track again. With no album, it falls back to the first
        // recommendation, but only when exactly two are stored; otherwise it does nothing.
        if (showType == 2) {
            if (mAlbum == null) {
                AllMusicsModel allMusics = MusicStore.getAllMusics(mContext);
                if (allMusics != null) {
                    List<RecommendMusic> recommendMusics = allMusics.recommendMusics;
                    if (recommendMusics != null && recommendMusics.size() == 2) {
                        mAlbum = MusicStore.albumFromRecommend(recommendMusics.get(0));
                        mPos = 0;
                    }
                }
            }
            if (mAlbum != null) {
                changeMusicView(mAlbum, mPos);
            }
        } else {
            // Pausing clears isPlayed and posts event 5. Resuming restarts the ticker and posts
            // event 8.
            if (mMusicPlayerContrller.isPlaying()) {
                AnalyticsUtil.trackEvent(mContext, "BUTTON_MUISC_PAUSED");
                isPlayed = false;
                mMusicPlayerContrller.pause();
                musicPaused();
                stopTimer();
                RxBus.getInstance().post(new BusEvent(5));
            } else {
                AnalyticsUtil.trackEvent(mContext, "BUTTON_MUISC_RESUME");
                mMusicPlayerContrller.resume();
                musicResumed();
                startTimer();
                RxBus.getInstance().post(new BusEvent(8));
            }
            // The notification is refreshed 200 ms after a pause or resume.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    playMusicUpdateNotifyInfo();
                }
            }, 200);
        }


    }

    /**
     * Broadcasts action 3 with a serialized album built from the current album and position.
     */
    public void playMusicUpdateNotifyInfo() {
        Intent updateIntent = new Intent(MusicService.serviceAction);
        Bundle bundle = new Bundle();
        bundle.putSerializable(MusicService.albumExtraKey, MusicStore.albumFromMusicAt(mAlbum, mPos));
        updateIntent.putExtra(MusicService.actionExtraKey, 3);
        updateIntent.putExtras(bundle);
        mContext.sendBroadcast(updateIntent);
    }

    /**
     * Broadcasts action 4 carrying the progress in seconds.
     */
    public void playMusicUpdateNotifyProgress(int progress) {
        Intent updateIntent = new Intent(MusicService.serviceAction);
        Bundle bundle = new Bundle();
        bundle.putInt(MusicService.progressExtraKey, progress);
        updateIntent.putExtra(MusicService.actionExtraKey, 4);
        updateIntent.putExtras(bundle);
        mContext.sendBroadcast(updateIntent);
    }

    /**
     * Broadcasts action 5 with no payload.
     */
    public void playMusicUpdateNotifyLike() {

        Intent updateIntent = new Intent(MusicService.serviceAction);
        updateIntent.putExtra(MusicService.actionExtraKey, 5);
        mContext.sendBroadcast(updateIntent);
    }

    /**
     * onShowBigPlayer fires on reaching the top and onShowSmallPlayer on reaching the bottom, each
     * only when the state changes. onDismiss fires only from dismiss.
     */
    public interface OnPlayerShowListener {
        void onShowSmallPlayer();

        void onShowBigPlayer();

        void onDismiss();
    }
}
