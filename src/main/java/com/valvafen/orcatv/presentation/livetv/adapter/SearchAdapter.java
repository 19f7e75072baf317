/*
 * Android's Filter matches on a worker thread and publishes on the UI thread. The UI thread then
 * swaps items for the matches, hands them to the screen, and redraws.
 */
package com.valvafen.orcatv.presentation.livetv.adapter;

import android.widget.Filter;

import com.valvafen.orcatv.data.AppConfig;
import com.valvafen.orcatv.data.ChannelRepository;
import com.valvafen.orcatv.data.model.tv.Channel;
import com.valvafen.orcatv.presentation.livetv.LiveTvActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Channels whose name holds the searched text, from all channels.
 */
public class SearchAdapter extends BaseChannelAdapter {

    private final Filter searchFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence text) {
            // Case-insensitive substring match over the all-channels group, in that group's order.
            // An empty text matches every channel.
            String word = text.toString().toLowerCase();
            List<Channel> matches = new ArrayList<>();
            for (Channel channel : AppConfig.INSTANCE.getRepository()
                    .getGroup(ChannelRepository.ALL_CHANNELS).getChannels()) {
                if (channel.getName().toLowerCase().contains(word)) {
                    matches.add(channel);
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence text, FilterResults results) {
            // Replaces the list rather than changing it, so a list handed out earlier by getItems
            // keeps the old results.
            items = (List<Channel>) results.values;
            activity.setSearchResults(items);
            notifyDataSetChanged();
        }
    };

    public SearchAdapter(LiveTvActivity activity) {
        super(activity);
    }

    public Filter getSearchFilter() {
        return searchFilter;
    }

    public List<Channel> getItems() {
        return items;
    }

    public Channel getChannel(int position) {
        return items.get(position);
    }

    /**
     * A click only highlights the row through the screen; unlike ChannelAdapter, it starts no
     * playback here.
     */
    @Override
    protected void play(int position) {
        activity.selectChannel(position);
    }
}
