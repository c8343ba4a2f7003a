// Stand-in for lesscode-core's ToastLess: a short toast on the app context.
package com.jayfeng.lesscode.core;

import android.widget.Toast;

public class ToastLess {

    public static void $(String message) {
        Toast.makeText($.sAppContext, message, Toast.LENGTH_SHORT).show();
    }

    public static void $(int resId) {
        Toast.makeText($.sAppContext, resId, Toast.LENGTH_SHORT).show();
    }
}
