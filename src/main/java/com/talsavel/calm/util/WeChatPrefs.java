/*
 * Reads the wxId string from the private sp_wxId preferences, or an empty string when none is
 * saved.
 */
package com.talsavel.calm.util;

import android.content.Context;
import android.content.SharedPreferences;

public class WeChatPrefs {
    public static String getWxId(Context context, String fileName) {
        SharedPreferences prefs = context.getSharedPreferences("sp_wxId", Context.MODE_PRIVATE);
        return prefs.getString("wxId", "");
    }
}
