package com.valvafen.orcatv.core.events;

/**
 * Play the channel at an index of a group.
 */
public class PlayChannelEvent {

    private final int groupId;
    private final int index;

    public PlayChannelEvent(int groupId, int index) {
        this.groupId = groupId;
        this.index = index;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getIndex() {
        return index;
    }
}
