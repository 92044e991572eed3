/*
 * Exercises the share channel under Robolectric, using real files in a temporary folder. It covers
 * sharing one or several files, or an image, through a chooser with content URIs from the app's
 * file provider, and the path and missing-file errors. It also covers saving images and videos to
 * the gallery through MediaStore, removal of the item after a failed write, and the path below SDK
 * 29, which asks for the storage write permission and writes the file into public storage.
 */
package app.fentanor.fentanor_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final DartSide dart = new DartSide();

    /**
     * Writes the content as UTF-8 into a new file and returns its path, since the channel takes
     * file paths.
     */
    private String file(String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file.getPath();
    }

    /** The intent shared through the chooser that the last call started. */
    private Intent shared() {
        // Consumes the next started activity, which must be the chooser, and unwraps the intent it
        // carries.
        Intent chooser = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private String read(Uri uri) throws Exception {
        // Reading through the content resolver checks that a shared URI resolves to the file's
        // actual bytes.
        return new String(dart.activity.getContentResolver().openInputStream(uri).readAllBytes(), "UTF-8");
    }

    private DartSide.Answer share(String method, Object arguments) {
        return dart.call("app.fentanor/share", method, arguments);
    }

    @Test
    public void shareFilesSharesEveryFile() throws Exception {
        // Every path becomes a content URI under the fileprovider authority, in the order given,
        // with read access granted on the intent.
        assertEquals(true, share("shareFiles", Map.of("paths", List.of(file("a.txt", "one"), file("b.txt", "two")))).value);
        Intent intent = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertEquals("application/octet-stream", intent.getType());
        assertEquals("梦笺 V4 大档案副本", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("app.fentanor.fentanor_app.fileprovider", uris.get(0).getAuthority());
        assertEquals("one", read(uris.get(0)));
        assertEquals("two", read(uris.get(1)));
    }

    @Test
    public void shareImageSharesOnePng() throws Exception {
        assertEquals(true, share("shareImage", Map.of("path", file("card.png", "png"), "text", "hi")).value);
        Intent intent = shared();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("image/png", intent.getType());
        assertEquals("hi", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("png", read(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
    }

    @Test
    public void shareFileTakesTheCallersTitle() throws Exception {
        assertEquals(true, share("shareFile", Map.of("path", file("d.json", "{}"), "mimeType", "application/json", "title", "Export")).value);
        // Peeking leaves the chooser queued, so shared() can still consume it afterwards.
        Intent chooser = shadowOf(dart.activity).peekNextStartedActivity();
        assertEquals("Export", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent intent = shared();
        assertEquals("application/json", intent.getType());
        assertEquals("{}", read(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
    }

    @Test
    public void missingFilesAndPathsShareNothing() throws Exception {
        // One missing path fails the whole share. An empty list, a blank path or an absent path
        // key gives INVALID_PATH, and none of these calls starts any activity.
        assertEquals("FILE_NOT_FOUND", share("shareFiles", Map.of("paths", List.of(file("a.txt", "1"), "/no/b.txt"))).code);
        assertEquals("INVALID_PATH", share("shareFiles", Map.of("paths", List.of())).code);
        assertEquals("INVALID_PATH", share("shareImage", Map.of("path", "  ")).code);
        assertEquals("INVALID_PATH", share("saveImageToGallery", Map.of()).code);
        assertEquals("FILE_NOT_FOUND", share("saveVideoToGallery", Map.of("path", "/no/v.mp4")).code);
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
    }

    private ShadowContentResolver resolver() {
        return shadowOf(dart.activity.getContentResolver());
    }

    /**
     * Takes the values of the latest insert that the shadow resolver recorded.
     */
    private ContentValues inserted() {
        List<ShadowContentResolver.InsertStatement> inserts = resolver().getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    @Test
    public void saveImageToGalleryPublishesAPendingItem() throws Exception {
        // The filename is trimmed and gets .png appended. The item is inserted as pending,
        // receives the bytes, and is then updated to not pending.
        assertEquals(true, share("saveImageToGallery", Map.of("path", file("card.png", "image"), "filename", " Dream ")).value);
        ContentValues values = inserted();
        assertEquals("Dream.png", values.getAsString("_display_name"));
        assertEquals("Pictures/梦笺", values.getAsString("relative_path"));
        assertEquals(1, (int) values.getAsInteger("is_pending"));
        ShadowContentResolver.UpdateStatement update = resolver().getUpdateStatements().get(0);
        assertEquals(0, (int) update.getContentValues().getAsInteger("is_pending"));
        assertEquals("image", read(update.getUri()));
    }

    @Test
    public void saveVideoToGalleryPublishesAPendingItem() throws Exception {
        // With no filename given, the source file's own name is kept.
        assertEquals(true, share("saveVideoToGallery", Map.of("path", file("clip.mp4", "video"))).value);
        ContentValues values = inserted();
        assertEquals("clip.mp4", values.getAsString("_display_name"));
        assertEquals("video/mp4", values.getAsString("mime_type"));
        assertEquals("Movies/梦笺", values.getAsString("relative_path"));
        assertEquals("video", read(resolver().getUpdateStatements().get(0).getUri()));
    }

    @Test
    public void failedGalleryWriteRemovesItsItem() throws Exception {
        // A directory path makes the write fail after the insert, so the inserted item is deleted
        // and never updated to published.
        DartSide.Answer answer = share("saveImageToGallery", Map.of("path", folder.newFolder("dir").getPath()));
        assertEquals("GALLERY_SAVE_FAILED", answer.code);
        assertEquals(1, resolver().getDeleteStatements().size());
        assertTrue(resolver().getUpdateStatements().isEmpty());
    }

    /** The media provider of a device below SDK 29, which still takes the _data column. */
    public static final class OldMediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert returns row id 1 and stores nothing, which is enough for the insert to
            // be recorded with its _data value.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void belowSdk29TheSaveWaitsForTheWritePermission() throws Exception {
        // Forcing SDK_INT to 28 and serving the media authority from OldMediaProvider sends saves
        // down the older path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        ShadowContentResolver.registerProviderInternal("media", new OldMediaProvider());
        String[] permission = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        // The first save waits on a prompt with request code 7018, and a second save made
        // meanwhile is refused with SAVE_IN_PROGRESS.
        DartSide.Answer first = share("saveImageToGallery", Map.of("path", file("old.png", "old"), "filename", "old.png"));
        assertEquals(7018, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
        assertEquals("SAVE_IN_PROGRESS", share("saveVideoToGallery", Map.of("path", file("v.mp4", "v"))).code);
        assertTrue(!first.done);
        // Once granted, the file is copied under Pictures in the app's folder, its absolute path
        // goes into _data, and a media scan broadcast is sent.
        dart.answerPrompt(7018, permission, new int[]{0});
        assertEquals("success: true", first.toString());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "梦笺/old.png");
        assertArrayEquals("old".getBytes("UTF-8"), Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getAbsolutePath(), inserted().getAsString("_data"));
        Intent scan = shadowOf(dart.activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());

        // A denied prompt answers the pending save with PERMISSION_DENIED.
        DartSide.Answer denied = share("saveVideoToGallery", Map.of("path", file("w.mp4", "w")));
        dart.answerPrompt(7018, permission, new int[]{-1});
        assertEquals("PERMISSION_DENIED", denied.code);
    }
}
