// Stand-in for ExoPlayer 2's ExoPlayerFactory (old API): makes the stand-in SimpleExoPlayer.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /** The player tells its listeners on the calling thread's looper (the main one when it has none). */
    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
                                                    DefaultTrackSelector trackSelector, LoadControl loadControl) {
        // All three arguments are ignored, unlike in ExoPlayer.
        return new SimpleExoPlayer();
    }
}
