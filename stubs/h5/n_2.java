// Stand-in for Flutter's MethodChannel.MethodCallHandler (the Flutter engine is not served here).
package h5;

import channel.ResultCallback;

public interface n_2 {
    void H(a0.b_2 call, ResultCallback result);
}
