// Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served here).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Where channels register their handlers by name.
 */
public interface BinaryMessenger {
    /** Sets the handler of the named channel: a MethodCallHandler or a StreamHandler. */
    void setMessageHandler(String channel, Object handler);

    /** The one reply to a message from the Dart side. */
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
