// Stand-in for ExoPlayer 2.4's DataSource (shrunk to `upstream.d`): only its Factory (`a_2`).
package com.google.android.exoplayer2.upstream;

public interface d {
    interface a_2 {
    }
}
