// Stand-in for the media layer: the events of remote streams on a media connection.
package com.obravex.mediasdk.connection;

public enum AMRTCMediaStreamEvent {
    AMRTCMediaConnectionEventRemoteStreamAdded,
    AMRTCMediaConnectionEventRemoteStreamRemoved,
    AMRTCMediaConnectionEventRemoteStreamSubscribed,
    AMRTCMediaConnectionEventRemoteStreamUnSubscribed,
    AMRTCMediaConnectionEventRemoteStreamReceive,
    AMRTCMediaConnectionEventRemoteStreamNotReceive,
    AMRTCMediaConnectionEventNetWeak,
    AMRTCMediaConnectionEventNetGrade
}
