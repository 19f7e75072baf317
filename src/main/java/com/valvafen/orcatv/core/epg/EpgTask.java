package com.valvafen.orcatv.core.epg;

import com.valvafen.orcatv.core.net.ServiceHandler;
import com.valvafen.orcatv.core.net.Urls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each run fetches a channel's current and next programme from the backend on a new thread and
 * answers the listener from that thread.
 */
public class EpgTask implements Runnable {

    private final EpgListener listener;
    private final String channelId;
    private final String channelName;

    public EpgTask(EpgListener listener, String channelId, String channelName) {
        this.listener = listener;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    @Override
    public void run() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = new ServiceHandler().get(Urls.getEpgUrl(channelId));
                if (body == null) {
                    listener.onError("No programme guide for " + channelName);
                    return;
                }
                try {
                    listener.onResult(new EpgData(new JSONObject(body)));
                } catch (JSONException e) {
                    listener.onError("Unreadable programme guide for " + channelName);
                }
            }
        }).start();
    }
}
