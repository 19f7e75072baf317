// Stand-in for ExoPlayer 2.4's Timeline and its Window (not served): types only.
package com.google.android.exoplayer2;

public class Timeline {
    public static class Window {
    }
}
