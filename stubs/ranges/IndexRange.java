// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package ranges;

/**
 * The indices first to last, both included; empty when last is before first.
 */
public final class IndexRange {
    public final int first;
    public final int last;

    /**
     * Unlike Kotlin's IntRange, it cannot be iterated.
     */
    public IndexRange(int first, int last) {
        this.first = first;
        this.last = last;
    }
}
