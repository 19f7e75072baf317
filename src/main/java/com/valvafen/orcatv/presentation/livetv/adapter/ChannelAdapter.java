package com.valvafen.orcatv.presentation.livetv.adapter;

import com.valvafen.orcatv.data.model.tv.Channel;
import com.valvafen.orcatv.presentation.livetv.LiveTvActivity;

import java.util.List;

/**
 * The channels of the browsed group.
 */
public class ChannelAdapter extends BaseChannelAdapter {

    public ChannelAdapter(LiveTvActivity activity) {
        super(activity);
    }

    public void setItems(List<Channel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * A channel of the browsed group plays in place; one listed from another group (a favourite)
     * plays through that list, as the Enter key does.
     */
    @Override
    protected void play(int position) {
        Channel channel = items.get(position);
        activity.selectChannel(position);
        if (activity.getCurrentGroup(channel) == channel.getGroup()) {
            activity.selectAndPlay(position);
        } else {
            activity.playItemAt(channel, position, channel.getUrl());
        }
    }
}
