/* Stand-in for the sherpa-onnx Android API, which no registry here serves: only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    private final OfflineTtsModelConfig model = new OfflineTtsModelConfig();

    public OfflineTtsModelConfig getModel() { return model; }
}
