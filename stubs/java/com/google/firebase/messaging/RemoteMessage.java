// Stand-in for Firebase's RemoteMessage: data and notification read from a push intent's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    /** The string extras, without the notification keys (gcm.* / google.*). */
    @SuppressWarnings("deprecation")
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Null when the extras carry no gcm.notification.body. */
    public Notification getNotification() {
        String body = extras.getString("gcm.notification.body");
        if (body == null) {
            return null;
        }
        return new Notification(extras.getString("gcm.notification.title"), body);
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
