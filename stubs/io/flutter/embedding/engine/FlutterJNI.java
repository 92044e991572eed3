// Stand-in for Flutter's FlutterJNI (the Flutter engine is not served here): it keeps the replies
// it is handed, by reply id, where the engine would pass them to Dart.
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class FlutterJNI {
    /** The bytes of each reply; an empty reply is kept as an empty array. */
    public final Map<Integer, byte[]> replies = new HashMap<>();

    public void invokePlatformMessageEmptyResponseCallback(int replyId) {
        this.replies.put(replyId, new byte[0]);
    }

    public void invokePlatformMessageResponseCallback(int replyId, ByteBuffer message, int position) {
        byte[] bytes = new byte[position];
        message.duplicate().position(0).get(bytes);
        this.replies.put(replyId, bytes);
    }
}
