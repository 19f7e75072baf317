package com.valvafen.orcatv.data.model;

import java.io.Serializable;

/**
 * A subtitle file offered for a movie: its language name and download URL.
 */
public class Subtitle implements Serializable {

    private final String name;
    private final String url;

    public Subtitle(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
