/*
 * Plays one live stream URL in an ExoPlayer bound to the fragment's view, building a new player on
 * every resume and releasing it on every pause. setUrl only stores the address, so callers set the
 * URL first and then resume. The player reports back through the EventListener methods. Reaching
 * the ready state hides the overlay, while an error shows it and schedules the delayed restart on
 * the shared Handler. Pause removes that pending restart, so no restart fires once the fragment
 * has left the foreground.
 */
package com.valvafen.orcatv.presentation.players;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.valvafen.orcatv.presentation.livetv.LiveTvActivity;

/**
 * Live player of type 0: plays the channel url through ExoPlayer; on an error it shows the overlay
 * and asks LiveTvActivity to restart the player 5 s later.
 */
public class ExoPlayerFragment extends Fragment implements PlayerControl, ExoPlayer.EventListener {
    /**
     * Set in onCreateView; onResume reads null here as the view not being built yet.
     */
    private SimpleExoPlayerView playerView;
    /**
     * Null whenever no player is live; releasePlayer and isPlaying rely on that.
     */
    private SimpleExoPlayer player;
    private String url;
    private View hider;
    private TextView errorText;
    /**
     * Bound to the looper of the thread that constructs the fragment; restartTask is only posted
     * and removed through this Handler.
     */
    private Handler handler = new Handler();

    /**
     * Posted with a delay by showErrorOverlay. It casts the host to LiveTvActivity, so the
     * fragment must still be attached to that activity when it fires.
     */
    private Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            ((LiveTvActivity) getActivity()).restartPlayer();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exo_player, container, false);
        playerView = v.findViewById(R.id.exo_live_view);
        errorText = v.findViewById(R.id.exo_live_error);
        hider = v.findViewById(R.id.exo_live_hider);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Releasing first means a repeated resume, from the lifecycle and from LiveTvActivity,
        // replaces the player instead of leaving a second one running.
        releasePlayer();
        // LiveTvActivity also calls this before the view exists; the fragment's own resume plays then.
        if (playerView == null) {
            return;
        }
        // A null or empty URL never reaches ExoPlayer; it goes straight to the overlay and the 5 s
        // retry.
        if (url != null && !url.equals("")) {
            // One bandwidth meter feeds both the adaptive track selector and the data source, so
            // the bitrate choice uses the throughput this source measures.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            player = ExoPlayerFactory.newSimpleInstance(getActivity(), new DefaultTrackSelector(
                    new AdaptiveTrackSelection.Factory(bandwidthMeter)));
            playerView.setPlayer(player);
            // Setting play-when-ready before prepare makes playback start as soon as enough data
            // is buffered.
            player.setPlayWhenReady(true);
            // The trailing nulls give the media source no event handler or listener, so failures
            // are seen only through the player listener added below.
            player.prepare(new ExtractorMediaSource(Uri.parse(url),
                    new DefaultDataSourceFactory(getActivity(), Util.getUserAgent(getActivity(), "orcaLive"), bandwidthMeter), new DefaultExtractorsFactory(), null, null));
            player.addListener(this);
        } else {
            showErrorOverlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here and recreating in onResume means no player is held while the fragment is
        // paused.
        releasePlayer();
        // Removes a pending restart so LiveTvActivity is not asked to restart a player that is off
        // screen.
        handler.removeCallbacks(restartTask);
    }

    @Override
    public void setUrl(String url) {
        // Only stored; it takes effect at the next onResume.
        this.url = url;
    }

    @Override
    public boolean isPlaying() {
        // Returns the play-when-ready flag, not whether frames are showing, so it stays true while
        // the stream buffers.
        return player != null && player.getPlayWhenReady();
    }

    public void showErrorOverlay() {
        hider.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        // Removing first keeps at most one restart pending. With errors at 0 s and 3 s, a single
        // restart runs at 8 s.
        handler.removeCallbacks(restartTask);
        handler.postDelayed(restartTask, 5000);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field makes a second release a no-op.
            player = null;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // Only STATE_READY clears the overlay; buffering and ended states leave it as it is.
        if (state == ExoPlayer.STATE_READY) {
            hider.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        showErrorOverlay();
    }

    /**
     * The remaining listener callbacks are not used.
     */
    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters parameters) {
    }
}
