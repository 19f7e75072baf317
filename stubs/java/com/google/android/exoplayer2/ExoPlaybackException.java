// Stand-in for ExoPlayer 2.4's ExoPlaybackException (not served): the error a player reports.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
}
