package com.valvafen.orcatv.util.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Covers the stream's own watermark with a black box.
 */
public class WatermarkOverlay {

    /**
     * Puts a width x height box at x, y (pixels from the frame's top left) into the frame, in place
     * of any box put there before. The caller decides when the frame is visible.
     */
    public static void apply(Context context, FrameLayout frame, int x, int y, int width, int height) {
        View box = new View(context);
        box.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        frame.removeAllViews();
        frame.addView(box, params);
    }
}
