// Stand-in for ExoPlayer 2.4's ExoPlayer (not served): only its EventListener.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface ExoPlayer {
    interface EventListener {
        void d_(); // onPositionDiscontinuity

        void a(Timeline timeline, Object manifest); // onTimelineChanged

        void a(TrackGroupArray groups, TrackSelectionArray selections); // onTracksChanged

        void a(boolean isLoading); // onLoadingChanged

        void a(boolean playWhenReady, int state); // onPlayerStateChanged: 2 buffering, 3 ready, 4 ended

        void a(PlaybackParameters parameters); // onPlaybackParametersChanged

        void a(ExoPlaybackException error); // onPlayerError
    }
}
