// Stand-in for the media layer: a local or remote stream and the canvases it plays into (no video is drawn).
package com.obravex.mediasdk.stream;

import android.content.Context;

import com.obravex.mediasdk.connection.AMRTCMediaConnection;
import com.obravex.mediasdk.log.AMRTCLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMRTCMediaStream {

    private static final String TAG = "AMRTCMediaStream";

    public final String streamId;
    /** Network state measured for this stream; null (not measured) since no media flows. */
    public String netStatus;
    /** Network grade 0..5 measured for this stream; -1 (not measured) since no media flows. */
    public int netGrade = -1;

    private final AMRTCMediaStreamOptions options;
    private final AMRTCMediaStreamEventCallback callback;
    private final List<Object> playViews = new CopyOnWriteArrayList<>();

    public AMRTCMediaStream(AMRTCMediaStreamOptions options, AMRTCMediaStreamEventCallback callback) {
        this.options = options;
        this.callback = callback;
        this.streamId = options.id;
    }

    public String getStreamId() {
        return streamId;
    }

    public AMRTCMediaStreamOptions getOptions() {
        return options;
    }

    public AMRTCMediaStreamEventCallback getCallback() {
        return callback;
    }

    /** Creates the local stream on the connection; the outcome arrives at this stream's callback. */
    public void initStream(AMRTCMediaConnection connection) {
        if (connection == null) {
            if (callback != null) {
                callback.onMediaStreamChange(this, AMRTCMediaStreamState.AMRTCMediaStreamStateCreateFailed);
            }
            return;
        }
        connection.initLocalStream(this);
    }

    public void playWithView(Object view) {
        if (view != null && !playViews.contains(view)) {
            playViews.add(view);
        }
    }

    public void stopPlayWithView(Object view) {
        playViews.remove(view);
    }

    public void stopAllPlayView() {
        playViews.clear();
    }

    public void checkLocalStreamRender(Context context) {
        AMRTCLogger.debug(TAG, "stream " + streamId + " plays in " + playViews.size() + " view(s)");
    }
}
