// Stand-in for ExoPlayer 2's FileDataSourceFactory: the factory of local file reads.
package com.google.android.exoplayer2.upstream;

public final class FileDataSourceFactory implements DataSource.Factory {
}
