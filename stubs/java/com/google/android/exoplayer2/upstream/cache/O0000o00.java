// Stand-in for ExoPlayer 2's Cache interface, under the obfuscated name its caller (MusicPlayerContrller) uses.
package com.google.android.exoplayer2.upstream.cache;

public interface O0000o00 {
}
