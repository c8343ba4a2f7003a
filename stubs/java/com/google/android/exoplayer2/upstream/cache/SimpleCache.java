// Stand-in for ExoPlayer 2's SimpleCache: holds the folder and evictor it is given; the stand-in player stores nothing in it.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public final class SimpleCache implements Cache {

    private final File cacheDir;
    private final NoOpCacheEvictor evictor;

    public SimpleCache(File cacheDir, NoOpCacheEvictor evictor) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
    }
}
