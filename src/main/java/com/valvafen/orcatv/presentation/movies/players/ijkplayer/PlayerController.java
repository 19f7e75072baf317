/*
 * Wraps one MediaPlayer and also acts as the MediaController's control interface, so the
 * controller's buttons and seek bar call straight into the player. play sets up the listeners,
 * attaches the texture's surface if it already exists, and prepares asynchronously; playback only
 * starts in onPrepared. If the texture is not ready yet, the owner must pass its surface through
 * setSurface once it appears. The player is created with this object, and after release it must
 * not be used.
 */
package com.valvafen.orcatv.presentation.movies.players.ijkplayer;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;
import android.widget.TextView;

import java.io.IOException;

/**
 * Plays one url with the platform MediaPlayer onto a TextureView, with a MediaController for
 * play/pause and seeking. Reports to its listener: 0 prepared (video width, height), 5 error,
 * 6 buffering done.
 */
public class PlayerController implements MediaController.MediaPlayerControl {

    public interface PlayerListener {
        /**
         * Events are numbered codes with a varargs payload; every call here ignores the returned
         * value.
         */
        int onEvent(int what, Object... args);
    }

    private final PlayerListener listener;
    private final TextureView textureView;
    private final MediaController controller;
    private final MediaPlayer player = new MediaPlayer();

    /**
     * subtitleView: no subtitle link reaches this player, so it stays empty.
     */
    public PlayerController(PlayerListener listener, TextureView textureView, IjkMoviePlayer activity,
                            TextView subtitleView) {
        this.listener = listener;
        this.textureView = textureView;
        // Anchored to the texture view, so the controller places itself over the video.
        controller = new MediaController(activity);
        controller.setMediaPlayer(this);
        controller.setAnchorView(textureView);
    }

    public void play(String url) throws IOException {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                // Sends the video width and height in pixels under code 0, after playback has
                // started, so the listener can size the view.
                listener.onEvent(0, mp.getVideoWidth(), mp.getVideoHeight());
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                listener.onEvent(5);
                // Returning true marks the error as handled, so MediaPlayer does not also call a
                // completion listener.
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    listener.onEvent(6);
                }
                // Only the end of buffering is forwarded, as code 6; returning false leaves every
                // info code unhandled.
                return false;
            }
        });
        // A player rebuilt after a pause finds the texture ready: no new availability callback comes.
        if (textureView.isAvailable()) {
            setSurface(new Surface(textureView.getSurfaceTexture()));
        }
        // setDataSource is only valid on an idle player, so play works once per controller; its
        // IOException goes to the caller.
        player.setDataSource(url);
        player.prepareAsync();
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void showController() {
        controller.show();
    }

    public boolean isControllerShowing() {
        return controller.isShowing();
    }

    public void seekTo(long ms) {
        // Narrows the long to int, so positions past Integer.MAX_VALUE ms, about 24.8 days, do not
        // fit.
        player.seekTo((int) ms);
    }

    public void stop() {
        player.stop();
    }

    public void release() {
        controller.hide();
        player.release();
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void seekTo(int ms) {
        player.seekTo(ms);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Reporting 0 makes the controller's seek bar show no buffered part.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }
}
