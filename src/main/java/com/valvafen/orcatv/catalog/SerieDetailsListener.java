package com.valvafen.orcatv.catalog;

import com.valvafen.orcatv.data.model.SeasonList;

public interface SerieDetailsListener {

    void onSeasonsLoaded(SeasonList seasons);

    void onError(String message);
}
