package com.valvafen.orcatv.core.events;

import java.util.Map;

/**
 * A push message's data.
 */
public class NotificationEvent {

    private final Map<String, String> data;

    public NotificationEvent(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
