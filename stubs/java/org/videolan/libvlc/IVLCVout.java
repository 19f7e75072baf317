// Stand-in for libVLC's IVLCVout (not served): the video output a player draws on.
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    void setVideoView(SurfaceView videoView);

    void attachViews();

    void detachViews();
}
