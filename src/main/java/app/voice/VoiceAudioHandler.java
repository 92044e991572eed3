/*
 * Plays 24 kHz and records 16 kHz mono 16-bit PCM for Dart: method-channel calls reach
 * handleMethodCall, and the event channel only stores or clears the sink. setup must come first,
 * since feed and start fail without the AudioTrack it builds. Fed chunks are queued with a byte
 * total and drained by a PlaybackDrainTask posted on an audio-priority handler thread, while start
 * runs a CaptureTask on its own thread. generation filters feeds after an interrupt,
 * captureGeneration tags each capture thread, and release undoes everything and restores the saved
 * audio mode.
 */
package app.voice;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import errors.Errors;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayDeque;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import static android.os.Process.THREAD_PRIORITY_AUDIO;

// 原生录音与播放，通过 method channel 供 Dart 侧调用，事件经 event channel 回传。
public final class VoiceAudioHandler implements EventChannel.StreamHandler {
    public final AudioManager audioManager;
    public final Handler mainHandler;
    public final HandlerThread playbackThread;
    public final Handler playbackHandler;
    public final MethodChannel methodChannel;
    public final EventChannel eventChannel;
    public EventChannel.EventSink eventSink;
    public final ArrayDeque<byte[]> queue;
    public int queuedBytes;
    public AudioTrack track;
    public AudioRecord recorder;
    public NoiseSuppressor suppressor;
    public long lastRenderedFrame;
    public volatile boolean capturing;
    /**
     * Bumped by both start and stopCapture; start hands its new value to the CaptureTask, so any
     * later stop or start leaves that thread holding a value that no longer matches.
     */
    public volatile int captureGeneration = 0;
    public Thread captureThread;
    /**
     * Audio mode seen before the first setup since the last release; release restores it and sets
     * this back to null.
     */
    public Integer savedAudioMode;
    /**
     * Playback epoch set by Dart: setup resets it to 0 and interrupt replaces it, and feed drops
     * chunks tagged with any other value.
     */
    public int generation;
    public int feedSerial;
    public int pendingSamples;
    public long startTime;
    public boolean playbackStarted;
    public final PlaybackDrainTask drainRunnable;
    public boolean active;

    public VoiceAudioHandler(BinaryMessenger messenger, AudioManager audioManager) {
        this.audioManager = audioManager;
        this.mainHandler = new Handler(Looper.getMainLooper());
        HandlerThread playbackThread = new HandlerThread(
                "demoapp-voice-playback",
                THREAD_PRIORITY_AUDIO
        );
        // The thread has to be started before getLooper is called, since a HandlerThread that is
        // not running has no looper to give the playback Handler.
        playbackThread.start();
        this.playbackThread = playbackThread;
        this.playbackHandler = new Handler(this.playbackThread.getLooper());
        this.methodChannel = new MethodChannel(
                messenger,
                "app.fentanor/voice_audio"
        );
        this.eventChannel = new EventChannel(
                messenger,
                "app.fentanor/voice_audio_events"
        );
        this.queue = new ArrayDeque<>();
        this.eventChannel.setStreamHandler(this);
        this.methodChannel.setMethodCallHandler(new ThreadedCallHandler(this));
        this.drainRunnable = new PlaybackDrainTask(this);
    }

    /**
     * Cancels the pending drain and clears the queue and counters, then pauses the track so flush
     * can discard its buffered audio. It then stops the track and plays it again so it is ready
     * for the next feed.
     */
    public void resetPlayback() {
        this.playbackHandler.removeCallbacks(this.drainRunnable);
        this.queue.clear();
        this.queuedBytes = 0;
        this.pendingSamples = 0;
        this.startTime = 0L;
        this.lastRenderedFrame = 0L;
        AudioTrack audioTrack = this.track;
        if (audioTrack != null) {
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.play();
        }
    }

    public Object handleMethodCall(MethodCall call) {
        String method = call.method;
        switch (method) {
            case "stopMicrophone":
                this.stopCapture();
                return null;
            case "feed": {
                byte[] pcm = call.argument("pcm");
                if (pcm == null) {
                    Errors.raise("PCM missing");
                    return null;
                }
                // 16 位 PCM：非空、字节数为偶数且单次不超过 64 KiB
                if (pcm.length == 0 || pcm.length % 2 != 0 || pcm.length > 65536) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // A missing or stale generation is ignored silently: after interrupt sets
                // generation to 3, a feed tagged 2 returns null and queues nothing.
                Integer callGeneration = call.argument("generation");
                int currentGeneration = this.generation;
                if (callGeneration == null || callGeneration.intValue() != currentGeneration) {
                    return null;
                }
                if (this.track == null) {
                    Errors.raise("Check failed.");
                    return null;
                }
                // 1440000 bytes is 30 s at 24000 samples/s × 2 bytes = 48000 bytes/s; with 1400000
                // queued, a 65536-byte chunk reaching 1465536 is refused.
                if (this.queuedBytes + pcm.length > 1440000) {
                    Errors.raise("Playback queue overflow");
                    return null;
                }
                Integer serial = call.argument("feedSerial");
                if (serial == null) {
                    Errors.raise("Feed serial missing");
                    return null;
                }
                this.queue.add(pcm);
                this.queuedBytes += pcm.length;
                this.feedSerial = serial;
                this.lastRenderedFrame = Math.max(this.lastRenderedFrame, 1L);
                // Removing before posting means a burst of feeds leaves a single pending drain
                // rather than one per chunk.
                this.playbackHandler.removeCallbacks(this.drainRunnable);
                this.playbackHandler.post(this.drainRunnable);
                return null;
            }
            case "setup": {
                if (this.track != null) {
                    return null;
                }
                // Only recorded when empty, so the saved mode is the one in place before this
                // handler first changed it; release clears it for the next setup.
                if (this.savedAudioMode == null) {
                    this.savedAudioMode = this.audioManager.getMode();
                }
                try {
                    this.audioManager.setMode(AudioManager.MODE_NORMAL);
                    int minBufferSize = AudioTrack.getMinBufferSize(
                            24000,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT
                    );
                    // getMinBufferSize reports failure with a negative error code, so any value of
                    // 0 or less stops setup.
                    if (minBufferSize <= 0) {
                        throw new IllegalStateException("Check failed.");
                    }
                    AudioTrack audioTrack = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setSampleRate(24000)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .build())
                            .setBufferSizeInBytes(Math.max(minBufferSize, 9600))
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .build();
                    // Stored before the state check so the release in the catch block also frees a
                    // track that was built but failed to initialize.
                    this.track = audioTrack;
                    if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                        throw new IllegalStateException("Check failed.");
                    }
                    this.generation = 0;
                    audioTrack.play();
                    return null;
                } catch (Exception e) {
                    this.release();
                    throw e;
                }
            }
            case "start": {
                if (this.track == null) {
                    Errors.raise("Check failed.");
                    return null;
                }
                // A second start while capturing opens no new recorder and returns the same result
                // map, with both flags false.
                if (this.capturing) {
                    return MapsKt.mapOf(new Pair<>("aecEnabled", false), new Pair<>("communicationMode", false));
                }
                NoiseSuppressor noiseSuppressor = null;
                try {
                    int minBufferSize = AudioRecord.getMinBufferSize(
                            16000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT
                    );
                    if (minBufferSize <= 0) {
                        throw new IllegalStateException("Check failed.");
                    }
                    AudioRecord audioRecord = new AudioRecord(
                            MediaRecorder.AudioSource.MIC,
                            16000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(minBufferSize, 6400)
                    );
                    // Kept in the field before the state check so the stopCapture in the catch
                    // block releases it.
                    this.recorder = audioRecord;
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // 降噪器不可用时忽略
                    try {
                        if (NoiseSuppressor.isAvailable()) {
                            noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                        }
                    } catch (Exception ignored) {
                    }
                    this.suppressor = noiseSuppressor;
                    if (noiseSuppressor != null) {
                        try {
                            noiseSuppressor.setEnabled(true);
                        } catch (Exception ignored) {
                        }
                    }
                    audioRecord.startRecording();
                    this.capturing = true;
                    this.captureGeneration++;
                    int captureGeneration = this.captureGeneration;
                    Thread captureThread = new Thread(
                            new CaptureTask(this, captureGeneration, audioRecord),
                            "demoapp-voice-capture"
                    );
                    captureThread.start();
                    this.captureThread = captureThread;
                    return MapsKt.mapOf(new Pair<>("aecEnabled", false), new Pair<>("communicationMode", false));
                } catch (Exception e) {
                    this.stopCapture();
                    throw e;
                }
            }
            case "interrupt": {
                Integer newGeneration = call.argument("generation");
                if (newGeneration == null) {
                    Errors.raise("Generation missing");
                    return null;
                }
                // The new generation is stored before playback is reset, so feeds still tagged
                // with the old one are dropped from now on.
                this.generation = newGeneration;
                this.resetPlayback();
                return null;
            }
            case "release":
                this.release();
                return null;
            default:
                break;
        }
        Errors.raise("Unknown voice audio method");
        return null;
    }

    /**
     * Tears down in order: capture first, then pending drains and queued audio, then the track,
     * then the audio mode.
     */
    public void release() {
        this.stopCapture();
        this.playbackHandler.removeCallbacks(this.drainRunnable);
        this.queue.clear();
        this.queuedBytes = 0;
        this.pendingSamples = 0;
        this.startTime = 0L;
        this.lastRenderedFrame = 0L;
        try {
            // Each step rereads this.track, and the finally clears it even if pause, flush or
            // release throws. The next setup therefore builds a fresh track instead of returning
            // early.
            AudioTrack audioTrack = this.track;
            if (audioTrack != null) {
                audioTrack.pause();
            }
            audioTrack = this.track;
            if (audioTrack != null) {
                audioTrack.flush();
            }
            audioTrack = this.track;
            if (audioTrack != null) {
                audioTrack.release();
            }
        } finally {
            this.track = null;
        }

        Integer savedAudioMode = this.savedAudioMode;
        if (savedAudioMode != null) {
            this.audioManager.setMode(savedAudioMode);
        }

        this.savedAudioMode = null;
    }

    public void stopCapture() {
        this.capturing = false;
        this.captureGeneration++; // 使旧的录音线程失效
        // The recorder is stopped before waiting on the thread, and errors from stop are ignored
        // so teardown continues.
        try {
            AudioRecord audioRecord = this.recorder;
            if (audioRecord != null) {
                audioRecord.stop();
            }
        } catch (Exception exception) {
        }

        Thread captureThread = this.captureThread;
        if (captureThread != null) {
            try {
                // Waits at most 500 ms; if the thread has not ended by then, the suppressor and
                // recorder are released anyway.
                captureThread.join(500L);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }

        this.captureThread = null;
        try {
            NoiseSuppressor noiseSuppressor = this.suppressor;
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
            }
        } catch (Exception exception) {
        }

        this.suppressor = null;
        AudioRecord audioRecord = this.recorder;
        if (audioRecord != null) {
            audioRecord.release();
        }

        this.recorder = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Only one sink is kept: a new listen replaces it and onCancel sets it to null, so readers
        // of eventSink can see null.
        this.eventSink = events;
    }

    @Override
    public void onCancel() {
        this.eventSink = null;
    }

    // 不声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original exception be thrown as is; the RuntimeException
        // return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
