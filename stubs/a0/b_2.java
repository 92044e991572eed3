// Stand-in for Flutter's MethodCall (the Flutter engine is not served here).
package a0;

import java.util.Map;

/**
 * One method call from the Dart side: k is the method name, l the arguments.
 */
public final class b_2 {
    public final String k;
    public final Object l;

    public b_2(String method, Object arguments) {
        this.k = method;
        this.l = arguments;
    }

    /** The argument under key when the arguments are a Map, else null. */
    public Object Y(String key) {
        return this.l instanceof Map ? ((Map<?, ?>) this.l).get(key) : null;
    }
}
