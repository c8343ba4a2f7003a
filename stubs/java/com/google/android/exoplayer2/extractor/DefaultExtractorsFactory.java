// Stand-in for ExoPlayer 2's DefaultExtractorsFactory (see ExtractorsFactory).
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory implements ExtractorsFactory {
}
