// Stand-in for Flutter's MethodChannel (the Flutter engine is not served here).
package io.flutter.plugin.common;

/**
 * A named method channel; setting its handler registers it with its messenger.
 */
public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // The handler is registered as it is, so its exceptions reach the caller, where Flutter's
        // channel catches them and answers with an error.
        this.messenger.setMessageHandler(this.name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * The answer to one method call: exactly one of the three is called.
     */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
