/*
 * Closes a possibly null resource and ignores any IOException the close throws.
 */
package reminder;

import java.io.Closeable;
import java.io.IOException;

public abstract class SilentCloser {
    public static void closeQuietly(Closeable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (IOException ignored) {
            }
        }
    }
}
