package com.valvafen.orcatv.data.entity.group;

import com.valvafen.orcatv.data.model.tv.Group;

/**
 * A group of the channel list. A group with a code starts locked; the screen unlocks it when the
 * code is typed.
 */
public class ChannelGroup extends Group {

    private final String code;
    // The channel list the group was built from.
    private final String source;
    private boolean locked;

    private ChannelGroup(Builder builder) {
        super(builder.id, builder.name);
        code = builder.code;
        source = builder.source;
        locked = code != null && !code.isEmpty();
    }

    public String getCode() {
        return code;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public static class Builder {
        private int id;
        private String name = "";
        private String code;
        private String source;

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public ChannelGroup build() {
            return new ChannelGroup(this);
        }
    }
}
