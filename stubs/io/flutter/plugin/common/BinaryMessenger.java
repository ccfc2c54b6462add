// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.BinaryMessenger):
// no bytes cross an engine here, so the messenger hands over the channels' handlers themselves.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    /** Keeps the handler set on a channel; null takes it away. */
    void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The handler on a channel (a MethodCallHandler or a StreamHandler), for the Dart side; null if none. */
    public Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }
}
