// Stand-in for the media layer: answers a one-off statistics request.
package com.obravex.mediasdk.connection;

import org.webrtc.StatsReport;

public interface AMRTCStatsCallback {

    void onCompleted(boolean success, StatsReport[] reports);
}
