// Stand-in for ExoPlayer 2.4's DefaultExtractorsFactory (not served).
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
}
