/*
 * Records 16 kHz mono 16-bit audio on its own thread and turns one spoken turn into WAV bytes.
 * capture reads 20 ms frames and feeds each to a Gate, which detects onset by frame energy, keeps
 * a lead-in ring so early speech is kept, and decides when the turn ends. Listener callbacks other
 * than audio are posted to the main looper and dropped once close has been called. audio runs on
 * the capture thread. finish and close are flags the loop checks once per frame.
 */
package studio.valroto.senses;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** 16 kHz mono microphone capture with a voice-activity gate for dialogue turns. */
final class DialogueInput {
    /**
     * FRAME is 320 samples, 20 ms at RATE, which is 640 bytes of 16-bit PCM and so equal to
     * DELETE_STEP.
     */
    static final int RATE = 16000, FRAME = RATE / 50;
    /**
     * QUIET_FRAMES of 58 ends a turn after 1.16 s without a voiced frame; dividing a PCM byte
     * count by DELETE_STEP gives a frame count.
     */
    private static final int FRAME_MS = 20, QUIET_FRAMES = 58, DELETE_STEP = 640;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean closed, finishRequested;

    void finish() {
        finishRequested = true;
    }

    void close() {
        // The loop stops at its next check, the recorder is released in capture's finally block,
        // and callbacks already posted do nothing.
        closed = true;
    }

    interface Listener {
        void speaking();
        void finished(byte[] wav, int pcmBytes);
        void failed();
        /** Whether {@link #audio} receives live PCM frames while speech is active. */
        default boolean streamsCaptions() { return false; }
        default void audio(byte[] frames) {}
        default void preview(byte[] wav, boolean tentative) {}
    }

    void start(int timeoutMs, Listener ui) {
        new Thread(() -> capture(timeoutMs, ui), "FoxCue dialogue mic").start();
    }

    private void capture(int timeoutMs, Listener ui) {
        AudioRecord recorder = null;
        try {
            int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) throw new IllegalStateException();
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME * 16));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException();
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException();
            short[] buffer = new short[FRAME];
            Gate gate = new Gate(timeoutMs);
            boolean captions = ui.streamsCaptions();
            ByteArrayOutputStream captionFrames = new ByteArrayOutputStream(FRAME * 10);
            while (!closed) {
                // A read may return fewer samples than asked, so reading continues until buffer
                // holds a full frame; zero or a negative code is treated as failure.
                for (int read = 0; read < FRAME && !closed; ) {
                    int n = recorder.read(buffer, read, FRAME - read);
                    if (n <= 0) throw new IllegalStateException();
                    read += n;
                }
                if (closed) return;
                boolean was = gate.active;
                byte[] wav = gate.accept(buffer);
                // After finish, all of pcm, trailing quiet included, becomes the WAV on the next
                // frame; before onset finish has no effect.
                if (wav == null && finishRequested && gate.active) wav = Gate.wav(gate.pcm.toByteArray(), 0, gate.pcm.size());
                if (captions && gate.active) {
                    if (!was) {
                        // At onset the whole lead-in prefix already in pcm goes out in one call,
                        // so caption audio starts with the same samples as the recording.
                        ui.audio(gate.pcm.toByteArray());
                    } else {
                        // Hand over speech frames in batches of about 100 ms; the remaining
                        // batch is flushed when the utterance ends.
                        byte[] frame = gate.lead[(gate.head + gate.lead.length - 1) % gate.lead.length];
                        captionFrames.write(frame, 0, frame.length);
                        if (captionFrames.size() >= FRAME * 10 || wav != null) {
                            ui.audio(captionFrames.toByteArray());
                            captionFrames.reset();
                        }
                    }
                }
                if (!was && gate.active) main.post(() -> { if (!closed) ui.speaking(); });
                if (wav == null && gate.previewReady()) {
                    byte[] preview = gate.pcm.toByteArray();
                    // The preview is cut 4 frames after the last voiced frame: with lastVoice 40
                    // it keeps 44 * 640 = 28160 bytes.
                    int last = Math.min(preview.length, (gate.lastVoice + 4) * DELETE_STEP);
                    if (last != preview.length) preview = Arrays.copyOf(preview, last);
                    boolean tentative = gate.tentative;
                    byte[] shared = preview;
                    main.post(() -> { if (!closed) ui.preview(shared, tentative); });
                }
                if (wav == null) continue;
                byte[] finished = wav;
                // Byte length of PCM up to the last voiced frame, which can be shorter than the
                // WAV payload because trailing quiet frames remain.
                int speech = gate.lastVoice * DELETE_STEP;
                main.post(() -> { if (!closed) ui.finished(finished, speech); });
                return;
            }
        } catch (RuntimeException e) {
            main.post(() -> { if (!closed) ui.failed(); });
        } finally {
            if (recorder != null) recorder.release();
        }
    }

    /** Energy-based voice gate that collects the 16-bit PCM frames of one utterance. */
    static final class Gate {
        /**
         * Ring of the last 14 frames (280 ms), rewritten on every frame; head is the next slot to
         * fill and count how many slots hold data.
         */
        final byte[][] lead = new byte[14][DELETE_STEP];
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final int maxFrames;
        int head, count, loudFrames, speechStart, lastVoice, quietFrames, lastPreview;
        boolean active, tentative;
        double floor = 70;

        /**
         * The timeout becomes a frame cap, e.g. 8000 ms gives 400 frames; it also limits the
         * lead-in prefix.
         */
        Gate(int timeoutMs) { maxFrames = Math.max(1, timeoutMs / FRAME_MS); }

        boolean previewReady() {
            int frames = pcm.size() / DELETE_STEP;
            if (!active || lastVoice <= lastPreview) return false;
            boolean first = lastPreview == 0, corrected = quietFrames >= 5;
            // Thresholds in frames: a first preview needs 720 ms past speechStart, or 360 ms once
            // at least 5 quiet frames show a pause; later ones need 2.5 s, or 1.2 s after a pause,
            // past the previous preview.
            int required = first ? (corrected ? 18 : 36) : (corrected ? 60 : 125);
            int voiced = first ? speechStart : lastPreview;
            if (frames - voiced < required) return false;
            tentative = first && !corrected;
            lastPreview = frames;
            return true;
        }

        byte[] accept(short[] amplitude) {
            byte[] frame = lead[head];
            double energy = 0;
            for (int i = 0; i < FRAME; i++) {
                int s = amplitude[i];
                energy += s * s;
                frame[i * 2] = (byte) s;
                frame[i * 2 + 1] = (byte) (s >> 8);
            }
            double rms = Math.sqrt(energy / FRAME);
            // With the starting floor of 70 the idle threshold is max(215, 196) = 215 and the
            // active one max(145, 126) = 145, so speech is easier to keep than to start.
            double threshold = Math.max(active ? 145 : 215, floor * (active ? 1.8 : 2.8));
            boolean voiced = rms > threshold;
            // The noise floor tracks only quiet frames while idle, moving 3.5% of the gap per
            // frame.
            if (!active && !voiced) floor += (rms - floor) * 0.035;
            head = (head + 1) % lead.length;
            count = Math.min(count + 1, lead.length);
            if (!active) {
                loudFrames = voiced ? loudFrames + 1 : 0;
                if (loudFrames < 4) return null;
                active = true;
                // Onset after 4 consecutive loud frames copies up to 14 ring frames into pcm,
                // oldest first; with a full ring speechStart is 14 - 4 = 10, the frame where
                // loudness began.
                int prefix = Math.min(count, maxFrames);
                speechStart = Math.max(0, prefix - loudFrames);
                for (; prefix > 0; prefix--) {
                    pcm.write(lead[(head + lead.length - prefix) % lead.length], 0, DELETE_STEP);
                }
            } else {
                pcm.write(frame, 0, frame.length);
            }
            if (voiced) lastVoice = pcm.size() / DELETE_STEP;
            quietFrames = voiced ? 0 : quietFrames + 1;
            if (quietFrames >= QUIET_FRAMES || pcm.size() >= maxFrames * DELETE_STEP) {
                byte[] collected = pcm.toByteArray();
                // Ends on 58 quiet frames or the frame cap, keeping 10 quiet frames: at 58 quiet
                // frames 48 * 640 = 30720 bytes are cut.
                return wav(collected, 0, collected.length - Math.max(0, quietFrames - 10) * DELETE_STEP);
            }
            return null;
        }

        static byte[] wav(byte[] data, int offset, int size) {
            // A 44-byte WAV header for mono 16-bit PCM at RATE, with byte rate RATE * 2 and block
            // align 2, followed by size bytes of data.
            ByteBuffer out = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
            out.putInt(0x46464952).putInt(36 + size).putInt(0x45564157)
                    .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                    .putInt(0x61746164).putInt(size).put(data, offset, size);
            return out.array();
        }
    }
}
