package com.valvafen.orcatv.data.model;

import java.io.Serializable;

public class Episode implements Serializable {

    private final String episode;
    private final String name;
    private final String description;
    private final String url;

    public Episode(String episode, String name, String description, String url) {
        this.episode = episode;
        this.name = name;
        this.description = description;
        this.url = url;
    }

    public String getEpisode() {
        return episode;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
