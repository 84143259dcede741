// Stand-in for the media layer: lets the owner refuse video of a subscribed stream.
package com.obravex.mediasdk.connection;

public interface AMRTCMediaStreamController {

    boolean shouldDisableVideo(String uuid);
}
