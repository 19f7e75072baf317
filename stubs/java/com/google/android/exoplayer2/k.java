// Stand-in for ExoPlayer 2.4's PlaybackParameters (shrunk to `k`): a listener parameter type only.
package com.google.android.exoplayer2;

public class k {
}
