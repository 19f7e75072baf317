// Stand-in for ExoPlayer 2.4's ExtractorMediaSource (shrunk to `source.d`).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

public class d {
    public d(Uri uri, com.google.android.exoplayer2.upstream.d.a_2 dataSourceFactory,
             com.google.android.exoplayer2.extractor.c_2 extractors, Handler handler, Object listener) {
    }
}
