/*
 * Robolectric tests that drive the app's method channels through DartSide. They check that each
 * channel answers an unknown or argument-less call in its own way, and that rotating the screen
 * leaves the running activity and its voice audio in place.
 */
package app.fentanor.fentanor_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void eachChannelAnswersTheDartSide() {
        DartSide dart = new DartSide();
        // An unknown method on the share channel must answer notImplemented, not an error.
        assertTrue(dart.call("app.fentanor/share", "unknown", null).notImplemented);
        // With nothing stored, load still succeeds, with neither an error code nor a value.
        DartSide.Answer load = dart.call("app.fentanor/auth_session", "load", null);
        assertTrue(load.done);
        assertNull(load.code);
        assertNull(load.value);
        assertEquals(null, dart.call("app.fentanor/reminders", "cancelFilmNotice", null).value);
        // With no arguments there is no URL to check, so openUrl fails with URL_INVALID.
        assertEquals("URL_INVALID", dart.call("app.fentanor/system", "openUrl", null).code);
        assertEquals("Unknown voice audio method", dart.call("app.fentanor/voice_audio", "nope", null).message);
    }

    @Test
    public void turningTheScreenKeepsTheEngineAndItsAudio() {
        DartSide dart = new DartSide();
        dart.call("app.fentanor/voice_audio", "setup", null);
        // The current configuration is copied so that only the orientation differs.
        Configuration turned = new Configuration(dart.activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        dart.controller.configurationChange(turned);
        // The controller must still hold the same activity object, so the rotation did not
        // recreate it and the track made by setup survives.
        assertSame(dart.activity, dart.controller.get());
        assertNotNull(dart.activity.voiceAudioHandler.track);
    }
}
