/*
 * Immutable holder pairing a Flutter binary messenger with a Dart executor, both fixed at
 * construction.
 */
package app.reply;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;

public final class ChannelBinding {
    public final BinaryMessenger messenger;
    public final DartExecutor context;

    public ChannelBinding(BinaryMessenger messenger, DartExecutor context) {
        this.messenger = messenger;
        this.context = context;
    }
}
