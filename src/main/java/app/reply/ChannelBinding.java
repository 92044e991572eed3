package app.reply;

import h5.d_2;
import v3.c_2;

/**
 * Pairs a messenger with a context, both set once here.
 */
public final class ChannelBinding {
    public final d_2 messenger;
    public final c_2 context;

    public ChannelBinding(d_2 messenger, c_2 context) {
        this.messenger = messenger;
        this.context = context;
    }
}
