/*
 * Mutable wrapper around a season list; seasons stays null until setSeasons is called.
 */
package com.valvafen.orcatv.data.model;

import java.io.Serializable;
import java.util.List;

public class SeasonList implements Serializable {

    private List<Season> seasons;

    public List<Season> getSeasons() {
        return seasons;
    }

    public void setSeasons(List<Season> seasons) {
        this.seasons = seasons;
    }
}
