// Stand-in for the media layer: an ICE server address that answered the probe, with its round-trip time.
package com.obravex.mediasdk.connection;

public class AMRTCDetectPublicInfo {

    public final String ip;
    public final int port;
    public final long rtt;

    public AMRTCDetectPublicInfo(String ip, int port, long rtt) {
        this.ip = ip;
        this.port = port;
        this.rtt = rtt;
    }
}
