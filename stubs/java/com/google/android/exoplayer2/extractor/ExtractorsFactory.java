// Stand-in for ExoPlayer 2's ExtractorsFactory. The stand-in player extracts nothing but a WAV header's duration.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
