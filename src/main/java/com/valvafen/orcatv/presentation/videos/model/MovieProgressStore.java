/*
 * Keeps every movie's progress as one list under a single Paper key; save replaces a movie's
 * record by reading the list, removing the old record and writing the list back.
 */
package com.valvafen.orcatv.presentation.videos.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import io.paperdb.Paper;

/**
 * Where each movie was left, kept in Paper: one record per movie id.
 */
public class MovieProgressStore {
    private static final String KEY = "movie_progress";

    public static List<MovieProgress> getAll() {
        return Paper.book().read(KEY, new ArrayList<MovieProgress>());
    }

    /**
     * Takes the list as an argument so a caller can read it once with getAll and look up many ids.
     */
    public static MovieProgress find(String movieId, List<MovieProgress> list) {
        for (MovieProgress progress : list) {
            if (progress.getMovieId().equals(movieId)) {
                return progress;
            }
        }
        return null;
    }

    public static void save(MovieProgress progress) {
        List<MovieProgress> all = getAll();
        // With no record for this id, find returns null and removing null leaves the list
        // unchanged.
        all.remove(find(progress.getMovieId(), all));
        all.add(progress);
        Paper.book().write(KEY, all);
    }

    public static class MovieProgress implements Serializable {
        private final String movieId;
        private final long position;

        public MovieProgress(String movieId, long position) {
            this.movieId = movieId;
            this.position = position;
        }

        public String getMovieId() {
            return movieId;
        }

        /**
         * In milliseconds.
         */
        public long getPosition() {
            return position;
        }
    }
}
