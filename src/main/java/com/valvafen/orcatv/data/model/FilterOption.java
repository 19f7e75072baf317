package com.valvafen.orcatv.data.model;

/**
 * A choice of a filter: the label shown and the value sent ("" for no filter).
 */
public class FilterOption {

    private final String label;
    private final String value;

    public FilterOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
