/*
 * Answers Flutter method-channel calls for MainActivity. There is one instance per channel, and
 * the constructor's kind chooses which group of method names it understands. Each branch reads its
 * arguments from the MethodCall and does its work through the activity: intents,
 * SharedPreferences, gallery saves and reminder scheduling. It then either replies through Result
 * or returns with the Result parked on the activity while a runtime permission is requested.
 * Auth-session reads and writes happen under MainActivity.lock, and an unknown method name in any
 * group gets notImplemented.
 */
package app.fentanor.fentanor_app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import collections.CollectionSizes;
import collections.EmptyMapHolder;

import compat.CompatUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;

import objects.ObjectChecks;

import reminder.ReminderScheduler;

import text.TextChecks;

public final class MainChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * Set once in the constructor. 0 serves sharing and gallery saves, 1 the auth session, 2
     * reminders, and any other value app-lock settings and URL opening.
     */
    public final int kind;
    public final MainActivity activity;

    public MainChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Only syncReminders reads these defaults. A call without a Boolean userInitiated counts
        // as user-initiated, and the notification permission is requested only if a later check
        // turns needsPermission on.
        boolean userInitiated = true;
        boolean needsPermission = false;
        switch (this.kind) {
            case 0:
                String method = call.method;
                switch (method) {
                    // Offers several files in one SEND_MULTIPLE chooser. The whole group is
                    // refused if any path is not an existing regular file, so a partial set is
                    // never shared.
                    case "shareFiles": {
                        List<String> paths = call.argument("paths");
                        String text = call.argument("text");
                        String mimeType = call.argument("mimeType");
                        // A null or empty paths list skips straight to INVALID_PATH below.
                        if (paths != null && !paths.isEmpty()) {
                            List<File> files = new ArrayList<>(CollectionSizes.collectionSizeOrDefault(paths));
                            for (String path : paths) {
                                File file = new File(path);
                                files.add(file);
                            }
                            if (!files.isEmpty()) {
                                for (File file : files) {
                                    // Example: for paths [a, b] where b is a directory, this
                                    // replies FILE_NOT_FOUND before any URI is built.
                                    if (!file.exists() || !file.isFile()) {
                                        result.error("FILE_NOT_FOUND", "Archive group is incomplete", null);
                                        return;
                                    }
                                }
                            }
                            try {
                                ArrayList uris = new ArrayList(files.size());
                                for (File file : files) {
                                    // Each file is exposed through the FileProvider authority made
                                    // of the package name plus .fileprovider. A file outside the
                                    // provider's configured paths makes getUriForFile throw, which
                                    // ends in SHARE_FAILED.
                                    uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
                                }
                                Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                                if (mimeType == null) {
                                    mimeType = "application/octet-stream";
                                }
                                intent.setType(mimeType);
                                intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                                if (text == null) {
                                    // A fixed default share text is used when the caller sends
                                    // none, and the chooser title is always fixed in this branch.
                                    text = "\u68a6\u7b3a V4 \u5927\u6863\u6848\u526f\u672c";
                                }
                                intent.putExtra("android.intent.extra.TEXT", text);
                                // Without this flag the receiving app could not open the content
                                // URIs placed in the stream extra.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                activity.startActivity(Intent.createChooser(intent, "\u5bfc\u51fa\u68a6\u7b3a\u5927\u6863\u6848"));
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception e) {
                                result.error("SHARE_FAILED", e.getMessage(), null);
                                return;
                            }
                        }
                        result.error("INVALID_PATH", "Missing archive file paths", null);
                        return;
                    }
                    case "shareImage": {
                        String path = call.argument("path");
                        String text = call.argument("text");
                        // A null return ends the branch without replying here. The message and
                        // result were handed to resolveExistingFile for that case.
                        File image = MainActivity.resolveExistingFile(path, "Share image does not exist", result);
                        if (image == null) {
                            return;
                        }
                        try {
                            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", image);
                            Intent intent = new Intent("android.intent.action.SEND");
                            // The MIME type is fixed to image/png, whatever the file actually
                            // holds.
                            intent.setType("image/png");
                            intent.putExtra("android.intent.extra.STREAM", uri);
                            if (text == null) {
                                text = "\u6765\u81ea\u68a6\u7b3a\u7684\u5206\u4eab\u5361";
                            }
                            intent.putExtra("android.intent.extra.TEXT", text);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivity(Intent.createChooser(intent, "\u5206\u4eab\u68a6\u7b3a\u5361\u7247"));
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception e) {
                            result.error("SHARE_FAILED", e.getMessage(), null);
                            return;
                        }
                    }
                    case "shareFile": {
                        String path = call.argument("path");
                        String text = call.argument("text");
                        String mimeType = call.argument("mimeType");
                        // Unlike shareImage, the MIME type, text and chooser title can all come
                        // from the caller, each with its own fallback.
                        String title = call.argument("title");
                        File file = MainActivity.resolveExistingFile(path, "Share file does not exist", result);
                        if (file == null) {
                            return;
                        }
                        try {
                            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                            Intent intent = new Intent("android.intent.action.SEND");
                            if (mimeType == null) {
                                mimeType = "application/octet-stream";
                            }
                            intent.setType(mimeType);
                            intent.putExtra("android.intent.extra.STREAM", uri);
                            if (text == null) {
                                text = "\u6765\u81ea\u68a6\u7b3a\u7684\u6570\u636e\u5bfc\u51fa";
                            }
                            intent.putExtra("android.intent.extra.TEXT", text);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            if (title == null) {
                                title = "\u5bfc\u51fa\u68a6\u7b3a\u6570\u636e";
                            }
                            activity.startActivity(Intent.createChooser(intent, title));
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception e) {
                            result.error("SHARE_FAILED", e.getMessage(), null);
                            return;
                        }
                    }
                    case "saveVideoToGallery": {
                        String path = call.argument("path");
                        String fileName = call.argument("filename");
                        File source = MainActivity.resolveExistingFile(path, "Video file does not exist", result);
                        if (source == null) {
                            return;
                        }
                        // Without a usable filename argument the source file's own name is kept.
                        // For example, /cache/clip.mov becomes clip.mov.mp4 after the suffix step.
                        String name = source.getName();
                        // The caller's filename replaces the source file name only when it is
                        // non-null and non-empty after trimming.
                        if (fileName != null) {
                            String trimmed = StringsKt.trim(fileName).toString();
                            if (trimmed.length() > 0) {
                                name = trimmed;
                            }
                        }
                        // Names that do not end in ".mp4" get ".mp4" appended,
                        // so a valid name keeps a single suffix.
                        if (!name.endsWith(".mp4")) {
                            name = name + ".mp4";
                        }
                        // Below API 29, saving to shared storage needs the WRITE_EXTERNAL_STORAGE
                        // runtime permission. From 29 on, the save goes straight to the activity.
                        if (Build.VERSION.SDK_INT < 29) {
                            int permission = CompatUtils.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
                            if (permission != PackageManager.PERMISSION_GRANTED) {
                                // Only one gallery save can wait on the permission dialog, because
                                // the activity holds a single set of pending fields.
                                if (activity.pendingShareResult != null) {
                                    result.error("SAVE_IN_PROGRESS", "Another gallery save request is in progress", null);
                                    return;
                                }
                                // The call returns without answering result. The path, final name,
                                // media kind and result stay on the activity for the outcome of
                                // the permission request sent with code 7018.
                                activity.pendingImagePath = source.getPath();
                                activity.pendingFileName = name;
                                activity.pendingVideo = true;
                                activity.pendingShareResult = result;
                                activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 7018);
                                return;
                            }
                        }
                        activity.saveVideoToGallery(source, name, result);
                        return;
                    }
                    case "saveImageToGallery": {
                        String path = call.argument("path");
                        String fileName = call.argument("filename");
                        // Follows the same flow as saveVideoToGallery, but uses a .png suffix and
                        // sets pendingVideo to false for a deferred save.
                        File source = MainActivity.resolveExistingFile(path, "Share image does not exist", result);
                        if (source == null) {
                            return;
                        }
                        String name = source.getName();
                        if (fileName != null) {
                            String trimmed = StringsKt.trim(fileName).toString();
                            if (trimmed.length() > 0) {
                                name = trimmed;
                            }
                        }
                        // Names that do not end in ".png" get ".png" appended.
                        if (!name.endsWith(".png")) {
                            name = name + ".png";
                        }
                        if (Build.VERSION.SDK_INT < 29) {
                            int permission = CompatUtils.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
                            if (permission != PackageManager.PERMISSION_GRANTED) {
                                if (activity.pendingShareResult != null) {
                                    result.error("SAVE_IN_PROGRESS", "Another gallery save request is in progress", null);
                                    return;
                                }
                                activity.pendingImagePath = source.getPath();
                                activity.pendingFileName = name;
                                activity.pendingVideo = false;
                                activity.pendingShareResult = result;
                                activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 7018);
                                return;
                            }
                        }
                        activity.saveImageToGallery(source, name, result);
                        return;
                    }
                }
                result.notImplemented();
                return;
            case 1:
                String sessionMethod = call.method;
                switch (sessionMethod) {
                    case "compareAndSet": {
                        Object rawArguments = call.arguments;
                        // Arguments must be a map holding both keys. A key that is present with a
                        // null value still counts, which is how a null expected or replacement is
                        // passed.
                        Map arguments = rawArguments instanceof Map ? (Map) rawArguments : null;
                        if (arguments != null && arguments.containsKey("expected") && arguments.containsKey("replacement")) {
                            Object expected = arguments.get("expected");
                            Object replacement = arguments.get("replacement");
                            // Both values must be null or String, and a non-null replacement
                            // that is blank is refused as invalid.
                            if (((expected == null || (expected instanceof String)) && (replacement == null || (replacement instanceof String))) && (replacement == null || !TextChecks.isBlank((CharSequence) replacement))) {
                                // Holding MainActivity.lock across the read, compare and write
                                // keeps another locked load, save or compare-and-set from running
                                // in between.
                                synchronized (MainActivity.lock) {
                                    try {
                                        // Example: with stored "s1", expected "s1" and replacement
                                        // "s2", this writes s2 and replies true. With stored "s1"
                                        // and expected "s0" it replies false and writes nothing. A
                                        // null expected matches only when loadAuthSession returns
                                        // null.
                                        if (!ObjectChecks.areEqual(activity.loadAuthSession(), expected)) {
                                            result.success(Boolean.FALSE);
                                            return;
                                        }
                                        // A null replacement clears the whole
                                        // fentanor_auth_session preferences file instead of
                                        // writing a value.
                                        boolean committed = replacement == null ? activity.getSharedPreferences("fentanor_auth_session", Context.MODE_PRIVATE).edit().clear().commit() : activity.saveAuthSession((String) replacement);
                                        // A failed commit is reported as an error rather than as
                                        // false, so the caller can tell a storage failure from a
                                        // lost comparison.
                                        if (!committed) {
                                            result.error("AUTH_SESSION_CAS_FAILED", "SharedPreferences commit failed", null);
                                            return;
                                        } else {
                                            result.success(Boolean.TRUE);
                                            return;
                                        }
                                    } catch (Exception e) {
                                        result.error("AUTH_SESSION_CAS_FAILED", e.getMessage(), null);
                                        return;
                                    }
                                }
                            }
                            // Reached when either value has the wrong type or the replacement is
                            // blank.
                            result.error("AUTH_SESSION_CAS_INVALID_ARGUMENTS", "Invalid CAS arguments", null);
                            return;
                        }
                        // Reached when the arguments are not a map or lack either key.
                        result.error("AUTH_SESSION_CAS_INVALID_ARGUMENTS", "Missing CAS arguments", null);
                        return;
                    }
                    case "load": {
                        synchronized (MainActivity.lock) {
                            try {
                                // If reading the stored session throws, the preferences file is
                                // wiped and null is returned. One unreadable value then cannot
                                // fail every later load.
                                result.success(activity.loadAuthSession());
                            } catch (Exception e) {
                                activity.getSharedPreferences("fentanor_auth_session", Context.MODE_PRIVATE).edit().clear().commit();
                                result.success(null);
                            }
                        }
                        return;
                    }
                    case "save": {
                        Object rawSession = call.arguments;
                        // A non-String argument, or a session that is blank, falls through
                        // to clearAuthSession, so saving an empty session clears it.
                        String session = rawSession instanceof String ? (String) rawSession : null;
                        if (session != null) {
                            if (!TextChecks.isBlank(session)) {
                                synchronized (MainActivity.lock) {
                                    try {
                                        boolean saved = activity.saveAuthSession(session);
                                        if (!saved) {
                                            result.error("AUTH_SESSION_SAVE_FAILED", "SharedPreferences commit failed", null);
                                            return;
                                        } else {
                                            result.success(Boolean.TRUE);
                                            return;
                                        }
                                    } catch (Exception e) {
                                        result.error("AUTH_SESSION_SAVE_FAILED", e.getMessage(), null);
                                        return;
                                    }
                                }
                            }
                        }
                        activity.clearAuthSession(result);
                        return;
                    }
                    case "clear": {
                        activity.clearAuthSession(result);
                        return;
                    }
                }
                result.notImplemented();
                return;
            case 2:
                String reminderMethod = call.method;
                switch (reminderMethod) {
                    case "cancelFilmNotice": {
                        // Request code 2101 must match the one used when the alarm was set, or
                        // cancel finds nothing.
                        ReminderScheduler.cancelAlarm(activity, 2101);
                        result.success(null);
                        return;
                    }
                    case "syncReminders": {
                        Object rawSettings = call.arguments;
                        Map settings = rawSettings instanceof Map ? (Map) rawSettings : null;
                        if (settings == null) {
                            // A missing or non-map argument is treated as EmptyMapHolder.INSTANCE.
                            settings = EmptyMapHolder.INSTANCE;
                        }
                        // Example: {userInitiated: "yes"} is not a Boolean, so userInitiated stays
                        // true.
                        Object userInitiatedValue = settings.get("userInitiated");
                        Boolean userInitiatedFlag = userInitiatedValue instanceof Boolean ? (Boolean) userInitiatedValue : null;
                        if (userInitiatedFlag != null) {
                            userInitiated = userInitiatedFlag.booleanValue();
                        }
                        // A sync that is not user-initiated, on a device that has not opted in,
                        // still stores the settings but removes every reminder and the notice
                        // alarm. It replies with one of two fixed texts, chosen by whether any
                        // reminder is enabled.
                        if (!userInitiated && !activity.getSharedPreferences("fentanor_reminders", Context.MODE_PRIVATE).getBoolean("device_opt_in", false)) {
                            ReminderScheduler.saveReminderSettings(activity, settings);
                            ReminderScheduler.cancelAllReminders(activity);
                            // 2101 is the same request code the notice branches below cancel.
                            ReminderScheduler.cancelAlarm(activity, 2101);
                            result.success(ReminderScheduler.isAnyReminderEnabled(settings) ? "\u63d0\u9192\u5728\u6b64\u8bbe\u5907\u6682\u672a\u542f\u7528\uff1b\u70b9\u201c\u91cd\u65b0\u5e94\u7528\u5230\u6b64\u8bbe\u5907\u201d\u540e\u624d\u4f1a\u8bbe\u7f6e\u7cfb\u7edf\u63d0\u9192\u3002" : "\u7cfb\u7edf\u63d0\u9192\u5df2\u5173\u95ed\u3002");
                            return;
                        }
                        if (userInitiated) {
                            // Only a user-initiated sync updates device_opt_in. It becomes true
                            // when morningEnabled or eveningEnabled is Boolean.TRUE, so
                            // {morningEnabled: false, eveningEnabled: true} stores true; a missing
                            // or non-Boolean value counts as off.
                            SharedPreferences.Editor editor = activity.getSharedPreferences("fentanor_reminders", Context.MODE_PRIVATE).edit();
                            Object morning = settings.get("morningEnabled");
                            boolean optIn = ObjectChecks.areEqual(morning instanceof Boolean ? (Boolean) morning : null, Boolean.TRUE);
                            if (!optIn) {
                                Object evening = settings.get("eveningEnabled");
                                if (ObjectChecks.areEqual(evening instanceof Boolean ? (Boolean) evening : null, Boolean.TRUE)) {
                                    optIn = true;
                                }
                            }
                            editor.putBoolean("device_opt_in", optIn).apply();
                        }
                        // needsPermission turns true only when some reminder is enabled,
                        // hasPostNotificationPermission returns true and notifications are not
                        // currently allowed.
                        if (ReminderScheduler.isAnyReminderEnabled(settings) && ReminderScheduler.hasPostNotificationPermission(activity)) {
                            needsPermission = !ReminderScheduler.areNotificationsAllowed(activity);
                        }
                        if (needsPermission) {
                            // Settings are stored and existing reminders cancelled before the
                            // in-progress check. A refused second request therefore still replaces
                            // the saved settings.
                            ReminderScheduler.saveReminderSettings(activity, settings);
                            ReminderScheduler.cancelAllReminders(activity);
                            if (activity.pendingReminderResult != null) {
                                result.error("REMINDER_IN_PROGRESS", "Another reminder request is in progress", null);
                                return;
                            }
                            // The settings and result wait on the activity for the
                            // POST_NOTIFICATIONS request sent with code 7019, and no reply is sent
                            // here.
                            activity.pendingReminderData = settings;
                            activity.pendingReminderResult = result;
                            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7019);
                            return;
                        }
                        activity.syncReminders(settings, result);
                        return;
                    }
                    case "openNotificationSettings": {
                        try {
                            // The app's own notification settings page is tried first. If starting
                            // it throws, the general app details page is the fallback, and only a
                            // failure of both becomes an error.
                            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                            activity.startActivity(intent);
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception e) {
                            try {
                                activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception fallbackError) {
                                result.error("NOTIFICATION_SETTINGS_UNAVAILABLE", fallbackError.getMessage(), null);
                                return;
                            }
                        }
                    }
                    case "scheduleFilmNotice": {
                        // Does the same as cancelFilmNotice: it clears alarm 2101 and replies null
                        // without setting any new alarm.
                        ReminderScheduler.cancelAlarm(activity, 2101);
                        result.success(null);
                        return;
                    }
                }
                result.notImplemented();
                return;
            default:
                if (call.method.equals("openAppLockSettings")) {
                    // Candidates in order are a vendor app-lock screen named by explicit package
                    // and class, then security settings, then privacy settings, then this app's
                    // details page.
                    Intent[] intents = new Intent[4];
                    Intent appLockIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    appLockIntent.setClassName("com.miui.securitycenter", "com.miui.applicationlock.AppLockManageActivity");
                    intents[0] = appLockIntent;
                    intents[1] = new Intent("android.settings.SECURITY_SETTINGS");
                    intents[2] = new Intent("android.settings.PRIVACY_SETTINGS");
                    intents[3] = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
                    // Try each settings screen in turn until one can be opened
                    for (Intent intent : Arrays.asList(intents)) {
                        try {
                            // Starting an intent that no activity can handle throws. The catch
                            // swallows that and moves on, so only the first candidate that starts
                            // replies true.
                            activity.startActivity(intent);
                            result.success(Boolean.TRUE);
                            return;
                        } catch (Exception ignored) {
                        }
                    }
                    // Reached only when every candidate threw.
                    result.success(Boolean.FALSE);
                    return;
                }
                if (call.method.equals("openUrl")) {
                    String url = call.argument("url");
                    String trimmedUrl = url != null ? StringsKt.trim(url).toString() : null;
                    if (trimmedUrl != null && trimmedUrl.length() != 0 && (trimmedUrl.startsWith("https://") || trimmedUrl.startsWith("http://"))) {
                        try {
                            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(trimmedUrl)));
                            result.success(Boolean.TRUE);
                        } catch (Exception e) {
                            result.error("URL_OPEN_FAILED", e.getMessage(), null);
                        }
                    } else {
                        result.error("URL_INVALID", "Only HTTP(S) URLs are supported", null);
                    }
                } else {
                    // Any other method name on this channel is not handled.
                    result.notImplemented();
                }
                return;
        }
    }
}
