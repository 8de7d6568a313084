/*
 * Supplies speech audio to a WebView page through a JavaScript bridge. generate queues work on one
 * shared background thread. That work loads a bundled cue WAV or synthesizes text on device,
 * stores the bytes under the page's id and calls RimaVoice.deliver(id, size) on the UI thread. The
 * page fetches the bytes in Base64 chunks with read and frees them with release. A generation
 * counter invalidates queued and running work: cancel increments it, and close also stops delivery
 * and frees the engine.
 */
package studio.valroto.senses;

import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.GenerationConfig;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsSupertonicModelConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Local Fox voice for the companion, synthesized on device and handed to the web page. */
final class CompanionSpeech {
    private static final String MODELS = "companion-voice/model/";
    /**
     * One static thread serves every instance, so requests run one at a time in submission order.
     * Engine creation and release also happen on this thread.
     */
    private static final ExecutorService synthesis = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "RimaFox companion voice");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    private final WebView web;
    private final AssetManager assets;
    /**
     * A concurrent map, because clips are written on the synthesis thread but read and removed
     * from bridge calls and the UI thread.
     */
    private final ConcurrentHashMap<Integer, byte[]> clips = new ConcurrentHashMap<>();
    private volatile boolean closed;
    private volatile int generation;
    /**
     * Touched only by tasks on the synthesis thread, so no locking is needed.
     */
    private OfflineTts engine;

    CompanionSpeech(WebView web) {
        this.web = web;
        assets = web.getContext().getAssets();
    }

    /**
     * Created lazily on the first synthesis. If creation throws, the field stays null and the next
     * request tries again.
     */
    private OfflineTts engine() {
        if (engine != null) return engine;
        OfflineTtsSupertonicModelConfig model = new OfflineTtsSupertonicModelConfig();
        model.setDurationPredictor(MODELS + "duration_predictor.int8.onnx");
        model.setTextEncoder(MODELS + "text_encoder.int8.onnx");
        model.setVectorEstimator(MODELS + "vector_estimator.int8.onnx");
        model.setVocoder(MODELS + "vocoder.int8.onnx");
        model.setTtsJson(MODELS + "tts.json");
        model.setUnicodeIndexer(MODELS + "unicode_indexer.bin");
        model.setVoiceStyle(MODELS + "voice.bin");
        OfflineTtsConfig config = new OfflineTtsConfig();
        config.getModel().setSupertonic(model);
        config.getModel().setNumThreads(2);
        engine = new OfflineTts(assets, config);
        return engine;
    }

    private byte[] synthesize(String text, String lang, int sid, float speed, int steps) {
        GenerationConfig request = new GenerationConfig();
        request.setSid(sid);
        request.setSpeed(speed);
        request.setNumSteps(steps);
        request.setExtra(Collections.singletonMap("lang", lang));
        GeneratedAudio generated = engine().generateWithConfig(text, request);
        float[] samples = generated.getSamples();
        // An empty result counts as a failure; the catch below turns it into a delivery of size 0.
        if (samples.length == 0) throw new IllegalStateException("Empty speech");
        int rate = generated.getSampleRate();
        // Each sample takes two bytes. The header's 36 + size counts the file after its first 8
        // bytes, and rate * 2 is the byte rate of 2-byte mono frames.
        int size = samples.length * 2;
        // 16-bit mono PCM WAV: 44-byte header followed by the samples.
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.putInt(0x46464952).putInt(36 + size).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(size);
        for (float sample : samples) {
            // Clamps to [-1, 1] and scales to 16-bit. For example, 0.5 becomes 16384.
            wav.putShort((short) Math.round(Math.max(-1f, Math.min(1f, sample)) * 32767f));
        }
        return wav.array();
    }

    private byte[] cue(String key) throws IOException {
        try (InputStream stream = assets.open("companion-voice/cues/" + key + ".wav");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Reads the whole cue into memory, 16 KB at a time.
            byte[] buffer = new byte[16 * 1024];
            for (int count; (count = stream.read(buffer)) != -1; ) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    /** Prepares a clip in the background, then tells the page its id and byte size. */
    @JavascriptInterface
    public void generate(int id, String text, String lang, int sid, float speed, int steps,
                         String cueKey) {
        // The generation is captured at call time and checked again before the work, after it and
        // on the UI thread. A cancel at any point therefore drops the result.
        int current = generation;
        synthesis.execute(() -> {
            if (closed || current != generation) return;
            byte[] data = null;
            try {
                // Only keys fully matching this pattern are looked up as cue files; any other key
                // goes straight to synthesis.
                if (cueKey.matches("(goals|style|today)-(en|ru)|switch-ru")) {
                    try {
                        data = cue(cueKey);
                    } catch (IOException missing) {
                        // A missing cue falls back to synthesis below.
                    }
                }
                // Synthesis runs only for the preset voice: sid 1, speed 1 and 6 steps, with text
                // of at most 1600 characters in en or ru. Other requests produce no data.
                boolean preset = sid == 1 && speed == 1f && steps == 6;
                if (data == null && text.length() <= 1600
                        && ("en".equals(lang) || "ru".equals(lang)) && preset) {
                    data = synthesize(text, lang, sid, speed, steps);
                }
            } catch (RuntimeException | LinkageError failure) {
                Log.w("RimaVoice", "Local synthesis failed", failure);
            }
            if (closed || current != generation) return;
            if (data != null) clips.put(id, data);
            // A failure is still delivered, with size 0, so the page is not left waiting.
            int size = data == null ? 0 : data.length;
            web.post(() -> {
                // Checked again because cancel or close can run between post and this callback.
                // The clip just stored is removed in that case.
                if (closed || current != generation) {
                    clips.remove(id);
                    return;
                }
                web.evaluateJavascript("RimaVoice.deliver(" + id + "," + size + ")", null);
            });
        });
    }

    @JavascriptInterface
    public String read(int id, int offset) {
        byte[] data = clips.get(id);
        if (data == null || offset < 0 || offset >= data.length) return "";
        // Each call returns at most 48 KB. An empty string means the id is unknown or the offset
        // is outside the clip.
        int size = Math.min(48 * 1024, data.length - offset);
        return Base64.encodeToString(data, offset, size, Base64.NO_WRAP);
    }

    @JavascriptInterface
    public void release(int id) {
        clips.remove(id);
    }

    @JavascriptInterface
    public void cancel() {
        // Tasks already queued or running see the new generation and discard their output.
        generation++;
        clips.clear();
    }

    void close() {
        // Marked closed first so pending tasks stop delivering. The release task queues behind
        // them on the same thread, so it never overlaps a synthesis.
        closed = true;
        cancel();
        synthesis.execute(() -> {
            if (engine != null) {
                engine.release();
                engine = null;
            }
        });
    }
}
