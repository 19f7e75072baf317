// Stand-in for ExoPlayer 2.4's DefaultExtractorsFactory (shrunk to `extractor.c_2`).
package com.google.android.exoplayer2.extractor;

public class c_2 {
}
