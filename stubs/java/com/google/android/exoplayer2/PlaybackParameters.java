// Stand-in for ExoPlayer 2.4's PlaybackParameters (not served): a listener parameter type only.
package com.google.android.exoplayer2;

public class PlaybackParameters {
}
