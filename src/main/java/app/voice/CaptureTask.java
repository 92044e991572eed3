/*
 * Pumps microphone PCM from an AudioRecord toward the Dart event sink for as long as the handler's
 * capturing flag stays set and its captureGeneration still matches the one this task was made
 * with. Each read is copied to its own array and posted to the main thread. A failed read instead
 * posts a stop to the playback thread and a VoiceStopTask with the value 1 to the main thread.
 */
package app.voice;

import android.media.AudioRecord;

import io.flutter.plugin.common.EventChannel;

import java.util.Arrays;

/**
 * The capture thread: reads PCM from the recorder while its capture is current and sends each
 * chunk to the event sink on the main thread.
 */
public final class CaptureTask implements Runnable {
    public final VoiceAudioHandler owner;
    public final int captureGeneration;
    public final AudioRecord recorder;

    public CaptureTask(VoiceAudioHandler owner, int captureGeneration, AudioRecord recorder) {
        this.owner = owner;
        this.captureGeneration = captureGeneration;
        this.recorder = recorder;
    }

    /**
     * A newer start changes the handler's captureGeneration, so a stale task stops reading even
     * when capturing has been turned on again.
     */
    private boolean isCurrent(VoiceAudioHandler handler) {
        return handler.capturing && handler.captureGeneration == this.captureGeneration;
    }

    @Override
    public final void run() {
        VoiceAudioHandler handler = this.owner;
        // 100 ms of 16 kHz mono PCM-16.
        byte[] buffer = new byte[3200];
        while (isCurrent(handler)) {
            int read = this.recorder.read(buffer, 0, buffer.length);
            if (read < 0) {
                if (isCurrent(handler)) {
                    // The microphone is stopped for real on the playback thread, unless a newer
                    // capture has begun by then, so a later start opens it again.
                    handler.playbackHandler.post(() -> {
                        if (isCurrent(handler)) {
                            handler.stopCapture();
                        }
                    });
                    // This is posted at most once, and the method returns right after, so a
                    // failing recorder ends the task instead of looping on errors.
                    handler.mainHandler.post(new VoiceStopTask(handler, 1));
                }
                return;
            }
            if (read > 0) {
                // The copy is needed because the same buffer is filled again by the next read
                // while this chunk still waits on the main thread.
                byte[] chunk = Arrays.copyOf(buffer, read);
                // Checked again on the main thread, so no chunk arrives after the capture stopped.
                handler.mainHandler.post(() -> {
                    EventChannel.EventSink sink = handler.eventSink;
                    if (sink != null && isCurrent(handler)) {
                        sink.success(chunk);
                    }
                });
            }
        }
    }
}
