package reminder;

import filesystem.FileOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class FileCopier extends SilentCloser {
    /**
     * An existing destination is deleted first; if that fails, for example a non-empty directory,
     * copying stops.
     */
    public static void copyFile(File file, File file2) throws IOException {
        if (!file.exists()) {
            throw new FileCopyException(file, null, "The source file doesn't exist.");
        }
        if (file2.exists() && !file2.delete()) {
            throw new FileCopyException(file, file2, "Tried to overwrite the destination, but failed to delete it.");
        }
        // A directory source only creates the target directory; its contents aren't copied.
        if (file.isDirectory()) {
            if (file2.mkdirs()) {
                return;
            }
            throw new FileOperationException(file, file2, "Failed to create target directory.");
        }
        File parentFile = file2.getParentFile();
        if (parentFile != null) {
            // The mkdirs result is ignored; a missing parent shows up when the output stream is
            // opened.
            parentFile.mkdirs();
        }
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file2);
            try {
                ReminderScheduler.copyStream(fileInputStream, fileOutputStream);
            } catch (Throwable copyError) {
                // Each stream is closed on failure with close errors suppressed, so the copy error
                // is the one thrown.
                BitmapDecoder.closeWithSuppressed(fileOutputStream, copyError);
                throw copyError;
            }
            // The output is closed before the input.
            fileOutputStream.close();
        } catch (Throwable error) {
            BitmapDecoder.closeWithSuppressed(fileInputStream, error);
            throw error;
        }
        fileInputStream.close();
    }
}
