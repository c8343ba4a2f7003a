// Stand-in for lesscode-core's ToastLess under its obfuscated name O0000O0o: a short toast on the app context.
package com.jayfeng.lesscode.core;

import android.widget.Toast;

public class O0000O0o {

    public static void O000000o(String message) {
        Toast.makeText(O000000o.sAppContext, message, Toast.LENGTH_SHORT).show();
    }

    public static void O000000o(int resId) {
        Toast.makeText(O000000o.sAppContext, resId, Toast.LENGTH_SHORT).show();
    }
}
