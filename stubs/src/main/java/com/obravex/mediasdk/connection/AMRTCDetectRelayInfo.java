// Stand-in for the media layer: an ICE server url that answered the probe, with its round-trip time.
package com.obravex.mediasdk.connection;

public class AMRTCDetectRelayInfo {

    public final String url;
    public final long rtt;

    public AMRTCDetectRelayInfo(String url, long rtt) {
        this.url = url;
        this.rtt = rtt;
    }
}
