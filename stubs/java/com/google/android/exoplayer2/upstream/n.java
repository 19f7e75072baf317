// Stand-in for ExoPlayer 2.4's TransferListener (shrunk to `upstream.n`).
package com.google.android.exoplayer2.upstream;

public interface n {
}
