/*
 * Copies one file to a target path, replacing any existing target and creating missing parent
 * folders. For a source directory it only creates the target directory and copies no contents. The
 * output stream is closed before the input stream. A failure during the copy or a close is
 * rethrown with any close errors attached as suppressed.
 */
package reminder;

import filesystem.FileOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class FileCopier extends SilentCloser {
    public static void copyFile(File source, File target) throws IOException {
        if (!source.exists()) {
            throw new FileCopyException(source, null, "The source file doesn't exist.");
        }
        // The existing target is removed before the copy starts, so a later failure can leave no
        // target at all.
        if (target.exists() && !target.delete()) {
            throw new FileCopyException(source, target, "Tried to overwrite the destination, but failed to delete it.");
        }
        if (source.isDirectory()) {
            if (target.mkdirs()) {
                return;
            }
            throw new FileOperationException(source, target, "Failed to create target directory.");
        }
        File parentFile = target.getParentFile();
        if (parentFile != null) {
            // The mkdirs result is ignored; if the folder is still missing, opening the output
            // stream fails instead.
            parentFile.mkdirs();
        }
        FileInputStream fileInputStream = new FileInputStream(source);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(target);
            try {
                ReminderScheduler.copyStream(fileInputStream, fileOutputStream);
            } catch (Throwable copyError) {
                BitmapDecoder.closeWithSuppressed(fileOutputStream, copyError);
                throw copyError;
            }
            fileOutputStream.close();
        } catch (Throwable error) {
            BitmapDecoder.closeWithSuppressed(fileInputStream, error);
            throw error;
        }
        fileInputStream.close();
    }
}
