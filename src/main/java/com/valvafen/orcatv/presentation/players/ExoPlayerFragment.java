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
import com.google.android.exoplayer2.b.g;
import com.google.android.exoplayer2.e;
import com.google.android.exoplayer2.extractor.c_2;
import com.google.android.exoplayer2.f;
import com.google.android.exoplayer2.k;
import com.google.android.exoplayer2.p;
import com.google.android.exoplayer2.q;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.h;
import com.google.android.exoplayer2.upstream.j;
import com.google.android.exoplayer2.util.s;
import com.valvafen.orcatv.presentation.livetv.LiveTvActivity;

/**
 * Live player of type 0: plays the channel url through ExoPlayer; on an error it shows the overlay
 * and asks LiveTvActivity to restart the player 5 s later.
 */
public class ExoPlayerFragment extends Fragment implements PlayerControl, e.a_2 {
    private SimpleExoPlayerView playerView;
    private p player;
    private String url;
    private View hider;
    private TextView errorText;
    private Handler handler = new Handler();

    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            ((LiveTvActivity) getActivity()).restartPlayer();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exo_player, container, false);
        playerView = (SimpleExoPlayerView) v.findViewById(R.id.exo_live_view);
        errorText = (TextView) v.findViewById(R.id.exo_live_error);
        hider = v.findViewById(R.id.exo_live_hider);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        releasePlayer();
        // LiveTvActivity also calls this before the view exists; the fragment's own resume plays then.
        if (playerView == null) {
            return;
        }
        if (url != null && !url.equals("")) {
            h bandwidthMeter = new h();
            player = f.a(getActivity(), new com.google.android.exoplayer2.b.c(
                    new com.google.android.exoplayer2.b.a_2.a_3(bandwidthMeter)));
            playerView.setPlayer(player);
            player.a(true);
            player.a(new com.google.android.exoplayer2.source.d(Uri.parse(url),
                    new j(getActivity(), s.a(getActivity(), "orcaLive"), bandwidthMeter), new c_2(), null, null));
            player.a(this);
        } else {
            showErrorOverlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
        handler.removeCallbacks(hideTask);
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.b();
    }

    public void showErrorOverlay() {
        hider.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, 5000);
    }

    private void releasePlayer() {
        if (player != null) {
            player.d();
            player = null;
        }
    }

    @Override
    public void a(boolean playWhenReady, int state) {
        if (state == 3) {
            hider.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void a(ExoPlaybackException error) {
        showErrorOverlay();
    }

    @Override
    public void d_() {
    }

    @Override
    public void a(q timeline, Object manifest) {
    }

    @Override
    public void a(com.google.android.exoplayer2.source.n groups, g selections) {
    }

    @Override
    public void a(boolean isLoading) {
    }

    @Override
    public void a(k parameters) {
    }
}
