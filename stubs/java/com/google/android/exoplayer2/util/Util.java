// Stand-in for ExoPlayer 2.4's Util (not served): getUserAgent.
package com.google.android.exoplayer2.util;

import android.content.Context;

public final class Util {
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " ExoPlayerLib/2.4";
    }
}
