// Stand-in for the media layer: the local video size and frame rate taken from the media config JSON.
package org.webrtc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class MediaConfigureParamters {

    static final int DEFAULT_WIDTH = 640;
    static final int DEFAULT_HEIGHT = 480;
    static final int DEFAULT_FPS = 15;

    private static volatile int videoWidth = DEFAULT_WIDTH;
    private static volatile int videoHeight = DEFAULT_HEIGHT;
    private static volatile int videoFps = DEFAULT_FPS;

    /**
     * Reads "videoWidth", "videoHeight" and "videoFps" from the media config JSON object; a missing,
     * non-positive or unreadable value keeps its default (640 x 480 at 15 fps).
     */
    public static void update(String mediaConfigs) {
        JSONObject json = null;
        try {
            if (mediaConfigs != null && !mediaConfigs.trim().isEmpty()) {
                json = JSON.parseObject(mediaConfigs);
            }
        } catch (RuntimeException e) {
            json = null;
        }
        videoWidth = read(json, "videoWidth", DEFAULT_WIDTH);
        videoHeight = read(json, "videoHeight", DEFAULT_HEIGHT);
        videoFps = read(json, "videoFps", DEFAULT_FPS);
    }

    private static int read(JSONObject json, String key, int def) {
        try {
            Integer v = json == null ? null : json.getInteger(key);
            return v != null && v > 0 ? v : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static int getConfigVideoWidth() {
        return videoWidth;
    }

    public static int getConfigVideoHeight() {
        return videoHeight;
    }

    public static int getConfigVideoFps() {
        return videoFps;
    }
}
