package reminder;

import java.io.IOException;

import resource.ManagedResource;

public abstract class SilentCloser {
    /**
     * A null resource is ignored; an IOException from close is swallowed, other exceptions
     * propagate.
     */
    public static void closeQuietly(ManagedResource resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (IOException ignored) {
            }
        }
    }
}
