/*
 * Robolectric tests of the voice audio channel. setup makes a 24000 Hz mono 16-bit track and
 * switches to normal audio mode. feed plays PCM in order on a playback thread and reports each
 * drain as an event. interrupt with a new generation drops older-generation feeds. start records
 * 16000 Hz microphone chunks on a capture thread. release, or destroying the activity, frees the
 * track and restores the earlier mode. call goes through DartSide, while send lets calls pile up
 * on a paused playback looper until settle runs them.
 */
package app.fentanor.fentanor_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.voice.VoiceAudioHandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private final DartSide dart = new DartSide();
    private final VoiceAudioHandler voice = dart.activity.voiceAudioHandler;

    private DartSide.Answer call(String method, Object arguments) {
        return dart.call("app.fentanor/voice_audio", method, arguments);
    }

    /**
     * Null values are stored as entries, and the handler treats a null serial as missing, as the
     * feed serial check below shows.
     */
    private static Map<String, Object> feed(byte[] pcm, Integer generation, Integer serial) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("pcm", pcm);
        arguments.put("generation", generation);
        arguments.put("feedSerial", serial);
        return arguments;
    }

    /** Sends the call without running the app's threads. */
    private DartSide.Answer send(String method, Object arguments) {
        // The answer is returned at once and may still be empty, so it is read only after settle
        // has let the queued work fill it.
        DartSide.Answer answer = new DartSide.Answer();
        dart.activity.messenger.invoke("app.fentanor/voice_audio", method, arguments, answer);
        return answer;
    }

    /**
     * The playback looper's paused shadow lets a test hold back the work queued on it.
     */
    private ShadowPausedLooper playbackLooper() {
        return (ShadowPausedLooper) shadowOf(voice.playbackThread.getLooper());
    }

    @Test
    public void playbackWritesFeedsInOrderAndReportsTheDrain() throws Exception {
        ByteArrayOutputStream speaker = new ByteArrayOutputStream();
        // Every byte written to any AudioTrack is copied into speaker, so the test sees both what
        // was played and in what order.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> speaker.write(data, 0, data.length));
        AudioManager audio = dart.activity.getSystemService(AudioManager.class);
        // Communication mode is set before setup so the test can see setup switch to normal and
        // release put the earlier mode back.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        call("setup", null);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(24000, voice.track.getSampleRate());
        assertEquals(1, voice.track.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, voice.track.getAudioFormat());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, voice.track.getPlayState());
        call("feed", feed(new byte[]{1, 2}, 0, 1));
        call("feed", feed(new byte[]{3, 4, 5, 6}, 0, 2));
        dart.awaitEvents(1);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, speaker.toByteArray());
        // The drain event names the generation and serial of the last feed played, 0 and 2, with
        // zero frames left.
        assertEquals(Map.of("generation", 0, "feedSerial", 2, "remainingFrames", 0), dart.events.get(dart.events.size() - 1));

        // With the playback looper paused, the next four sends only queue, so the interrupt
        // arrives while 7,7 is still unwritten.
        playbackLooper().pause();
        send("feed", feed(new byte[]{7, 7}, 0, 3));
        send("interrupt", Map.of("generation", 1));
        // This generation 0 feed comes after the interrupt to generation 1, so it is stale: it
        // still succeeds with a null value and no error code, but it is never played.
        DartSide.Answer stale = send("feed", feed(new byte[]{8, 8}, 0, 4));
        send("feed", feed(new byte[]{9, 9}, 1, 5));
        dart.settle();
        assertEquals(null, stale.value);
        assertNull(stale.code);
        dart.awaitEvents(3);
        // Only 9,9 from generation 1 reaches the speaker, while 7,7, queued before the interrupt,
        // and the stale 8,8 are both dropped.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 9, 9}, speaker.toByteArray());

        call("release", null);
        // Release clears the track and restores the communication mode that was set before setup.
        assertNull(voice.track);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }

    @Test
    public void captureSendsEachChunkUntilStopped() throws Exception {
        // The fake microphone gives two chunks. Once it is empty, each read waits 5 ms and returns
        // zero bytes, and the event count below shows that such reads send nothing.
        ArrayDeque<byte[]> microphone = new ArrayDeque<>(List.of(new byte[]{1, 1}, new byte[]{2, 2, 2, 2}));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                byte[] chunk = microphone.poll();
                if (chunk == null) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return -3;
                    }
                    return 0;
                }
                System.arraycopy(chunk, 0, buffer, offset, chunk.length);
                return chunk.length;
            }
        });
        call("setup", null);
        Map<String, Object> started = Map.of("aecEnabled", false, "communicationMode", false);
        // Both flags come back false, and a second start while capturing answers the same map.
        assertEquals(started, call("start", null).value);
        assertEquals(16000, voice.recorder.getSampleRate());
        Thread capture = voice.captureThread;
        assertEquals(started, call("start", null).value);
        // The second start keeps the running capture thread rather than starting another.
        assertSame(capture, voice.captureThread);
        dart.awaitEvents(2);
        assertArrayEquals(new byte[]{1, 1}, (byte[]) dart.events.get(0));
        assertArrayEquals(new byte[]{2, 2, 2, 2}, (byte[]) dart.events.get(1));
        call("stopMicrophone", null);
        microphone.add(new byte[]{3, 3});
        // The 50 ms wait would give a still-running capture loop time to read the chunk just
        // added. The event count and the dead thread show that it has stopped.
        Thread.sleep(50);
        dart.settle();
        assertEquals(2, dart.events.size());
        assertFalse(capture.isAlive());
    }

    @Test
    public void aFailedReadReportsTheMicrophoneStop() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Every read fails with an error code, so capture stops at its first read.
                return AudioTrack.ERROR_INVALID_OPERATION;
            }
        });
        call("setup", null);
        call("start", null);
        dart.awaitEvents(1);
        // The failure arrives as a single text event rather than as an error answer to start.
        assertEquals("VOICE_CAPTURE_FAILED: Microphone stopped", dart.events.get(0));
        call("start", null);
        dart.awaitEvents(2);
        // A second start runs capture again, and it fails with the same text once more.
        assertEquals(List.of(dart.events.get(0), dart.events.get(0)), dart.events);
    }

    @Test
    public void destroyingTheActivityReleasesTheAudio() throws Exception {
        call("setup", null);
        dart.controller.destroy();
        // Destroying the activity must end the playback thread within 2000 ms and clear the track.
        voice.playbackThread.join(2000);
        assertFalse(voice.playbackThread.isAlive());
        assertNull(voice.track);
    }

    @Test
    public void badCallsFailWithTheirReason() throws Exception {
        // Before setup, feed and start are refused with a generic check message rather than a
        // named reason.
        assertEquals("Check failed.", call("feed", feed(new byte[2], 0, 1)).message);
        assertEquals("Check failed.", call("start", null).message);
        assertEquals("Unknown voice audio method", call("pause", null).message);
        assertEquals("Generation missing", call("interrupt", Map.of()).message);
        // A feed without pcm carries both the VOICE_AUDIO_FAILED code and the PCM missing message.
        assertEquals("VOICE_AUDIO_FAILED", call("feed", Map.of()).code);
        assertEquals("PCM missing", call("feed", Map.of()).message);
        // Empty, odd-length and 65538-byte PCM are refused, while the 65536-byte feeds below pass
        // this check. So a feed must be non-empty, of even length and at most 65536 bytes.
        for (byte[] pcm : new byte[][]{new byte[0], new byte[3], new byte[65538]}) {
            assertEquals("Failed requirement.", call("feed", feed(pcm, 0, 1)).message);
        }
        ByteArrayOutputStream speaker = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> speaker.write(data, 0, data.length));
        call("setup", null);
        // A null feedSerial counts as missing, even after setup.
        assertEquals("Feed serial missing", call("feed", feed(new byte[]{4, 4}, 0, null)).message);
        call("feed", feed(new byte[]{5, 5}, 0, 1));
        dart.awaitEvents(1);
        assertArrayEquals(new byte[]{5, 5}, speaker.toByteArray());
        playbackLooper().pause();
        DartSide.Answer last = null;
        // With playback held, 22 feeds of 65536 bytes pile up, 1441792 bytes in all. The last one
        // is refused, so the queue cannot hold all 22.
        for (int i = 0; i < 22; i++) {
            last = send("feed", feed(new byte[65536], 0, i));
        }
        dart.settle();
        assertEquals("Playback queue overflow", last.message);
    }
}
