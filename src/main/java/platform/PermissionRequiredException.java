/*
 * Unchecked and carrying only a message, so methods that throw it need not declare it.
 */
package platform;

/**
 * Thrown when a job needs a permission that the user has not granted.
 */
public final class PermissionRequiredException extends RuntimeException {
    public PermissionRequiredException(String message) {
        super(message);
    }
}
