// Stand-in for ExoPlayer 2.4's DefaultBandwidthMeter (not served).
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
}
