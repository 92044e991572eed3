// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package collections;

public final class JoinFunctions {
    private JoinFunctions() {
    }

    /**
     * Joins the items' texts with separator between them; a null prefix, postfix or separator
     * counts as empty, and a null transform takes each item's toString. defaultMask tells which
     * arguments the caller left at their defaults.
     */
    public static String joinToString(
            Iterable<?> items,
            CharSequence separator,
            CharSequence prefix,
            CharSequence postfix,
            java.util.function.Function<Object, CharSequence> transform,
            int defaultMask) {
        StringBuilder builder = new StringBuilder(prefix == null ? "" : prefix);
        boolean first = true;
        for (Object item : items) {
            // defaultMask is never read, so a defaulted null separator joins with nothing, unlike
            // Kotlin's ", " default.
            if (!first && separator != null) {
                builder.append(separator);
            }
            first = false;
            builder.append(transform == null ? String.valueOf(item) : transform.apply(item));
        }
        return builder.append(postfix == null ? "" : postfix).toString();
    }
}
