/*
 * Mutable bean for one catalog entry, filled through setters, so each field keeps its Java default
 * (null, 0, false or 0.0) until set. The box fields give the place and size of a rectangle drawn
 * over a movie's stream. hideWatermark is an int, not a boolean, and its values are left to the
 * code that reads it.
 */
package com.valvafen.orcatv.data.model;

import java.io.Serializable;

/**
 * A movie or series in a catalog page; movies may carry the box that hides the stream's watermark.
 */
public class MovieItem implements Serializable {

    private String id;
    private String name;
    private String image;
    /**
     * Stays 0 until set, so a missing year reads as 0 rather than null.
     */
    private int year;
    /**
     * True for a movie, false for a series; isMovie and setMovie follow the bean naming for a
     * boolean.
     */
    private boolean movie;
    private String description;
    /**
     * A double here, while MovieDetails keeps its rating as text.
     */
    private double rating;
    private int hideWatermark;
    /**
     * The location is free text; height, width and margin are plain ints with no unit or range
     * check here.
     */
    private String boxLocation;
    private int boxHeight;
    private int boxWidth;
    private int boxMargin;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public boolean isMovie() {
        return movie;
    }

    public void setMovie(boolean movie) {
        this.movie = movie;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public int getHideWatermark() {
        return hideWatermark;
    }

    public void setHideWatermark(int hideWatermark) {
        this.hideWatermark = hideWatermark;
    }

    public String getBoxLocation() {
        return boxLocation;
    }

    public void setBoxLocation(String boxLocation) {
        this.boxLocation = boxLocation;
    }

    public int getBoxHeight() {
        return boxHeight;
    }

    public void setBoxHeight(int boxHeight) {
        this.boxHeight = boxHeight;
    }

    public int getBoxWidth() {
        return boxWidth;
    }

    public void setBoxWidth(int boxWidth) {
        this.boxWidth = boxWidth;
    }

    public int getBoxMargin() {
        return boxMargin;
    }

    public void setBoxMargin(int boxMargin) {
        this.boxMargin = boxMargin;
    }
}
