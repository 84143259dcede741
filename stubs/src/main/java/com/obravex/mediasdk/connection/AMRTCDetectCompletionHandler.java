// Stand-in for the media layer: receives the ICE server probe results.
package com.obravex.mediasdk.connection;

import java.util.List;

public interface AMRTCDetectCompletionHandler {

    boolean onDetectComplete(List<AMRTCDetectPublicInfo> publicInfos, List<AMRTCDetectRelayInfo> relayInfos, String localIp);
}
