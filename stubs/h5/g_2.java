// Stand-in for Flutter's EventChannel.EventSink (the Flutter engine is not served here).
package h5;

public interface g_2 {
    /** Sends one event. */
    void b(Object event);

    /** Sends one error event. */
    void a(String code, String message, Object details);
}
