package com.valvafen.orcatv.core.history;

import com.valvafen.orcatv.data.model.tv.Channel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The channels played lately, most recent first, each channel (by id) once. Kept while the app
 * runs; safe to use from any thread.
 */
public class HistoryStore {

    private static final List<Channel> channels = new ArrayList<>();

    private HistoryStore() {
    }

    public static synchronized void add(Channel channel) {
        for (Iterator<Channel> it = channels.iterator(); it.hasNext(); ) {
            if (it.next().getId() == channel.getId()) {
                it.remove();
            }
        }
        channels.add(0, channel);
    }

    public static synchronized List<Channel> getAll() {
        return new ArrayList<>(channels);
    }
}
