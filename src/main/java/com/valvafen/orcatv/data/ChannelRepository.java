package com.valvafen.orcatv.data;

import com.valvafen.orcatv.core.net.ServiceHandler;
import com.valvafen.orcatv.core.net.Urls;
import com.valvafen.orcatv.data.entity.channel.LiveChannel;
import com.valvafen.orcatv.data.entity.group.ChannelGroup;
import com.valvafen.orcatv.data.entity.group.ChannelKey;
import com.valvafen.orcatv.data.model.tv.Channel;
import com.valvafen.orcatv.data.model.tv.Group;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The live channel list: group -1 with every channel, group -3200 with the favourites, then the
 * backend's groups in its order. Each group holds its own channel objects, numbered in it, and
 * the copies of one channel share its favourite state; the favourites are the channels of their
 * own groups.
 */
public class ChannelRepository {

    public static final int ALL_CHANNELS = -1;
    public static final int FAVORITES = -3200;

    private final String source;
    private final List<Group> groups = new ArrayList<>();

    private ChannelRepository(String source, JSONArray list, Map<String, String> favorites)
            throws JSONException {
        this.source = source;
        Group all = new ChannelGroup.Builder().setId(ALL_CHANNELS).setName("All channels")
                .setSource(source).build();
        Group favoriteGroup = new ChannelGroup.Builder().setId(FAVORITES).setName("Favorites")
                .setSource(source).build();
        groups.add(all);
        groups.add(favoriteGroup);
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            Group group = new ChannelGroup.Builder().setId(json.getInt("id"))
                    .setName(json.getString("name")).setCode(json.optString("code", null))
                    .setSource(source).build();
            groups.add(group);
            JSONArray channels = json.getJSONArray("channels");
            for (int j = 0; j < channels.length(); j++) {
                LiveChannel channel = new LiveChannel(channels.getJSONObject(j), group, group, j);
                group.addChannel(channel);
                all.addChannel(new LiveChannel(channel, all, all.getSize()));
                if (favorites.containsKey(group.getId() + "-" + channel.getId())) {
                    channel.setFavorite(true);
                    favoriteGroup.addChannel(channel);
                }
            }
        }
    }

    /**
     * Fetches the channel list with the session token and makes it AppConfig's repository, with
     * the favourites saved in Paper. Blocking: call it off the main thread. False when no list
     * came.
     */
    public static boolean load() {
        String url = Urls.getChannelsUrl();
        String body = new ServiceHandler().getWithToken(url, Session.INSTANCE.getToken());
        if (body == null) {
            return false;
        }
        try {
            JSONArray list = new JSONObject(body).getJSONArray("groups");
            AppConfig.INSTANCE.setRepository(
                    new ChannelRepository(url, list, AppConfig.INSTANCE.readFavorites()));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public String getSource() {
        return source;
    }

    public List<Group> getGroups() {
        return groups;
    }

    /**
     * The group with this id, or null.
     */
    public Group getGroup(int id) {
        for (Group group : groups) {
            if (group.getId() == id) {
                return group;
            }
        }
        return null;
    }

    public Channel getChannel(ChannelKey key) {
        return getGroup(key.getGroupId()).getChannels().get(key.getIndex());
    }
}
