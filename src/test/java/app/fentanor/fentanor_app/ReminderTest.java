/*
 * Exercises the reminders channel end to end under Robolectric. It covers syncReminders scheduling
 * and cancelling alarms, time parsing and capping, the device_opt_in flag in the reminders
 * preferences, the runtime notification permission prompt, blocked notifications, film notice
 * cancellation, opening notification settings, and ReminderReceiver posting or declining to post.
 * Alarms are read from the shadow AlarmManager and matched by the request code of their
 * PendingIntent, which the tests assert as 7020 for morning and 7021 for evening.
 */
package app.fentanor.fentanor_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PermissionInfo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * An array because the prompt answer and the shadow grant and deny calls all take arrays of
     * names.
     */
    private static final String[] POST = {"android.permission.POST_NOTIFICATIONS"};
    private final DartSide dart = new DartSide();

    private DartSide.Answer call(String method, Object arguments) {
        return dart.call("app.fentanor/reminders", method, arguments);
    }

    /**
     * Pairs alternate key and value, so settings("morningEnabled", true) gives
     * {morningEnabled=true}. Callers always pass an even count, since an odd one would index past
     * the end.
     */
    private static Map<String, Object> settings(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(dart.activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private SharedPreferences prefs() {
        return dart.activity.getSharedPreferences("fentanor_reminders", 0);
    }

    private NotificationManager notifications() {
        return dart.activity.getSystemService(NotificationManager.class);
    }

    /** The alarm with requestCode: asserts its time of day, within the next day, and its extras. */
    private Intent alarmAt(int requestCode, int hour, int minute) {
        // Hour and minute are compared as one unpadded string, so 7:05 is checked as "7:5" and
        // midnight as "0:0".
        for (ScheduledAlarm alarm : alarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                assertEquals(AlarmManager.RTC, alarm.type);
                assertEquals(86400000L, alarm.interval);
                // A wait above zero and at most one day means the alarm targets the next
                // occurrence, which is today if the time is still ahead and tomorrow otherwise.
                long wait = alarm.triggerAtTime - System.currentTimeMillis();
                assertTrue(wait > 0 && wait <= 86400000L);
                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(alarm.triggerAtTime);
                assertEquals(hour + ":" + minute, time.get(Calendar.HOUR_OF_DAY) + ":" + time.get(Calendar.MINUTE));
                return shadowOf(alarm.operation).getSavedIntent();
            }
        }
        throw new AssertionError("No alarm " + requestCode);
    }

    @Test
    public void syncRemindersSchedulesEachEnabledReminder() {
        // With both reminders enabled and no times sent, the defaults are 08:30 and 22:30, with
        // one daily alarm each.
        DartSide.Answer answer = call("syncReminders", settings("morningEnabled", true, "eveningEnabled", true));
        assertEquals("系统提醒已更新：早晨 08:30、夜间 22:30。", answer.value);
        assertEquals(2, alarms().size());
        Intent morning = alarmAt(7020, 8, 30);
        assertEquals("早晨记梦", morning.getStringExtra("title"));
        assertEquals(7020, morning.getIntExtra("notification_id", 0));
        assertEquals("夜间回顾", alarmAt(7021, 22, 30).getStringExtra("title"));
        // A user-initiated sync sets the opt-in flag, stores the times and creates the
        // notification channel.
        assertTrue(prefs().getBoolean("device_opt_in", false));
        assertEquals("22:30", prefs().getString("evening_time", null));
        assertNotNull(notifications().getNotificationChannel("fentanor_daily_reminders"));

        // Turning morning off while leaving evening out of the map removes both alarms and clears
        // the opt-in.
        assertEquals("系统提醒已关闭。", call("syncReminders", settings("morningEnabled", false)).value);
        assertTrue(alarms().isEmpty());
        assertFalse(prefs().getBoolean("device_opt_in", true));
    }

    @Test
    public void timesAreParsedCappedAndDefaulted() {
        // 7:05 is accepted as is and 25:70 is capped to 23:59. In the next sync, an unparseable
        // morning time gives 7:30, unlike the 8:30 used when no time is sent.
        call("syncReminders", settings("morningEnabled", true, "morningTime", "7:05", "eveningEnabled", true, "eveningTime", "25:70"));
        alarmAt(7020, 7, 5);
        alarmAt(7021, 23, 59);
        call("syncReminders", settings("morningEnabled", true, "morningTime", "xx", "eveningEnabled", true, "eveningTime", "0:00"));
        alarmAt(7020, 7, 30);
        // Midnight has passed today, so it comes tomorrow.
        alarmAt(7021, 0, 0);
    }

    /**
     * Sets a one-shot RTC alarm aimed at ReminderReceiver with request code 2101, so tests can see
     * which calls remove it.
     */
    private void scheduleFilmNotice() {
        PendingIntent notice = PendingIntent.getBroadcast(dart.activity, 2101, new Intent(dart.activity, ReminderReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        dart.activity.getSystemService(AlarmManager.class).set(AlarmManager.RTC, 1L, notice);
    }

    @Test
    public void automaticSyncsNeitherScheduleNorChangeTheOptIn() {
        scheduleFilmNotice();
        Map<String, Object> automatic = settings("morningEnabled", true, "userInitiated", false);
        // A sync that is not user-initiated stores morning_enabled but schedules nothing before
        // the device has opted in, and even the alarm with code 2101 set just before is gone
        // afterwards.
        assertEquals("提醒在此设备暂未启用；点“重新应用到此设备”后才会设置系统提醒。", call("syncReminders", automatic).value);
        assertTrue(alarms().isEmpty());
        assertTrue(prefs().getBoolean("morning_enabled", false));
        call("syncReminders", settings("morningEnabled", true));
        // After a user-initiated opt-in, an automatic sync that disables reminders leaves
        // device_opt_in set.
        call("syncReminders", settings("morningEnabled", false, "userInitiated", false));
        assertTrue(prefs().getBoolean("device_opt_in", false));
    }

    @Test
    public void aRuntimeNotificationPermissionIsAskedFor() {
        PermissionInfo info = new PermissionInfo();
        info.name = POST[0];
        // Registered as a dangerous permission, so the sync must ask for it, and it asks with
        // request code 7019.
        info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(dart.activity.getPackageManager()).addPermissionInfo(info);
        DartSide.Answer first = call("syncReminders", settings("morningEnabled", true));
        assertEquals(7019, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
        // While the prompt is open, a second sync is refused with REMINDER_IN_PROGRESS, and the
        // first call stays unanswered until the prompt result arrives.
        assertEquals("REMINDER_IN_PROGRESS", call("syncReminders", settings("eveningEnabled", true)).code);
        // The grant is applied before the prompt is answered, so the app finds the permission held
        // when it finishes the sync.
        shadowOf(dart.activity.getApplication()).grantPermissions(POST);
        dart.answerPrompt(7019, POST, new int[]{0});
        assertEquals("系统提醒已更新：早晨 08:30。", first.value);
        alarmAt(7020, 8, 30);

        shadowOf(dart.activity.getApplication()).denyPermissions(POST);
        // After a denial, the sync answers PERMISSION_DENIED yet still stores the evening time,
        // and no alarm is left, not even the earlier morning one.
        DartSide.Answer denied = call("syncReminders", settings("eveningEnabled", true, "eveningTime", "21:00"));
        dart.answerPrompt(7019, POST, new int[]{-1});
        assertEquals("PERMISSION_DENIED", denied.code);
        assertEquals("21:00", prefs().getString("evening_time", null));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void blockedNotificationsLeaveNoAlarm() {
        shadowOf(notifications()).setNotificationsEnabled(false);
        // Notifications turned off for the app are refused with the same code as a denied
        // permission.
        assertEquals("PERMISSION_DENIED", call("syncReminders", settings("morningEnabled", true)).code);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void filmNoticeCallsCancelTheirAlarm() {
        // Each method gets a fresh alarm with code 2101, and each must remove it and answer
        // success with a null value.
        for (String method : new String[]{"cancelFilmNotice", "scheduleFilmNotice"}) {
            scheduleFilmNotice();
            DartSide.Answer answer = call(method, null);
            assertTrue(answer.done && answer.value == null && answer.code == null);
            assertTrue(alarms().isEmpty());
        }
    }

    @Test
    public void openNotificationSettingsFallsBackToAppDetails() {
        // The app notification settings screen opens first. Once checkActivities makes
        // unresolvable starts fail, the call errors, until the app details screen is made
        // resolvable and is started in its place.
        assertEquals(true, call("openNotificationSettings", null).value);
        Intent screen = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", screen.getAction());
        assertEquals("app.fentanor.fentanor_app", screen.getStringExtra("android.provider.extra.APP_PACKAGE"));
        shadowOf(dart.activity.getApplication()).checkActivities(true);
        assertEquals("NOTIFICATION_SETTINGS_UNAVAILABLE", call("openNotificationSettings", null).code);
        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", android.net.Uri.parse("package:app.fentanor.fentanor_app"));
        shadowOf(dart.activity.getPackageManager()).addResolveInfoForIntent(details, new android.content.pm.ResolveInfo());
        assertEquals(true, call("openNotificationSettings", null).value);
        assertEquals(details.getAction(), shadowOf(dart.activity).getNextStartedActivity().getAction());
    }

    /**
     * Calls the receiver directly, then reads back the notification posted under the intent's
     * notification_id, using 7020 when the intent has none.
     */
    private Notification receive(Intent alarm) {
        new ReminderReceiver().onReceive(dart.activity, alarm);
        return shadowOf(notifications()).getNotification(alarm.getIntExtra("notification_id", 7020));
    }

    @Test
    public void theReceiverPostsTheReminder() {
        call("syncReminders", settings("morningEnabled", true));
        Notification posted = receive(alarmAt(7020, 8, 30));
        // The posted reminder uses the daily channel, a big-text body, auto cancel, the app icon
        // as its small icon, and a tap intent that opens MainActivity.
        assertEquals("fentanor_daily_reminders", posted.getChannelId());
        assertEquals("早晨记梦", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("醒来后，可以轻轻记下一点梦。", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.FLAG_AUTO_CANCEL, posted.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(dart.activity.getApplicationInfo().icon, posted.getSmallIcon().getResId());
        assertTrue(dart.activity.getApplicationInfo().icon != 0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // An intent with no title still posts, under its own id 9, with a fallback title.
        assertEquals("梦笺提醒", receive(new Intent().putExtra("notification_id", 9)).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void theReceiverPostsNothingWithoutOptInOrWhenBlocked() {
        call("syncReminders", settings("morningEnabled", true));
        Intent alarm = alarmAt(7020, 8, 30);
        // With notifications blocked, nothing is posted but the alarm stays. Once the opt-in is
        // gone, nothing is posted and the alarm is cancelled too.
        shadowOf(notifications()).setNotificationsEnabled(false);
        assertEquals(null, receive(alarm));
        assertEquals(1, alarms().size());
        shadowOf(notifications()).setNotificationsEnabled(true);
        prefs().edit().putBoolean("device_opt_in", false).commit();
        assertEquals(null, receive(alarm));
        assertTrue(alarms().isEmpty());
    }
}
