// Stand-in for the media layer: probes each ICE server's host and port over TCP and reports those that answered.
package com.obravex.mediasdk.connection;

import android.content.Context;

import com.obravex.mediasdk.log.AMRTCLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AMRTCMediaLocalTurnDetect {

    private static final String TAG = "AMRTCMediaLocalTurnDetect";
    private static final int CONNECT_TIMEOUT_MS = 1000;

    private final AMRTCDetectCompletionHandler handler;

    public AMRTCMediaLocalTurnDetect(Context context, AMRTCDetectCompletionHandler handler) {
        this.handler = handler;
    }

    /**
     * Probes on its own thread and calls the handler once, with the servers that answered sorted by
     * round-trip time (ms) and the local address of the first connection that succeeded (null when
     * none did).
     */
    public void detectLocalTurnServerWithIceServices(List<AMRTCIceServer> iceServers) {
        List<AMRTCIceServer> servers = new ArrayList<>(iceServers);
        Thread thread = new Thread(() -> detect(servers), TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private void detect(List<AMRTCIceServer> servers) {
        List<AMRTCDetectPublicInfo> publicInfos = new ArrayList<>();
        List<AMRTCDetectRelayInfo> relayInfos = new ArrayList<>();
        String localIp = null;
        for (AMRTCIceServer server : servers) {
            InetSocketAddress address = parse(server.url);
            if (address == null) {
                AMRTCLogger.warn(TAG, "unreadable ice server url " + server.url);
                continue;
            }
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(address, CONNECT_TIMEOUT_MS);
                long rtt = (System.nanoTime() - start) / 1_000_000L;
                publicInfos.add(new AMRTCDetectPublicInfo(address.getAddress().getHostAddress(), address.getPort(), rtt));
                relayInfos.add(new AMRTCDetectRelayInfo(server.url, rtt));
                if (localIp == null) {
                    localIp = socket.getLocalAddress().getHostAddress();
                }
            } catch (IOException e) {
                AMRTCLogger.debug(TAG, "ice server " + server.url + " did not answer: " + e);
            }
        }
        publicInfos.sort(Comparator.comparingLong(i -> i.rtt));
        relayInfos.sort(Comparator.comparingLong(i -> i.rtt));
        handler.onDetectComplete(publicInfos, relayInfos, localIp);
    }

    /** "turn:host:port?transport=udp", "stun:host", "turns:[::1]:5349" -> host and port. */
    private static InetSocketAddress parse(String url) {
        if (url == null) {
            return null;
        }
        String s = url;
        int query = s.indexOf('?');
        if (query >= 0) {
            s = s.substring(0, query);
        }
        int colon = s.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String scheme = s.substring(0, colon);
        String rest = s.substring(colon + 1);
        if (rest.startsWith("//")) {
            rest = rest.substring(2);
        }
        int port = scheme.endsWith("s") ? 5349 : 3478;
        String host;
        try {
            if (rest.startsWith("[")) {
                int end = rest.indexOf(']');
                host = rest.substring(1, end);
                if (rest.length() > end + 2 && rest.charAt(end + 1) == ':') {
                    port = Integer.parseInt(rest.substring(end + 2));
                }
            } else {
                int portSep = rest.lastIndexOf(':');
                host = portSep >= 0 ? rest.substring(0, portSep) : rest;
                if (portSep >= 0) {
                    port = Integer.parseInt(rest.substring(portSep + 1));
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        if (host.isEmpty()) {
            return null;
        }
        InetSocketAddress address = new InetSocketAddress(host, port);
        return address.isUnresolved() ? null : address;
    }
}
