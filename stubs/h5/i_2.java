// Stand-in for Flutter's MethodChannel and EventChannel (the Flutter engine is not served here).
package h5;

/**
 * A named channel: kind 1 is a method channel, kind 0 an event channel. Setting a handler
 * registers the channel with its messenger.
 */
public final class i_2 {
    public final d_2 messenger;
    public final String name;
    public final int kind;
    public n_2 callHandler;
    public h_2 streamHandler;

    public i_2(d_2 messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.kind = kind;
    }

    public void b(n_2 handler) {
        this.callHandler = handler;
        this.messenger.setChannel(this.name, this);
    }

    public void c(h_2 handler) {
        this.streamHandler = handler;
        this.messenger.setChannel(this.name, this);
    }
}
