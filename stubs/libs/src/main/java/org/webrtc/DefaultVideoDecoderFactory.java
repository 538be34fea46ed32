/*
 * Stand-in for WebRTC's DefaultVideoDecoderFactory (org.webrtc): WebRTC's native engine cannot load here. No media is
 * decoded.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
