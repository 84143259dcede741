// Stand-in for the media layer: a media connection that keeps the local media state, speaks the RTC signalling and reports on its own event thread (no media flows).
package com.obravex.mediasdk.connection;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.rtc.AMRTCMediaFactory;
import com.obravex.mediasdk.stream.AMRTCMediaStream;
import com.obravex.mediasdk.stream.AMRTCMediaStreamEventCallback;
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions;
import com.obravex.mediasdk.stream.AMRTCMediaStreamState;
import com.obravex.mediasdk.stream.audio.AMRTCAudioManager;

import org.webrtc.MediaConfigureParamters;
import org.webrtc.StatsReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class AMRTCMediaConnection {

    private static final String TAG = "AMRTCMediaConnection";
    private static final long STATS_PERIOD_MS = 2000;
    private static final long RECONNECT_DELAY_MS = 1000;
    private static final int MAX_RECONNECTS = 5;
    /** Hang-up code for a signalling channel that could not be (re)opened. */
    private static final int HANGUP_SIGNALLING_LOST = 10001;
    /** The AEC dump gets the captured audio: one second of 16 kHz 16-bit mono silence per second. */
    private static final int AEC_DUMP_BYTES_PER_SECOND = 32000;

    private final AMRTCMediaConnectionEventCallback callback;
    private final AMRTCMediaConnectionConfig config;
    private final AMRTCMediaStreamEventCallback remoteStreamCallback;
    private final AMRTCMediaStreamController streamController;
    private final AMRTCAudioManager audioManager;
    private final ScheduledThreadPoolExecutor events;
    private final String sessionId;
    private final String[] cameraIds;
    private final String signallingUrl;
    private final JSONObject registerParams;
    private final OkHttpClient httpClient;

    private volatile boolean closed;
    private volatile boolean audioEnabled = true;
    private volatile boolean audioOutputEnabled = true;
    private volatile boolean cameraOpen;
    private volatile int cameraIndex;
    private volatile String hdStreamId;
    private volatile int onlineUsers;
    private volatile AMRTCMediaStream localStream;
    private final Map<String, AMRTCMediaStream> published = new ConcurrentHashMap<>();
    private final Map<String, AMRTCMediaStream> remoteStreams = new ConcurrentHashMap<>();
    private final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    private final Set<String> videoDisabled = ConcurrentHashMap.newKeySet();
    private ScheduledFuture<?> statsTask;

    // signalling state, touched on the event thread only
    private WebSocket socket;
    private boolean socketOpen;
    private boolean everConnected;
    private int reconnects;

    // AEC dump state, guarded by this
    private OutputStream aecDump;
    private long aecDumpLeft;
    private ScheduledFuture<?> aecDumpTask;

    public AMRTCMediaConnection(AMRTCMediaConnectionEventCallback callback, JSONObject bizParams,
                                AMRTCMediaConnectionConfig config, AMRTCMediaStreamEventCallback remoteStreamCallback,
                                AMRTCMediaStreamController streamController) {
        this.callback = callback;
        this.config = config;
        this.remoteStreamCallback = remoteStreamCallback;
        this.streamController = streamController;
        MediaConfigureParamters.update(config.mediaConfigs);
        this.audioManager = new AMRTCAudioManager(config.context, config.useSpeakerLouder);
        this.cameraIds = cameraIds(config.context);
        this.cameraIndex = cameraIds.length > 0 ? 0 : -1;

        JSONObject bizInfo = bizParams == null ? null : bizParams.getJSONObject("bizInfo");
        String mediaSid = bizInfo == null ? null : bizInfo.getString("mediaSid");
        this.sessionId = mediaSid != null && !mediaSid.isEmpty() ? mediaSid : UUID.randomUUID().toString();
        JSONObject regInfo = bizParams == null ? null : bizParams.getJSONObject("rtcWsRegInfo");
        this.signallingUrl = regInfo == null ? null : regInfo.getString("url");
        JSONObject params = regInfo == null ? null : regInfo.getJSONObject("params");
        this.registerParams = params != null ? params : new JSONObject();
        this.httpClient = config.okHttpClient != null ? config.okHttpClient : new OkHttpClient();

        events = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, TAG + "-events");
            t.setDaemon(true);
            return t;
        });
        events.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // Connecting starts once the main-thread task that created this connection has returned,
        // so that no connection event reaches the meeting before it has taken the connection in.
        new Handler(Looper.getMainLooper()).post(() -> post(() -> {
            if (signallingUrl == null || signallingUrl.isEmpty()) {
                AMRTCLogger.info(TAG, "no rtc signalling url, working without signalling");
                everConnected = true;
                callback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected);
                callback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateOpen);
            } else {
                openSocket();
            }
        }));
    }

    private static String[] cameraIds(Context context) {
        try {
            CameraManager manager = context == null ? null : (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            return manager == null ? new String[0] : manager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    private ScheduledFuture<?> schedule(Runnable r, long delayMs, long periodMs) {
        if (closed) {
            return null;
        }
        Runnable guarded = () -> {
            if (closed) {
                return;
            }
            try {
                r.run();
            } catch (RuntimeException e) {
                AMRTCLogger.error(TAG, "event handling failed", e);
            }
        };
        try {
            return periodMs > 0
                    ? events.scheduleAtFixedRate(guarded, delayMs, periodMs, TimeUnit.MILLISECONDS)
                    : events.schedule(guarded, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    private void post(Runnable r) {
        schedule(r, 0, 0);
    }

    // ---- RTC signalling ----

    private void openSocket() {
        try {
            socket = httpClient.newWebSocket(new Request.Builder().url(signallingUrl).build(), new SignallingListener());
        } catch (IllegalArgumentException e) {
            AMRTCLogger.error(TAG, "bad rtc signalling url " + signallingUrl, e);
            callback.onHangUp(HANGUP_SIGNALLING_LOST, "bad rtc signalling url " + signallingUrl);
        }
    }

    private void send(JSONObject frame) {
        if (socket != null && socketOpen) {
            socket.send(frame.toJSONString());
        }
    }

    private JSONObject frame(String type, String streamId) {
        JSONObject frame = new JSONObject();
        frame.put("type", type);
        frame.put("streamId", streamId);
        return frame;
    }

    private void onSocketOpen(WebSocket ws) {
        if (ws != socket) {
            return;
        }
        socketOpen = true;
        reconnects = 0;
        JSONObject register = new JSONObject();
        register.put("type", "register");
        register.put("params", registerParams);
        send(register);
        for (String id : published.keySet()) {
            send(frame("publish", id));
        }
        if (!everConnected) {
            everConnected = true;
            callback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected);
        }
        callback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateOpen);
    }

    private void onSocketMessage(WebSocket ws, String text) {
        if (ws != socket) {
            return;
        }
        JSONObject msg;
        try {
            msg = JSON.parseObject(text);
        } catch (RuntimeException e) {
            AMRTCLogger.warn(TAG, "unreadable signalling frame " + text);
            return;
        }
        String type = msg == null ? null : msg.getString("type");
        String id = msg == null ? null : msg.getString("streamId");
        if (id == null || id.isEmpty()) {
            return;
        }
        if ("streamAdded".equals(type) && !remoteStreams.containsKey(id)) {
            AMRTCMediaStream stream = new AMRTCMediaStream(new AMRTCMediaStreamOptions.Builder()
                    .id(id).audio(true).video(true).local(false).build(), remoteStreamCallback);
            remoteStreams.put(id, stream);
            callback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded, stream);
        } else if ("streamRemoved".equals(type)) {
            AMRTCMediaStream stream = remoteStreams.remove(id);
            if (stream != null) {
                callback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamRemoved, stream);
            }
        }
    }

    private void onSocketLost(WebSocket ws, String why) {
        if (ws != socket) {
            return;
        }
        socket = null;
        boolean wasOpen = socketOpen;
        socketOpen = false;
        AMRTCLogger.warn(TAG, "rtc signalling lost: " + why);
        if (wasOpen) {
            callback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateClose);
        }
        if (reconnects < MAX_RECONNECTS) {
            reconnects++;
            schedule(this::openSocket, RECONNECT_DELAY_MS, 0);
        } else {
            callback.onHangUp(HANGUP_SIGNALLING_LOST, "rtc signalling channel lost: " + why);
        }
    }

    private class SignallingListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            post(() -> onSocketOpen(webSocket));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            post(() -> onSocketMessage(webSocket, text));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            post(() -> onSocketLost(webSocket, "closed " + code + " " + reason));
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            post(() -> onSocketLost(webSocket, "closed " + code + " " + reason));
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            post(() -> onSocketLost(webSocket, String.valueOf(t)));
        }
    }

    // ---- streams ----

    /** Called by AMRTCMediaStream.initStream: the stream becomes the local stream. */
    public void initLocalStream(AMRTCMediaStream stream) {
        post(() -> {
            localStream = stream;
            AMRTCMediaStreamEventCallback cb = stream.getCallback();
            if (stream.getOptions().video) {
                cameraOpen = cameraIds.length > 0;
                if (!cameraOpen && cb != null) {
                    cb.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraError);
                }
            }
            if (cb != null) {
                cb.onMediaStreamChange(stream, AMRTCMediaStreamState.AMRTCMediaStreamStateCreateSuccess);
            }
        });
    }

    public void publishStream(AMRTCMediaStream stream) {
        post(() -> {
            if (stream.streamId == null) {
                AMRTCLogger.warn(TAG, "cannot publish a stream without id");
                callback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationFailed);
                return;
            }
            published.put(stream.streamId, stream);
            send(frame("publish", stream.streamId));
            callback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess);
        });
    }

    public void subscribeStream(AMRTCMediaStream stream) {
        post(() -> {
            if (stream.streamId == null) {
                return;
            }
            subscribed.add(stream.streamId);
            if (streamController != null && streamController.shouldDisableVideo(stream.streamId)) {
                videoDisabled.add(stream.streamId);
            }
            callback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed, stream);
        });
    }

    public void unsubscribeStream(AMRTCMediaStream stream) {
        post(() -> {
            if (stream.streamId != null && subscribed.remove(stream.streamId)) {
                callback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamUnSubscribed, stream);
            }
        });
    }

    /** Renegotiates the published streams. */
    public void connectIceRestart() {
        post(() -> {
            if (!published.isEmpty()) {
                callback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess);
            }
        });
    }

    public void streamVideo(String streamId, boolean enable) {
        if (streamId == null) {
            return;
        }
        if (enable) {
            videoDisabled.remove(streamId);
        } else {
            videoDisabled.add(streamId);
        }
    }

    public void enableHDVideo(String streamId) {
        hdStreamId = streamId;
    }

    public void updateOnlineUsers(int count) {
        onlineUsers = count;
    }

    public String getSessionId() {
        return sessionId;
    }

    // ---- audio ----

    public AMRTCAudioManager getAudioManager() {
        return audioManager;
    }

    public void setAudioEnable(boolean enable) {
        audioEnabled = enable;
    }

    public boolean getAudioEnableState() {
        return audioEnabled;
    }

    public void enableAudioOutput(boolean enable) {
        audioOutputEnabled = enable;
    }

    public boolean isSpeakerEnabled() {
        return audioManager.getSelectedAudioDevice() == AMRTCAudioManager.AudioDevice.SPEAKER_PHONE;
    }

    public void changeAudioOutputDevice(AMRTCAudioManager.AudioDevice device) {
        if (device != null) {
            audioManager.selectAudioDevice(device);
        }
    }

    public void startPlayAudio(String filePath) {
        File file = new File(filePath);
        if (file.isFile() && file.canRead()) {
            AMRTCLogger.info(TAG, "play " + filePath + " (" + file.length() + " bytes) to " + audioManager.getSelectedAudioDevice());
        } else {
            AMRTCLogger.warn(TAG, "cannot play " + filePath + ": no readable file");
        }
    }

    public synchronized void startAECDump(String filePath, int fileLimitSize) {
        stopAECDump();
        try {
            aecDump = new FileOutputStream(filePath, false);
        } catch (IOException e) {
            AMRTCLogger.error(TAG, "cannot open aec dump " + filePath, e);
            return;
        }
        aecDumpLeft = fileLimitSize > 0 ? fileLimitSize : Long.MAX_VALUE;
        aecDumpTask = schedule(this::writeAecDump, 1000, 1000);
    }

    private synchronized void writeAecDump() {
        if (aecDump == null || !audioEnabled) {
            return;
        }
        int n = (int) Math.min(AEC_DUMP_BYTES_PER_SECOND, aecDumpLeft);
        try {
            aecDump.write(new byte[n]);
            aecDumpLeft -= n;
        } catch (IOException e) {
            AMRTCLogger.error(TAG, "aec dump write failed", e);
            aecDumpLeft = 0;
        }
        if (aecDumpLeft <= 0) {
            stopAECDump();
        }
    }

    public synchronized void stopAECDump() {
        if (aecDumpTask != null) {
            aecDumpTask.cancel(false);
            aecDumpTask = null;
        }
        if (aecDump != null) {
            try {
                aecDump.close();
            } catch (IOException e) {
                AMRTCLogger.error(TAG, "aec dump close failed", e);
            }
            aecDump = null;
        }
    }

    // ---- camera ----

    public void startCameraCapture() {
        cameraOpen = cameraIds.length > 0;
        AMRTCMediaStream stream = localStream;
        if (!cameraOpen && stream != null && stream.getCallback() != null) {
            post(() -> stream.getCallback().onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraError));
        }
    }

    public void stopCameraCapture() {
        cameraOpen = false;
    }

    public boolean isCameraOpen() {
        return cameraOpen;
    }

    public int getCurrentVideoInputIndex() {
        return cameraIndex;
    }

    /** Index -1 takes the next camera; the result arrives on the event thread. */
    public void changeVideoInputDevice(int index, AMRTCMediaFactory.SwitchDeviceCallBack switchCallBack) {
        post(() -> {
            int count = cameraIds.length;
            boolean success = count > 0 && index >= -1 && index < count;
            String msg = "";
            if (count == 0) {
                msg = "no camera";
            } else if (!success) {
                msg = "no camera at index " + index;
            } else {
                cameraIndex = index == -1 ? (cameraIndex + 1) % count : index;
            }
            if (switchCallBack != null) {
                switchCallBack.onDeviceSwitchCompleted(success, cameraIndex, msg);
            }
        });
    }

    // ---- statistics ----

    public void getInstantStatusForMedia(AMRTCStatsCallback statsCallback) {
        post(() -> statsCallback.onCompleted(true, buildReports()));
    }

    public void startGetStats(AMRTCStatsGroupListener listener) {
        if (statsTask != null) {
            statsTask.cancel(false);
        }
        statsTask = schedule(() -> listener.onGetStatsGroup(summary()), STATS_PERIOD_MS, STATS_PERIOD_MS);
    }

    /** One report per local track and per subscribed stream's tracks; no media flows, so bytes are 0. */
    private StatsReport[] buildReports() {
        List<StatsReport> reports = new ArrayList<>();
        double now = System.currentTimeMillis();
        AMRTCMediaStream local = localStream;
        if (local != null) {
            AMRTCMediaStreamOptions o = local.getOptions();
            if (o.audio) {
                reports.add(report("ssrc_" + local.streamId + "_audio_send", "ssrc", now, "mediaType", "audio",
                        "streamId", local.streamId, "bytesSent", "0", "packetsSent", "0",
                        "audioEnabled", String.valueOf(audioEnabled)));
            }
            if (o.video) {
                reports.add(report("ssrc_" + local.streamId + "_video_send", "ssrc", now, "mediaType", "video",
                        "streamId", local.streamId, "bytesSent", "0", "packetsSent", "0",
                        "frameWidth", String.valueOf(o.vWidth), "frameHeight", String.valueOf(o.vHeight),
                        "frameRate", String.valueOf(o.vFps), "cameraOpen", String.valueOf(cameraOpen),
                        "cameraIndex", String.valueOf(cameraIndex),
                        "videoEnabled", String.valueOf(!videoDisabled.contains(local.streamId))));
            }
        }
        for (String id : subscribed) {
            reports.add(report("ssrc_" + id + "_audio_recv", "ssrc", now, "mediaType", "audio",
                    "streamId", id, "bytesRecv", "0", "packetsRecv", "0",
                    "audioOutputEnabled", String.valueOf(audioOutputEnabled)));
            reports.add(report("ssrc_" + id + "_video_recv", "ssrc", now, "mediaType", "video",
                    "streamId", id, "bytesRecv", "0", "packetsRecv", "0",
                    "videoEnabled", String.valueOf(!videoDisabled.contains(id)),
                    "hd", String.valueOf(id.equals(hdStreamId))));
        }
        if (config.enableBWE && !reports.isEmpty()) {
            reports.add(report("bweforvideo", "VideoBwe", now,
                    "availableSendBandwidth", "0", "availableReceiveBandwidth", "0"));
        }
        return reports.toArray(new StatsReport[0]);
    }

    private static StatsReport report(String id, String type, double timestamp, String... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value(namesAndValues[2 * i], namesAndValues[2 * i + 1]);
        }
        return new StatsReport(id, type, timestamp, values);
    }

    private String summary() {
        JSONArray list = new JSONArray();
        for (StatsReport r : buildReports()) {
            JSONObject values = new JSONObject(true);
            for (StatsReport.Value v : r.values) {
                values.put(v.name, v.value);
            }
            JSONObject item = new JSONObject(true);
            item.put("id", r.id);
            item.put("type", r.type);
            item.put("values", values);
            list.add(item);
        }
        JSONObject summary = new JSONObject(true);
        summary.put("sessionId", sessionId);
        summary.put("onlineUsers", onlineUsers);
        summary.put("reports", list);
        return summary.toJSONString();
    }

    // ---- teardown ----

    /** Unpublishes, closes the signalling and the audio manager; no event is reported afterwards. */
    public void disconnect() {
        if (closed) {
            return;
        }
        closed = true;
        stopAECDump();
        try {
            events.execute(() -> {
                if (socket != null) {
                    for (String id : published.keySet()) {
                        send(frame("unpublish", id));
                    }
                    socket.close(1000, "disconnect");
                    socket = null;
                }
            });
        } catch (RejectedExecutionException ignored) {
            // already shut down
        }
        events.shutdown();
        audioManager.close();
    }
}
