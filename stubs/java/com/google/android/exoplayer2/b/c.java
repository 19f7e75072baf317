// Stand-in for ExoPlayer 2.4's DefaultTrackSelector (shrunk to `b.c`).
package com.google.android.exoplayer2.b;

public class c {
    public c(a_2.a_3 factory) {
    }
}
