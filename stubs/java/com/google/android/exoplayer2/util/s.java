// Stand-in for ExoPlayer 2.4's Util (shrunk to `util.s`): getUserAgent.
package com.google.android.exoplayer2.util;

import android.content.Context;

public final class s {
    public static String a(Context context, String applicationName) {
        return applicationName + " ExoPlayerLib/2.4";
    }
}
