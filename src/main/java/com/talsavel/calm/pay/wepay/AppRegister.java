/*
 * Broadcast receiver that accepts any intent delivered to it and takes no action in response.
 */
package com.talsavel.calm.pay.wepay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
