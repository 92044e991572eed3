// Stand-in for Flutter's BinaryMessenger.BinaryReply (the Flutter engine is not served here).
package h5;

import java.nio.ByteBuffer;

public interface e_2 {
    void a(ByteBuffer message);
}
