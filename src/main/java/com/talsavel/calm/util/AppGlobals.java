/*
 * Holds the application-wide Context and a debug flag in static fields, for code that has no
 * Context of its own.
 */
package com.talsavel.calm.util;

import android.annotation.SuppressLint;
import android.content.Context;

public class AppGlobals {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext = null;
    private static boolean debugMode = false;
    private static boolean enabled = true;

    public static void setContext(Context context) {
        // Keeps the application context rather than the one passed in, so no activity is held past
        // its lifetime.
        appContext = context.getApplicationContext();
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static Context getContext() {
        if (appContext == null) {
            // setContext must run before any caller, such as PermissionChecker, asks for the
            // context.
            throw new NullPointerException("mContext is null");
        } else {
            return appContext;
        }
    }
}
