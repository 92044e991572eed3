/*
 * Drains the handler's PCM queue into its AudioTrack on the playback thread, lowering queuedBytes
 * by each polled chunk's length. A short or failed write, or a missing track, posts a
 * VoiceStopTask with the value 2 and ends the drain. Once the queue is empty, it posts a
 * GenerationReportTask with the current generation and feedSerial to the main thread instead of
 * reposting itself.
 */
package app.voice;

import android.media.AudioTrack;

/**
 * The playback drain: writes one queued PCM chunk to the track per run, so that other calls on
 * the playback thread can come between chunks, and posts itself again until the queue is empty.
 */
public final class PlaybackDrainTask implements Runnable {
    public final VoiceAudioHandler owner;

    public PlaybackDrainTask(VoiceAudioHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        VoiceAudioHandler handler = this.owner;
        byte[] chunk = handler.queue.poll();
        if (chunk != null) {
            handler.queuedBytes -= chunk.length;
            AudioTrack track = handler.track;
            // A blocking write returns the whole chunk's size, or a negative error code.
            int written = track == null ? -1 : track.write(chunk, 0, chunk.length);
            if (written < chunk.length) {
                handler.mainHandler.post(new VoiceStopTask(handler, 2));
                return;
            }
        }
        if (handler.queue.isEmpty()) {
            handler.mainHandler.post(new GenerationReportTask(handler, handler.generation, handler.feedSerial));
        } else {
            handler.playbackHandler.post(this);
        }
    }
}
