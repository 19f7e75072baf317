/*
 * Stores all episode progress records as one list under a single Paper key. find reads that list
 * and matches by a key built from the series, season and episode ids. save reads the list, drops
 * records with the same key, appends the new one and writes the list back.
 */
package com.valvafen.orcatv.presentation.videos.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import io.paperdb.Paper;

/**
 * Where each series episode was left, kept in Paper: one record per series, season and episode.
 */
public class EpisodeHistory {
    private static final String KEY = "episode_history";

    /**
     * The progress saved for this episode, or null.
     */
    public static EpisodeProgress find(String seriesId, String seasonId, String episodeId) {
        // A throwaway record with position 0 is built only to produce the lookup key.
        String key = new EpisodeProgress(seriesId, seasonId, episodeId, 0).key();
        // With nothing stored, the default empty list makes find return null.
        for (EpisodeProgress progress : Paper.book().read(KEY, new ArrayList<EpisodeProgress>())) {
            if (progress.key().equals(key)) {
                return progress;
            }
        }
        return null;
    }

    public static void save(EpisodeProgress progress) {
        List<EpisodeProgress> all = Paper.book().read(KEY, new ArrayList<EpisodeProgress>());
        // Every record with the same key is removed, so each episode keeps one record and the
        // newest save sits at the end.
        for (Iterator<EpisodeProgress> it = all.iterator(); it.hasNext(); ) {
            if (it.next().key().equals(progress.key())) {
                it.remove();
            }
        }
        all.add(progress);
        Paper.book().write(KEY, all);
    }

    public static class EpisodeProgress implements Serializable {
        private final String seriesId;
        private final String seasonId;
        private final String episodeId;
        private final long position;

        public EpisodeProgress(String seriesId, String seasonId, String episodeId, long position) {
            this.seriesId = seriesId;
            this.seasonId = seasonId;
            this.episodeId = episodeId;
            this.position = position;
        }

        public String getSeriesId() {
            return seriesId;
        }

        public String getSeasonId() {
            return seasonId;
        }

        public String getEpisodeId() {
            return episodeId;
        }

        /**
         * In milliseconds.
         */
        public long getPosition() {
            return position;
        }

        private String key() {
            // Example: series "s1", season "Season 1" and episode "3" give "s1/Season 1/3".
            return seriesId + "/" + seasonId + "/" + episodeId;
        }
    }
}
