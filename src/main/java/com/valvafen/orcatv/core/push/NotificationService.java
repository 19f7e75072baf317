package com.valvafen.orcatv.core.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.otto.Bus;
import com.valvafen.orcatv.core.events.BusProvider;
import com.valvafen.orcatv.core.events.CloseEvent;
import com.valvafen.orcatv.core.events.NotificationEvent;
import com.valvafen.orcatv.core.events.PageSelectEvent;

import java.util.Map;

/**
 * Push messages are remote commands: each one reaches the screens as a NotificationEvent (keys
 * "exit", "player"); a numeric "page" opens that settings section and "close":"true" closes the
 * current screen.
 */
public class NotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Bus bus = BusProvider.getInstance();
        bus.post(new NotificationEvent(data));
        String page = data.get("page");
        if (page != null && page.matches("\\d{1,9}")) {
            bus.post(new PageSelectEvent(Integer.parseInt(page)));
        }
        if ("true".equals(data.get("close"))) {
            bus.post(new CloseEvent());
        }
    }
}
