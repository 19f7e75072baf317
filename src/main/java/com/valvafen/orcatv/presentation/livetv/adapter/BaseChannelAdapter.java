/*
 * Base list adapter for the live menu: subclasses fill items and implement play, while this class
 * draws each row from two positions that the screen sets. Changing either position does not redraw
 * by itself, so the caller must refresh the list afterwards.
 */
package com.valvafen.orcatv.presentation.livetv.adapter;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.data.model.tv.Channel;
import com.valvafen.orcatv.presentation.livetv.LiveTvActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the live menu: number and name, the highlighted row on a coloured background, the
 * playing one in the focused colour, favourites starred. A click plays the row; a long press
 * opens its channel menu.
 */
public abstract class BaseChannelAdapter extends BaseAdapter {

    protected final LiveTvActivity activity;
    protected List<Channel> items = new ArrayList<>();
    private int selectedPosition;
    /**
     * -1 matches no row, so no row is drawn as playing until a position is set; selectedPosition
     * starts at 0, the first row.
     */
    private int playingPosition = -1;

    protected BaseChannelAdapter(LiveTvActivity activity) {
        this.activity = activity;
    }

    protected abstract void play(int position);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Channel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable when the list changes.
        return position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            // Views are recycled, so text, colour, background and both listeners are all set again
            // on every call; skipping one would carry over another row's state.
            view = LayoutInflater.from(activity).inflate(R.layout.item_channel, parent, false);
        }
        final Channel channel = items.get(position);
        TextView text = (TextView) view;
        // Numbers are 1-based: position 0 shows as "1  name", with a star appended for a
        // favourite.
        text.setText((position + 1) + "  " + channel.getName() + (channel.isFavorite() ? " \u2605" : ""));
        text.setTextColor(ContextCompat.getColor(activity,
                position == playingPosition ? R.color.focused_tv_number_color : android.R.color.white));
        // Background 0 clears any colour left by a recycled row.
        text.setBackgroundResource(position == selectedPosition ? R.color.live_row_selected : 0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(position);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                activity.showChannelMenu(v, channel);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        return view;
    }
}
