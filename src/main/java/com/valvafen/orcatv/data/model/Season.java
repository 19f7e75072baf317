/*
 * Immutable season name with its episode list, kept by reference rather than copied; serializing
 * it also serializes each Episode in the list.
 */
package com.valvafen.orcatv.data.model;

import java.io.Serializable;
import java.util.List;

public class Season implements Serializable {

    private final String name;
    private final List<Episode> episodes;

    public Season(String name, List<Episode> episodes) {
        this.name = name;
        this.episodes = episodes;
    }

    public String getName() {
        return name;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }
}
