package com.valvafen.orcatv.data;

import java.util.HashMap;
import java.util.Map;

import io.paperdb.Paper;

/**
 * App-wide state.
 */
public enum AppConfig {
    INSTANCE;

    private static final String FAVORITES = "favorites";

    private boolean restartRequired;
    private ChannelRepository repository;
    private Map<String, String> favorites;

    /**
     * True while a downloaded update waits to be installed.
     */
    public boolean isRestartRequired() {
        return restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    /**
     * The live channel list, once ChannelRepository.load() has fetched it.
     */
    public ChannelRepository getRepository() {
        return repository;
    }

    void setRepository(ChannelRepository repository) {
        this.repository = repository;
    }

    /**
     * The favourite channels' keys "categoryId-channelId" (as key and value), as the channel list
     * last read them; saveFavorites() keeps changes.
     */
    public Map<String, String> getFavorites() {
        return favorites;
    }

    public void saveFavorites() {
        Paper.book().write(FAVORITES, favorites);
    }

    Map<String, String> readFavorites() {
        favorites = Paper.book().read(FAVORITES, new HashMap<String, String>());
        return favorites;
    }
}
