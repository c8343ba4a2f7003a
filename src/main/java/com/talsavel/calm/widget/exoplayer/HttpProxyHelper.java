/*
 * Holds one lazily created HttpProxyCacheServer for the app, optionally rooted in a cache
 * directory set by the caller. initCacheDirectory has an effect only when called before the first
 * getProxy, because the server is built once and then reused. Cache file names come from a
 * generator that hashes only the URL path.
 */
package com.talsavel.calm.widget.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.Md5FileNameGenerator;

import java.io.File;
import java.util.List;

public class HttpProxyHelper {

    private static HttpProxyHelper helper;
    private String cacheDirectory;


    /**
     * Double-checked lazy creation of the shared helper.
     */
    public static HttpProxyHelper get() {
        if (helper == null) {
            synchronized (HttpProxyHelper.class) {
                if (helper == null) {
                    helper = new HttpProxyHelper();
                }
            }
        }
        return helper;
    }

    public void initCacheDirectory(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }


    public HttpProxyCacheServer getProxy(Context context) {
        // The server is built on the first call with that call's context; later contexts are
        // ignored.
        return proxy == null ? (proxy = newProxy(context)) : proxy;
    }

    private HttpProxyCacheServer proxy;


    /**
     * 缓存文件名只由 URL 的路径段生成，忽略主机和查询参数
     */
    private Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator() {
        @Override
        public String generate(String url) {
            // Example: two URLs that differ only in host or query string map to the same cache
            // file.
            List<String> segmentList = Uri.parse(url).getPathSegments();
            // Segments are joined with no separator; a URL with no path segments is hashed whole
            // instead.
            if (segmentList.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (String segment : segmentList) {
                    builder.append(segment);
                }
                return super.generate(builder.toString());
            }
            return super.generate(url);
        }
    };

    private HttpProxyCacheServer newProxy(Context context) {
        // Without a directory the library's default cache location is used; both branches cap the
        // cache at 1 GiB (1 * 1024 * 1024 * 1024 bytes).
        if (TextUtils.isEmpty(cacheDirectory)) {
            return new HttpProxyCacheServer.Builder(context)
                    .fileNameGenerator(fileNameGenerator)
                    .maxCacheSize(1 * 1024 * 1024 * 1024)
                    .build();
        } else {
            return new HttpProxyCacheServer.Builder(context)
                    .cacheDirectory(new File(cacheDirectory))
                    .fileNameGenerator(fileNameGenerator)
                    .maxCacheSize(1 * 1024 * 1024 * 1024)
                    .build();
        }
    }

}
