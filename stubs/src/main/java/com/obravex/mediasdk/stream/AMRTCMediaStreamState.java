// Stand-in for the media layer: the creation outcome of a local stream.
package com.obravex.mediasdk.stream;

public enum AMRTCMediaStreamState {
    AMRTCMediaStreamStateCreateSuccess,
    AMRTCMediaStreamStateCreateFailed
}
