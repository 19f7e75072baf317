package com.valvafen.orcatv.core.epg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel's programme on now and the one after it.
 */
public class EpgData {

    private final Program current;
    private final Program next;

    EpgData(JSONObject json) throws JSONException {
        current = new Program(json.getJSONObject("current"));
        next = new Program(json.getJSONObject("next"));
    }

    public Program getCurrent() {
        return current;
    }

    public Program getNext() {
        return next;
    }

    /**
     * One programme; start and stop read "yyyy-MM-dd HH:mm:ss".
     */
    public static class Program {
        private final String title;
        private final String description;
        private final String start;
        private final String stop;

        Program(JSONObject json) throws JSONException {
            title = json.getString("title");
            description = json.optString("description");
            start = json.getString("start");
            stop = json.getString("stop");
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getStart() {
            return start;
        }

        public String getStop() {
            return stop;
        }
    }
}
