/*
 * Posts the integer 11 on the shared RxBus as soon as it is created, then finishes at once without
 * a layout.
 */
package com.talsavel.calm.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.talsavel.calm.event.RxBus;

public class MusicCancelActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RxBus.getInstance().post(11);

        finish();
    }
}
