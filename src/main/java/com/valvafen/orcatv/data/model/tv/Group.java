/*
 * Named, ordered channel list: addChannel appends, so the order of getChannels is the order in
 * which channels were added.
 */
package com.valvafen.orcatv.data.model.tv;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of channels.
 */
public class Group {

    private final int id;
    private final String name;
    private final List<Channel> channels = new ArrayList<>();

    protected Group(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the backing list itself, not a copy, so a caller that changes it changes the group.
     */
    public List<Channel> getChannels() {
        return channels;
    }

    public int getSize() {
        return channels.size();
    }

    public void addChannel(Channel channel) {
        channels.add(channel);
    }
}
