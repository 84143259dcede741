// Stand-in for the media layer: holds the camera switch callback type.
package com.obravex.mediasdk.rtc;

public final class AMRTCMediaFactory {

    private AMRTCMediaFactory() {
    }

    public interface SwitchDeviceCallBack {
        void onDeviceSwitchCompleted(boolean success, int newIndex, String errMsg);
    }
}
