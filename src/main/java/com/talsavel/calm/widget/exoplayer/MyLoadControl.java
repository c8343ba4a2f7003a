package com.talsavel.calm.widget.exoplayer;

import com.google.android.exoplayer2.LoadControl;

/**
 * Load control of the music player.
 */
public class MyLoadControl implements LoadControl {
}
