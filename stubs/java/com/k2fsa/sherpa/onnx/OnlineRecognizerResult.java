/* Stand-in for the sherpa-onnx Android API, which no registry here serves: only the members the app calls. */
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerResult {
    private final String text;

    OnlineRecognizerResult(String text) { this.text = text; }
    public String getText() { return text; }
}
