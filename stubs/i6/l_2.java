// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package i6;

public final class l_2 {
    private l_2() {
    }

    /** The text without leading and trailing white space. */
    public static CharSequence c0(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    public static boolean V(String text, String suffix) {
        return text.endsWith(suffix);
    }
}
