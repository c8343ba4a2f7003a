/*
 * A black FrameLayout that keeps the player, resize mode and controller flag it is handed; it
 * renders nothing itself, so each setter only changes a stored field.
 */
package com.talsavel.calm.widget.exoplayer;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Video view of the background pages. The player draws no frames, so the view shows a black
 * surface and keeps the player and display settings it is given.
 */
public class MyExoPlayerView extends FrameLayout {

    private SimpleExoPlayer player;
    private int resizeMode;
    /**
     * The controller flag stays on until setUseController turns it off.
     */
    private boolean useController = true;

    public MyExoPlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Null unbinds the view from its player.
     */
    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }
}
