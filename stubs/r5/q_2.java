// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package r5;

import java.util.LinkedHashMap;
import java.util.Map;

public final class q_2 {
    private q_2() {
    }

    /** A map of the pairs, keeping their order; a later pair with the same key wins. */
    public static Map<Object, Object> k0(q5.b_2[] pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (q5.b_2 pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
