// Stand-in for the media layer: what a media connection reports to its owner.
package com.obravex.mediasdk.connection;

import com.obravex.mediasdk.stream.AMRTCMediaStream;

public interface AMRTCMediaConnectionEventCallback {

    void onRTCConnectionEvent(AMRTCMediaConnectionEvent event);

    void onStreamEvent(AMRTCMediaStreamEvent event, AMRTCMediaStream stream);

    void onData(String data);

    void onRing(boolean ringBack);

    void onHangUp(int code, String reason);

    void onSignalError(int code, String msg);

    void onWebRtcMsg(int code);
}
