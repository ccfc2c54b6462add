// Stand-in for Flutter's Android embedding (io.flutter.plugin.common.MethodCall).
package io.flutter.plugin.common;

import java.util.Map;

/** A call from the Dart side: its method name and arguments as the codec hands them over. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under {@code key} when the arguments are a map, else null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
