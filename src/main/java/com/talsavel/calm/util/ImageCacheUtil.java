/*
 * A lazily created singleton that clears Glide's disk cache from any thread.
 */
package com.talsavel.calm.util;

import android.content.Context;
import android.os.Looper;

import com.bumptech.glide.Glide;

public class ImageCacheUtil {

    private static ImageCacheUtil instance;

    public static synchronized ImageCacheUtil getInstance() {
        if (instance == null) {
            instance = new ImageCacheUtil();
        }
        return instance;
    }

    /**
     * Glide's disk cache may only be cleared off the main thread.
     */
    public void clearDiskCache(Context context) {
        // The application context is used so the worker thread does not keep an Activity alive.
        final Context appContext = context.getApplicationContext();
        // On the main thread, the clear runs on a new thread that is not waited for, so the call
        // returns before the cache is empty. Elsewhere it blocks until the clear is done.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(() -> Glide.get(appContext).clearDiskCache()).start();
        } else {
            Glide.get(appContext).clearDiskCache();
        }
    }
}
