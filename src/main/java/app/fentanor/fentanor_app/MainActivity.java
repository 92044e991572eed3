/*
 * Bridges the Flutter side to Android services: saving shared images and videos into the device
 * gallery, keeping an AES-GCM encrypted auth session in SharedPreferences under a keystore key,
 * and syncing reminders through ReminderScheduler. configureFlutterEngine registers four method
 * channels, each handled by a MainChannelHandler holding this activity. When a permission must be
 * requested first, the pending result and its arguments are parked in the public pending fields.
 * onRequestPermissionsResult takes them back, clears them, and either finishes the save or sync or
 * replies with an error. The auth session calls share getOrCreateSessionKey and runCipherInChunks,
 * so whatever saveAuthSession stores can be decrypted by loadAuthSession.
 */
package app.fentanor.fentanor_app;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import app.voice.VoiceAudioHandler;
import app.voice.VoiceStopTask;

import collections.EmptyMapHolder;

import errors.Errors;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import platform.PermissionRequiredException;

import reminder.FileCopier;
import reminder.ReminderScheduler;

import text.TextCharsets;
import text.TextChecks;

public final class MainActivity extends FlutterActivity {
  /**
   * Pending share save, read and reset by onRequestPermissionsResult for request 7018; a non-null
   * result means a save is waiting for the gallery permission.
   */
  public MethodChannel.Result pendingShareResult;
  public String pendingImagePath;
  public String pendingFileName;
  public boolean pendingVideo;
  public MethodChannel.Result pendingReminderResult;
  /**
   * Reminder settings parked with pendingReminderResult until request 7019 returns; a null value
   * is replaced by an empty map there.
   */
  public Map pendingReminderData;
  public VoiceAudioHandler voiceAudioHandler;
  private static final String AUTH_SESSION_PREFS = "fentanor_auth_session";
  private static final String AUTH_SESSION_KEY_ALIAS = "fentanor_auth_session_key";
  private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
  /**
   * 128 bits is a 16-byte tag; the same length is used to build the decrypt spec and to size the
   * output buffer in runCipherInChunks.
   */
  private static final int GCM_TAG_LENGTH_BITS = 128;
  private static final int CIPHER_BUFFER_SIZE = 16 * 1024;
  /**
   * Static, so the same monitor is shared by every instance of this activity.
   */
  public static final Object lock = new Object();

  /** Serves the Dart side's method channels and the voice audio channels on the engine. */
  @Override
  public void configureFlutterEngine(DartExecutor messenger) {
    // Each channel gets its own handler with a distinct index, and all of them call back into this
    // activity.
    new MethodChannel(messenger, "app.fentanor/share").setMethodCallHandler(new MainChannelHandler(this, 0));
    new MethodChannel(messenger, "app.fentanor/auth_session").setMethodCallHandler(new MainChannelHandler(this, 1));
    new MethodChannel(messenger, "app.fentanor/reminders").setMethodCallHandler(new MainChannelHandler(this, 2));
    new MethodChannel(messenger, "app.fentanor/system").setMethodCallHandler(new MainChannelHandler(this, 3));
    voiceAudioHandler = new VoiceAudioHandler(messenger, (AudioManager) getSystemService(AUDIO_SERVICE));
  }

  /** Releases the voice audio on its playback thread, then ends that thread. */
  @Override
  public void cleanUpFlutterEngine(DartExecutor messenger) {
    voiceAudioHandler.playbackHandler.post(new VoiceStopTask(voiceAudioHandler, 0));
  }

  @Override
  public final void onRequestPermissionsResult(
    int requestCode,
    String[] permissions,
    int[] grantResults
  ) {
    // A null array throws NullPointerException here, before any pending state is touched.
    Objects.requireNonNull(permissions);
    Objects.requireNonNull(grantResults);
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // 7018: gallery write permission for a pending share save.
    if (requestCode == 7018) {
      // The pending fields are copied and then cleared before replying, so a later result for the
      // same request code cannot answer the same MethodChannel.Result twice.
      final var shareResult = pendingShareResult;
      if (shareResult != null) {
        final var imagePath = pendingImagePath;
        final var fileName = pendingFileName;
        final var video = pendingVideo;
        pendingImagePath = null;
        pendingFileName = null;
        pendingVideo = false;
        pendingShareResult = null;
        // An empty grantResults array (for example, a cancelled request) yields null, which is
        // then treated as a denial.
        final var granted =
          grantResults.length == 0 ? null : grantResults[0];
        if (granted == null || granted != PackageManager.PERMISSION_GRANTED) {
          shareResult.error(
            "PERMISSION_DENIED",
            "Photo library write permission was denied",
            null
          );
        } else if (imagePath == null || TextChecks.isBlank(imagePath)) {
          shareResult.error(
            "INVALID_PATH",
            "Missing share image path",
            null
          );
        } else if (video) {
          saveVideoToGallery(
            new File(imagePath),
            fileName != null ? fileName : new File(imagePath).getName(),
            shareResult
          );
        } else {
          saveImageToGallery(
            new File(imagePath),
            fileName != null ? fileName : new File(imagePath).getName(),
            shareResult
          );
        }
      }
    // 7019: notification permission for a pending reminder sync.
    } else if (requestCode == 7019) {
      final var reminderResult = pendingReminderResult;
      if (reminderResult != null) {
        final var data = pendingReminderData != null ? pendingReminderData : EmptyMapHolder.INSTANCE;
        pendingReminderData = null;
        pendingReminderResult = null;
        final var granted =
          grantResults.length == 0 ? null : grantResults[0];
        // Granting the permission is not enough: notifications must also be allowed at the system
        // level before the reminders are synced.
        if (granted != null && granted == PackageManager.PERMISSION_GRANTED && ReminderScheduler.areNotificationsAllowed(this)) {
          syncReminders(data, reminderResult);
        } else {
          // On denial the submitted settings are still stored, then every scheduled reminder is
          // cancelled before the error is reported.
          ReminderScheduler.saveReminderSettings(this, data);
          ReminderScheduler.cancelAllReminders(this);
          reminderResult.error(
            "PERMISSION_DENIED",
            "Notification permission was denied",
            null
          );
        }
      }
    }
  }

  /**
   * Returns the file only when the path is non-blank and the file exists; otherwise it has already
   * replied with an error and returns null, so callers must stop on null. A blank path always gets
   * the share-specific INVALID_PATH message.
   */
  public static File resolveExistingFile(
    String path,
    String notFoundMessage,
    MethodChannel.Result result
  ) {
    if (path == null || TextChecks.isBlank(path)) {
      result.error(
        "INVALID_PATH",
        "Missing share image path",
        null
      );
      return null;
    }
    final var file = new File(path);
    if (!file.exists()) {
      result.error("FILE_NOT_FOUND", notFoundMessage, null);
      return null;
    }
    return file;
  }

  /**
   * API 29 and newer go through MediaStore scoped storage; older releases copy into the public
   * Pictures directory. Any exception from either path becomes a GALLERY_SAVE_FAILED error
   * carrying the exception message.
   */
  public final void saveImageToGallery(
    File file,
    String fileName,
    MethodChannel.Result result
  ) {
    try {
      if (android.os.Build.VERSION.SDK_INT >= 29) {
        insertImageIntoGallery(file, fileName);
      } else {
        copyImageToPictures(file, fileName);
      }
      result.success(true);
    } catch (Exception e) {
      result.error(
        "GALLERY_SAVE_FAILED",
        e.getMessage(),
        null
      );
    }
  }

  public final void insertImageIntoGallery(
    File file,
    String fileName
  ) throws IOException {
    final var values = new ContentValues();
    values.put("_display_name", fileName);
    // The MIME type is always image/png, whatever the source file contains.
    values.put("mime_type", "image/png");
    values.put(
      "relative_path",
      Environment.DIRECTORY_PICTURES + "/梦笺"
    );
    // While is_pending is 1, the new row stays hidden from other apps until the bytes are written
    // and the flag is reset below.
    values.put("is_pending", 1);
    final var resolver = getContentResolver();
    final var uri =
      resolver.insert(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        values
      );
    if (uri == null) {
      Errors.raise("Unable to create gallery item");
      return;
    }
    // The pending entry is removed again if anything fails before it is published.
    try {
      try (final var output = resolver.openOutputStream(uri)) {
        if (output == null) {
          throw new IllegalStateException("Unable to open gallery item");
        }
        try (final var stream = new FileInputStream(file)) {
          ReminderScheduler.copyStream(stream, output);
        }
      }
      values.clear();
      values.put("is_pending", 0);
      resolver.update(uri, values, null, null);
    } catch (Exception error) {
      resolver.delete(uri, null, null);
      throw error;
    }
  }

  public final void copyImageToPictures(
    File file,
    String fileName
  ) throws IOException {
    final var directory = new File(
      Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES
      ),
      "梦笺"
    );
    // An existing directory passes without calling mkdirs; a missing one fails only if mkdirs also
    // fails.
    if (!directory.exists() && !directory.mkdirs()) {
      Errors.raise("Unable to create Fentanor gallery album");
      return;
    }
    final var target = new File(directory, fileName);
    FileCopier.copyFile(file, target);
    final var values = new ContentValues();
    values.put("_display_name", fileName);
    values.put("mime_type", "image/png");
    // Pre-29 MediaStore rows point at the copied file through its absolute path in _data.
    values.put("_data", target.getAbsolutePath());
    getContentResolver().insert(
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      values
    );
    // The scan broadcast asks the media scanner to index the copied file.
    sendBroadcast(
      new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
      Uri.fromFile(target))
    );
  }

  /**
   * Mirrors copyImageToPictures for videos: it uses the Movies directory, the video/mp4 MIME type
   * and the video MediaStore collection.
   */
  public final void copyVideoToMovies(
    File file,
    String fileName
  ) throws IOException {
    final var directory = new File(
      Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_MOVIES
      ),
      "梦笺"
    );
    if (!directory.exists() && !directory.mkdirs()) {
      Errors.raise("Unable to create Fentanor movies album");
      return;
    }
    final var target = new File(directory, fileName);
    FileCopier.copyFile(file, target);
    final var values = new ContentValues();
    values.put("_display_name", fileName);
    values.put("mime_type", "video/mp4");
    values.put("_data", target.getAbsolutePath());
    getContentResolver().insert(
      MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
      values
    );
    sendBroadcast(
      new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
      Uri.fromFile(target))
    );
  }

  /**
   * Same version split and error mapping as saveImageToGallery, using the video helpers.
   */
  public final void saveVideoToGallery(
    File file,
    String fileName,
    MethodChannel.Result result
  ) {
    try {
      if (android.os.Build.VERSION.SDK_INT >= 29) {
        insertVideoIntoGallery(file, fileName);
      } else {
        copyVideoToMovies(file, fileName);
      }
      result.success(true);
    } catch (Exception e) {
      result.error(
        "GALLERY_SAVE_FAILED",
        e.getMessage(),
        null
      );
    }
  }

  public final void insertVideoIntoGallery(
    File file,
    String fileName
  ) throws IOException {
    final var values = new ContentValues();
    values.put("_display_name", fileName);
    values.put("mime_type", "video/mp4");
    values.put(
      "relative_path",
      Environment.DIRECTORY_MOVIES + "/梦笺"
    );
    // Hides the row until the copy has finished, as in insertImageIntoGallery.
    values.put("is_pending", 1);
    final var resolver = getContentResolver();
    final var uri =
      resolver.insert(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        values
      );
    if (uri == null) {
      Errors.raise("Unable to create gallery video");
      return;
    }
    // The pending entry is removed again if anything fails before it is published.
    try {
      try (final var output = resolver.openOutputStream(uri)) {
        if (output == null) {
          throw new IllegalStateException("Unable to open gallery video");
        }
        try (final var stream = new FileInputStream(file)) {
          ReminderScheduler.copyStream(stream, output);
        }
      }
      values.clear();
      values.put("is_pending", 0);
      resolver.update(uri, values, null, null);
    } catch (Exception error) {
      resolver.delete(uri, null, null);
      throw error;
    }
  }

  public final String loadAuthSession() throws
    IOException,
    java.security.InvalidAlgorithmParameterException,
    java.security.InvalidKeyException,
    KeyStoreException,
    java.security.NoSuchAlgorithmException,
    java.security.NoSuchProviderException,
    java.security.UnrecoverableKeyException,
    java.security.cert.CertificateException,
    javax.crypto.BadPaddingException,
    javax.crypto.IllegalBlockSizeException,
    javax.crypto.NoSuchPaddingException {
    final var preferences =
      getSharedPreferences(AUTH_SESSION_PREFS, MODE_PRIVATE);
    final var encoded =
      preferences.getString("cipher_text", null);
    final var encodedIv =
      preferences.getString("iv", null);
    // Both values absent means no session was ever saved (or it was cleared), which is reported as
    // null. Only one value present, or a blank one, is treated as a broken store.
    if (encoded == null && encodedIv == null) {
      return null;
    }
    if (encoded == null || TextChecks.isBlank(encoded) || encodedIv == null || TextChecks.isBlank(encodedIv)) {
      Errors.raise("Incomplete encrypted auth session");
      return null;
    }
    final var cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
    final var iv = android.util.Base64.decode(encodedIv, android.util.Base64.NO_WRAP);
    // The IV saved beside the ciphertext is reused here; GCM checks the tag in doFinal, so a
    // changed ciphertext or a different key fails with BadPaddingException instead of returning
    // text.
    final var spec = new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv);
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateSessionKey(), spec);
    final var plainBytes = runCipherInChunks(
      cipher,
      android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP)
    );
    return new String(plainBytes, TextCharsets.UTF_8);
  }

  public final boolean saveAuthSession(String token) throws
    IOException,
    java.security.InvalidAlgorithmParameterException,
    java.security.InvalidKeyException,
    KeyStoreException,
    java.security.NoSuchAlgorithmException,
    java.security.NoSuchProviderException,
    java.security.UnrecoverableKeyException,
    java.security.cert.CertificateException,
    javax.crypto.BadPaddingException,
    javax.crypto.IllegalBlockSizeException,
    javax.crypto.NoSuchPaddingException {
    final var cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
    // No IV is supplied: the key requires randomized encryption, so the cipher generates a fresh
    // IV, which getIV returns below.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSessionKey());
    final var encrypted =
      runCipherInChunks(
        cipher,
        token.getBytes(TextCharsets.UTF_8)
      );
    final var encoded =
      android.util.Base64.encodeToString(encrypted, android.util.Base64.NO_WRAP);
    // The random IV is stored next to the ciphertext so it can be decrypted later.
    final var encodedIv =
      android.util.Base64.encodeToString(cipher.getIV(), android.util.Base64.NO_WRAP);
    // commit writes synchronously and returns whether it succeeded, so the caller learns of a
    // failed write.
    return getSharedPreferences(AUTH_SESSION_PREFS, MODE_PRIVATE)
      .edit()
      .putString("cipher_text", encoded)
      .putString("iv", encodedIv)
      .commit();
  }

  /**
   * Feeds the input to the cipher in 16 KiB slices, then calls doFinal. For 40000 bytes the slices
   * are 16384, 16384 and 7232. With empty input the loop is skipped and only doFinal runs. update
   * may return null or nothing, since GCM decryption holds back output until the tag is verified,
   * so both cases are skipped.
   */
  public static byte[] runCipherInChunks(
    Cipher cipher,
    byte[] input
  ) throws IOException, BadPaddingException, IllegalBlockSizeException {
    // The initial capacity is the input length plus 32 bytes (128 / 4), which is room for the
    // 16-byte tag that encryption appends.
    final var output = new ByteArrayOutputStream(input.length + GCM_TAG_LENGTH_BITS / 4);
    int offset = 0;
    while (offset < input.length) {
      final var chunkLength = Math.min(CIPHER_BUFFER_SIZE, input.length - offset);
      final var part = cipher.update(input, offset, chunkLength);
      if (part != null && part.length != 0) {
        output.write(part);
      }
      offset += chunkLength;
    }
    final var finished = cipher.doFinal();
    if (finished != null && finished.length != 0) {
      output.write(finished);
    }
    return output.toByteArray();
  }

  public final void clearAuthSession(MethodChannel.Result result) {
    synchronized (lock) {
      try {
        final var preferences =
          getSharedPreferences(AUTH_SESSION_PREFS, MODE_PRIVATE);
        // Clearing every key in the session preferences removes both cipher_text and iv, so a
        // later loadAuthSession returns null. The keystore key is kept and reused.
        if (preferences.edit().clear().commit()) {
          result.success(true);
          return;
        }
        result.error(
          "AUTH_SESSION_CLEAR_FAILED",
          "SharedPreferences commit failed",
          null
        );
      } catch (Exception e) {
        result.error(
          "AUTH_SESSION_CLEAR_FAILED",
          e.getMessage(),
          null
        );
      }
    }
  }

  public final void syncReminders(
    Map data,
    MethodChannel.Result result
  ) {
    try {
      result.success(ReminderScheduler.updateReminders(this, data));
    } catch (PermissionRequiredException error) {
      result.error(
        "PERMISSION_DENIED",
        error.getMessage(),
        null
      );
    } catch (Exception e) {
      result.error(
        "REMINDER_SYNC_FAILED",
        e.getMessage(),
        null
      );
    }
  }

  /**
   * Reuses the AES key stored under the alias when it exists, so previously saved ciphertext stays
   * decryptable. Otherwise it generates one inside AndroidKeyStore, limited to GCM with no padding
   * and to randomized encryption. load(null) is the required initialisation for this keystore
   * type.
   */
  public static SecretKey getOrCreateSessionKey() throws
    IOException,
    java.security.InvalidAlgorithmParameterException,
    KeyStoreException,
    java.security.NoSuchAlgorithmException,
    java.security.NoSuchProviderException,
    java.security.UnrecoverableKeyException,
    java.security.cert.CertificateException {
    final var keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    final var storedKey =
      keyStore.getKey(AUTH_SESSION_KEY_ALIAS, null);
    if (storedKey instanceof SecretKey existing) {
      return existing;
    }
    final var generator =
      KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore"
        );
    final var builder = new KeyGenParameterSpec.Builder(
      AUTH_SESSION_KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true);
    generator.init(builder.build());
    return generator.generateKey();
  }

}
