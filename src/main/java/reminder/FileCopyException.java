/*
 * Signals a failed copy, carrying the source, the optional destination and a reason.
 */
package reminder;

import filesystem.FileOperationException;

import java.io.File;

public final class FileCopyException extends FileOperationException {
    public FileCopyException(File source, File destination, String reason) {
        super(source, destination, reason);
    }
}
