// Stand-in for lesscode-core's global config ($): keeps the app context and the log settings.
package com.jayfeng.lesscode.core;

import android.content.Context;

public class $ {

    private static final $ INSTANCE = new $();

    static Context sAppContext;
    static boolean sLogDebug;
    static String sLogTag = "";

    private Context context;
    private boolean logDebug;
    private String logTag = "";

    public static $ getInstance() {
        return INSTANCE;
    }

    public $ context(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public $ log(boolean debug, String tag) {
        this.logDebug = debug;
        this.logTag = tag;
        return this;
    }

    /** Makes the settings the ones the other helpers use. */
    public void build() {
        sAppContext = context;
        sLogDebug = logDebug;
        sLogTag = logTag;
    }
}
