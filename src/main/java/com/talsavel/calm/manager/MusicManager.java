/*
 * Passes playback requests between components: one registers a PlayMusicListener in a static
 * field, others fetch it and call playMusic with an album and position.
 */
package com.talsavel.calm.manager;

import com.talsavel.calm.bean.Album;

/**
 * 音乐播放回调管理类
 */

public class MusicManager {

    private static MusicManager instance;

    public interface PlayMusicListener {
        void playMusic(Album album, int position);
    }

    private static PlayMusicListener listener;

    //单例模式，方便调用
    public static MusicManager getInstance(){
        if (instance == null) {
            synchronized (MusicManager.class) {
                if (instance == null) {
                    instance = new MusicManager();
                }
            }
        }

        return instance;
    }

    public static void setListener(PlayMusicListener playMusicListener) {
        listener = playMusicListener;
    }

    /**
     * Returns null until setListener has run.
     */
    public static PlayMusicListener getListener() {
        return listener;
    }
}
