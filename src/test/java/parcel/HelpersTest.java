/*
 * Robolectric tests of small helpers. Parcel classes are written and read back through their
 * CREATORs, including null fields, skipped unknown fields and malformed headers. A JPEG with one
 * EXIF orientation entry is fed to BitmapDecoder. FileCopier, SilentCloser, ReplyHandler with
 * FlutterJNI, and ConstantKey equality are checked as well.
 */
package parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BadParcelableException;
import android.os.Parcel;

import app.keys.ConstantKey;
import app.reply.ReplyHandler;

import io.flutter.embedding.engine.FlutterJNI;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import reminder.BitmapDecoder;
import reminder.FileCopier;
import reminder.FileCopyException;
import reminder.SilentCloser;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Parcel written(android.os.Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, and createFromParcel reads from the current
        // position, so the parcel is rewound to 0.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void parcelsReadBackWhatTheyWrite() {
        Intent intent = new Intent("open").putExtra("k", 5);
        StringListParcel list = new StringListParcel("title", new ArrayList<>(List.of("a", "b")));
        ResultPayloadParcel read = ResultPayloadParcel.CREATOR.createFromParcel(
            written(new ResultPayloadParcel(7, new ActivityResultParcel(3, -1, intent), list)));
        assertEquals(7, read.code);
        assertEquals(3, read.result.requestCode);
        assertEquals(-1, read.result.resultCode);
        assertEquals(5, read.result.intent.getIntExtra("k", 0));
        assertEquals("open", read.result.intent.getAction());
        assertEquals(List.of("a", "b"), read.payload.strings);
        assertEquals("title", read.payload.title);
    }

    @Test
    public void parcelsKeepDefaultsSkipUnknownFieldsAndRefuseMalformedData() {
        // Null fields must come back as null, not as empty lists or strings.
        ResultPayloadParcel empty = ResultPayloadParcel.CREATOR.createFromParcel(written(new ResultPayloadParcel(0, null, new StringListParcel(null, null))));
        assertNull(empty.result);
        assertNull(empty.payload.strings);
        assertNull(empty.payload.title);
        Parcel extra = Parcel.obtain();
        // A hand-built object puts a field 9 that StringListParcel does not read ahead of field 2.
        // Reading must skip field 9 and still take field 2 as the title.
        int start = shared.SharedUtils.beginObjectHeader(extra, 20293);
        shared.SharedUtils.writeString(extra, 9, "unknown");
        shared.SharedUtils.writeString(extra, 2, "kept");
        shared.SharedUtils.finishObjectHeader(extra, start);
        extra.setDataPosition(0);
        assertEquals("kept", StringListParcel.CREATOR.createFromParcel(extra).title);
        Parcel wrongHeader = Parcel.obtain();
        // The low 16 bits hold 1 rather than 20293, so ActivityResultParcel must reject this
        // header.
        wrongHeader.writeInt(4 << 16 | 1);
        wrongHeader.writeInt(1);
        wrongHeader.setDataPosition(0);
        assertThrows(BadParcelableException.class, () -> ActivityResultParcel.CREATOR.createFromParcel(wrongHeader));
        Parcel tooShort = Parcel.obtain();
        // The header has its high 16 bits all set and is followed by 400. Only these 8 bytes
        // exist, so the parcel is shorter than it claims and must be refused.
        tooShort.writeInt(0xFFFF0000 | 20293);
        tooShort.writeInt(400);
        tooShort.setDataPosition(0);
        assertThrows(BadParcelableException.class, () -> StringListParcel.CREATOR.createFromParcel(tooShort));
    }

    /** A JPEG of width x height whose EXIF data holds the orientation. */
    private static byte[] jpeg(int width, int height, int orientation) throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        byte[] image = plain.toByteArray();
        // The APP1 segment is marker FFE1, then a length of 30. That length counts itself (2), the
        // Exif header (6), the big-endian TIFF header with its first IFD at offset 8 (8), the
        // entry count (2) and one 12-byte entry, which adds up to 30. With the 2-byte marker, the
        // position ends at 32.
        ByteBuffer exif = ByteBuffer.allocate(32);
        exif.putShort((short) 0xFFE1).putShort((short) 30).put("Exif\0\0".getBytes("ISO-8859-1"));
        exif.put("MM".getBytes("ISO-8859-1")).putShort((short) 42).putInt(8).putShort((short) 1);
        // The entry is tag 0x0112 of TIFF type 3 (SHORT) with count 1, and its value sits in the
        // first two bytes of the 4-byte value field.
        exif.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The segment goes right after the 2-byte start-of-image marker, ahead of the segments
        // ImageIO wrote.
        out.write(image, 0, 2);
        out.write(exif.array(), 0, exif.position());
        out.write(image, 2, image.length - 2);
        return out.toByteArray();
    }

    private static String size(byte[] data, int maxSide) throws IOException {
        Bitmap bitmap = BitmapDecoder.decodeOrientedBitmap(data, data.length, maxSide);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void decodeOrientedBitmapTurnsAndSubsamples() throws IOException {
        assertEquals("40x20", size(jpeg(40, 20, 1), -1));
        // Orientations 6 and 8 are quarter turns, so 40x20 becomes 20x40, while 3 is a half turn
        // and keeps the shape.
        assertEquals("20x40", size(jpeg(40, 20, 6), -1));
        assertEquals("40x20", size(jpeg(40, 20, 3), -1));
        assertEquals("20x40", size(jpeg(40, 20, 8), -1));
        // With maxSide 10, the 40x20 image is scaled down by 4 to 10x5, and orientation 7 then
        // turns it to 5x10. With maxSide 20 it is scaled by 2 to 20x10, so the limit applies to
        // the longer side.
        assertEquals("5x10", size(jpeg(40, 20, 7), 10));
        assertEquals("20x10", size(jpeg(40, 20, 1), 20));
        // As a device's decoder does, refuse data that is no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        byte[] junk = "not an image".getBytes("UTF-8");
        assertEquals("Could not decode image data", assertThrows(IllegalStateException.class, () -> size(junk, -1)).getMessage());
    }

    @Test
    public void copyFileReplacesTheTarget() throws IOException {
        File source = folder.newFile("a.txt");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        File target = folder.newFile("b.txt");
        // The target already exists as an empty file, and copying replaces its contents.
        FileCopier.copyFile(source, target);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));
        File missing = new File(folder.getRoot(), "none");
        // A missing source is reported through FileCopyException's reason field.
        assertEquals("The source file doesn't exist.", assertThrows(FileCopyException.class, () -> FileCopier.copyFile(missing, target)).reason);
        File directory = new File(folder.getRoot(), "made/dir");
        // Copying an empty directory creates the target directory, including the parent made that
        // did not exist, and leaves it empty.
        FileCopier.copyFile(folder.newFolder("src"), directory);
        assertTrue(directory.isDirectory());
        assertEquals(0, directory.list().length);
    }

    @Test
    public void closeQuietlyClosesAndIgnoresFailures() {
        boolean[] closed = {false};
        SilentCloser.closeQuietly(() -> closed[0] = true);
        assertTrue(closed[0]);
        // A null closeable is ignored, and an IOException from close is swallowed, so neither call
        // throws.
        SilentCloser.closeQuietly(null);
        SilentCloser.closeQuietly((Closeable) () -> {
            throw new IOException("ignored");
        });
    }

    @Test
    public void replyHandlerRepliesOnce() {
        FlutterJNI jni = new FlutterJNI();
        // After put, the buffer's position is 2 in a capacity of 8. Only the 2 written bytes
        // arrive under reply id 3.
        ByteBuffer message = ByteBuffer.allocate(8).put(new byte[]{4, 5});
        ReplyHandler reply = new ReplyHandler(jni, 3);
        reply.reply(message);
        assertArrayEquals(new byte[]{4, 5}, jni.replies.get(3));
        // A second reply on the same handler is refused.
        assertEquals("Reply already submitted", assertThrows(IllegalStateException.class, () -> reply.reply(null)).getMessage());
        // A null message is delivered as a zero-length reply.
        new ReplyHandler(jni, 4).reply(null);
        assertEquals(0, jni.replies.get(4).length);
    }

    @Test
    public void everyConstantKeyIsEqual() {
        // Any two ConstantKey instances are equal and hash alike, but a key is never equal to a
        // string.
        assertEquals(ConstantKey.INSTANCE, new ConstantKey());
        assertEquals(ConstantKey.INSTANCE.hashCode(), new ConstantKey().hashCode());
        assertFalse(ConstantKey.INSTANCE.equals("key"));
    }
}
