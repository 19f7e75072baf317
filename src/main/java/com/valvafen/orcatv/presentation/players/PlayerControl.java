package com.valvafen.orcatv.presentation.players;

/**
 * A live player fragment as the live TV screen drives it.
 */
public interface PlayerControl {

    void setUrl(String url);

    boolean isPlaying();

    void onResume();

    void onPause();
}
