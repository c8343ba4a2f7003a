// Stand-in for lesscode-core's LogLess under its obfuscated name O00000o0: logs with the configured tag while debug is on.
package com.jayfeng.lesscode.core;

import android.util.Log;

public class O00000o0 {

    /** debug */
    public static void O000000o(String message) {
        if (O000000o.sLogDebug) {
            Log.d(O000000o.sLogTag, message);
        }
    }

    /** info */
    public static void O00000Oo(String message) {
        if (O000000o.sLogDebug) {
            Log.i(O000000o.sLogTag, message);
        }
    }

    /** verbose */
    public static void O00000o0(String message) {
        if (O000000o.sLogDebug) {
            Log.v(O000000o.sLogTag, message);
        }
    }
}
