/*
 * Runs handleMethodCall on the playback thread and posts its value back to the main thread. Any
 * Exception is posted instead as an error under VOICE_AUDIO_FAILED, with the exception's message.
 */
package app.voice;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Runs one voice audio call on the playback thread and answers it on the main thread.
 */
public final class VoiceCallTask implements Runnable {
    public final VoiceAudioHandler owner;
    public final MethodCall call;
    public final MethodChannel.Result result;

    public VoiceCallTask(VoiceAudioHandler owner, MethodCall call, MethodChannel.Result result) {
        this.owner = owner;
        this.call = call;
        this.result = result;
    }

    @Override
    public final void run() {
        VoiceAudioHandler handler = this.owner;
        try {
            Object value = handler.handleMethodCall(this.call);
            handler.mainHandler.post(() -> this.result.success(value));
        } catch (Exception e) {
            handler.mainHandler.post(() -> this.result.error("VOICE_AUDIO_FAILED", e.getMessage(), null));
        }
    }
}
