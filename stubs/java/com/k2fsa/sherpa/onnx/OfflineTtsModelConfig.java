/* Stand-in for the sherpa-onnx Android API, which no registry here serves: only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    OfflineTtsSupertonicModelConfig supertonic = new OfflineTtsSupertonicModelConfig();
    int numThreads = 1;

    public void setSupertonic(OfflineTtsSupertonicModelConfig model) { supertonic = model; }
    public void setNumThreads(int threads) { numThreads = threads; }
}
