package app.voice;

import io.flutter.plugin.common.EventChannel;

import r5.q_2;

public final class GenerationReportTask implements Runnable {
    public final int generation;
    public final int feedSerial;
    public final VoiceAudioHandler owner;

    public GenerationReportTask(VoiceAudioHandler owner, int generation, int feedSerial) {
        this.owner = owner;
        this.generation = generation;
        this.feedSerial = feedSerial;
    }

    @Override
    public final void run() {
        EventChannel.EventSink sink = this.owner.eventSink;
        if (sink != null) {
            // remainingFrames is always reported as 0, whatever generation and feedSerial carry.
            q5.b_2[] entries = new q5.b_2[3];
            entries[0] = new q5.b_2("generation", Integer.valueOf(this.generation));
            entries[1] = new q5.b_2("feedSerial", Integer.valueOf(this.feedSerial));
            entries[2] = new q5.b_2("remainingFrames", 0);
            sink.success(q_2.k0(entries));
        }
    }
}
