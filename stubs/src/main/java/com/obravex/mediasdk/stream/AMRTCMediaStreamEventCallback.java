// Stand-in for the media layer: the events of one stream and of the camera it captures from.
package com.obravex.mediasdk.stream;

public interface AMRTCMediaStreamEventCallback {

    enum CameraEvent {
        CameraError
    }

    void onMediaStreamChange(AMRTCMediaStream stream, AMRTCMediaStreamState event);

    void onCameraEvent(CameraEvent event);
}
