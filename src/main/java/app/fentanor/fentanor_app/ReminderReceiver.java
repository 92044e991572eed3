/*
 * Handles a reminder alarm broadcast by posting a daily reminder notification. The stored device
 * opt-in is checked first, and if it is missing every reminder and alarm 2101 are cancelled. It
 * then exits quietly when notifications are not allowed. Otherwise it ensures the channel exists,
 * takes the id, title and body from the intent extras (falling back to built-in defaults), and
 * builds an auto-cancelling notification whose tap opens the app's launch activity.
 */
package app.fentanor.fentanor_app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

import notification.NotificationBuilder;
import notification.NotificationPoster;

import reminder.ReminderScheduler;

import style.NotificationStyle;

public final class ReminderReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    Objects.requireNonNull(context);
    Objects.requireNonNull(intent);

    final var prefs =
      context.getSharedPreferences("fentanor_reminders", Context.MODE_PRIVATE);
    // Without the device opt-in, every scheduled reminder is torn down.
    if (!prefs.getBoolean("device_opt_in", false)) {
      ReminderScheduler.cancelAllReminders(context);
      ReminderScheduler.cancelAlarm(context, 2101);
      return;
    }
    if (!ReminderScheduler.areNotificationsAllowed(context)) {
      return;
    }

    // The channel has to exist before a notification is posted on "fentanor_daily_reminders".
    ReminderScheduler.createNotificationChannel(context);

    // A missing id extra falls back to 7020, so reminders sent without one share a single id.
    final var id =
      intent.getIntExtra("notification_id", 7020);
    final var title =
      intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "梦笺提醒";
    final var body =
      intent.getStringExtra("body") != null ? intent.getStringExtra("body") : "给自己留一点安静的记录时间。";
    final var openIntent =
      context
        .getPackageManager()
        .getLaunchIntentForPackage(context.getPackageName());

    // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. With request code
    // 0 and FLAG_UPDATE_CURRENT, every reminder reuses and refreshes one PendingIntent. Without a
    // launch intent, the notification has no tap action.
    final var contentIntent =
      openIntent != null
        ? PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
          )
        : null;

    final var builder =
      new NotificationBuilder(context, "fentanor_daily_reminders");
    builder.notification.icon = context.getApplicationInfo().icon;
    builder.contentTitle = NotificationBuilder.limitText(title);
    builder.contentText = NotificationBuilder.limitText(body);
    final var style = new NotificationStyle(22, false);
    style.text = NotificationBuilder.limitText(body);
    builder.setStyle(style);
    builder.contentIntent = contentIntent;
    builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
    builder.priority = Notification.PRIORITY_DEFAULT;
    final var notification = builder.build();

    new NotificationPoster(context).notify(id, notification);
  }
}
