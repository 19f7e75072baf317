// Stand-in for ExoPlayer 2.4's DefaultDataSourceFactory (shrunk to `upstream.j`).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class j implements d.a_2 {
    public j(Context context, String userAgent, n listener) {
    }
}
