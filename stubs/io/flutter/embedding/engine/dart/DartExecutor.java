// Stand-in for the Flutter engine's messenger, its DartExecutor (the Flutter engine is not served
// here). No codec: values pass as the Java objects Flutter's standard codec gives (Map, List,
// String, Integer, Boolean, byte[]).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the channels' handlers by name; the Dart side calls methods and listens to events through it.
 */
public final class DartExecutor implements BinaryMessenger {
    public final Map<String, Object> handlers = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, Object handler) {
        this.handlers.put(channel, handler);
    }

    /** Calls method on the named method channel; with no handler there it is not implemented. */
    public void invoke(String channel, String method, Object arguments, MethodChannel.Result result) {
        if (!(this.handlers.get(channel) instanceof MethodChannel.MethodCallHandler handler)) {
            result.notImplemented();
            return;
        }
        // The handler runs at once on the calling thread, where Flutter would deliver the call on
        // the platform thread.
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** Starts listening on the named event channel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) this.handlers.get(channel)).onListen(arguments, events);
    }

    /** Stops listening on the named event channel. */
    public void cancel(String channel) {
        ((EventChannel.StreamHandler) this.handlers.get(channel)).onCancel();
    }
}
