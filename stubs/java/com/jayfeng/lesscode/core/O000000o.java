// Stand-in for lesscode-core's global config ("$", obfuscated O000000o): keeps the app context and the log settings.
package com.jayfeng.lesscode.core;

import android.content.Context;

public class O000000o {

    private static final O000000o INSTANCE = new O000000o();

    static Context sAppContext;
    static boolean sLogDebug;
    static String sLogTag = "";

    private Context context;
    private boolean logDebug;
    private String logTag = "";

    public static O000000o O000000o() {
        return INSTANCE;
    }

    /** context(Context) */
    public O000000o O000000o(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    /** log(debug, tag) */
    public O000000o O000000o(boolean debug, String tag) {
        this.logDebug = debug;
        this.logTag = tag;
        return this;
    }

    /** build(): makes the settings the ones the other helpers use. */
    public void O00000Oo() {
        sAppContext = context;
        sLogDebug = logDebug;
        sLogTag = logTag;
    }
}
