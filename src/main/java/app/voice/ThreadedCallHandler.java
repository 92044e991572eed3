package app.voice;

import b0.y0_2;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class ThreadedCallHandler implements MethodChannel.MethodCallHandler {
    public final Object owner;

    public ThreadedCallHandler(Object owner) {
        this.owner = owner;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        VoiceAudioHandler voiceAudioHandler = (VoiceAudioHandler) this.owner;
        // Each call runs later on playbackHandler's thread, not on the calling thread, and result
        // is answered from there.
        voiceAudioHandler.playbackHandler.post(new y0_2(voiceAudioHandler, call, result, 3));
    }
}
