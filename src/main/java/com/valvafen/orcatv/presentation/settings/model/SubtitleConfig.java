/*
 * Immutable value holding the subtitle colour as an int, the text size as a float and the position
 * string. A change is made by writing a new instance, never by editing one.
 */
package com.valvafen.orcatv.presentation.settings.model;

import java.io.Serializable;

/**
 * Subtitle look chosen in settings, kept in Paper under "subtitles_config".
 */
public class SubtitleConfig implements Serializable {

    private final int textColor;
    /**
     * The settings screen offers 16 to 32 in steps of 4.
     */
    private final float textSize;
    private final String position;

    public SubtitleConfig(int textColor, float textSize, String position) {
        this.textColor = textColor;
        this.textSize = textSize;
        this.position = position;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * "Top" or "Bottom".
     */
    public String getPosition() {
        return position;
    }
}
