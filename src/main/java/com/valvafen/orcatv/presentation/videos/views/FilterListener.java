/*
 * Receives a filter change as the filter's key and its newly chosen value.
 */
package com.valvafen.orcatv.presentation.videos.views;

public interface FilterListener {

    void onFilterChanged(String key, String value);
}
