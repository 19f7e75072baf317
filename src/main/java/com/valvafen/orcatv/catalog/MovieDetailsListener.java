package com.valvafen.orcatv.catalog;

import com.valvafen.orcatv.data.model.MovieDetails;

public interface MovieDetailsListener {

    void onDetailsLoaded(MovieDetails details);

    void onError(String message);
}
