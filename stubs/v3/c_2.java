// Stand-in for the Flutter engine's messenger (the Flutter engine is not served here). No codec:
// values pass as the Java objects Flutter's standard codec gives (Map, List, String, Integer,
// Boolean, byte[]).
package v3;

import channel.ResultCallback;

import h5.d_2;
import h5.g_2;
import h5.i_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the channels by name; the Dart side calls methods and listens to events through it.
 */
public final class c_2 implements d_2 {
    public final Map<String, i_2> channels = new HashMap<>();

    @Override
    public void setChannel(String name, i_2 channel) {
        this.channels.put(name, channel);
    }

    /** Calls method on the named method channel; with no handler there it is not implemented. */
    public void invoke(String channel, String method, Object arguments, ResultCallback result) {
        i_2 target = this.channels.get(channel);
        if (target == null || target.callHandler == null) {
            result.notImplemented();
            return;
        }
        target.callHandler.H(new a0.b_2(method, arguments), result);
    }

    /** Starts listening on the named event channel. */
    public void listen(String channel, Object arguments, g_2 sink) {
        this.channels.get(channel).streamHandler.g(arguments, sink);
    }

    /** Stops listening on the named event channel. */
    public void cancel(String channel) {
        this.channels.get(channel).streamHandler.onCancel();
    }
}
