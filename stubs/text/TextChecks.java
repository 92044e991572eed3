// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package text;

public final class TextChecks {
    private TextChecks() {
    }

    /** True when every character is white space, so also for an empty text. */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            // No-break spaces count as text here, while Kotlin's isBlank also accepts
            // Character.isSpaceChar characters.
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
