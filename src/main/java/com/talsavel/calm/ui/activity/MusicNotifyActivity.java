/*
 * Finishes as soon as it is created, showing no layout and doing no other work.
 */
package com.talsavel.calm.ui.activity;

import android.app.Activity;
import android.os.Bundle;

public class MusicNotifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
