// Stand-in for the media layer: the settings a media connection is built with.
package com.obravex.mediasdk.connection;

import android.content.Context;

import org.webrtc.EglBase;

import okhttp3.OkHttpClient;

public class AMRTCMediaConnectionConfig {

    final AMRTCMediaConnectionMode mediaConnectionMode;
    final boolean captureToTexture;
    final Context context;
    final OkHttpClient okHttpClient;
    final EglBase eglBase;
    final String mediaConfigs;
    final boolean dataChannelFlag;
    final boolean enableVideoHwAcceleration;
    final boolean useSimulcast;
    final String clientType;
    final boolean enableLogger;
    final boolean enableBWE;
    final boolean enableAudioProximity;
    final boolean useSpeakerLouder;

    private AMRTCMediaConnectionConfig(Builder b) {
        mediaConnectionMode = b.mediaConnectionMode;
        captureToTexture = b.captureToTexture;
        context = b.context;
        okHttpClient = b.okHttpClient;
        eglBase = b.eglBase;
        mediaConfigs = b.mediaConfigs;
        dataChannelFlag = b.dataChannelFlag;
        enableVideoHwAcceleration = b.enableVideoHwAcceleration;
        useSimulcast = b.useSimulcast;
        clientType = b.clientType;
        enableLogger = b.enableLogger;
        enableBWE = b.enableBWE;
        enableAudioProximity = b.enableAudioProximity;
        useSpeakerLouder = b.useSpeakerLouder;
    }

    public static class Builder {
        private AMRTCMediaConnectionMode mediaConnectionMode = AMRTCMediaConnectionMode.AMRTCMediaConnectionModeClient;
        private boolean captureToTexture;
        private Context context;
        private OkHttpClient okHttpClient;
        private EglBase eglBase;
        private String mediaConfigs;
        private boolean dataChannelFlag;
        private boolean enableVideoHwAcceleration;
        private boolean useSimulcast;
        private String clientType;
        private boolean enableLogger;
        private boolean enableBWE;
        private boolean enableAudioProximity;
        private boolean useSpeakerLouder;

        public Builder mediaConnectionMode(AMRTCMediaConnectionMode mode) {
            this.mediaConnectionMode = mode;
            return this;
        }

        public Builder captureToTexture(boolean captureToTexture) {
            this.captureToTexture = captureToTexture;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder okHttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        public Builder eglBase(EglBase eglBase) {
            this.eglBase = eglBase;
            return this;
        }

        public Builder mediaConfigs(String mediaConfigs) {
            this.mediaConfigs = mediaConfigs;
            return this;
        }

        public Builder dataChannelFlag(boolean dataChannelFlag) {
            this.dataChannelFlag = dataChannelFlag;
            return this;
        }

        public Builder enableVideoHwAcceleration(boolean enable) {
            this.enableVideoHwAcceleration = enable;
            return this;
        }

        public Builder useSimulcast(boolean useSimulcast) {
            this.useSimulcast = useSimulcast;
            return this;
        }

        public Builder clientType(String clientType) {
            this.clientType = clientType;
            return this;
        }

        public Builder enableLogger(boolean enableLogger) {
            this.enableLogger = enableLogger;
            return this;
        }

        public Builder enableBWE(boolean enableBWE) {
            this.enableBWE = enableBWE;
            return this;
        }

        public Builder enableAudioProximity(boolean enable) {
            this.enableAudioProximity = enable;
            return this;
        }

        public Builder useSpeakerLouder(boolean useSpeakerLouder) {
            this.useSpeakerLouder = useSpeakerLouder;
            return this;
        }

        public AMRTCMediaConnectionConfig build() {
            return new AMRTCMediaConnectionConfig(this);
        }
    }
}
