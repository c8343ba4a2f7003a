/*
 * Classifies the active connection, from ConnectivityManager's NetworkInfo, as Wi-Fi, mobile,
 * another type or none. The two boolean helpers are shortcuts on that result.
 */
package com.talsavel.calm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public enum NetworkType {
        NETWORK_WIFI,
        NETWORK_MOBILE,
        NETWORK_UNKNOWN,
        NETWORK_NO
    }

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both end as NETWORK_NO.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // An active network that is still connecting also counts as no network.
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NO;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.NETWORK_MOBILE;
            // Other transports, e.g. Ethernet or Bluetooth, map here, and isNetworkAvailable still
            // treats them as online.
            default:
                return NetworkType.NETWORK_UNKNOWN;
        }
    }

    public static boolean isMobileNetwork(Context context) {
        return getNetworkType(context) == NetworkType.NETWORK_MOBILE;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkType(context) != NetworkType.NETWORK_NO;
    }
}
