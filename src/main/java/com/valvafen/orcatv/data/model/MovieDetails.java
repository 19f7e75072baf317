/*
 * Immutable value for one movie's details screen: every field is set once by the constructor and
 * only read after that. Duration and rating stay text, so no parsing or range check happens here.
 */
package com.valvafen.orcatv.data.model;

import java.io.Serializable;
import java.util.List;

/**
 * What the details screen shows and plays for one movie.
 */
public class MovieDetails implements Serializable {

    private final String title;
    private final String year;
    private final String duration;
    private final List<String> categories;
    private final String rating;
    private final String description;
    private final String coverUrl;
    private final String link;
    private final String trailerCode;
    /**
     * Subtitle is Serializable, but serializing this object also needs the list implementations
     * passed in to be serializable.
     */
    private final List<Subtitle> subtitles;

    /**
     * Stores each argument as given, with no null or format check. Both lists are kept by
     * reference, not copied, so a caller that later changes them changes this object too.
     */
    public MovieDetails(String title, String year, String duration, List<String> categories, String rating,
                        String description, String coverUrl, String link, String trailerCode,
                        List<Subtitle> subtitles) {
        this.title = title;
        this.year = year;
        this.duration = duration;
        this.categories = categories;
        this.rating = rating;
        this.description = description;
        this.coverUrl = coverUrl;
        this.link = link;
        this.trailerCode = trailerCode;
        this.subtitles = subtitles;
    }

    public String getTitle() {
        return title;
    }

    public String getYear() {
        return year;
    }

    /**
     * In minutes.
     */
    public String getDuration() {
        return duration;
    }

    public List<String> getCategories() {
        return categories;
    }

    /**
     * Out of 10.
     */
    public String getRating() {
        return rating;
    }

    public String getDescription() {
        return description;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getLink() {
        return link;
    }

    /**
     * The trailer's YouTube video code.
     */
    public String getTrailerCode() {
        return trailerCode;
    }

    public List<Subtitle> getSubtitles() {
        return subtitles;
    }
}
