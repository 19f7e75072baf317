// Stand-in for ExoPlayer 2.4's BandwidthMeter (shrunk to `upstream.c`).
package com.google.android.exoplayer2.upstream;

public interface c {
}
