// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package collections;

import java.util.Collection;

public final class CollectionSizes {
    private CollectionSizes() {
    }

    /** The size of a collection, or 10 for any other iterable. */
    public static int collectionSizeOrDefault(Iterable<?> items) {
        // The fallback is fixed at 10, whereas Kotlin's collectionSizeOrDefault takes it as an
        // argument.
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
