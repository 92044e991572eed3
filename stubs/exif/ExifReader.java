// Stand-in for AndroidX's ExifInterface (not served here): reads the first IFD of the EXIF data
// in a JPEG's APP1 segment; other data has no attributes.
package exif;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class ExifReader {
    /**
     * Only Orientation is known by name, so any other tag name gives null here, whereas
     * ExifInterface knows the full tag set and also reads the Exif and GPS sub-IFDs, which this
     * stub never enters.
     */
    private static final Map<String, Integer> TAGS = Map.of("Orientation", 0x0112);
    // Bytes per component of each TIFF format, by format number.
    private static final int[] FORMAT_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    private final Map<Integer, ExifEntry> entries = new HashMap<>();

    public ExifReader(InputStream input) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(input.readAllBytes());
        try {
            if (data.remaining() < 2 || data.getShort() != (short) 0xFFD8) {
                return;
            }
            while (data.remaining() >= 4) {
                int marker = data.getShort() & 0xFFFF;
                int length = data.getShort() & 0xFFFF;
                int start = data.position();
                // Start of scan or end of image: no EXIF segment came before it.
                if (marker == 0xFFDA || marker == 0xFFD9) {
                    return;
                }
                if (marker == 0xFFE1 && length >= 8) {
                    byte[] header = new byte[6];
                    data.get(header);
                    if (new String(header, StandardCharsets.ISO_8859_1).equals("Exif\0\0")) {
                        readTiff(data.slice(data.position(), length - 8));
                        return;
                    }
                }
                data.position(start + length - 2);
            }
        } catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
            // Truncated or malformed EXIF data: the entries read so far stay.
        }
    }

    private void readTiff(ByteBuffer tiff) {
        this.byteOrder = tiff.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        tiff.order(this.byteOrder);
        tiff.position(tiff.getInt(4));
        int count = tiff.getShort() & 0xFFFF;
        for (int i = 0; i < count; i++) {
            int tag = tiff.getShort() & 0xFFFF;
            int format = tiff.getShort() & 0xFFFF;
            int components = tiff.getInt();
            int size = format < FORMAT_SIZES.length ? FORMAT_SIZES[format] * components : 0;
            byte[] value = new byte[Math.max(size, 0)];
            int valueStart = tiff.position();
            // Values of up to four bytes stand in the entry itself, longer ones at an offset.
            tiff.position(size > 4 ? tiff.getInt() : valueStart);
            tiff.get(value);
            tiff.position(valueStart + 4);
            this.entries.put(tag, new ExifEntry(format, components, value));
        }
    }

    /** The entry of the named tag, or null when the data has none. */
    public ExifEntry getAttribute(String tag) {
        Integer number = TAGS.get(tag);
        return number == null ? null : this.entries.get(number);
    }
}
