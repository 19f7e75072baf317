// Stand-in for ExoPlayer 2.4's TrackSelectionArray (shrunk to `b.g`): a listener parameter type only.
package com.google.android.exoplayer2.b;

public class g {
}
