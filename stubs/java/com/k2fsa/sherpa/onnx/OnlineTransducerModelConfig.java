/* Stand-in for the sherpa-onnx Android API, which no registry here serves: only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class OnlineTransducerModelConfig {
    String encoder = "", decoder = "", joiner = "";

    public void setEncoder(String path) { encoder = path; }
    public void setDecoder(String path) { decoder = path; }
    public void setJoiner(String path) { joiner = path; }
}
