// Stand-in for libVLC's LibVLC (not served): the engine instance; it holds nothing.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {

    public LibVLC(Context context) {
    }

    public void release() {
    }
}
