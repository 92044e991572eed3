// Stand-in for Flutter's MethodChannel.Result (the Flutter engine is not served here).
package channel;

/**
 * The answer to one method call: exactly one of the three is called.
 */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
