// Stand-in for ExoPlayer 2's SimpleExoPlayer (old API).
// It decodes and renders nothing: it keeps the prepared source, play-when-ready, volume and a position that runs
// with the clock while playing. The duration is read from a WAV (RIFF) header, local or over http, else unknown.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final Handler handler;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = () -> {
        if (!checkEnded()) {
            scheduleEnd();
        }
    };

    private MediaSource source;
    private boolean looping;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    private long durationMs = C.TIME_UNSET;
    private long basePositionMs;
    private long baseRealtimeMs = SystemClock.elapsedRealtime();
    private int preparation;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public synchronized void prepare(MediaSource mediaSource) {
        source = mediaSource;
        looping = mediaSource.isLooping();
        durationMs = C.TIME_UNSET;
        basePositionMs = 0;
        baseRealtimeMs = SystemClock.elapsedRealtime();
        final int current = ++preparation;
        final Uri uri = mediaSource.getUri();
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            setState(STATE_BUFFERING);
            new Thread(() -> readHttpHeader(uri, current)).start();
        } else if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            // The header is read on the calling thread before prepare returns, where ExoPlayer
            // loads on its playback thread and reports READY later.
            try (InputStream in = new FileInputStream(uri.getPath())) {
                durationMs = readWavDuration(in);
                setState(STATE_READY);
            } catch (IOException e) {
                // A failed read just goes to IDLE, with no error callback such as ExoPlayer's
                // onPlayerError.
                setState(STATE_IDLE);
            }
        } else {
            // Any other scheme is READY at once with an unknown duration, where ExoPlayer would
            // try to load it.
            setState(STATE_READY);
        }
        scheduleEnd();
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        fold();
        this.playWhenReady = playWhenReady;
        notifyListeners();
        scheduleEnd();
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public synchronized int getPlaybackState() {
        checkEnded();
        return state;
    }

    /** In ms. */
    public synchronized long getCurrentPosition() {
        return position();
    }

    /** In ms, or C.TIME_UNSET while unknown. */
    public synchronized long getDuration() {
        return durationMs;
    }

    public synchronized void seekTo(long positionMs) {
        basePositionMs = Math.max(0, positionMs);
        baseRealtimeMs = SystemClock.elapsedRealtime();
        fold();
        if (state == STATE_ENDED && basePositionMs < durationMs) {
            setState(STATE_READY);
        } else if (!checkEnded()) {
            scheduleEnd();
        }
    }

    public synchronized void setVolume(float volume) {
        // Only stored: nothing is decoded or played, so no sound changes.
        this.volume = volume;
    }

    public synchronized float getVolume() {
        return volume;
    }

    /** The source is dropped and listeners hear nothing more. */
    public synchronized void release() {
        preparation++;
        handler.removeCallbacks(endCheck);
        listeners.clear();
        fold();
        source = null;
        state = STATE_IDLE;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    private long position() {
        long position = basePositionMs;
        if (playWhenReady && state == STATE_READY) {
            position += SystemClock.elapsedRealtime() - baseRealtimeMs;
        }
        if (durationMs != C.TIME_UNSET && durationMs > 0) {
            position = looping ? position % durationMs : Math.min(position, durationMs);
        }
        return position;
    }

    /** Takes the position run so far into the base, before what it depends on changes. */
    private void fold() {
        basePositionMs = position();
        baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        fold();
        state = newState;
        notifyListeners();
        scheduleEnd();
    }

    private synchronized boolean checkEnded() {
        if (state == STATE_READY && !looping && durationMs != C.TIME_UNSET && position() >= durationMs) {
            setState(STATE_ENDED);
            return true;
        }
        return false;
    }

    private synchronized void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (playWhenReady && state == STATE_READY && !looping && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endCheck, Math.max(0, durationMs - position()));
        }
    }

    private void notifyListeners() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        handler.post(() -> {
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }

    /** Off the main thread: reads only the header, then answers on the player's thread. */
    private void readHttpHeader(Uri uri, int preparation) {
        long duration = C.TIME_UNSET;
        boolean loaded;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            loaded = connection.getResponseCode() / 100 == 2;
            if (loaded) {
                duration = readWavDuration(connection.getInputStream());
            }
        } catch (IOException e) {
            loaded = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final long headerDuration = duration;
        final boolean headerLoaded = loaded;
        handler.post(() -> {
            synchronized (SimpleExoPlayer.this) {
                if (this.preparation == preparation) {
                    durationMs = headerDuration;
                    setState(headerLoaded ? STATE_READY : STATE_IDLE);
                }
            }
        });
    }

    /** The duration in ms of a RIFF/WAVE stream, from its fmt byte rate and data size; C.TIME_UNSET otherwise. */
    private static long readWavDuration(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        byte[] id = new byte[4];
        try {
            in.readFully(id);
            if (!"RIFF".equals(new String(id, StandardCharsets.US_ASCII))) {
                return C.TIME_UNSET;
            }
            readLittleEndianInt(in);
            in.readFully(id);
            if (!"WAVE".equals(new String(id, StandardCharsets.US_ASCII))) {
                return C.TIME_UNSET;
            }
            long byteRate = 0;
            while (true) {
                in.readFully(id);
                String chunk = new String(id, StandardCharsets.US_ASCII);
                long size = readLittleEndianInt(in) & 0xffffffffL;
                if ("data".equals(chunk)) {
                    return byteRate > 0 && size > 0 && size < 0xffffffffL ? size * 1000 / byteRate : C.TIME_UNSET;
                }
                long skip = size + (size & 1);
                if ("fmt ".equals(chunk) && size >= 12) {
                    in.readFully(new byte[8]);
                    byteRate = readLittleEndianInt(in) & 0xffffffffL;
                    skip -= 12;
                }
                while (skip > 0) {
                    long skipped = in.skip(skip);
                    if (skipped <= 0) {
                        throw new EOFException();
                    }
                    skip -= skipped;
                }
            }
        } catch (EOFException e) {
            return C.TIME_UNSET;
        }
    }

    private static int readLittleEndianInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }
}
