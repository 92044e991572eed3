/*
 * Robolectric tests of the app.fentanor/system channel. openAppLockSettings answers whether any
 * settings screen could be opened, and openUrl opens only http or https URLs in a view intent.
 * started() pops the next intent the activity launched from its Robolectric shadow, so each
 * assertion sees the launch made by the call just before it.
 */
package app.fentanor.fentanor_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    private final DartSide dart = new DartSide();

    private DartSide.Answer call(String method, Object arguments) {
        return dart.call("app.fentanor/system", method, arguments);
    }

    private Intent started() {
        return shadowOf(dart.activity).getNextStartedActivity();
    }

    @Test
    public void openAppLockSettingsOpensTheVendorScreenFirst() {
        // Robolectric does not check by default whether an intent resolves, so the first choice,
        // the vendor app-lock screen, is launched.
        assertEquals(true, call("openAppLockSettings", null).value);
        assertEquals("com.miui.applicationlock.AppLockManageActivity", started().getComponent().getClassName());
    }

    @Test
    public void openAppLockSettingsFallsBackInOrder() {
        // From here startActivity throws when no activity resolves the intent, so with nothing
        // registered every choice fails and the call answers false.
        shadowOf(dart.activity.getApplication()).checkActivities(true);
        assertEquals(false, call("openAppLockSettings", null).value);
        String[] screens = {"android.settings.APPLICATION_DETAILS_SETTINGS", "android.settings.PRIVACY_SETTINGS", "android.settings.SECURITY_SETTINGS"};
        for (String action : screens) {
            Intent screen = new Intent(action);
            // The details screen is matched with this package's Uri, so the registered intent
            // carries the same package: data as the one the app builds.
            if (action.endsWith("DETAILS_SETTINGS")) {
                screen.setData(android.net.Uri.parse("package:app.fentanor.fentanor_app"));
            }
            shadowOf(dart.activity.getPackageManager()).addResolveInfoForIntent(screen, new ResolveInfo());
            assertEquals(true, call("openAppLockSettings", null).value);
            assertEquals(action, started().getAction());
        }
    }

    @Test
    public void openUrlViewsHttpUrls() {
        // The spaces around the URL show that it is trimmed, and the trimmed text is what the view
        // intent carries.
        assertEquals(true, call("openUrl", Map.of("url", "  https://example.org/a ")).value);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
    }

    @Test
    public void openUrlRefusesOtherUrls() {
        // No arguments, a blank URL and non-http schemes all get the same code and message, and
        // none of them launches anything.
        for (Object arguments : new Object[]{null, Map.of("url", " "), Map.of("url", "file:///etc/passwd"), Map.of("url", "ftp://x")}) {
            DartSide.Answer answer = call("openUrl", arguments);
            assertEquals("URL_INVALID", answer.code);
            assertEquals("Only HTTP(S) URLs are supported", answer.message);
        }
        assertNull(started());
        shadowOf(dart.activity.getApplication()).checkActivities(true);
        // A well-formed URL that no activity can view fails with URL_OPEN_FAILED, a code apart
        // from URL_INVALID.
        assertEquals("URL_OPEN_FAILED", call("openUrl", Map.of("url", "http://example.org")).code);
        // A method the system channel does not know answers notImplemented.
        assertTrue(call("launch", null).notImplemented);
    }
}
