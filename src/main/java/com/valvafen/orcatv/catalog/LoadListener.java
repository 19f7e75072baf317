package com.valvafen.orcatv.catalog;

import com.valvafen.orcatv.data.model.VideoPage;

public interface LoadListener {

    void onPageLoaded(VideoPage page);

    void onError(String message);
}
