package com.valvafen.orcatv.presentation.movies.players.nativeplayer.subtitle;

/**
 * One subtitle: shown from start to end, its lines joined by <br> (the players render HTML).
 */
public class SubtitleCue {
    public Time start;
    public Time end;
    public String content;

    public static class Time {
        public final int millis;

        public Time(int millis) {
            this.millis = millis;
        }
    }
}
