// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package text;

import java.util.List;

/**
 * Finds the earliest of several delimiters in a text.
 */
public final class DelimiterMatcher {
    public final List<String> delimiters;

    public DelimiterMatcher(List<String> delimiters) {
        this.delimiters = delimiters;
    }

    /** {index, length} of the earliest delimiter at or after from, or null when none is left. */
    public int[] find(CharSequence text, int from) {
        int[] best = null;
        for (String delimiter : this.delimiters) {
            int index = from > text.length() ? -1 : text.toString().indexOf(delimiter, from);
            if (index >= 0 && (best == null || index < best[0])) {
                best = new int[]{index, delimiter.length()};
            }
        }
        return best;
    }
}
