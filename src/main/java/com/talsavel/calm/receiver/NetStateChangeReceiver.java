/*
 * Watches connectivity broadcasts and passes changes of network type on to registered listeners. A
 * single shared instance, held in a lazy holder class, is the one that register and unregister
 * attach to a context. Its listener list is the one the static add and remove methods edit. Each
 * change is compared with the last known type, so listeners hear only real transitions, and losing
 * all connectivity is reported separately from switching types. Every received broadcast also
 * posts an event-bus message.
 */
package com.talsavel.calm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.talsavel.calm.RelaxApplication;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.util.NetworkChangeListener;
import com.talsavel.calm.util.NetworkUtil;
import com.jayfeng.lesscode.core.LogLess;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络状态监听
 */
public class NetStateChangeReceiver extends BroadcastReceiver {

    /**
     * Last known type, first read from the application at construction, so a first broadcast that
     * matches it notifies no one.
     */
    private NetworkUtil.NetworkType networkType;
    private List<NetworkChangeListener> listeners;

    private static class SingletonHolder {
        /**
         * Created on first use of any static method; register and unregister must be given this
         * same object for unregistration to find it.
         */
        private static final NetStateChangeReceiver INSTANCE = new NetStateChangeReceiver();
    }

    /**
     * 默认构造方法
     */
    public NetStateChangeReceiver() {
        networkType = NetworkUtil.getNetworkType(RelaxApplication.getInstance());
        listeners = new ArrayList<>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogLess.$d("NetStateChangeReceiver-->onReceive");
        // Only connectivity broadcasts update the type, but the bus event below is posted for any
        // intent delivered here.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            onNetworkChanged(NetworkUtil.getNetworkType(context));
        }
        RxBus.getInstance().post(new BusEvent(20));
    }

    /**
     * 注册网络状态监听
     *
     * @param context context
     */
    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(SingletonHolder.INSTANCE, filter);
    }

    /**
     * 取消注册网络状态监听
     *
     * @param context context
     */
    public static void unregister(Context context) {
        context.unregisterReceiver(SingletonHolder.INSTANCE);
    }

    /**
     * 添加网络状态改变监听器
     *
     * @param listener 监听器
     */
    public static void addListener(NetworkChangeListener listener) {
        if (listener == null) {
            return;
        }
        // Keeps the list free of duplicates, so each listener is called at most once per change.
        if (!SingletonHolder.INSTANCE.listeners.contains(listener)) {
            SingletonHolder.INSTANCE.listeners.add(listener);
        }
    }

    /**
     * 移除网络状态改变监听器
     *
     * @param listener 监听器
     */
    public static void removeListener(NetworkChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (SingletonHolder.INSTANCE.listeners == null) {
            return;
        }
        SingletonHolder.INSTANCE.listeners.remove(listener);
    }

    /**
     * 网络状态改变回调
     *
     * @param type type
     */
    private void onNetworkChanged(NetworkUtil.NetworkType type) {
        // Repeated broadcasts carrying the same type, for example WiFi followed by WiFi again,
        // stop here.
        if (networkType == type) {
            return;
        }
        networkType = type;

        // NETWORK_NO goes to onNetworkUnavailable; any other type, such as a switch from mobile to
        // WiFi, goes to onNetworkChanged with the new type.
        if (type == NetworkUtil.NetworkType.NETWORK_NO) {
            for (NetworkChangeListener listener : listeners) {
                listener.onNetworkUnavailable();
            }
        } else {
            for (NetworkChangeListener listener : listeners) {
                listener.onNetworkChanged(type);
            }
        }
    }
}
