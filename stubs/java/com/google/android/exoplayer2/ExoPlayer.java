// Stand-in for ExoPlayer 2.4's ExoPlayer (not served): only its EventListener and the states it reports.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Unlike the library's interface, this one declares no player methods and no STATE_IDLE.
 */
public interface ExoPlayer {
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onPositionDiscontinuity();

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int state);

        void onPlaybackParametersChanged(PlaybackParameters parameters);

        void onPlayerError(ExoPlaybackException error);
    }
}
