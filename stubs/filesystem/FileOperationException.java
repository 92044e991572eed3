// Stand-in for the Kotlin standard library (not served here under these names), in plain JDK code.
package filesystem;

import java.io.File;
import java.io.IOException;

/**
 * A failed file operation on file (and other, when two files take part), for the reason given.
 */
public class FileOperationException extends IOException {
    public final File file;
    public final File other;
    public final String reason;

    public FileOperationException(File file, File other, String reason) {
        super(file + (other != null ? " -> " + other : "") + (reason != null ? ": " + reason : ""));
        this.file = file;
        this.other = other;
        this.reason = reason;
    }
}
