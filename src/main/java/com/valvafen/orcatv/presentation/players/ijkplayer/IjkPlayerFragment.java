package com.valvafen.orcatv.presentation.players.ijkplayer;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.presentation.livetv.LiveTvActivity;
import com.valvafen.orcatv.presentation.players.PlayerControl;

/**
 * Plays the url through IjkPlayerWrapper and draws onto textureView.
 */
public class IjkPlayerFragment extends Fragment implements TextureView.SurfaceTextureListener, PlayerControl {
    private String url;
    private TextView errorView;
    private View hider;
    private TextureView textureView;
    private IjkPlayerWrapper player;
    private Surface surface;

    /**
     * 4:3 until the prepared event reports the real video size.
     */
    private int aspectWidth = 4;
    private int aspectHeight = 3;

    //region Player callbacks
    private IjkPlayerWrapper.Listener playerListener = new IjkPlayerWrapper.Listener() {
        @Override
        public int handleEvent(int event, Object... args) {
            // Event 0 is "prepared" and event 5 is "error"; other events are ignored and the
            // result is always 0.
            switch (event) {
                // player prepared, args carry the video size
                case 0:
                    hideOverlay();
                    // args[0] and args[1] must be boxed Integers; any other type throws
                    // ClassCastException.
                    aspectWidth = (int) args[0];
                    aspectHeight = (int) args[1];
                    applyAspectRatio();
                    break;
                // player error
                case 5:
                    showErrorOverlay();
                    break;
            }
            return 0;
        }
    };


    private Handler handler = new Handler();

    /**
     * Uses getActivity(), so it must run while attached to a LiveTvActivity; it is removed in
     * onPause.
     */
    private Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            ((LiveTvActivity) getActivity()).restartPlayer();
        }
    };
    //endregion

    //region Fragment lifecycle methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ijk_player, container, false);
        errorView = v.findViewById(R.id.error);
        hider = v.findViewById(R.id.hider);
        textureView = v.findViewById(R.id.ijk_surface);
        textureView.setSurfaceTextureListener(this);
        startPlayer(url);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the view exists, any player (none after onPause) is replaced with a fresh one for
        // the same url.
        if (textureView != null) {
            releasePlayer();
            startPlayer(url);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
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

    //region TextureView callbacks
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The player gets the surface here if it already exists, else when startPlayer makes it.
        this.surface = new Surface(surface);
        if (player != null) {
            player.setSurface(this.surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The Surface made from it is released, and returning true lets TextureView release the
        // SurfaceTexture.
        this.surface.release();
        this.surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
    //endregion

    //region Custom methods
    private void startPlayer(String url) {
        if (url != null && !url.equals("")) {
            player = new IjkPlayerWrapper(playerListener);
            player.setSurface(surface);
            // A failure from setDataSource shows the error overlay, as a player error does.
            try {
                player.setDataSource(url);
            } catch (Exception ex) {
                ex.printStackTrace();
                showErrorOverlay();
            }
        } else {
            showErrorOverlay();
        }
    }

    private void applyAspectRatio() {
        // The view is the largest box of the video's ratio inside the display area from getSize,
        // centred: for example 1440x1080 for a 4:3 video on a 1080p screen. A size of 0 fills it.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        if (aspectWidth > 0 && aspectHeight > 0) {
            width = Math.min(width, height * aspectWidth / aspectHeight);
            height = Math.min(height, width * aspectHeight / aspectWidth);
        }

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(width, height);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        textureView.setLayoutParams(layout);
    }

    private void releasePlayer() {
        if (player != null) {
            // Stops before releasing; player is nulled so later release calls do nothing.
            player.stop();
            player.release();
            player = null;
            textureView.invalidate();
        }
    }

    public void showErrorOverlay() {
        errorView.setVisibility(View.VISIBLE);
        hider.setVisibility(View.VISIBLE);
        // Removing first keeps one pending restart, 5 s after the latest error.
        handler.removeCallbacks(restartTask);
        handler.postDelayed(restartTask, 5000);
    }

    public void hideOverlay() {
        errorView.setVisibility(View.GONE);
        hider.setVisibility(View.GONE);
    }
    //endregion

    //region PlayerControl methods
    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }
    //endregion

}
