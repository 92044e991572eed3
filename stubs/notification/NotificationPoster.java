// Stand-in for AndroidX's NotificationManagerCompat (not served here).
package notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationPoster {
    public final NotificationManager notificationManager;

    public NotificationPoster(Context context) {
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notify(int id, Notification notification) {
        this.notificationManager.notify(id, notification);
    }
}
