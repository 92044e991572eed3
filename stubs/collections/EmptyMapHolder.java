// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package collections;

import java.util.Collections;
import java.util.Map;

public final class EmptyMapHolder {
    public static final Map<Object, Object> INSTANCE = Collections.emptyMap();

    private EmptyMapHolder() {
    }
}
