// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package text;

public final class TextFunctions {
    private TextFunctions() {
    }

    /** Null-safe: two nulls are equal. */
    public static boolean equalsIgnoreCase(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    public static int indexOf(CharSequence text, String part, int from) {
        return text.toString().indexOf(part, from);
    }

    /** The decimal number the text holds, or null when it holds none that fits an int. */
    public static Integer toIntOrNull(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
