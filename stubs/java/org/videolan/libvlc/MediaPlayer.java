// Stand-in for libVLC's MediaPlayer (not served). It decodes and draws nothing: play() makes it
// playing and reports Event.Playing on the main thread; stop() ends playing.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

public class MediaPlayer {

    public static class Event {
        public static final int Playing = 0x104;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final IVLCVout vout = new IVLCVout() {
        @Override
        public void setVideoView(SurfaceView videoView) {
        }

        @Override
        public void attachViews() {
        }

        @Override
        public void detachViews() {
        }
    };
    private EventListener listener;
    private boolean playing;

    public MediaPlayer(LibVLC libVlc) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /**
     * Ignores the media, so any media plays.
     */
    public void setMedia(Media media) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void play() {
        playing = true;
        // Playing arrives only once the main looper runs, and not if stop or release came first;
        // this stub never reports EncounteredError.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && playing) {
                    listener.onEvent(new Event(Event.Playing));
                }
            }
        });
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
        listener = null;
    }
}
