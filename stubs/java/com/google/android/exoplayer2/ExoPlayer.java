// Stand-in for ExoPlayer 2.4's ExoPlayer (not served): only its EventListener.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface ExoPlayer {
    interface EventListener {
        void onPositionDiscontinuity();

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int state); // 2 buffering, 3 ready, 4 ended

        void onPlaybackParametersChanged(PlaybackParameters parameters);

        void onPlayerError(ExoPlaybackException error);
    }
}
