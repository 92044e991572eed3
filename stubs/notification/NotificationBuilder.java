// Stand-in for AndroidX's NotificationCompat.Builder (not served here): builds a real
// android.app.Notification.
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import style.NotificationStyle;

public final class NotificationBuilder {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    /** Holds the small icon and the flags set so far. */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int priority;
    public NotificationStyle style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Texts past 5 KiB characters are cut there. */
    public static CharSequence limitText(CharSequence text) {
        return text != null && text.length() > MAX_CHARSEQUENCE_LENGTH ? text.subSequence(0, MAX_CHARSEQUENCE_LENGTH) : text;
    }

    public void setStyle(NotificationStyle style) {
        this.style = style;
    }

    public void setFlag(int mask, boolean value) {
        this.notification.flags = value ? this.notification.flags | mask : this.notification.flags & ~mask;
    }

    public Notification build() {
        // Title and text go in as set, uncut, where NotificationCompat's setters cut them to 5 KiB
        // characters.
        Notification.Builder builder = new Notification.Builder(this.context, this.channelId)
                .setSmallIcon(this.notification.icon)
                .setContentTitle(this.contentTitle)
                .setContentText(this.contentText)
                .setContentIntent(this.contentIntent)
                .setPriority(this.priority);
        if (this.style != null) {
            // Every style becomes a BigTextStyle holding only its text; its kind and decorated
            // fields are ignored.
            builder.setStyle(new Notification.BigTextStyle().bigText(this.style.text));
        }
        Notification built = builder.build();
        built.flags |= this.notification.flags;
        return built;
    }
}
