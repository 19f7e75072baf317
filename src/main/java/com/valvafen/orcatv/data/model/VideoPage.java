/*
 * Immutable page number plus its items, both stored as given; unlike MovieItem, it is not
 * Serializable.
 */
package com.valvafen.orcatv.data.model;

import java.util.List;

/**
 * One page of a catalog route.
 */
public class VideoPage {

    private final int page;
    private final List<MovieItem> items;

    public VideoPage(int page, List<MovieItem> items) {
        this.page = page;
        this.items = items;
    }

    public int getPage() {
        return page;
    }

    public List<MovieItem> getItems() {
        return items;
    }
}
