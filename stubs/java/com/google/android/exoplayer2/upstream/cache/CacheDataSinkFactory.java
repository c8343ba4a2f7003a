// Stand-in for ExoPlayer 2's CacheDataSinkFactory (old API): holds the cache and the largest file size it is given.
package com.google.android.exoplayer2.upstream.cache;

public final class CacheDataSinkFactory {

    private final O0000o00 cache;
    private final long maxCacheFileSize;

    public CacheDataSinkFactory(O0000o00 cache, long maxCacheFileSize) {
        this.cache = cache;
        this.maxCacheFileSize = maxCacheFileSize;
    }
}
