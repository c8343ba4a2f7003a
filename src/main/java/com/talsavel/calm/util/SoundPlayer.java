/*
 * Plays one sound at a time from a URL, optionally looping and with an endless vibration. A lazily
 * created singleton holds the application context, a single MediaPlayer and the Vibrator. play
 * always calls stop first, so the previous player is released and any vibration cancelled before
 * the new sound starts. Playback begins in the prepared callback, and a non-looping player
 * releases itself on completion.
 */
package com.talsavel.calm.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

public class SoundPlayer {

    private static SoundPlayer instance;
    private final Context context;
    private MediaPlayer mediaPlayer;
    public static boolean enabled;
    private Vibrator vibrator;

    private SoundPlayer(Context context) {
        this.context = context;
    }

    public static SoundPlayer getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context so the singleton does not hold on to an Activity
            // passed in by a caller.
            instance = new SoundPlayer(context.getApplicationContext());
        }
        return instance;
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void play(final String url, boolean loop, boolean vibrate) {
        stop();
        if (vibrate) {
            vibrate();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (loop) {
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                } else
                    mediaPlayer.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only non-looping players are released here. A looping player keeps running until
                // the next stop or play releases it.
                if (!mediaPlayer.isLooping()) {
                    releasePlayer();
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false makes MediaPlayer call the completion listener after an error,
                // so a failed non-looping player is released as well.
                return false;
            }
        });

    }

    public void vibrate() {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern waits 1000 ms, then vibrates for 1000 ms. Repeat index 0 restarts the
        // pattern endlessly until stop cancels it.
        vibrator.vibrate(new long[]{1000, 1000}, 0);
    }


}
