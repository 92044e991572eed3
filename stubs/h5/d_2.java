// Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served here).
package h5;

/**
 * Where channels register themselves by name.
 */
public interface d_2 {
    void setChannel(String name, i_2 channel);
}
