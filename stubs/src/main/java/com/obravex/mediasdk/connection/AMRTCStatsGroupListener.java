// Stand-in for the media layer: receives the periodic statistics summary (JSON text).
package com.obravex.mediasdk.connection;

public interface AMRTCStatsGroupListener {

    void onGetStatsGroup(String mediaStats);
}
