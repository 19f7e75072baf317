// Stand-in for ExoPlayer 2.4's SimpleExoPlayer (not served). It renders and fetches nothing: it
// holds play/pause, the position (moved only by seeks) and listeners, reports STATE_READY on the
// main thread after prepare, and gives every media a duration of two hours.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer {
    private final List<ExoPlayer.EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private long position;

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void prepare(ExtractorMediaSource source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ExoPlayer.EventListener listener : new ArrayList<>(listeners)) {
                    listener.onPlayerStateChanged(playWhenReady, ExoPlayer.STATE_READY);
                }
            }
        });
    }

    public void addListener(ExoPlayer.EventListener listener) {
        listeners.add(listener);
    }

    public void seekTo(long positionMs) {
        position = positionMs;
    }

    public long getDuration() {
        return 2 * 60 * 60 * 1000;
    }

    public long getCurrentPosition() {
        return position;
    }

    public void release() {
        listeners.clear();
    }
}
