package com.valvafen.orcatv.data.model;

import java.util.List;

/**
 * One filter of a source: the query parameter (key), its title and the options to choose from.
 */
public class FilterGroup {

    private final String key;
    private final String title;
    private final List<FilterOption> options;

    public FilterGroup(String key, String title, List<FilterOption> options) {
        this.key = key;
        this.title = title;
        this.options = options;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public List<FilterOption> getOptions() {
        return options;
    }
}
