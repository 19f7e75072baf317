// Stand-in for ExoPlayer 2.4's ExtractorMediaSource (not served).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public class ExtractorMediaSource {
    /**
     * Ignores every argument; nothing is ever loaded.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
             DefaultExtractorsFactory extractors, Handler handler, Object listener) {
    }
}
