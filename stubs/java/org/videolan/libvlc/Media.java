// Stand-in for libVLC's Media (not served): the stream location.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    public Media(LibVLC libVlc, Uri uri) {
    }

    public void release() {
    }
}
