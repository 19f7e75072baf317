// Stand-in for ExoPlayer 2.4's ExoPlayerFactory (shrunk to `f`): newSimpleInstance.
package com.google.android.exoplayer2;

import android.content.Context;

public final class f {
    public static p a(Context context, com.google.android.exoplayer2.b.c trackSelector) {
        return new p();
    }
}
