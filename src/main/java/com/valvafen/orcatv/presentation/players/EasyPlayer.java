/*
 * Each onResume discards any old MediaPlayer and builds a new one for the current url, and onPause
 * releases it and cancels a pending restart. A player therefore exists only while the fragment is
 * resumed. The surface callbacks attach and detach the display as the surface comes and goes,
 * because the player may be created before or after the surface. A missing url, a setup exception
 * and a playback error all end in the same overlay and scheduled restart.
 */
package com.valvafen.orcatv.presentation.players;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.presentation.livetv.LiveTvActivity;

/**
 * Live player of type 3: the platform MediaPlayer drawing on a SurfaceView. An error shows the
 * overlay and asks LiveTvActivity to restart the player 5 s later.
 */
public class EasyPlayer extends Fragment implements PlayerControl, SurfaceHolder.Callback {
    private String url;
    private SurfaceView surfaceView;
    private View hider;
    private View errorText;
    private MediaPlayer player;
    // Set while the surface exists.
    private SurfaceHolder surfaceHolder;
    private Handler handler = new Handler();

    /**
     * Runs 5 s after an error; the cast assumes the host activity is LiveTvActivity, and onPause
     * removes any pending run.
     */
    private Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            ((LiveTvActivity) getActivity()).restartPlayer();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_surface_player, container, false);
        surfaceView = v.findViewById(R.id.surface);
        // Registered before the surface exists, so surfaceCreated and surfaceDestroyed follow it
        // from the start.
        surfaceView.getHolder().addCallback(this);
        hider = v.findViewById(R.id.hider);
        errorText = v.findViewById(R.id.error);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Releasing first makes a repeated resume replace the old player rather than leave two.
        releasePlayer();
        // LiveTvActivity also calls this before the view exists; the fragment's own resume plays then.
        if (surfaceView == null) {
            return;
        }
        // A null or empty url creates no player and goes straight to the overlay, which also
        // schedules a restart.
        if (url == null || url.equals("")) {
            showErrorOverlay();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                // The hider covers the surface until preparation finishes; then both overlays go.
                hider.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showErrorOverlay();
                return true;
            }
        });
        try {
            player.setDataSource(url);
            // surfaceHolder may still be null here; surfaceCreated attaches the display once the
            // surface appears.
            player.setDisplay(surfaceHolder);
            player.prepareAsync();
        } catch (Exception ex) {
            showErrorOverlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
        handler.removeCallbacks(restartTask);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (player != null) {
            // Detaches the display so the player does not draw to a destroyed surface.
            player.setDisplay(null);
        }
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean isPlaying() {
        // False when no player exists, as between pause and the next resume.
        return player != null && player.isPlaying();
    }

    private void showErrorOverlay() {
        hider.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        // Removing before posting keeps a single pending restart, so repeated errors do not queue
        // several.
        handler.removeCallbacks(restartTask);
        handler.postDelayed(restartTask, 5000);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
