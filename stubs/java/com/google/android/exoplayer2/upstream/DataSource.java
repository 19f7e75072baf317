// Stand-in for ExoPlayer 2.4's DataSource (not served): only its Factory.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
