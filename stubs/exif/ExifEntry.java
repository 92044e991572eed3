// Stand-in for AndroidX's ExifInterface attribute (not served here): one TIFF entry's raw value.
package exif;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ExifEntry {
    public final int format;
    public final int components;
    public final byte[] bytes;

    public ExifEntry(int format, int components, byte[] bytes) {
        this.format = format;
        this.components = components;
        this.bytes = bytes;
    }

    /** The first component as an int; throws NumberFormatException for other formats. */
    public int getIntValue(ByteOrder order) {
        ByteBuffer value = ByteBuffer.wrap(this.bytes).order(order);
        if (this.components < 1) {
            throw new NumberFormatException("No value");
        }
        switch (this.format) {
            case 3:
                return value.getShort() & 0xFFFF;
            case 8:
                return value.getShort();
            case 4:
            case 9:
                return value.getInt();
            // Text values are refused here, whereas AndroidX's ExifInterface parses a string value
            // into an int.
            default:
                throw new NumberFormatException("Format " + this.format + " is not an integer");
        }
    }
}
