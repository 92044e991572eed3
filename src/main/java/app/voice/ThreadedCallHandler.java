package app.voice;

import b0.y0_2;

import channel.ResultCallback;

import h5.n_2;

public final class ThreadedCallHandler implements n_2 {
    public final Object owner;

    public ThreadedCallHandler(Object owner) {
        this.owner = owner;
    }

    @Override
    public void H(a0.b_2 call, ResultCallback result) {
        VoiceAudioHandler voiceAudioHandler = (VoiceAudioHandler) this.owner;
        // Each call runs later on playbackHandler's thread, not on the calling thread, and result
        // is answered from there.
        voiceAudioHandler.playbackHandler.post(new y0_2(voiceAudioHandler, call, result, 3));
    }
}
