/*
 * Decodes image bytes into a Bitmap, optionally downsampled, and turns it upright according to the
 * EXIF Orientation tag. decodeOrientedBitmap first reads only the image bounds to pick a sample
 * size, then decodes, then parses EXIF from the same bytes and rotates with a Matrix when needed.
 * A helper closes streams without letting a close failure hide an earlier error.
 */
package reminder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import compat.CompatUtils;

import errors.ErrorFactory;

import exif.ExifEntry;
import exif.ExifReader;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;

public abstract class BitmapDecoder {
    /**
     * Any failure from close is attached to cause as suppressed, so the caller can rethrow the
     * first error unchanged.
     */
    public static final void closeWithSuppressed(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            CompatUtils.addSuppressed(cause, closeError);
        }
    }

    public static Bitmap decodeOrientedBitmap(byte[] bytes, int length, int maxSide) throws IOException {
        BitmapFactory.Options options;
        int orientation = 1;
        if (maxSide != -1) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, length, options);
            int side = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Halves the longest side until it fits, doubling the sample size each time: a
            // 4000-pixel side with maxSide 1000 stops at inSampleSize 4. A maxSide of -1 skips
            // this and decodes at full size.
            while (side > maxSide) {
                options.inSampleSize *= 2;
                side /= 2;
            }
        } else {
            options = null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, length, options);
        if (options != null) {
            options.inSampleSize = 1;
        }
        if (bitmap == null) {
            throw ErrorFactory.withMessage(new IllegalStateException(), "Could not decode image data");
        }
        ExifReader exifReader;
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes)) {
            exifReader = new ExifReader(byteArrayInputStream);
        }
        ExifEntry orientationEntry = exifReader.getAttribute("Orientation");
        if (orientationEntry != null) {
            try {
                // An unreadable value keeps the default 1, which maps to no rotation.
                orientation = orientationEntry.getIntValue(exifReader.byteOrder);
            } catch (NumberFormatException ignored) {
            }
        }
        // EXIF orientation values to clockwise rotation degrees
        int rotation = (orientation == 3 || orientation == 4) ? 180 : (orientation == 5 || orientation == 8) ? 270 : (orientation == 6 || orientation == 7) ? 90 : 0;
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        return bitmap;
    }
}
