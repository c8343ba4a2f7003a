// Stand-in for ExoPlayer 2's LoadControl. The stand-in player buffers nothing, so it asks its load control nothing.
package com.google.android.exoplayer2;

public interface LoadControl {
}
