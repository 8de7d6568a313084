/* Stand-in for the sherpa-onnx Android API, which no registry here serves: only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerConfig {
    private final OnlineModelConfig modelConfig = new OnlineModelConfig();
    boolean enableEndpoint = true;

    public OnlineModelConfig getModelConfig() { return modelConfig; }
    public void setEnableEndpoint(boolean enable) { enableEndpoint = enable; }
}
