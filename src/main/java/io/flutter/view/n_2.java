package io.flutter.view;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Builds the daily reminder notification channel that ReminderReceiver posts to.
 */
public final class n_2 {
    private n_2() {
    }

    /** Nothing to prepare before the channel is made. */
    public static void q() {
    }

    public static NotificationChannel c() {
        return new NotificationChannel("fentanor_daily_reminders", "每日提醒", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void r(NotificationChannel channel) {
        channel.setDescription("早晨记梦与夜间回顾的系统提醒");
    }
}
