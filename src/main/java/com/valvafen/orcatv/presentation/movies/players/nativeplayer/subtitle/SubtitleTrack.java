package com.valvafen.orcatv.presentation.movies.players.nativeplayer.subtitle;

import java.util.Map;
import java.util.TreeMap;

/**
 * A parsed subtitle file: its cues keyed by start time in milliseconds, so they iterate in time
 * order.
 */
public class SubtitleTrack {
    public final Map<Integer, SubtitleCue> cues = new TreeMap<>();
}
