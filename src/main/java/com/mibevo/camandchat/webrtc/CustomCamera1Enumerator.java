/*
 * Camera1 enumerator that makes the shared WebRTCProxy part of every capturer it builds. Each
 * capturer receives that proxy, so frames from any enumerated camera pass through it.
 */
package com.mibevo.camandchat.webrtc;

import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;

public class CustomCamera1Enumerator extends Camera1Enumerator {

    private final boolean captureToTexture;
    private final WebRTCProxy mProxy;

    // Calling this method with false, will result in getting byte buffer.
    public CustomCamera1Enumerator(boolean captureToTexture, WebRTCProxy mProxy) {
        super(captureToTexture);
        this.captureToTexture = captureToTexture;
        this.mProxy = mProxy;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CustomCamera1Capturer(deviceName, eventsHandler, false, mProxy);
    }
}
