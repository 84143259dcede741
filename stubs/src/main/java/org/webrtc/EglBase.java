// Stand-in for the media layer: the EGL context shared by renderers and encoders (no GL here).
package org.webrtc;

public class EglBase {

    public static EglBase create() {
        return new EglBase();
    }
}
