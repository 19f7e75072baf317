// Stand-in for ExoPlayer 2.4's TransferListener (not served).
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
