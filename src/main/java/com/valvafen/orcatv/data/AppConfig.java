package com.valvafen.orcatv.data;

/**
 * App-wide state.
 */
public enum AppConfig {
    INSTANCE;

    private boolean restartRequired;

    /**
     * True while a downloaded update waits to be installed.
     */
    public boolean isRestartRequired() {
        return restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }
}
