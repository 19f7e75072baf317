package com.valvafen.orcatv.presentation.livetv;

import com.valvafen.orcatv.data.ChannelRepository;
import com.valvafen.orcatv.data.model.tv.Channel;
import com.valvafen.orcatv.data.model.tv.Group;

import java.util.List;

/**
 * What the live screen browses (the group in the menu and its highlighted channel) and what it
 * plays (the active group and channel).
 */
public class PlaybackState {

    private final ChannelRepository repository;
    private Group group;
    private Channel channel;
    private Group activeGroup;
    private Channel activeChannel;

    public PlaybackState(ChannelRepository repository, Group group, Channel channel) {
        this.repository = repository;
        this.group = group;
        this.channel = channel;
        activeGroup = group;
        activeChannel = channel;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Group getActiveGroup() {
        return activeGroup;
    }

    public Channel getActiveChannel() {
        return activeChannel;
    }

    /**
     * The channel at this index of the browsed group plays: it becomes the highlighted and the
     * active channel, and the browsed group the active one.
     */
    public void setIndex(int index) {
        activeGroup = group;
        activeChannel = group.getChannels().get(index);
        channel = activeChannel;
    }

    public void previousGroup() {
        moveGroup(-1);
    }

    public void nextGroup() {
        moveGroup(1);
    }

    /**
     * Browsing goes back to what plays once the menu hides.
     */
    public void onMenuHidden() {
        group = activeGroup;
        channel = activeChannel;
    }

    /**
     * Cycles through the repository's groups. The highlight lands on the playing channel in the
     * active group, elsewhere on the first channel (none in an empty group).
     */
    private void moveGroup(int step) {
        List<Group> groups = repository.getGroups();
        int count = groups.size();
        group = groups.get((groups.indexOf(group) + step + count) % count);
        if (group == activeGroup) {
            channel = activeChannel;
        } else {
            channel = group.getSize() > 0 ? group.getChannels().get(0) : null;
        }
    }
}
