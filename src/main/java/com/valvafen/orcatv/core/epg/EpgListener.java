package com.valvafen.orcatv.core.epg;

/**
 * Answers of an EpgTask, given on its worker thread.
 */
public interface EpgListener {

    void onResult(EpgData data);

    void onError(String error);
}
