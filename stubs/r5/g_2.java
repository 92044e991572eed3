// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package r5;

import java.util.Arrays;
import java.util.List;

public final class g_2 {
    private g_2() {
    }

    /** The array seen as a fixed-size list. */
    public static <T> List<T> U(T[] items) {
        return Arrays.asList(items);
    }
}
