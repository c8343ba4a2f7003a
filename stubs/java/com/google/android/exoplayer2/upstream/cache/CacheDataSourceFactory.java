// Stand-in for ExoPlayer 2's CacheDataSourceFactory (old API): holds the cache, the upstream, cache-read and
// cache-write factories and the flags it is given.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSource;

public final class CacheDataSourceFactory implements DataSource.Factory {

    private final Cache cache;
    private final DataSource.Factory upstreamFactory;
    private final DataSource.Factory cacheReadDataSourceFactory;
    private final CacheDataSinkFactory cacheWriteDataSinkFactory;
    private final int flags;

    public CacheDataSourceFactory(Cache cache, DataSource.Factory upstreamFactory,
                                  DataSource.Factory cacheReadDataSourceFactory,
                                  CacheDataSinkFactory cacheWriteDataSinkFactory, int flags, EventListener eventListener) {
        // The event listener is dropped; ExoPlayer tells it of cache bytes read.
        this.cache = cache;
        this.upstreamFactory = upstreamFactory;
        this.cacheReadDataSourceFactory = cacheReadDataSourceFactory;
        this.cacheWriteDataSinkFactory = cacheWriteDataSinkFactory;
        this.flags = flags;
    }

    /** Stands in for CacheDataSource.EventListener. */
    public interface EventListener {
    }
}
