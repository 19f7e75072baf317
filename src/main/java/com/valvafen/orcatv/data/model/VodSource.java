package com.valvafen.orcatv.data.model;

import java.util.List;

/**
 * A video-on-demand source: its id is the catalog route; its filter groups become the tab's spinners.
 */
public class VodSource {

    private final String id;
    private final String title;
    private final List<FilterGroup> filters;

    public VodSource(String id, String title, List<FilterGroup> filters) {
        this.id = id;
        this.title = title;
        this.filters = filters;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<FilterGroup> getFilters() {
        return filters;
    }
}
