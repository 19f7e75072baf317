package com.valvafen.orcatv.presentation.players.ijkplayer;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * The ijk engine's calls, played by the platform MediaPlayer: a source is prepared and started,
 * and the listener hears event 0 (prepared, with the video width and height) or 5 (error, with
 * what and extra).
 */
public class IjkPlayerWrapper {

    public interface Listener {
        int handleEvent(int event, Object... args);
    }

    private final MediaPlayer player = new MediaPlayer();

    public IjkPlayerWrapper(final Listener listener) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                listener.handleEvent(0, mp.getVideoWidth(), mp.getVideoHeight());
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                listener.handleEvent(5, what, extra);
                return true;
            }
        });
    }

    public void setDataSource(String url) throws IOException {
        player.setDataSource(url);
        player.prepareAsync();
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Reset is allowed in every state, so stopping while still preparing raises no error.
     */
    public void stop() {
        player.reset();
    }

    public void release() {
        player.release();
    }
}
