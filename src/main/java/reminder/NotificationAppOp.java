/*
 * Asks AppOpsManager, without throwing, for the notification-posting op mode of one uid and
 * package, so callers compare the returned mode themselves.
 */
package reminder;

import android.app.AppOpsManager;

/**
 * Reads the app-op mode for posting notifications; 0 (MODE_ALLOWED) means allowed.
 */
public final class NotificationAppOp {
    private NotificationAppOp() {
    }

    public static int mode(AppOpsManager appOps, int uid, String packageName) {
        // The op is named directly: below API 33 permissionToOp knows no POST_NOTIFICATIONS
        // permission, though the op itself is older.
        return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_POST_NOTIFICATION, uid, packageName);
    }
}
