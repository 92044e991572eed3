/*
 * Schedules, cancels and stores the app's two daily reminder alarms, and checks whether
 * notifications may be shown. updateReminders is the entry point: it reads the enabled flags and
 * HH:mm times from a map, saves them to shared preferences, cancels both alarms, checks
 * notification permission, creates the channel and then calls scheduleReminder for each enabled
 * slot. The morning slot uses id 7020 and the evening slot 7021, both as PendingIntent request
 * code and notification id, which lets cancelAlarm find them again.
 */
package reminder;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import app.fentanor.fentanor_app.MainActivity;
import app.fentanor.fentanor_app.ReminderReceiver;

import collections.CollectionSizes;
import collections.JoinFunctions;

import compat.CompatUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import notification.NotificationPoster;

import objects.ObjectChecks;

import ranges.IndexRange;

import sequences.SequenceIterable;

import shared.SharedUtils;

import text.DelimiterMatcher;
import text.RangeIterator;
import text.RangeSequence;
import text.TextFunctions;

import platform.PermissionRequiredException;

public abstract class ReminderScheduler {
    public static void cancelAlarm(Context context, int requestCode) {
        // The PendingIntent must match the one built in scheduleReminder, with the same receiver
        // component and request code. Extras take no part in the match, so an Intent without them
        // still finds it.
        Intent intent = new Intent(context, ReminderReceiver.class);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(broadcast);
        // Cancelling the PendingIntent as well as the alarm stops anything else holding it from
        // sending it later.
        broadcast.cancel();
    }

    public static void cancelAllReminders(Context context) {
        Objects.requireNonNull(context);
        // 7020 is the morning slot and 7021 the evening slot, the same ids updateReminders passes
        // to scheduleReminder.
        cancelAlarm(context, 7020);
        cancelAlarm(context, 7021);
    }

    public static final long copyStream(FileInputStream fileInputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int read = fileInputStream.read(buffer);
        long total = 0;
        // read returns -1 only at end of stream, so the loop copies and counts every chunk of up
        // to 8192 bytes. Neither stream is closed here; the caller owns both.
        while (read >= 0) {
            outputStream.write(buffer, 0, read);
            total += read;
            read = fileInputStream.read(buffer);
        }
        return total;
    }

    public static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26, so older versions need nothing here.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationChannel channel = ReminderChannel.create();
        ReminderChannel.describe(channel);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public static boolean isAnyReminderEnabled(Map map) {
        Object morningValue = map.get("morningEnabled");
        Boolean bool = morningValue instanceof Boolean ? (Boolean) morningValue : null;
        // Only an actual Boolean true counts; a missing key, null or a string such as "true" reads
        // as off.
        if (!ObjectChecks.areEqual(bool, Boolean.TRUE)) {
            Object eveningValue = map.get("eveningEnabled");
            if (!ObjectChecks.areEqual(eveningValue instanceof Boolean ? (Boolean) eveningValue : null, Boolean.TRUE)) {
                return false;
            }
        }
        return true;
    }

    public static boolean areNotificationsAllowed(Context context) {
        Objects.requireNonNull(context);
        // On the devices matched by the manufacturer check below, the notification app-op mode is
        // read first. Any mode other than MODE_ALLOWED, or a RuntimeException while reading it,
        // means notifications are not allowed.
        if (isHuaweiDevice()) {
            try {
                if (NotificationAppOp.mode((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE), android.os.Process.myUid(),
                        context.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
                    return false;
                }
            } catch (RuntimeException e) {
                return false;
            }
        }
        // Also requires POST_NOTIFICATIONS to be granted whenever it is a runtime permission.
        return new NotificationPoster(context).notificationManager.areNotificationsEnabled()
                && (!hasPostNotificationPermission(context)
                        || CompatUtils.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isHuaweiDevice() {
        int sdk = Build.VERSION.SDK_INT;
        // True only on API 31 and 32, and only when either the manufacturer or the brand matches
        // the string, ignoring case.
        return 31 <= sdk && sdk < 33 && (TextFunctions.equalsIgnoreCase(Build.MANUFACTURER, "HUAWEI") || TextFunctions.equalsIgnoreCase(Build.BRAND, "HUAWEI"));
    }

    public static void saveReminderSettings(Context context, Map map) {
        Object morningEnabledValue = map.get("morningEnabled");
        Boolean morningFlag = morningEnabledValue instanceof Boolean ? (Boolean) morningEnabledValue : null;
        // Missing or non-Boolean flags are saved as false, and missing or non-string times as
        // 08:30 and 22:30. The time text is stored without checking its format.
        boolean morningEnabled = morningFlag != null ? morningFlag.booleanValue() : false;
        Object morningTimeValue = map.get("morningTime");
        String morningTime = morningTimeValue instanceof String ? (String) morningTimeValue : null;
        Object eveningEnabledValue = map.get("eveningEnabled");
        Boolean eveningFlag = eveningEnabledValue instanceof Boolean ? (Boolean) eveningEnabledValue : null;
        boolean eveningEnabled = eveningFlag != null ? eveningFlag.booleanValue() : false;
        Object eveningTimeValue = map.get("eveningTime");
        String eveningTime = eveningTimeValue instanceof String ? (String) eveningTimeValue : null;
        SharedPreferences.Editor editor = context.getSharedPreferences("fentanor_reminders", Context.MODE_PRIVATE).edit();
        if (morningTime == null) {
            morningTime = "08:30";
        }
        SharedPreferences.Editor chainedEditor = editor.putBoolean("morning_enabled", morningEnabled).putString("morning_time", morningTime).putBoolean("evening_enabled", eveningEnabled);
        if (eveningTime == null) {
            eveningTime = "22:30";
        }
        // apply writes asynchronously, so the call returns before the preferences reach disk.
        chainedEditor.putString("evening_time", eveningTime).apply();
    }

    public static void scheduleReminder(MainActivity mainActivity, int notificationId, String time, String title, String body) {
        Integer parsedHour;
        Integer parsedMinute;
        // Split the "HH:mm" time at the delimiter
        String[] delimiters = {":"};
        String delimiter = delimiters[0];
        List parts;
        // A non-empty delimiter, as here, takes the indexOf branch, which collects the text before
        // each colon and the rest after the last one. "21:05" gives ["21", "05"], and text with no
        // colon gives a single part.
        if (delimiter.length() == 0) {
            List delimiterList = Arrays.asList(delimiters);
            RangeSequence rangeSequence = new RangeSequence(time, new DelimiterMatcher(delimiterList));
            SequenceIterable iterable = new SequenceIterable(rangeSequence);
            ArrayList rangeParts = new ArrayList<>(CollectionSizes.collectionSizeOrDefault(iterable));
            parts = rangeParts;
            RangeIterator iterator = new RangeIterator(rangeSequence);
            while (iterator.hasNext()) {
                IndexRange range = (IndexRange) iterator.next();
                rangeParts.add(time.subSequence(range.first, range.last + 1).toString());
            }
        } else {
            int index = TextFunctions.indexOf(time, delimiter, 0);
            if (index != -1) {
                ArrayList found = new ArrayList<>(10);
                int start = 0;
                do {
                    found.add(time.subSequence(start, index).toString());
                    start = delimiter.length() + index;
                    index = TextFunctions.indexOf(time, delimiter, start);
                } while (index != -1);
                found.add(time.subSequence(start, time.length()).toString());
                parts = found;
            } else {
                parts = SharedUtils.listOf(time.toString());
            }
        }
        int hour = 7;
        if (parts.size() > 0) {
            String hourText = (String) parts.get(0);
            // A missing or non-numeric part falls back to hour 7 or minute 30, and values above
            // range are clamped. So "25:70" schedules 23:59, and "abc" schedules 07:30.
            hour = (hourText == null || (parsedHour = TextFunctions.toIntOrNull(hourText)) == null) ? 7 : SharedUtils.coerceAtMost(parsedHour, 23);
        }
        int minute = 30;
        if (1 < parts.size()) {
            String minuteText = (String) parts.get(1);
            minute = (minuteText == null || (parsedMinute = TextFunctions.toIntOrNull(minuteText)) == null) ? 30 : SharedUtils.coerceAtMost(parsedMinute, 59);
        }
        Intent intent = new Intent(mainActivity, ReminderReceiver.class);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        // Using notificationId as request code means a later call with the same id reuses this
        // PendingIntent with updated extras, thanks to FLAG_UPDATE_CURRENT, and lets cancelAlarm
        // find it.
        PendingIntent broadcast = PendingIntent.getBroadcast(mainActivity, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time equal to now also counts as passed: scheduling 08:30 at 09:00 first fires at
        // 08:30 the next day.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // Already passed today: start tomorrow
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // RTC is wall-clock time without waking the device; it repeats every 24 hours, and the
        // system may shift delivery.
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, broadcast);
    }

    public static boolean hasPostNotificationPermission(Context context) {
        PermissionInfo permissionInfo;
        Integer protectionLevel;
        try {
            // An unknown permission name leaves permissionInfo null, so the protection level stays
            // null as well.
            permissionInfo = context.getPackageManager().getPermissionInfo("android.permission.POST_NOTIFICATIONS", 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            permissionInfo = null;
        }
        if (permissionInfo != null) {
            int level = permissionInfo.protectionLevel;
            // Masking keeps only the base protection level.
            protectionLevel = Integer.valueOf(Build.VERSION.SDK_INT >= 28 ? permissionInfo.getProtection() : level & PermissionInfo.PROTECTION_MASK_BASE);
        } else {
            protectionLevel = null;
        }
        // A dangerous protection level marks a runtime permission
        if (protectionLevel == null || protectionLevel.intValue() != PermissionInfo.PROTECTION_DANGEROUS) {
            // Reached when the level is unknown or not dangerous. The result is still true on API
            // 31 and 32 if the platform maps the permission to an app op, or on devices matched by
            // the manufacturer check; otherwise it is false.
            int sdk = Build.VERSION.SDK_INT;
            if (31 <= sdk && sdk < 33 && AppOpsManager.permissionToOp("android.permission.POST_NOTIFICATIONS") != null) {
                return true;
            }
            if (!isHuaweiDevice()) {
                return false;
            }
        }
        return true;
    }

    public static String updateReminders(MainActivity mainActivity, Map map) {
        Object morningEnabledValue = map.get("morningEnabled");
        Boolean morningFlag = morningEnabledValue instanceof Boolean ? (Boolean) morningEnabledValue : null;
        boolean morningEnabled = morningFlag != null ? morningFlag.booleanValue() : false;
        Object eveningEnabledValue = map.get("eveningEnabled");
        Boolean eveningFlag = eveningEnabledValue instanceof Boolean ? (Boolean) eveningEnabledValue : null;
        boolean eveningEnabled = eveningFlag != null ? eveningFlag.booleanValue() : false;
        Object morningTimeValue = map.get("morningTime");
        String morningText = morningTimeValue instanceof String ? (String) morningTimeValue : null;
        String morningTime = morningText == null ? "08:30" : morningText;
        Object eveningTimeValue = map.get("eveningTime");
        String eveningText = eveningTimeValue instanceof String ? (String) eveningTimeValue : null;
        String eveningTime = eveningText == null ? "22:30" : eveningText;
        // Settings are saved and both alarms cancelled before the permission check. A missing
        // permission therefore still leaves the new settings stored and no alarm pending when the
        // exception is thrown.
        saveReminderSettings(mainActivity, map);
        cancelAllReminders(mainActivity);
        // Permission is required only when at least one slot is enabled; disabling both skips the
        // check.
        if ((morningEnabled || eveningEnabled) && !areNotificationsAllowed(mainActivity)) {
            throw new PermissionRequiredException("Notification permission is not enabled");
        }
        createNotificationChannel(mainActivity);
        ArrayList arrayList = new ArrayList();
        try {
            if (morningEnabled) {
                scheduleReminder(mainActivity, 7020, morningTime, "早晨记梦", "醒来后，可以轻轻记下一点梦。");
                arrayList.add("早晨 ".concat(morningTime));
            }
            if (eveningEnabled) {
                scheduleReminder(mainActivity, 7021, eveningTime, "夜间回顾", "睡前留一点时间给今天。");
                arrayList.add("夜间 ".concat(eveningTime));
            }
        } catch (Exception e) {
            // Any scheduling failure cancels both slots before rethrowing, so a morning alarm does
            // not stay set when the evening one fails.
            cancelAllReminders(mainActivity);
            throw e;
        }
        // Joins the labels of the enabled slots with the ideographic comma. For example, both
        // slots on with default times lists the morning label with 08:30 and the evening label
        // with 22:30. With neither slot enabled it returns the closed message.
        return arrayList.isEmpty() ? "系统提醒已关闭。" : "系统提醒已更新：" + JoinFunctions.joinToString(arrayList, "、", null, null, null, 62) + "。";
    }
}
