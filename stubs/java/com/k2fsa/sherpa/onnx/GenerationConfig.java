/* Stand-in for the sherpa-onnx Android API, which no registry here serves: only the members the app calls. */
package com.k2fsa.sherpa.onnx;

import java.util.Collections;
import java.util.Map;

public class GenerationConfig {
    int sid, numSteps;
    float speed = 1f;
    Map<String, String> extra = Collections.emptyMap();

    public void setSid(int sid) { this.sid = sid; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setNumSteps(int steps) { numSteps = steps; }
    public void setExtra(Map<String, String> extra) { this.extra = extra; }
}
