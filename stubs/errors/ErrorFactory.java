// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package errors;

public final class ErrorFactory {
    private ErrorFactory() {
    }

    /** A new IllegalStateException with the message and error's stack trace. */
    public static IllegalStateException withMessage(IllegalStateException error, String message) {
        IllegalStateException rethrown = new IllegalStateException(message);
        rethrown.setStackTrace(error.getStackTrace());
        return rethrown;
    }
}
