/*
 * Creates the reminder channel with a fixed id and default importance. The description is a
 * separate step, so create alone returns a channel without one.
 */
package reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Builds the daily reminder notification channel that ReminderReceiver posts to.
 */
public final class ReminderChannel {
    private ReminderChannel() {
    }

    public static NotificationChannel create() {
        return new NotificationChannel("fentanor_daily_reminders", "每日提醒", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void describe(NotificationChannel channel) {
        channel.setDescription("早晨记梦与夜间回顾的系统提醒");
    }
}
