/*
 * Stand-in for WebRTC's PeerConnectionFactory (org.webrtc): WebRTC's native engine cannot load here. It must be
 * initialized once per process before a factory is built; a factory makes the stand-in's connections, streams,
 * sources and tracks, and refuses to after it is disposed.
 */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, String fieldTrials, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, fieldTrials, enableInternalTracer);
            }
        }
    }

    /**
     * Holds no settings in this stub, unlike WebRTC's Options, whose public fields such as
     * disableEncryption reach the native factory.
     */
    public static class Options {
    }

    public static class Builder {
        private Options options;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initialization == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a factory.");
            }
            // The options and both codec factories set on this builder are dropped here, whereas
            // WebRTC hands them to the native factory it creates.
            return new PeerConnectionFactory();
        }
    }

    private static volatile InitializationOptions initialization;
    private volatile boolean disposed;

    private PeerConnectionFactory() {
    }

    public static void initialize(InitializationOptions options) {
        // Only stores the options in this stub; WebRTC's initialize also loads its native library
        // and sets up the engine with the context and field trials.
        initialization = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        check();
        return new PeerConnection(rtcConfig, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        check();
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        check();
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        check();
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        check();
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        check();
        return new AudioTrack(id, source);
    }

    public void dispose() {
        // Only marks the factory in this stub; WebRTC's dispose also frees the native factory.
        disposed = true;
    }

    private void check() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
}
