// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, not served).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A message as it reached the app: the data payload is every String extra of the delivering
 * intent, except the transport's own keys ("from", "collapse_key", "message_type", and those
 * starting with "google." or "gcm.").
 */
public class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? new Bundle(bundle) : new Bundle();
    }

    /** The data payload as key/value pairs. */
    @SuppressWarnings("deprecation")
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !isTransportKey(key)) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    private static boolean isTransportKey(String key) {
        return key.equals("from") || key.equals("collapse_key") || key.equals("message_type")
                || key.startsWith("google.") || key.startsWith("gcm.");
    }
}
