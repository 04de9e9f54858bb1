// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging.RemoteMessage).
// Firebase is not served by the package registries here, so this is a plain stand-in: a message made from
// its data (key / value) map, which is all the app reads.
package com.google.firebase.messaging;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /**
     * Firebase's takes a Bundle; this copies a data map.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = new LinkedHashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
