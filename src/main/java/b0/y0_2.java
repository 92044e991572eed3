package b0;

import app.voice.VoiceAudioHandler;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Runs one voice audio call on the playback thread and answers it on the main thread.
 */
public final class y0_2 implements Runnable {
    public final int kind;
    public final Object owner;
    public final MethodCall call;
    public final MethodChannel.Result result;

    public y0_2(Object owner, MethodCall call, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.call = call;
        this.result = result;
    }

    @Override
    public final void run() {
        VoiceAudioHandler handler = (VoiceAudioHandler) this.owner;
        try {
            Object value = handler.handleMethodCall(this.call);
            handler.mainHandler.post(() -> this.result.success(value));
        } catch (Exception e) {
            handler.mainHandler.post(() -> this.result.error("VOICE_AUDIO_FAILED", e.getMessage(), null));
        }
    }
}
