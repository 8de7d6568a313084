/*
 * Runs on-device English streaming recognition with sherpa-onnx, with all model work on one worker
 * thread. The constructor queues the recognizer load from assets. Each Turn owns one OnlineStream:
 * it converts PCM chunks to floats, decodes them and posts new lowercased text to its listener on
 * the main thread. The executor runs tasks in order on one thread, so chunks queued before the
 * load finishes run after it, and stream and recognizer release happen after any decoding queued
 * earlier.
 */
package studio.valroto.senses;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class LocalCaptions {
    interface Listener { void text(String text); }

    /**
     * One utterance with its own stream; as an inner class it shares the owner's worker,
     * recognizer and closed flag.
     */
    final class Turn {
        private final Listener listener;
        /**
         * Chunks handed to the worker and not yet finished.
         */
        private final AtomicInteger queued = new AtomicInteger();
        private OnlineStream stream;
        /**
         * Text last posted, used to skip repeats.
         */
        private String last = "";
        private volatile boolean stopped;

        Turn(Listener listener) { this.listener = listener; }

        synchronized void accept(byte[] pcm) {
            if (stopped || closed) return;
            // With 20 chunks backlogged the turn stops for good instead of falling further behind.
            if (queued.get() >= 20) {
                close();
                return;
            }
            queued.incrementAndGet();
            worker.execute(() -> {
                try {
                    // The recognizer is null if loading failed, and chunks are then dropped. The
                    // stream is created lazily, on the worker.
                    if (stopped || recognizer == null) return;
                    if (stream == null) stream = recognizer.createStream("");
                    // 16-bit little-endian PCM to floats in [-1, 1)
                    float[] samples = new float[pcm.length / 2];
                    for (int i = 0; i < samples.length; i++) {
                        // The low byte is masked to unsigned and the high byte keeps its sign:
                        // 0xFF, 0x7F gives 32767, about 0.99997; 0x00, 0x80 gives -32768, exactly
                        // -1. A trailing odd byte is ignored.
                        int value = (pcm[i * 2] & 255) | (pcm[i * 2 + 1] << 8);
                        samples[i] = (short) value / 32768f;
                    }
                    // The input is declared as 16000 samples per second.
                    stream.acceptWaveform(samples, 16000);
                    while (recognizer.isReady(stream)) recognizer.decode(stream);
                    String text = recognizer.getResult(stream).getText().trim()
                            .toLowerCase(Locale.ENGLISH);
                    // Empty or unchanged results are not posted; the main-thread task checks
                    // closed again before calling back.
                    if (!text.isEmpty() && !text.equals(last)) {
                        last = text;
                        main.post(() -> { if (!closed) listener.text(text); });
                    }
                } catch (RuntimeException | LinkageError failure) {
                    // A native failure ends only this turn; the recognizer stays in use.
                    Log.w("RimaFox", "Local caption stream stopped", failure);
                    close();
                } finally { queued.decrementAndGet(); }
            });
        }

        /**
         * The stream is released on the worker after the chunks already queued. Once the owner is
         * closed nothing is submitted, because its worker no longer takes tasks after shutdown.
         */
        synchronized void close() {
            if (stopped) return;
            stopped = true;
            if (!closed) worker.execute(() -> {
                if (stream != null) {
                    stream.release();
                    stream = null;
                }
            });
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so the recognizer and its streams are never used concurrently.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean closed;
    /**
     * Written and read only on the worker thread.
     */
    private OnlineRecognizer recognizer;

    LocalCaptions(AssetManager assets) {
        // Loading runs on the worker so the constructor returns at once; the model paths are
        // inside the app assets.
        worker.execute(() -> {
            if (closed) return;
            try {
                OnlineRecognizerConfig config = new OnlineRecognizerConfig();
                OnlineModelConfig model = config.getModelConfig();
                model.setModelType("zipformer");
                model.setNumThreads(2);
                model.setTokens("caption-en/tokens.txt");
                OnlineTransducerModelConfig transducer = model.getTransducer();
                transducer.setEncoder("caption-en/encoder.onnx");
                transducer.setDecoder("caption-en/decoder.onnx");
                transducer.setJoiner("caption-en/joiner.onnx");
                // Endpoint detection is off, so the recognizer never splits the turn on its own; a
                // turn ends only through Turn.close or the text queue limit.
                config.setEnableEndpoint(false);
                recognizer = new OnlineRecognizer(assets, config);
            } catch (RuntimeException | LinkageError failure) {
                Log.w("RimaFox", "Local English captions unavailable", failure);
            }
        });
    }

    void close() {
        closed = true;
        // Release runs after all queued work, and shutdown still lets queued tasks finish.
        worker.execute(() -> { if (recognizer != null) recognizer.release(); });
        worker.shutdown();
    }
}
