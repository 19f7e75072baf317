/*
 * Reads line by line, keeping at most one cue open. A blank line closes it, a time line starts a
 * new one when none is open, and any other line is appended to the open cue. Index lines and stray
 * text are dropped, because no cue is open when they arrive.
 */
package com.valvafen.orcatv.presentation.movies.players.nativeplayer.subtitle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SRT: blocks of an index line, a "00:00:01,000 --> 00:00:04,000" line and text lines,
 * separated by blank lines. A block without a valid time line is skipped.
 */
public class SubtitleParser {
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{3})");

    public SubtitleTrack parseFile(String fileName, InputStream in) throws IOException {
        SubtitleTrack track = new SubtitleTrack();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        SubtitleCue cue = null;
        String line;
        while ((line = reader.readLine()) != null) {
            // Removes any U+FEFF mark and surrounding whitespace, so a line holding only those
            // counts as blank.
            line = line.replace("\uFEFF", "").trim();
            Matcher m = TIMES.matcher(line);
            if (line.isEmpty()) {
                cue = null;
            } else if (cue == null && m.find()) {
                cue = new SubtitleCue();
                cue.start = new SubtitleCue.Time(millis(m, 1));
                cue.end = new SubtitleCue.Time(millis(m, 5));
                cue.content = "";
                // Keyed by start time, so a later cue with the same start replaces the earlier
                // one.
                track.cues.put(cue.start.millis, cue);
            } else if (cue != null) {
                cue.content += (cue.content.isEmpty() ? "" : "<br>") + line;
            }
        }
        return track;
    }

    private static int millis(Matcher m, int group) {
        // Reads hours, minutes, seconds and milliseconds from four groups starting at the index:
        // 01:02:03,456 gives ((1*60+2)*60+3)*1000+456 = 3723456.
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }
}
