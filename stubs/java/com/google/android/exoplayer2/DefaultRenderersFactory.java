// Stand-in for ExoPlayer 2's DefaultRenderersFactory. The stand-in player renders nothing; this keeps the context it is given.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    private final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
