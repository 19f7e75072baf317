// Stand-in for ExoPlayer 2.4's ExoPlayer (shrunk to `e`): only its EventListener (`a_2`).
package com.google.android.exoplayer2;

public interface e {
    interface a_2 {
        void d_(); // onPositionDiscontinuity

        void a(q timeline, Object manifest); // onTimelineChanged

        void a(com.google.android.exoplayer2.source.n groups, com.google.android.exoplayer2.b.g selections); // onTracksChanged

        void a(boolean isLoading); // onLoadingChanged

        void a(boolean playWhenReady, int state); // onPlayerStateChanged: 2 buffering, 3 ready, 4 ended

        void a(k parameters); // onPlaybackParametersChanged

        void a(ExoPlaybackException error); // onPlayerError
    }
}
