/*
 * RecyclerView adapter over the list the screen passes in, kept by reference. A click goes through
 * the event bus rather than a direct call, so whichever subscriber is registered handles the
 * playback.
 */
package com.valvafen.orcatv.presentation.livetv.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.core.events.BusProvider;
import com.valvafen.orcatv.core.events.PlayChannelEvent;
import com.valvafen.orcatv.data.model.tv.Channel;
import com.valvafen.orcatv.presentation.livetv.LiveTvActivity;

import java.util.List;

/**
 * The channels played lately; a click hides the history and asks the screen to play the channel.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {

    private final LiveTvActivity activity;
    private final List<Channel> items;

    public HistoryAdapter(LiveTvActivity activity, List<Channel> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is a single TextView, as the cast in onBindViewHolder assumes.
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_history, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Channel channel = items.get(position);
        ((TextView) holder.itemView).setText(channel.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideHistory();
                // The event carries the group that lists this copy of the channel and its index
                // there, not the channel id. A copy taken from a favourites list therefore replays
                // through that list.
                BusProvider.getInstance().post(
                        new PlayChannelEvent(channel.getGroup().getId(), channel.getIndex()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
