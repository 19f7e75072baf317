// Stand-in for ExoPlayer 2.4's DefaultBandwidthMeter (shrunk to `upstream.h`).
package com.google.android.exoplayer2.upstream;

public class h implements c, n {
}
