// Stand-in for lesscode-core's NetworkLess: whether the device is online, from ConnectivityManager.
package com.jayfeng.lesscode.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkLess {

    public static boolean $online() {
        ConnectivityManager manager = (ConnectivityManager) $.sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
