package com.valvafen.orcatv.data.entity.channel;

import com.valvafen.orcatv.data.model.tv.Channel;
import com.valvafen.orcatv.data.model.tv.Group;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel of the backend's list: id, name, url, logo, player (1 when absent) and whether it has
 * an EPG.
 */
public class LiveChannel extends Channel {

    private final boolean epg;

    public LiveChannel(JSONObject json, Group category, Group group, int index) throws JSONException {
        super(json.getInt("id"), json.getString("name"), json.getString("url"), json.optString("logo"),
                json.optInt("player", 1), category, group, index);
        epg = json.optBoolean("epg");
    }

    /**
     * The channel as another group lists it; both share one favourite state.
     */
    public LiveChannel(LiveChannel channel, Group group, int index) {
        super(channel, group, index);
        epg = channel.epg;
    }

    public boolean hasEpg() {
        return epg;
    }
}
