// Stand-in for ExoPlayer 2.4's Timeline (shrunk to `q`) and its Window (`q.b`): types only.
package com.google.android.exoplayer2;

public class q {
    public static class b {
    }
}
