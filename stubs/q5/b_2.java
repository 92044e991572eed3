// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package q5;

/**
 * A pair of values.
 */
public final class b_2 {
    public final Object first;
    public final Object second;

    public b_2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
