/*
 * Forwards every method-channel call to owner.playbackHandler as a VoiceCallTask carrying the call
 * and its result. onMethodCall therefore returns at once, and the work runs later on that
 * handler's looper, one call at a time in posting order.
 */
package app.voice;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class ThreadedCallHandler implements MethodChannel.MethodCallHandler {
    public final VoiceAudioHandler owner;

    public ThreadedCallHandler(VoiceAudioHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        VoiceAudioHandler voiceAudioHandler = this.owner;
        voiceAudioHandler.playbackHandler.post(new VoiceCallTask(voiceAudioHandler, call, result));
    }
}
