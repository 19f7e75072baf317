// Stand-in for ExoPlayer 2.4's TrackGroupArray (shrunk to `source.n`): a listener parameter type only.
package com.google.android.exoplayer2.source;

public class n {
}
