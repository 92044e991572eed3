// Stand-in for Flutter's EventChannel (the Flutter engine is not served here).
package io.flutter.plugin.common;

/**
 * A named event channel; setting its handler registers it with its messenger.
 */
public final class EventChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        this.messenger.setMessageHandler(this.name, handler);
    }

    public interface StreamHandler {
        /** The Dart side starts listening; events go to events. */
        void onListen(Object arguments, EventSink events);

        void onCancel();
    }

    /**
     * Flutter's EventSink also has endOfStream, which this stub lacks.
     */
    public interface EventSink {
        /** Sends one event. */
        void success(Object event);

        /** Sends one error event. */
        void error(String errorCode, String errorMessage, Object errorDetails);
    }
}
