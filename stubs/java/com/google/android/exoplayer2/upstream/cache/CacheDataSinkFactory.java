// Stand-in for ExoPlayer 2's CacheDataSinkFactory (old API): holds the cache and the largest file size it is given.
package com.google.android.exoplayer2.upstream.cache;

public final class CacheDataSinkFactory {

    private final Cache cache;
    private final long maxCacheFileSize;

    public CacheDataSinkFactory(Cache cache, long maxCacheFileSize) {
        this.cache = cache;
        this.maxCacheFileSize = maxCacheFileSize;
    }
}
