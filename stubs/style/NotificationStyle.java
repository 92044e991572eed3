// Stand-in for AndroidX's NotificationCompat.BigTextStyle (not served here).
package style;

/**
 * The big text shown when the notification is expanded.
 */
public final class NotificationStyle {
    public final int kind;
    public final boolean decorated;
    public CharSequence text;

    public NotificationStyle(int kind, boolean decorated) {
        this.kind = kind;
        this.decorated = decorated;
    }
}
