/*
 * Plays one stream URL in the layout's VideoView and covers it with an error overlay when playback
 * fails. The host calls setUrl before the view is created. onCreateView then starts playback,
 * onResume stops it and starts it again for the same URL, and onPause, onStop and onDestroy stop
 * it. A failure or a missing URL shows the overlay and, five seconds later, asks the hosting
 * activity to restart the player. Successful preparation hides the overlay again.
 */
package com.valvafen.orcatv.presentation.players.defaultplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.presentation.livetv.LiveTvActivity;
import com.valvafen.orcatv.presentation.players.PlayerControl;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstraction of default video player
 */

public class BasePlayer extends Fragment implements PlayerControl {
    /**
     * Set in onAttach and cleared in onDetach; restartTask casts it to LiveTvActivity, so the host
     * must be that activity.
     */
    private Context context;
    private VideoView videoView;
    private String url;
    private View hider;
    private TextView errorText;

    //region Listeners
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            hideOverlay();
        }
    };

    /**
     * Created on the thread that constructs the fragment and bound to that thread's looper; its
     * only use is the delayed restart.
     */
    private Handler handler = new Handler();

    /**
     * Posted by showErrorOverlay; onPause removes it if it is still pending.
     */
    private Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            ((LiveTvActivity) context).restartPlayer();
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            showErrorOverlay();
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and does not go on to call a completion listener.
            return true;
        }
    };
    //endregion

    //region Fragment lifecycle methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_base_player, container, false);
        videoView = v.findViewById(R.id.native_player);
        errorText = v.findViewById(R.id.native_error);
        hider = v.findViewById(R.id.native_hider);
        startPlayback(url, context);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is stopped before the URI is set again, so each resume begins a fresh session
        // for the same URL.
        if (url != null && context != null) {
            if (videoView != null) {
                releasePlayer();
                startPlayback(url, context);
            } else {
                startPlayback(url, context);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
        // Drops a pending restart so the activity is not asked to restart the player while this
        // fragment is paused.
        handler.removeCallbacks(restartTask);
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }
    //endregion

    //region PlayerControl methods
    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean isPlaying() {
        // Returns false until onCreateView has found the view.
        return videoView != null && videoView.isPlaying();
    }
    //endregion

    //region Player callbacks
    public void showErrorOverlay() {
        hider.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        // Removing first keeps at most one restart pending, so errors in quick succession move the
        // single restart to 5000 ms after the latest one.
        handler.removeCallbacks(restartTask);
        handler.postDelayed(restartTask, 5000);
    }

    public void hideOverlay() {
        hider.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
    }
    //endregion

    private void startPlayback(String url, Context context) {
        // A null or empty URL never reaches the VideoView; it goes straight to the error overlay
        // and its timed restart.
        if (url != null && !url.equals("")) {
            if (videoView == null) {
                // The VideoView made here is not added to any view hierarchy by this code.
                videoView = new VideoView(context);
            }

            // The overload that takes request headers is used only from Lollipop on, so the custom
            // User-Agent is sent only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", "orca ipTv NativePlayer");

                videoView.setVideoURI(Uri.parse(url), headers);
            } else {
                videoView.setVideoURI(Uri.parse(url));
            }
            videoView.setOnErrorListener(errorListener);
            videoView.setOnPreparedListener(preparedListener);
            videoView.start();


        } else {
            showErrorOverlay();
        }
    }

    /**
     * Called from onPause, onStop and onDestroy; stops playback and keeps the layout's view.
     */
    private void releasePlayer() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}
