/*
 * Plays the live URL with a LibVLC instance and MediaPlayer that are built on each resume and torn
 * down on each pause, drawing into the layout's SurfaceView. setUrl only stores the address, so it
 * must be called before onResume for the stream to play. Player events come back through
 * eventListener. Playing hides the overlay, and EncounteredError shows it and posts restartTask on
 * the shared Handler, which onPause removes again.
 */
package com.valvafen.orcatv.presentation.players;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.presentation.livetv.LiveTvActivity;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Live player of type 1 (and of unknown types): libVLC drawing on a SurfaceView. An error shows
 * the overlay and asks LiveTvActivity to restart the player 5 s later.
 */
public class PlayerVlc extends Fragment implements PlayerControl {
    private String url;
    private SurfaceView surfaceView;
    private View hider;
    private View errorText;
    /**
     * Created alongside player in onResume and released with it in releasePlayer.
     */
    private LibVLC libVlc;
    private MediaPlayer player;
    private Handler handler = new Handler();

    private Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            ((LiveTvActivity) getActivity()).restartPlayer();
        }
    };

    /**
     * Only Playing and EncounteredError change the screen; every other event type is ignored.
     */
    private MediaPlayer.EventListener eventListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            if (event.type == MediaPlayer.Event.Playing) {
                hider.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
            } else if (event.type == MediaPlayer.Event.EncounteredError) {
                showErrorOverlay();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_surface_player, container, false);
        surfaceView = v.findViewById(R.id.surface);
        hider = v.findViewById(R.id.hider);
        errorText = v.findViewById(R.id.error);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tearing down first keeps a second resume from leaving an older player and LibVLC
        // instance running.
        releasePlayer();
        // LiveTvActivity also calls this before the view exists; the fragment's own resume plays then.
        if (surfaceView == null) {
            return;
        }
        // A null or empty URL never builds a player; the overlay and its 5 s restart take over.
        if (url == null || url.equals("")) {
            showErrorOverlay();
            return;
        }
        libVlc = new LibVLC(getActivity());
        player = new MediaPlayer(libVlc);
        player.setEventListener(eventListener);
        // The surface is attached before play, so video output has a target from the first frame.
        player.getVLCVout().setVideoView(surfaceView);
        player.getVLCVout().attachViews();
        Media media = new Media(libVlc, Uri.parse(url));
        player.setMedia(media);
        // The player keeps the media it was given, so this local reference is released straight
        // away.
        media.release();
        player.play();
    }

    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
        handler.removeCallbacks(restartTask);
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private void showErrorOverlay() {
        hider.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        handler.removeCallbacks(restartTask);
        // Removing first keeps at most one restart pending, so repeated errors push the restart
        // later instead of stacking several.
        handler.postDelayed(restartTask, 5000);
    }

    private void releasePlayer() {
        if (player != null) {
            // Playback stops and the surface is detached first, and the player is freed before the
            // LibVLC instance it was built from.
            player.stop();
            player.getVLCVout().detachViews();
            player.release();
            libVlc.release();
            // libVlc is not nulled, but it is read here only while player is non-null, and
            // onResume replaces it.
            player = null;
        }
    }
}
