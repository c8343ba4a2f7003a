// Stand-in for ExoPlayer 2's MediaSource: what the stand-in player is prepared with.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {

    /** The media's address (the stand-in's own member). */
    Uri getUri();

    /** Whether playback starts over at the end (the stand-in's own member). */
    boolean isLooping();
}
