/*
 * Callback told either the new NetworkUtil.NetworkType or that the network became unavailable.
 */
package com.talsavel.calm.util;

public interface NetworkChangeListener {
    void onNetworkChanged(NetworkUtil.NetworkType networkType);

    void onNetworkUnavailable();
}
