/*
 * Adapts a FlutterJNI reply id into a BinaryReply that answers the engine at most once. A null
 * message triggers the empty-response callback; any other buffer is sent along with a byte count.
 */
package app.reply;

import errors.Errors;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

// 只允许回复一次的封装类型，再次回复会报错
public final class ReplyHandler implements BinaryMessenger.BinaryReply {
    public final FlutterJNI jni;
    public final int replyId;
    // 标记是否已回复
    public final AtomicBoolean replied = new AtomicBoolean(false);

    public ReplyHandler(FlutterJNI jni, int replyId) {
        this.jni = jni;
        this.replyId = replyId;
    }

    @Override
    public void reply(ByteBuffer message) {
        // getAndSet lets only the first call send a reply, even when calls race on different
        // threads. Later calls throw IllegalStateException.
        if (!this.replied.getAndSet(true)) {
            int replyId = this.replyId;
            FlutterJNI flutter = this.jni;
            if (message == null) {
                flutter.invokePlatformMessageEmptyResponseCallback(replyId);
                return;
            }
            // The size passed is message.position(), not remaining(), so the buffer's position
            // should sit at the end of the written bytes; a buffer already flipped for reading
            // would report 0.
            flutter.invokePlatformMessageResponseCallback(
                    replyId,
                    message,
                    message.position()
            );
            return; }
        Errors.raise("Reply already submitted");
    }
}
