/*
 * Stands in for the Dart end of the method and event channels. Construction installs the keystore
 * provider if it is absent, builds and sets up MainActivity, and subscribes this object as the
 * voice event sink, so every event or event error lands in events. Each call sends one message
 * through the activity's messenger, then runs the playback and main loopers by hand, since nothing
 * else drives them in a Robolectric test. answerPrompt and awaitEvents reuse the same settle step.
 */
package app.fentanor.fentanor_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The Dart side, as the app sees it: launches MainActivity, listens on the voice events and sends
 * calls through the engine's messenger, then runs the app's threads until they are answered.
 */
public final class DartSide implements EventChannel.EventSink {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<Object> events = new ArrayList<>();

    public DartSide() {
        // The device keystore, as a device has it.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Subscribing before any call means events posted during the first call already reach
        // events.
        activity.messenger.listen("app.fentanor/voice_audio_events", null, this);
    }

    public Answer call(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        activity.messenger.invoke(channel, method, arguments, answer);
        // Runs at most 200 settle rounds and stops as soon as the answer arrives. A call still
        // pending after that returns an unfinished Answer, which the permission prompt tests rely
        // on.
        for (int i = 0; i < 200 && !answer.done; i++) {
            settle();
        }
        return answer;
    }

    /** Runs what the playback thread and the main thread have queued. */
    public void settle() {
        // The playback looper is idled only while its thread is alive. The main looper is idled
        // last, so replies that playback work posts run in the same step.
        if (activity.voiceAudioHandler.playbackThread.isAlive()) {
            shadowOf(activity.voiceAudioHandler.playbackThread.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the permission prompt the way the system does, through Activity's result dispatch. */
    public void answerPrompt(int code, String[] names, int[] results) {
        // The code must match the request code the app used, and results hold 0 for granted and -1
        // for denied, as the tests pass them.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
            new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        settle();
    }

    /** Settles until at least count events arrived, or five seconds passed. */
    public void awaitEvents(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (events.size() < count && System.currentTimeMillis() < deadline) {
            settle();
            // Sleeping gives threads that are not driven by these loopers time to post work
            // between settles.
            Thread.sleep(5);
        }
    }

    @Override
    public void success(Object event) {
        events.add(event);
    }

    @Override
    public void error(String code, String message, Object details) {
        // Event errors are kept as "code: message" strings, so they stay in order with ordinary
        // events.
        events.add(code + ": " + message);
    }

    /** One call's answer. */
    public static final class Answer implements MethodChannel.Result {
        public boolean done;
        public Object value;
        public String code;
        public String message;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            done = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object details) {
            done = true;
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            done = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            // notImplemented is checked before code, and any non-null code counts as an error
            // reply.
            return !done ? "no answer yet" : notImplemented ? "not implemented"
                : code != null ? "error " + code + ": " + message : "success: " + value;
        }
    }
}
