// Stand-in for Flutter's MethodCall (the Flutter engine is not served here).
package io.flutter.plugin.common;

import java.util.Map;

/**
 * One method call from the Dart side.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key when the arguments are a Map, else null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Arguments that are not a Map give null here, where Flutter's MethodCall throws
        // ClassCastException.
        return this.arguments instanceof Map ? (T) ((Map<?, ?>) this.arguments).get(key) : null;
    }
}
