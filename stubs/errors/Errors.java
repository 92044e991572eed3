// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package errors;

public final class Errors {
    private Errors() {
    }

    /** Always throws IllegalStateException with the message. */
    public static void raise(String message) {
        throw new IllegalStateException(message);
    }
}
