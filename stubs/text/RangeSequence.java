// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package text;

/**
 * The ranges of a text between the delimiters that a matcher finds.
 */
public final class RangeSequence {
    public final CharSequence text;
    public final DelimiterMatcher matcher;

    public RangeSequence(CharSequence text, DelimiterMatcher matcher) {
        this.text = text;
        this.matcher = matcher;
    }
}
