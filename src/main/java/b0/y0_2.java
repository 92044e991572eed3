package b0;

import app.voice.VoiceAudioHandler;

import channel.ResultCallback;

/**
 * Runs one voice audio call on the playback thread and answers it on the main thread.
 */
public final class y0_2 implements Runnable {
    public final int kind;
    public final Object owner;
    public final a0.b_2 call;
    public final ResultCallback result;

    public y0_2(Object owner, a0.b_2 call, ResultCallback result, int kind) {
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
