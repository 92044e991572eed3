// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package objects;

import java.util.Objects;

public final class ObjectChecks {
    private ObjectChecks() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
