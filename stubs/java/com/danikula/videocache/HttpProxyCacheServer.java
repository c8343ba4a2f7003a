// Stand-in for AndroidVideoCache's HttpProxyCacheServer: no proxy runs; a URL whose file the cache directory holds plays from that file.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import com.danikula.videocache.file.Md5FileNameGenerator;

import java.io.File;

public class HttpProxyCacheServer {

    private final File cacheRoot;
    private final Md5FileNameGenerator fileNameGenerator;

    private HttpProxyCacheServer(Builder builder) {
        cacheRoot = builder.cacheRoot;
        fileNameGenerator = builder.fileNameGenerator;
    }

    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        File cached = new File(cacheRoot, fileNameGenerator.generate(url));
        if (allowCachedFileUri && cached.isFile()) {
            return Uri.fromFile(cached).toString();
        }
        // The library returns a local proxy address that streams and caches the file; this always
        // hands back the original URL, so nothing gets cached.
        return url;
    }

    public static class Builder {

        private File cacheRoot;
        private Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();
        /** Kept for the builder's callers; nothing is written to the cache here. */
        private long maxCacheSize = 512L * 1024 * 1024;

        public Builder(Context context) {
            File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            cacheRoot = new File(base, "video-cache");
        }

        public Builder cacheDirectory(File file) {
            cacheRoot = file;
            return this;
        }

        public Builder fileNameGenerator(Md5FileNameGenerator generator) {
            fileNameGenerator = generator;
            return this;
        }

        public Builder maxCacheSize(long maxSize) {
            maxCacheSize = maxSize;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
