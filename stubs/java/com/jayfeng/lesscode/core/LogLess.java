// Stand-in for lesscode-core's LogLess: logs with the configured tag while debug is on.
package com.jayfeng.lesscode.core;

import android.util.Log;

public class LogLess {

    public static void $d(String message) {
        if ($.sLogDebug) {
            Log.d($.sLogTag, message);
        }
    }

    public static void $i(String message) {
        if ($.sLogDebug) {
            Log.i($.sLogTag, message);
        }
    }

    public static void $v(String message) {
        if ($.sLogDebug) {
            Log.v($.sLogTag, message);
        }
    }
}
