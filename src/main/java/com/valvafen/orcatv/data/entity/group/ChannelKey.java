package com.valvafen.orcatv.data.entity.group;

/**
 * Where a channel sits: its group id and its index there.
 */
public class ChannelKey {

    private final int groupId;
    private final int index;

    public ChannelKey(int groupId, int index) {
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
