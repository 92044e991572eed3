/*
 * A Runnable whose kind picks one of three stop actions for a VoiceAudioHandler. Kind 0 releases
 * the handler, sets active to true and calls playbackThread.quitSafely. Kind 1 sends a capture
 * error and any other kind a playback error to the event sink, and nothing is sent when no sink is
 * set.
 */
package app.voice;

import io.flutter.plugin.common.EventChannel;

public final class VoiceStopTask implements Runnable {
    public final int kind;
    public final VoiceAudioHandler owner;

    public VoiceStopTask(VoiceAudioHandler owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                VoiceAudioHandler handler = this.owner;
                try {
                    handler.release();
                    return;
                } finally {
                    handler.active = true;
                    handler.playbackThread.quitSafely();
                }
            case 1:
                EventChannel.EventSink captureSink = this.owner.eventSink;
                if (captureSink != null) {
                    captureSink.error("VOICE_CAPTURE_FAILED", "Microphone stopped", null);
                    return;
                }
                return;
            default:
                EventChannel.EventSink playbackSink = this.owner.eventSink;
                if (playbackSink != null) {
                    playbackSink.error("VOICE_PLAYBACK_FAILED", "Playback stopped", null);
                    return;
                }
                return;
        }
    }
}
