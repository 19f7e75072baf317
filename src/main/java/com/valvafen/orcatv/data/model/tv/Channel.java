package com.valvafen.orcatv.data.model.tv;

/**
 * A channel as one group lists it: its place there, the category it comes from, and its stream
 * with the player type (0-4) that plays it.
 */
public class Channel {

    private final int id;
    private final String name;
    private final String url;
    private final String logo;
    private final int playerType;
    private final Group category;
    private final int index;
    private Group group;
    /**
     * One flag for the channel and every copy of it, whichever group lists it.
     */
    private boolean[] favorite = new boolean[1];

    protected Channel(int id, String name, String url, String logo, int playerType, Group category,
                      Group group, int index) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.logo = logo;
        this.playerType = playerType;
        this.category = category;
        this.group = group;
        this.index = index;
    }

    /**
     * The same channel listed by another group at that index; it shares the favourite state.
     */
    protected Channel(Channel channel, Group group, int index) {
        this(channel.id, channel.name, channel.url, channel.logo, channel.playerType,
                channel.category, group, index);
        this.favorite = channel.favorite;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getLogo() {
        return logo;
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * The backend group the channel belongs to; its id makes the favourite key.
     */
    public Group getCategory() {
        return category;
    }

    /**
     * The group that lists this channel at getIndex().
     */
    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public int getIndex() {
        return index;
    }

    public boolean isFavorite() {
        return favorite[0];
    }

    public void setFavorite(boolean favorite) {
        this.favorite[0] = favorite;
    }
}
