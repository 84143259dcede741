// Stand-in for the media layer: who starts the media negotiation.
package com.obravex.mediasdk.connection;

public enum AMRTCMediaConnectionMode {
    AMRTCMediaConnectionModeServer,
    AMRTCMediaConnectionModeClient
}
