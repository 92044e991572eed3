// Stand-in for AndroidX's ContextCompat.checkSelfPermission and the Kotlin standard library's
// addSuppressed (neither is served here).
package compat;

import android.content.Context;
import android.os.Process;

public final class CompatUtils {
    private CompatUtils() {
    }

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        // There is no null check here, unlike ContextCompat, which rejects a null permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void addSuppressed(Throwable cause, Throwable suppressed) {
        if (cause != suppressed) {
            cause.addSuppressed(suppressed);
        }
    }
}
