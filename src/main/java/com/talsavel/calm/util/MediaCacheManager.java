/*
 * Lazily creates a single ExoPlayer SimpleCache under Relax/cache/ on external storage, creating
 * the folder first, and returns that same instance afterwards.
 */
package com.talsavel.calm.util;

import android.os.Environment;

import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class MediaCacheManager {
    private static SimpleCache cache;
    private static String cacheDirPath = Environment.getExternalStorageDirectory().getPath() + "/Relax/cache/";

    public static SimpleCache getCache() {
        if (cache == null) {
            // NoOpCacheEvictor never removes entries, so cached media grows without limit.
            cache = new SimpleCache(ensureDirectory(cacheDirPath), new NoOpCacheEvictor());
        }
        return cache;
    }

    private static File ensureDirectory(String pathDir) {
        File dir = new File(pathDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
