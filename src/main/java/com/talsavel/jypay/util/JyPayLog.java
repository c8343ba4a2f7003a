/*
 * Thin wrappers over android.util.Log that write nothing unless ConfigBean.IS_DEBUG is set at the
 * time of the call.
 */
package com.talsavel.jypay.util;

import android.util.Log;

import com.talsavel.jypay.bean.ConfigBean;

public class JyPayLog {

    public static void i(String tag, String msg) {
        if (ConfigBean.IS_DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (ConfigBean.IS_DEBUG) {
            Log.e(tag, msg);
        }
    }
}
