// Stand-in for the media layer: the events of a media connection.
package com.obravex.mediasdk.connection;

public enum AMRTCMediaConnectionEvent {
    AMRTCMediaConnectionEventConnected,
    AMRTCMediaConnectionEventMediaNegotiationSuccess,
    AMRTCMediaConnectionEventMediaNegotiationFailed,
    AMRTCMediaConnectionEventDataChannelConnectedFailed,
    AMRTCMediaConnectionSignalingChannelStateOpen,
    AMRTCMediaConnectionSignalingChannelStateClose
}
