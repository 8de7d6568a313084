/* Stand-in for the sherpa-onnx Android API, which no registry here serves: only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class OnlineModelConfig {
    private final OnlineTransducerModelConfig transducer = new OnlineTransducerModelConfig();
    String modelType = "", tokens = "";
    int numThreads = 1;

    public void setModelType(String type) { modelType = type; }
    public void setNumThreads(int threads) { numThreads = threads; }
    public void setTokens(String path) { tokens = path; }
    public OnlineTransducerModelConfig getTransducer() { return transducer; }
}
