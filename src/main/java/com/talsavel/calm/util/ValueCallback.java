/*
 * Callback that hands a single int value back to its caller.
 */
package com.talsavel.calm.util;

public interface ValueCallback {
    void onValue(int value);
}
