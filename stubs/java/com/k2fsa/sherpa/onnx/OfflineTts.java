/*
 * Replacement for the sherpa-onnx offline text-to-speech engine: instead of the bundled model it
 * hands the text to espeak-ng (Debian's package) and returns the samples of the WAV it writes.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OfflineTts {
    public OfflineTts(AssetManager assets, OfflineTtsConfig config) {}

    public GeneratedAudio generateWithConfig(String text, GenerationConfig config) {
        String voice = config.extra.getOrDefault("lang", "en");
        int words = Math.round(175 * config.speed);
        byte[] wav;
        try {
            Process process = new ProcessBuilder("espeak-ng", "--stdout", "-v", voice, "-s",
                    String.valueOf(words), text).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (InputStream in = process.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                in.transferTo(out);
                wav = out.toByteArray();
            }
            if (process.waitFor() != 0) throw new IllegalStateException("espeak-ng failed");
        } catch (IOException | InterruptedException failure) {
            throw new IllegalStateException("espeak-ng is not available", failure);
        }
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int rate = buffer.getInt(24);
        // Walks the RIFF chunks to "data"; espeak-ng writes 16-bit mono PCM.
        int at = 12;
        while (at + 8 <= wav.length && buffer.getInt(at) != 0x61746164) at += 8 + buffer.getInt(at + 4);
        int start = at + 8, count = Math.max(0, (wav.length - start) / 2);
        float[] samples = new float[count];
        for (int i = 0; i < count; i++) samples[i] = buffer.getShort(start + i * 2) / 32768f;
        return new GeneratedAudio(samples, rate);
    }

    public void release() {}
}
