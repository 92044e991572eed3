// Stand-in for Flutter's EventChannel.StreamHandler (the Flutter engine is not served here).
package h5;

public interface h_2 {
    /** The Dart side starts listening; events go to sink. */
    void g(Object arguments, g_2 sink);

    void onCancel();
}
