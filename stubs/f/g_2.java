// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package f;

public final class g_2 {
    private g_2() {
    }

    /** Always throws IllegalArgumentException with the message. */
    public static void j(String message) {
        throw new IllegalArgumentException(message);
    }
}
