/* Stand-in for the sherpa-onnx Android API, which no registry here serves: only the members the app calls. */
package com.k2fsa.sherpa.onnx;

/** Counts the audio it is given; the on-device recognizer stand-in decodes no words from it. */
public class OnlineStream {
    long samples;

    public void acceptWaveform(float[] chunk, int sampleRate) { samples += chunk.length; }
    public void release() { samples = 0; }
}
