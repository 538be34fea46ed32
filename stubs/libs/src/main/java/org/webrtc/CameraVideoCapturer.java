/*
 * Stand-in for WebRTC's CameraVideoCapturer (org.webrtc): WebRTC's native engine cannot load here. A capturer that
 * reads a camera and can move to the next one.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Told of camera events; the app passes none. */
    interface CameraEventsHandler {
    }

    /** Told when a switch is done; the app passes none. */
    interface CameraSwitchHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
