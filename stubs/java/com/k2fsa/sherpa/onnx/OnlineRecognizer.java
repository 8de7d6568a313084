/*
 * Stand-in for the sherpa-onnx on-device streaming recognizer (a speech engine that is not rebuilt
 * here): it takes the app's config and audio and gives no words, so live captions come only from
 * the speech service.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OnlineRecognizer {
    public OnlineRecognizer(AssetManager assets, OnlineRecognizerConfig config) {}

    public OnlineStream createStream(String hotwords) { return new OnlineStream(); }
    public boolean isReady(OnlineStream stream) { return false; }
    public void decode(OnlineStream stream) {}
    public OnlineRecognizerResult getResult(OnlineStream stream) { return new OnlineRecognizerResult(""); }
    public void release() {}
}
