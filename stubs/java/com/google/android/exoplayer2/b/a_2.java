// Stand-in for ExoPlayer 2.4's AdaptiveTrackSelection (shrunk to `b.a_2`) and its Factory (`a_3`).
package com.google.android.exoplayer2.b;

public class a_2 {
    public static class a_3 {
        public a_3(com.google.android.exoplayer2.upstream.c bandwidthMeter) {
        }
    }
}
