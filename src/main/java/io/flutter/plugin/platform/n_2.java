package io.flutter.plugin.platform;

import android.app.AppOpsManager;

/**
 * Reads the app-op mode for posting notifications; 0 (MODE_ALLOWED) means allowed.
 */
public final class n_2 {
    private n_2() {
    }

    public static int a(AppOpsManager appOps, int uid, String packageName) {
        String op = AppOpsManager.permissionToOp("android.permission.POST_NOTIFICATIONS");
        return appOps.unsafeCheckOpNoThrow(op, uid, packageName);
    }
}
