// Stand-in for the media layer: what a stream carries (id, audio, video size and rate, local or not).
package com.obravex.mediasdk.stream;

public class AMRTCMediaStreamOptions {

    public final String id;
    public final boolean audio;
    public final boolean video;
    public final int vWidth;
    public final int vHeight;
    public final int vFps;
    public final boolean local;

    private AMRTCMediaStreamOptions(Builder b) {
        id = b.id;
        audio = b.audio;
        video = b.video;
        vWidth = b.vWidth;
        vHeight = b.vHeight;
        vFps = b.vFps;
        local = b.local;
    }

    public static class Builder {
        private String id;
        private boolean audio;
        private boolean video;
        private int vWidth;
        private int vHeight;
        private int vFps;
        private boolean local;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder audio(boolean audio) {
            this.audio = audio;
            return this;
        }

        public Builder video(boolean video) {
            this.video = video;
            return this;
        }

        public Builder vWidth(int vWidth) {
            this.vWidth = vWidth;
            return this;
        }

        public Builder vHeight(int vHeight) {
            this.vHeight = vHeight;
            return this;
        }

        public Builder vFps(int vFps) {
            this.vFps = vFps;
            return this;
        }

        public Builder local(boolean local) {
            this.local = local;
            return this;
        }

        public AMRTCMediaStreamOptions build() {
            return new AMRTCMediaStreamOptions(this);
        }
    }
}
