/*
 * Sends one progress event to the owner's Flutter event sink, carrying the given generation and
 * feed serial with remainingFrames fixed at 0. The sink is read when the task runs, not when it is
 * built, so nothing is sent if the sink has been cleared by then.
 */
package app.voice;

import io.flutter.plugin.common.EventChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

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
            sink.success(MapsKt.mapOf(
                    new Pair<>("generation", this.generation),
                    new Pair<>("feedSerial", this.feedSerial),
                    new Pair<>("remainingFrames", 0)));
        }
    }
}
