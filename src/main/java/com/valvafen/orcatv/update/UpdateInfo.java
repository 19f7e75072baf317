package com.valvafen.orcatv.update;

/**
 * The backend's answer to an update check: up to date, or the URL of the newer APK.
 */
public class UpdateInfo {

    private final boolean updated;
    private final String message;
    private final String url;

    public UpdateInfo(boolean updated, String message, String url) {
        this.updated = updated;
        this.message = message;
        this.url = url;
    }

    public boolean isUpdated() {
        return updated;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
